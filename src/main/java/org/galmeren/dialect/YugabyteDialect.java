/*
 * Extends the PostgreSQL dialect for YugabyteDB. It marks DDL as non-transactional, builds indexes
 * without blocking, skips locking-DDL lint and offers no table lock timeout. Detection accepts the
 * yugabytedb URL scheme, a product name naming Yugabyte, or a PostgreSQL product whose version()
 * carries "-YB-". The migration lock checks yb_enable_advisory_locks per call, using the inherited
 * advisory lock or a lock table. The catalog replaces driver foreign-key metadata with a
 * pg_catalog query that the returned ResultSet owns.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * YugabyteDB through its PostgreSQL-compatible API: the PostgreSQL profile with its own identity.
 */
public final class YugabyteDialect extends PostgresDialect {

    @Override
    public String id() {
        return "yugabytedb";
    }

    @Override
    public boolean buildsIndexesWithoutBlocking() {
        return true;
    }

    @Override
    public boolean lintsLockingDdl() {
        return false;
    }

    @Override
    public Optional<String> keepDataRestoreNote() {
        // The note is written as SQL comment lines ending in a newline, so it can sit verbatim
        // inside a script.
        return Optional.of(
                "-- YugabyteDB runs DDL outside the transaction, so SET NOT NULL wouldn't see the restored\n"
                        + "-- values: each statement commits on its own.\n");
    }

    @Override
    public List<String> aliases() {
        return List.of("yugabyte", "yb");
    }

    @Override
    public String describeServer(String product, String version) {
        // For example, version "15.2" gives "YugabyteDB, PostgreSQL 15.2 protocol".
        return "YugabyteDB, PostgreSQL " + version + " protocol";
    }

    @Override
    public boolean acceptsUrl(String jdbcUrl) {
        // Only the YugabyteDB driver's scheme matches. A jdbc:postgresql: URL is left to
        // acceptsConnection. A null URL gives false.
        return jdbcUrl != null && jdbcUrl.startsWith("jdbc:yugabytedb:");
    }

    @Override
    public boolean acceptsProduct(String productName) {
        return productName.toLowerCase(java.util.Locale.ROOT).contains("yugabyte");
    }

    @Override
    public boolean acceptsConnection(Connection connection) throws SQLException {
        return isYugabyte(connection);
    }

    @Override
    public boolean transactionalDdl() {
        // Each DDL statement commits on its own, which is the situation keepDataRestoreNote warns
        // about.
        return false;
    }

    @Override
    public Optional<TableLockTimeoutSql> tableLockTimeout() {
        return Optional.empty();
    }

    /**
     * Takes the PostgreSQL advisory lock when yb_enable_advisory_locks is on, otherwise falls back to a lock table.
     */
    @Override
    public AutoCloseable acquireMigrationLock(Connection connection, String resource) throws SQLException {
        // current_setting with missing_ok true returns NULL for an unknown parameter, so a server
        // lacking the setting falls back to the lock table. Query errors are not caught and reach
        // the caller.
        boolean advisory;
        try (var statement = connection.createStatement();
                var result = statement.executeQuery("SELECT current_setting('yb_enable_advisory_locks', true)")) {
            advisory = result.next() && "on".equalsIgnoreCase(result.getString(1));
        }
        return advisory ? super.acquireMigrationLock(connection, resource)
                : TableMigrationLock.acquire(connection, resource);
    }

    /**
     * The product name is checked first. Only a server reporting PostgreSQL costs a version()
     * query; any other product gives false.
     */
    static boolean isYugabyte(Connection connection) throws SQLException {
        var product = connection.getMetaData().getDatabaseProductName();
        if (product != null && product.toLowerCase(java.util.Locale.ROOT).contains("yugabyte")) {
            return true;
        }
        // A server reporting PostgreSQL is YugabyteDB when its version string carries the -YB- token.
        if (product != null && product.toLowerCase(java.util.Locale.ROOT).contains("postgres")) {
            try (var statement = connection.createStatement();
                    var result = statement.executeQuery("SELECT version()")) {
                return result.next() && result.getString(1) != null && result.getString(1).contains("-YB-");
            }
        }
        return false;
    }

    @Override
    public ScratchSetup scratch() {
        // The URL template's {port} placeholder stands for the mapped port. Database, user and
        // password are all yugabyte.
        return new ScratchSetup("yugabytedb/yugabyte:2026.1.2.0-b137", 5433,
                "jdbc:postgresql://127.0.0.1:{port}/yugabyte", "yugabyte", "yugabyte", 240) {
            @Override
            public List<String> command() {
                // This overrides command() so yugabyted starts with --background=false and stays
                // in the foreground of the started process.
                return List.of("bin/yugabyted", "start", "--background=false");
            }
        };
    }

    @Override
    public SchemaCatalog schemaCatalog() {
        return new Catalog() {
            /** Foreign keys are read straight from pg_catalog, in key order, instead of from the driver metadata. */
            @Override
            public java.sql.ResultSet importedKeys(java.sql.DatabaseMetaData metadata, String catalog, String schema,
                    String table) throws SQLException {
                // The query reuses the metadata's own connection. A null schema is resolved by
                // coalesce to current_schema().
                return foreignKeys(metadata.getConnection(), schema, table);
            }
        };
    }

    // Returns fk_name, fkcolumn_name, pkcolumn_name, pktable_name and key_seq; the statement closes with its ResultSet.
    private static java.sql.ResultSet foreignKeys(Connection connection, String schema, String table)
            throws SQLException {
        // unnest over conkey and confkey WITH ORDINALITY pairs each local column with its
        // referenced column by position, and n gives a 1-based key_seq. For a composite key with
        // conkey {2,3} and confkey {1,2}, this yields rows (2,1,1) and (3,2,2). Only contype 'f'
        // rows are kept, ordered by constraint name and then position.
        var statement = connection.prepareStatement("SELECT c.conname AS fk_name, a.attname AS fkcolumn_name, "
                + "ra.attname AS pkcolumn_name, r.relname AS pktable_name, k.n AS key_seq "
                + "FROM pg_catalog.pg_constraint c "
                + "JOIN pg_catalog.pg_class t ON t.oid = c.conrelid "
                + "JOIN pg_catalog.pg_namespace ns ON ns.oid = t.relnamespace "
                + "JOIN pg_catalog.pg_class r ON r.oid = c.confrelid "
                + "CROSS JOIN LATERAL unnest(c.conkey, c.confkey) WITH ORDINALITY AS k(fk, pk, n) "
                + "JOIN pg_catalog.pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = k.fk "
                + "JOIN pg_catalog.pg_attribute ra ON ra.attrelid = c.confrelid AND ra.attnum = k.pk "
                + "WHERE c.contype = 'f' AND t.relname = ? AND ns.nspname = coalesce(?, current_schema()) "
                + "ORDER BY c.conname, k.n");
        // Catching RuntimeException as well as SQLException ensures that any failure before the
        // ResultSet is returned closes the statement.
        try {
            statement.setString(1, table);
            statement.setString(2, schema);
            // This ties the statement's lifetime to the ResultSet, so the caller only has to close
            // the ResultSet.
            statement.closeOnCompletion();
            return statement.executeQuery();
        } catch (SQLException | RuntimeException e) {
            statement.close(); // no ResultSet was handed out to close it
            throw e;
        }
    }
}
