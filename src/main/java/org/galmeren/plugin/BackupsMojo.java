package org.galmeren.plugin;

import java.util.List;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Lists or removes the safety backup tables Galmeren keeps before each destructive
 * step.
 *
 * <p><strong>Deletion is irreversible.</strong> By default this lists only; {@code -Dgalmeren.drop=true}
 * drops the backups of every migration, and {@code -Dgalmeren.drop=true -Dgalmeren.migration=<ID>} those
 * of one. It prompts for confirmation first — pass {@code -Dgalmeren.confirm=true} to skip the prompt in a
 * non-interactive build.</p>
 */
@Mojo(name = "backups", requiresDependencyResolution = ResolutionScope.RUNTIME, threadSafe = true)
public final class BackupsMojo extends AbstractGalmerenMojo {

    /** Set to {@code true} to remove backups instead of listing them. */
    @Parameter(property = "galmeren.drop", defaultValue = "false")
    private boolean drop;

    /** Drop only this migration's backups (omit to drop all backups). Requires {@code drop}. */
    @Parameter(property = "galmeren.migration")
    private String migration;

    /** Skip the confirmation prompt — required for a non-interactive {@code drop}. */
    @Parameter(property = "galmeren.confirm", defaultValue = "false")
    private boolean confirm;

    /**
     * Runs the "backups" command; by default it lists, and it drops only when drop is set.
     */
    @Override
    protected String command() {
        return "backups";
    }

    @Override
    protected void addArguments(final List<String> args) {
        flag(args, "--drop", drop);
        // The migration id is passed only together with drop. Without drop it is ignored, and a
        // blank value counts as omitted, so the drop covers every migration.
        if (drop && migration != null && !migration.isBlank()) {
            args.add(migration.trim());
        }
        // Without confirm the drop prompts first, which a non-interactive build cannot answer.
        flag(args, "--yes", confirm);
    }
}
