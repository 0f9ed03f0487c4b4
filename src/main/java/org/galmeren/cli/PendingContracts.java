package org.galmeren.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.galmeren.runner.MigrationRunner;

/**
 * The contract folder: pending migrations held in the project's state folder until they are
 * released. A pending migration is its SQL, an optional rollback and an optional schema snapshot.
 */
final class PendingContracts {

    private PendingContracts() {
    }

    static Path folder(Project project) {
        return project.state().resolve("pending");
    }

    /** The pending migrations, oldest first. */
    static List<Path> list(Project project) throws Exception {
        Path folder = folder(project);
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Only regular files ending in ".sql" count. Rollbacks and snapshots sit beside them
            // under other names or folders.
            return files.filter(Files::isRegularFile)
                    .filter(f -> f.getFileName().toString().endsWith(".sql"))
                    .sorted(MigrationRunner.MIGRATION_PATH_COMPARATOR)
                    .toList();
        }
    }

    /** The schema snapshot a pending migration is stored with, by naming convention. */
    static Path schema(Path migration) {
        String name = migration.getFileName().toString();
        // The migration's name must end in ".sql", as every path from list does. For example,
        // "0007_add.sql" gives "0007_add.json".
        return migration.resolveSibling(name.substring(0, name.length() - ".sql".length())
                + ".json");
    }

    /**
     * Promotes every pending migration into the migrations folder as the next in the sequence,
     * together with its rollback and its schema snapshot, then removes the contract folder if it
     * is left empty.
     */
    static List<Path> release(Project project) throws Exception {
        List<Path> written = new ArrayList<>();
        Path migrations = project.migrations();
        Files.createDirectories(migrations.resolve("rollback"));
        for (Path pending : list(project)) {
            String oldName = pending.getFileName().toString();
            // The description is everything after the number it was authored with.
            String description = oldName.replaceFirst("^\\d+_", "");
            // The number is padded to four digits: 12 gives "0012_add_users.sql". Numbers of five
            // or more digits print wider.
            String newName = String.format(Locale.ROOT, "%04d_%s",
                    project.nextNumber(), description);
            Path target = migrations.resolve(newName);
            // The pending file is deleted only after its copy, rollback and snapshot are in place.
            // An existing target is overwritten.
            Files.writeString(target, Files.readString(pending));

            Path rollback = pending.resolveSibling("rollback").resolve(oldName);
            if (Files.exists(rollback)) {
                Files.writeString(
                        migrations.resolve("rollback").resolve(newName),
                        Files.readString(rollback)
                                // the rollback header names its migration
                                .replace("-- Rollback for " + oldName + ".",
                                        "-- Rollback for " + newName + "."));
                Files.delete(rollback);
            }

            Path schema = schema(pending);
            // The snapshot is stored under the new base name, such as "0012_add_users".
            String base = newName.substring(0, newName.length() - ".sql".length());
            if (Files.exists(schema)) {
                Path history = project.historySnapshot(base);
                Files.createDirectories(history.getParent());
                Files.move(schema, history,
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Files.delete(pending);
            written.add(target);
        }
        // Folders that still hold other files are left alone.
        deleteIfEmpty(folder(project).resolve("rollback"));
        deleteIfEmpty(folder(project));
        return written;
    }

    private static void deleteIfEmpty(Path folder) throws Exception {
        if (Files.isDirectory(folder)) {
            try (Stream<Path> children = Files.list(folder)) {
                if (children.findAny().isEmpty()) Files.delete(folder);
            }
        }
    }
}
