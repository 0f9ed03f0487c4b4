/*
 * Extends the MySQL dialect for TiDB, overriding identification, CHECK reporting, table copying,
 * column sync, the scratch server and catalog reading. A URL alone never selects it; the product
 * name or a VERSION() probe does. CHECK handling uses two server queries: unenforcedChecks reads
 * tidb_enable_check_constraint to decide whether to warn, and the catalog reads constraints from
 * TIDB_CHECK_CONSTRAINTS or parses SHOW CREATE TABLE.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/** TiDB in MySQL mode: the MySQL profile plus the handful of ways TiDB diverges. */
public final class TidbDialect extends MySqlDialect {

    @Override
    public String id() {
        return "tidb";
    }

    @Override
    public String describeServer(String product, String version) {
        // The greedy pattern removes everything up to the last "-TiDB-". For example,
        // "8.0.11-TiDB-v8.5.3" becomes "TiDB v8.5.3 (MySQL protocol)". A version without the token
        // is kept whole.
        return "TiDB " + version.replaceFirst(".*-TiDB-", "") + " (MySQL protocol)";
    }

    /** CHECKs are read and replayed, but TiDB only evaluates them behind a switch. */
    @Override
    public Optional<String> unenforcedChecks(Connection connection) {
        // An empty Optional means the server enforces CHECKs; otherwise the warning text is
        // returned. The variable is queried on every call.
        return checksEnabled(connection)
                ? Optional.empty()
                : Optional.of(
                        "TiDB ignores them while tidb_enable_check_constraint is OFF; the entities' @Check "
                                + "conditions are not checked on this server. Set it with SET GLOBAL "
                                + "tidb_enable_check_constraint = ON");
    }

    private static boolean checksEnabled(Connection connection) {
        try (var statement = connection.createStatement();
                var result = statement.executeQuery("SELECT @@tidb_enable_check_constraint")) {
            // This is true only when a row comes back and its first column is 1; an empty result
            // counts as off.
            return result.next() && result.getInt(1) == 1;
        } catch (SQLException e) {
            return false; // Unknown: treated as switched off
        }
    }

    @Override
    public boolean acceptsUrl(String jdbcUrl) {
        // Since the URL cannot tell TiDB from MySQL, selection rests on acceptsProduct and
        // acceptsConnection.
        return false; // a TiDB URL is a MySQL URL
    }

    @Override
    public boolean acceptsProduct(String productName) {
        // Locale.ROOT keeps lower-casing independent of the default locale.
        return productName.toLowerCase(java.util.Locale.ROOT).contains("tidb");
    }

    @Override
    public boolean acceptsConnection(Connection connection) throws SQLException {
        return isTidb(connection);
    }

    /**
     * A server reporting MySQL is judged by VERSION() containing "TiDB" (case-sensitive), so
     * "8.0.11-TiDB-v8.5.3" gives true and "8.0.36" gives false. Any other product must name tidb
     * itself. A null product gives false, and query failures propagate.
     */
    static boolean isTidb(Connection connection) throws SQLException {
        var product = connection.getMetaData().getDatabaseProductName();
        if (product != null && product.toLowerCase(java.util.Locale.ROOT).contains("mysql")) {
            try (var statement = connection.createStatement();
                    var result = statement.executeQuery("SELECT VERSION()")) {
                return result.next() && result.getString(1) != null && result.getString(1).contains("TiDB");
            }
        }
        return product != null && product.toLowerCase(java.util.Locale.ROOT).contains("tidb");
    }

    /** TiDB's views are not updatable. */
    @Override
    public boolean updatableViews() {
        return false;
    }

    /** Copies through CREATE TABLE ... LIKE and INSERT ... SELECT *; the column list is not used. */
    @Override
    public String copyTable(String target, String source, List<String> columns) {
        // Both statements come back in one string, separated by ";\n". SELECT * relies on the LIKE
        // copy having the source's column order.
        return "CREATE TABLE " + tableName(target) + " LIKE " + tableName(source) + ";\nINSERT INTO " + tableName(target)
                + " SELECT * FROM " + tableName(source);
    }

    /** No column sync statements on TiDB. */
    @Override
    public List<String> syncColumns(String table, String oldColumn, String newColumn) {
        // The empty list means no sync statements are produced.
        return List.of();
    }

    @Override
    public List<String> dropSyncColumns(String table, String oldColumn, String newColumn) {
        // Dropping sync has nothing to undo, since none is created.
        return List.of();
    }

    @Override
    public ScratchSetup scratch() {
        return new ScratchSetup("pingcap/tidb:v8.5.3", 4000,
                "jdbc:mysql://127.0.0.1:{port}/test?useSSL=false", "root", "", 120);
    }

    /**
     * In multiline mode, each line ending a CHECK matches. Group 1 is the backquoted name and
     * group 2 is everything between CHECK's outer parentheses, because the greedy .* backtracks to
     * the last ")" before an optional comment, NOT ENFORCED, or comma. For "CONSTRAINT `p` CHECK
     * ((`price` > 0))," group 2 is "(`price` > 0)".
     */
    private static final java.util.regex.Pattern CHECK =
            java.util.regex.Pattern.compile("(?m)CONSTRAINT `([^`]+)` CHECK \\((.*)\\)(?: /\\*.*\\*/)?(?: NOT ENFORCED)?,?$");

    /**
     * CHECKs come from information_schema.TIDB_CHECK_CONSTRAINTS where the server has it; otherwise they are parsed
     * from SHOW CREATE TABLE before the MySQL catalog reads its own.
     */
    @Override
    public SchemaCatalog schemaCatalog() {
        return new Catalog(true) {
            @Override
            void readChecks(Connection connection, String owner, List<String> tables,
                    SchemaCatalog.Details details) {
                // A non-empty probe result means this server exposes TIDB_CHECK_CONSTRAINTS.
                boolean catalogChecks = !query(connection, "SELECT 1 FROM information_schema.TABLES WHERE "
                        + "TABLE_SCHEMA = 'INFORMATION_SCHEMA' AND TABLE_NAME = 'TIDB_CHECK_CONSTRAINTS'").isEmpty();
                if (catalogChecks) {
                    addChecks(connection, "SELECT TABLE_NAME, CONSTRAINT_NAME, CHECK_CLAUSE FROM "
                            + "information_schema.TIDB_CHECK_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = ?", owner, details);
                    // Returning here skips the parent's own CHECK reading.
                    return;
                }
                for (String table : tables) {
                    // Backticks inside the name are doubled so it stays one quoted identifier. A
                    // row without a second column is matched against "" and adds nothing.
                    for (String[] row : query(connection, "SHOW CREATE TABLE `" + table.replace("`", "``") + "`")) {
                        var check = CHECK.matcher(row.length > 1 ? row[1] : "");
                        while (check.find()) {
                            details.addCheck(table, check.group(1), unwrapCheck(check.group(2)));
                        }
                    }
                }
                // In the parsing path, the parent reader runs after the parsed CHECKs have been
                // added.
                super.readChecks(connection, owner, tables, details);
            }
        };
    }
}
