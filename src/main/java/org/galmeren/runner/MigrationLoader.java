/*
 * Collects migration sources: SQL files from file-system folders, Java migration classes from a
 * classpath package through ClasspathMigrations.entries, and the path of a version's rollback
 * script.
 */
package org.galmeren.runner;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.galmeren.api.JavaMigration;
import org.galmeren.util.VirtualFolder;

/** Finds migrations in folders and Java migrations in a package, and rollback scripts. */
public final class MigrationLoader {

    private MigrationLoader() {}

    /**
     * The {@code .sql} files beneath the folders, oldest first, leaving out each folder's
     * {@code rollback/} subfolder; a folder that doesn't exist has none.
     */
    public static List<Path> sqlFiles(List<Path> folders) throws IOException {
        List<Path> files = new ArrayList<>();
        for (Path folder : folders) {
            if (!Files.isDirectory(folder)) {
                continue;
            }
            // Each folder's files are sorted by MigrationRunner.MIGRATION_PATH_COMPARATOR and
            // appended after those of the folders before it.
            try (Stream<Path> found = Files.walk(folder)) {
                // Path.startsWith compares whole name elements, so the rollback subfolder directly
                // under the folder is skipped with everything beneath it, while a folder named
                // rollbacks is kept.
                found.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".sql")
                                && !folder.relativize(f).startsWith("rollback"))
                        .sorted(MigrationRunner.MIGRATION_PATH_COMPARATOR).forEach(files::add);
            }
        }
        return files;
    }

    /** The script {@code rollback/<version>} beside the migrations in {@code folder}, or null. */
    public static Path rollbackScript(Path folder, String version) {
        // The version serves as the file name, e.g. rollback/V2__add_index.sql for the migration
        // V2__add_index.sql.
        Path script = folder.resolve("rollback").resolve(version);
        return Files.isRegularFile(script) ? script : null;
    }

    /**
     * An instance of each concrete {@link JavaMigration} class of the package, made with its
     * no-argument constructor; none when the package isn't there.
     */
    public static List<Migration> javaMigrations(ClassLoader loader, String packageName) throws Exception {
        List<Migration> migrations = new ArrayList<>();
        for (VirtualFolder.Entry entry : ClasspathMigrations.entries(loader, packageName.replace('.', '/'))) {
            // Only class files directly in the package are taken, since a subpackage's path
            // contains '/'; nested classes such as Outer$Inner.class still pass this check.
            if (!entry.path().endsWith(".class") || entry.path().contains("/")) {
                continue;
            }
            String name = packageName + "." + entry.path().substring(0, entry.path().length() - ".class".length());
            // Initializing the class runs its static initializers, even for classes that turn out
            // not to be migrations.
            Class<?> type = Class.forName(name, true, loader);
            // Only concrete, non-anonymous implementations of JavaMigration are instantiated.
            if (JavaMigration.class.isAssignableFrom(type) && !type.isInterface() && !type.isAnonymousClass()
                    && !Modifier.isAbstract(type.getModifiers())) {
                var constructor = type.getDeclaredConstructor();
                // Makes a private or package-private constructor callable; a class without a
                // no-argument constructor makes getDeclaredConstructor throw, which ends the whole
                // scan.
                constructor.setAccessible(true);
                migrations.add(Migration.ofJava((JavaMigration) constructor.newInstance()));
            }
        }
        return migrations;
    }
}
