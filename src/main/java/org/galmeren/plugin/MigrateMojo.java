package org.galmeren.plugin;

import java.util.List;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/** Applies pending migrations against the configured target. */
@Mojo(name = "migrate", requiresDependencyResolution = ResolutionScope.RUNTIME, threadSafe = true)
public final class MigrateMojo extends AbstractGalmerenMojo {

    /** Retry the pending migration after a failure. */
    @Parameter(property = "galmeren.resume", defaultValue = "false")
    private boolean resume;

    /** Apply migrations up to this id only; omit to apply all. */
    @Parameter(property = "galmeren.to")
    private String to;

    /** Render the would-be DDL instead of running anything. */
    @Parameter(property = "galmeren.sql", defaultValue = "false")
    private boolean sql;

    /** Preview the plan without touching data. */
    @Parameter(property = "galmeren.dryRun", defaultValue = "false")
    private boolean dryRun;

    /** How long to wait for the table locks. Omit for no limit. */
    @Parameter(property = "galmeren.tableLockTimeout")
    private String tableLockTimeout;

    @Override
    protected String command() {
        return "migrate";
    }

    @Override
    protected void addArguments(final List<String> args) {
        // A null to means all pending migrations are applied.
        option(args, "--to", to);
        flag(args, "--sql", sql);
        // resume retries the pending migration after an earlier failure.
        flag(args, "--resume", resume);
        flag(args, "--dry-run", dryRun);
        // The timeout string is passed through unparsed; no format check happens here, and
        // omitting it means no limit.
        option(args, "--table-lock-timeout", tableLockTimeout);
    }
}
