package org.galmeren.plugin;

import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Diffs the source database's schema against the project's database and prints the
 * difference. With {@code -Dgalmeren.sql=true} it prints the DDL statements instead.
 * {@code -Dgalmeren.source} must be the {@code jdbc:} URL of the source database.
 */
@Mojo(name = "diff", requiresDependencyResolution = ResolutionScope.RUNTIME, threadSafe = true)
public final class DiffMojo extends AbstractGalmerenMojo {

    /** JDBC URL of the source database. Required. */
    @Parameter(property = "galmeren.source")
    private String source;

    /** Optional source user name (if not embedded in the URL). */
    @Parameter(property = "galmeren.sourceUser")
    private String sourceUser;

    /** Print the DDL statements instead of the human-readable view. */
    @Parameter(property = "galmeren.sql", defaultValue = "false")
    private boolean sql;

    /** Schema to compare; optional. */
    @Parameter(property = "galmeren.schema")
    private String schema;

    @Override
    protected String command() {
        return "diff";
    }

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // The source URL is checked before super.execute(), so nothing runs when it is null or
        // blank.
        if (source == null || source.isBlank()) {
            throw new MojoFailureException(
                    "Set -Dgalmeren.source=<JDBC URL of the source database>.");
        }
        super.execute();
    }

    @Override
    protected void addArguments(final List<String> args) {
        // The source URL is the first argument, passed unchanged, ahead of every option.
        args.add(source);
        // sourceUser and schema are optional and may still be null here; they are handed to option
        // as they are.
        option(args, "--source-user", sourceUser);
        // With sql set the output is DDL statements rather than the human-readable view.
        flag(args, "--sql", sql);
        option(args, "--schema", schema);
    }
}
