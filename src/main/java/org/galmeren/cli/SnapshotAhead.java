package org.galmeren.cli;

import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.galmeren.diff.SnapshotStore;
import org.galmeren.runner.MigrationRunner;

/** The migrations that were deleted from the migration folder but were part of the history. */
final class SnapshotAhead {

    /**
     * Digits at the very start after an optional v or V: V12__add_users gives 12, and init gives
     * no number. BigInteger keeps long numbers from overflowing.
     */
    private static final Pattern NUMBER = Pattern.compile("^[vV]?(\\d+)");

    private SnapshotAhead() {
    }

    /**
     * The history names numbered above the highest migration file that have no migration file
     * of their own.
     *
     * @param project the current project
     * @return the history names no longer backed by a migration file, oldest first
     * @throws Exception when the migrations folder can't be read
     */
    static List<String> deleted(Project project) throws Exception {
        // nextNumber is one above the highest migration file. With next number 8 the highest is 7,
        // and only history names numbered 8 or above can count as deleted. A gap lower down isn't
        // reported here.
        BigInteger highest = project.nextNumber().subtract(BigInteger.ONE);
        List<String> deleted = new ArrayList<>();
        for (String name : historyNames(project)) {
            BigInteger number = number(name);
            if (number != null && number.compareTo(highest) > 0
                    && project.migrationFile(name + ".sql") == null) {
                deleted.add(name);
            }
        }
        return deleted;
    }

    /**
     * Refuses to go on while the snapshot still includes a migration that was deleted from the
     * migration folder.
     *
     * @param project the current project
     * @throws UsageException when the snapshot is ahead of the migration files
     * @throws Exception      when the migrations folder can't be read
     */
    static void requireNone(Project project) throws Exception {
        List<String> deleted = deleted(project);
        if (deleted.isEmpty()) {
            return;
        }
        List<String> files = deleted.stream().map(name -> name + ".sql").toList();
        throw new UsageException(ErrorCode.SNAPSHOT_AHEAD,
                project.display(project.snapshot()) + " is ahead of the migration files: it includes "
                        + String.join(", ", files) + ", which " + (files.size() == 1 ? "is" : "are")
                        + " no longer in the migration folder.",
                "Restore the file, or, if you deleted it on purpose, run 'galmeren generate "
                        + "--rebuild-snapshot' and then 'galmeren generate' again. If you renumbered "
                        + "it, rename its file in " + project.display(project.state().resolve("history"))
                        + " too.");
    }

    /**
     * Recomputes the snapshot from the history snapshot of the newest remaining generated
     * migration, dropping the history snapshots of the migrations whose file was deleted.
     *
     * @param context the command to run, with its project, its console and {@code --yes}
     * @return 0 on success
     * @throws UsageException when no migration file is left and {@code --yes} wasn't given
     * @throws Exception      on an I/O error
     */
    static int rebuild(CommandContext context) throws Exception {
        Project project = context.project();
        PrintStream out = context.out();
        List<String> deleted = deleted(project);
        // Recorded before the early return, so the result says false when nothing was rebuilt.
        context.result("rebuilt", !deleted.isEmpty());
        if (deleted.isEmpty()) {
            out.println(project.display(project.snapshot()) + " matches the migration files; nothing to rebuild.");
            return ExitCode.OK;
        }
        // With no migration file left, the snapshot and every listed history snapshot would go, so
        // that needs --yes.
        if (project.migrationFiles().isEmpty() && !context.args().flag("--yes", "-y")) {
            throw new UsageException("No migration file found in " + project.displayMigrations()
                    + ", so this would remove " + project.display(project.snapshot())
                    + " and the history of " + String.join(", ",
                    deleted.stream().map(name -> name + ".sql").toList()) + ".",
                    "Check --locations and the migration folder. If you deleted every migration "
                            + "on purpose, rerun with --yes.");
        }
        Path snapshot = project.snapshot();
        // Names without a number are filtered out before max because Comparator.comparing throws
        // on a null key. Equal numbers are ordered by compareMigrationFilenames.
        String newest = historyNames(project).stream()
                .filter(historyName -> !deleted.contains(historyName))
                .filter(historyName -> number(historyName) != null)
                .max(Comparator.comparing(SnapshotAhead::number)
                        .thenComparing(MigrationRunner::compareMigrationFilenames))
                .orElse(null);
        if (newest == null) {
            Files.deleteIfExists(snapshot);
            out.println("Removed " + project.display(snapshot)
                    + ": no generated migration is left. The next 'galmeren generate' starts from the database.");
        } else {
            Path history = project.historySnapshot(newest);
            // Keeps the current snapshot's dialect, naming and server version where it has them.
            String dialect = Files.exists(snapshot) ? SnapshotStore.dialect(snapshot) : null;
            String naming = Files.exists(snapshot) ? SnapshotStore.naming(snapshot) : null;
            String server = Files.exists(snapshot) ? SnapshotStore.server(snapshot) : null;
            // The dialect falls back to the history snapshot's. Naming and server stay null when
            // the current snapshot has none.
            SnapshotStore.save(snapshot, SnapshotStore.load(history),
                    dialect != null ? dialect : SnapshotStore.dialect(history), naming, server);
            out.println("Rebuilt " + project.display(snapshot) + " from the history snapshot of "
                    + newest + ".sql.");
        }
        // History snapshots of the deleted migrations are removed only after the snapshot was
        // rebuilt or removed. deleteIfExists tolerates one that is already gone.
        for (String name : deleted) {
            Files.deleteIfExists(project.historySnapshot(name));
            context.resultList("forgotten").add(name + ".sql");
            out.println("Removed " + project.display(project.historySnapshot(name)) + ".");
        }
        out.println("Next: run 'galmeren generate' to write the changes again.");
        return ExitCode.OK;
    }

    /**
     * The names of the history folder's files without their extension, in migration order.
     *
     * @param project the current project
     * @return the history names, oldest migration first
     * @throws Exception when the history folder can't be read
     */
    private static List<String> historyNames(Project project) throws Exception {
        Path folder = project.state().resolve("history");
        // A missing history folder means no history, so nothing counts as deleted.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Only .json files count, and the names come back in migration order.
            return files.map(file -> String.valueOf(file.getFileName()))
                    .filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - ".json".length()))
                    .sorted(MigrationRunner::compareMigrationFilenames)
                    .toList();
        }
    }

    /**
     * The number heading a name, after an optional v or V, or {@code null} when it has none.
     *
     * @param name a history or migration file name
     * @return the leading number, or {@code null} for a name without one
     */
    private static BigInteger number(String name) {
        Matcher matcher = NUMBER.matcher(name);
        return matcher.find() ? new BigInteger(matcher.group(1)) : null;
    }
}
