/*
 * Holds one migration as either a script's text or a JavaMigration instance, keyed by a version
 * string that also decides whether the migration is repeatable.
 */
package org.galmeren.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.galmeren.api.JavaMigration;

/**
 * One migration: an SQL script, whose version is its file name, or a Java migration. A name that
 * starts with {@code R__} is repeatable: it runs again whenever it changes.
 */
public final class Migration {

    /** Whether a migration runs once or again after each change. */
    public enum Kind {
        VERSIONED, REPEATABLE
    }

    /**
     * For a script this is the whole file name, such as V1__init.sql, extension included; for a
     * Java migration it is whatever its version() returns.
     */
    private final String version;
    /**
     * The factories set exactly one of sql and java: ofSql leaves java null, and ofJava leaves sql
     * null.
     */
    private final String sql;
    private final JavaMigration java;

    private Migration(String version, String sql, JavaMigration java) {
        this.version = version;
        this.sql = sql;
        this.java = java;
    }

    /** An SQL script under the given file name. */
    public static Migration ofSql(String fileName, String sql) {
        return new Migration(fileName, sql, null);
    }

    public static Migration ofJava(JavaMigration migration) {
        return new Migration(migration.version(), null, migration);
    }

    /** The scripts in these files, read as UTF-8, each under its file name. */
    public static List<Migration> load(List<Path> files) throws IOException {
        List<Migration> migrations = new ArrayList<>();
        for (Path file : files) {
            // Files are read in the order given and only the file name is kept, so the folder a
            // script lies in plays no part in its version.
            migrations.add(ofSql(file.getFileName().toString(), Files.readString(file, StandardCharsets.UTF_8)));
        }
        return migrations;
    }

    public String version() {
        return version;
    }

    public boolean isJava() {
        return java != null;
    }

    /** The script; null for a Java migration. */
    public String sql() {
        return sql;
    }

    /** The Java migration; null for a script. */
    public JavaMigration java() {
        return java;
    }

    public Kind kind() {
        // Decided from the version alone and case-sensitively, so a Java migration is repeatable
        // only if its version() starts with R__.
        return version.startsWith("R__") ? Kind.REPEATABLE : Kind.VERSIONED;
    }

    @Override
    public String toString() {
        return version;
    }
}
