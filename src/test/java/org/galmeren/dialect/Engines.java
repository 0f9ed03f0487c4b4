/*
 * Opens JDBC connections for each dialect under test and runs rendered SQL on them. Server URLs
 * come from environment variables, with local defaults. In-memory URLs carry a {n} placeholder,
 * which server fills from a static counter that open bumps on each fresh open; that counter is
 * shared by every instance and test. open goes through server, then picks the dialect's schema on
 * a PostgreSQL URL or its database on a MySQL URL.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

/**
 * The engines the tests run on: the PostgreSQL and MariaDB servers that .ci/run starts, and Derby
 * and HSQLDB in memory. YugabyteDB and TiDB can't be had here, so their dialects run on the
 * PostgreSQL and the MariaDB server as stand-ins. On a server each dialect has a schema (a
 * database on MariaDB) of its own; a fresh one is emptied, and in memory it is a new database.
 */
public record Engines(Dialect dialect, String url, String user, String password) {

    /**
     * Read once when the class loads; a set environment variable overrides the local default.
     */
    public static final String POSTGRES = setting("GALMEREN_TEST_POSTGRES_URL", "jdbc:postgresql://localhost:5432/galmeren");
    public static final String MYSQL = setting("GALMEREN_TEST_MYSQL_URL", "jdbc:mysql://localhost:3306/galmeren");

    public static List<Engines> all() {
        // Two dialects share each server URL, but every schema is named from the dialect id, so
        // they never touch each other's tables.
        return List.of(
                new Engines(new PostgresDialect(), POSTGRES, "galmeren", "galmeren"),
                new Engines(new YugabyteDialect(), POSTGRES, "galmeren", "galmeren"),
                new Engines(new MySqlDialect(), MYSQL, "galmeren", "galmeren"),
                new Engines(new TidbDialect(), MYSQL, "galmeren", "galmeren"),
                new Engines(new DerbyDialect(), "jdbc:derby:memory:galmeren{n};create=true", "", ""),
                new Engines(new HsqldbDialect(), "jdbc:hsqldb:mem:galmeren{n}", "SA", ""));
    }

    /** Numbers the in-memory databases, so that a fresh one is a new one. */
    private static int generation;

    private static String setting(String name, String fallback) {
        // System.getenv returns null for an unset variable, and requireNonNullElse then gives the
        // fallback.
        return Objects.requireNonNullElse(System.getenv(name), fallback);
    }

    /** A connection to the server, not to a schema of the tests. */
    public Connection server() throws SQLException {
        // Server URLs have no placeholder and pass through unchanged. An in-memory URL gets the
        // current generation, for example a Derby name ending in 0 before any fresh open.
        return DriverManager.getConnection(url.replace("{n}", String.valueOf(generation)), user, password);
    }

    /** A connection to this dialect's own schema; {@code fresh} drops and creates it first. */
    public Connection open(boolean fresh) throws SQLException {
        // Only in-memory URLs are renumbered, so a fresh open reaches a database no earlier open
        // used. A later non-fresh open keeps the number and reaches the same database.
        if (fresh && url.contains("{n}")) {
            generation++;
        }
        Connection connection = server();
        // Prefixing the dialect id gives each dialect its own schema on a shared server.
        String schema = "test_" + dialect.id();
        try (Statement statement = connection.createStatement()) {
            if (url.startsWith("jdbc:postgresql:")) {
                if (fresh) {
                    statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
                    statement.execute("CREATE SCHEMA " + schema);
                }
                connection.setSchema(schema);
            } else if (url.startsWith("jdbc:mysql:")) {
                if (fresh) {
                    statement.execute("DROP DATABASE IF EXISTS " + schema);
                    statement.execute("CREATE DATABASE " + schema);
                }
                // On MySQL a database plays the role of a schema, so it is chosen as the catalog.
                connection.setCatalog(schema);
            }
        }
        return connection;
    }

    /** Runs each statement of the rendered SQL, leaving out comment lines. */
    public static void run(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Splits only on a semicolon followed by a newline, so callers must join statements
            // that way. A trailing separator leaves no empty part, because String.split drops
            // trailing empty strings.
            for (String part : sql.split(";\n")) {
                // A part that begins with -- is skipped as a whole.
                if (!part.startsWith("--")) {
                    statement.execute(part);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Gives the parameterized test names, through {0}, the dialect id.
        return dialect.id();
    }
}
