package org.galmeren.plugin;

import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Marks an existing schema as already migrated up to a given version — without running
 * anything.
 */
@Mojo(name = "baseline", requiresDependencyResolution = ResolutionScope.RUNTIME, threadSafe = true)
public final class BaselineMojo extends AbstractGalmerenMojo {

    /** The last migration version already applied to the existing schema. Required. */
    @Parameter(property = "galmeren.version")
    private String version;

    /** Preview the baseline without recording it. */
    @Parameter(property = "galmeren.dryRun", defaultValue = "false")
    private boolean dryRun;

    /** Skip the confirmation prompt. */
    @Parameter(property = "galmeren.confirm", defaultValue = "false")
    private boolean confirm;

    @Override
    protected String command() {
        return "baseline";
    }

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // A missing or blank version is rejected before super.execute(), so the command never
        // starts without it.
        if (version == null || version.isBlank()) {
            throw new MojoFailureException(
                    "Set -Dgalmeren.version=<last migration already applied>.");
        }
        super.execute();
    }

    @Override
    protected void addArguments(final List<String> args) {
        // The version is the first argument and goes through exactly as given, without trimming.
        args.add(version);
        // Both flags come after the version, whose value the check above guarantees is non-blank.
        flag(args, "--dry-run", dryRun);
        flag(args, "--yes", confirm);
    }
}
