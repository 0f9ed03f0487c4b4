/*
 * Supplies MySQL's SQL: identifier quoting, the mapping of logical types to column types, column
 * comments folded into column definitions, and the statements for operations whose MySQL syntax
 * differs. Operations it does not special-case fall through to the base dialect. It also builds
 * the pair of triggers that keep an old and a new column in step, takes the migration lock through
 * GET_LOCK and RELEASE_LOCK on one connection, and reads checks and comments from
 * information_schema.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.galmeren.model.SchemaModel;
import org.galmeren.ops.AlterColumn;
import org.galmeren.ops.DropForeignKey;
import org.galmeren.ops.DropPrimaryKey;
import org.galmeren.ops.Operation;
import org.galmeren.ops.SetComment;

/**
 * MySQL: backtick quoting, databases for schemas, DDL that commits on its own, comments kept in
 * the column definitions, and a named server lock for migrations.
 */
public class MySqlDialect extends AbstractDialect {

    /**
     * Lowercase MySQL reserved words, handed to the base dialect through reservedWords().
     */
    private static final Set<String> RESERVED = Set.of("accessible", "add", "analyze", "before", "both",
            "call", "cascade", "change", "condition", "continue", "convert", "cursor", "database", "databases",
            "declare", "delayed", "describe", "distinctrow", "div", "dual", "each", "elseif", "enclosed",
            "escaped", "exit", "explain", "force", "fulltext", "function", "generated", "get", "groups",
            "high_priority", "if", "ignore", "index", "infile", "interval", "iterate", "key", "keys", "kill",
            "lag", "lead", "leading", "leave", "limit", "linear", "lines", "load", "lock", "long", "loop",
            "match", "mod", "modifies", "optimize", "option", "optionally", "outfile", "over", "partition",
            "procedure", "purge", "range", "rank", "read", "reads", "recursive", "regexp", "release", "rename",
            "repeat", "replace", "require", "restrict", "return", "revoke", "rlike", "row", "rows", "schema",
            "schemas", "separator", "show", "signal", "spatial", "sql", "ssl", "starting", "straight_join",
            "system", "terminated", "trigger", "undo", "unlock", "unsigned", "usage", "use", "while", "window",
            "write", "xor", "zerofill");

    @Override
    public String id() {
        return "mysql";
    }

    /** TiDB reports itself as MySQL and is left to its own dialect. */
    @Override
    public boolean acceptsConnection(Connection connection) throws SQLException {
        // The TiDB test runs only for connections the base test has already taken, because &&
        // short-circuits.
        return super.acceptsConnection(connection) && !TidbDialect.isTidb(connection);
    }

    @Override
    public String quote(String name) {
        // A backtick inside the name is doubled, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    @Override
    protected Set<String> reservedWords() {
        return RESERVED;
    }

    @Override
    protected String sequenceDefault(String sequenceName) {
        // Answers null, so this dialect gives no sequence-based column default; identity columns
        // get AUTO_INCREMENT instead.
        return null;
    }

    @Override
    protected String identityClause() {
        return " AUTO_INCREMENT";
    }

    @Override
    protected String logicalType(SchemaModel.Column c, String logical) {
        // A logical type not listed answers null.
        return switch (logical) {
            case "varchar", "nvarchar" -> "varchar(" + length(c) + ")";
            case "text", "clob", "json" -> "longtext";
            case "varbinary" -> "varbinary(" + length(c) + ")";
            case "integer" -> "int";
            case "bigint" -> "bigint";
            case "boolean" -> "boolean";
            case "decimal" -> numeric("decimal", c, "decimal(38,2)");
            case "double" -> "double";
            case "float" -> "float";
            // 36 characters fit a UUID's text form: 32 hex digits and 4 hyphens.
            case "uuid" -> "char(36)";
            case "date" -> "date";
            // The (6) keeps fractional seconds down to microseconds, the most MySQL stores.
            case "time" -> "time(6)";
            case "timestamp" -> "datetime(6)";
            // MySQL's TIMESTAMP is stored in UTC and converted to the session time zone, which is
            // why the zoned type maps here and the plain one maps to DATETIME.
            case "timestamptz" -> "timestamp(6)";
            case "blob" -> "longblob";
            default -> null;
        };
    }

    /** MySQL keeps a column's comment in its definition, so the definition carries it. */
    @Override
    protected String columnDefinition(SchemaModel.Column c) {
        // The comment passes through literal(), so its backslashes are doubled as well.
        return super.columnDefinition(c) + (c.comment() == null ? "" : " COMMENT " + literal(c.comment()));
    }

    /** MODIFY restates the whole column, so every change is one statement. */
    @Override
    protected String alterColumn(AlterColumn change) {
        return "ALTER TABLE " + tableName(change.table()) + " MODIFY COLUMN " + columnDefinition(change.after());
    }

    @Override
    protected String dropIndex(String table, String name) {
        // MySQL index names are per table, so DROP INDEX needs the table in its ON clause.
        return "DROP INDEX " + q(name) + " ON " + tableName(table);
    }

    @Override
    protected String literal(String text) {
        // MySQL reads backslash as an escape inside string literals (backslashEscapes answers
        // true), so each one is doubled before the base quoting: a\b reaches the base as a\\b.
        return super.literal(text.replace("\\", "\\\\"));
    }

    @Override
    public String render(Operation operation) {
        if (operation instanceof DropPrimaryKey x) {
            // MySQL's primary key is always named PRIMARY, so no constraint name is given.
            return "ALTER TABLE " + tableName(x.table()) + " DROP PRIMARY KEY";
        }
        if (operation instanceof DropForeignKey x) {
            // MySQL drops a foreign key with DROP FOREIGN KEY, not with DROP CONSTRAINT.
            return "ALTER TABLE " + tableName(x.table()) + " DROP FOREIGN KEY " + q(x.name());
        }
        if (operation instanceof SetComment x) {
            // A null table comment is written as '' to clear it. A column comment has no statement
            // of its own, so it becomes a full MODIFY COLUMN of the given column with the new
            // comment swapped in. The column's type, nullability and default therefore have to
            // match what the database holds, or they change too.
            return x.column() == null
                    ? "ALTER TABLE " + tableName(x.table()) + " COMMENT = " + literal(x.comment() == null ? "" : x.comment())
                    : alterColumn(new AlterColumn(x.table(), x.column(), withComment(x.column(), x.comment())));
        }
        // Every other operation gets the base rendering.
        return super.render(operation);
    }

    private static SchemaModel.Column withComment(SchemaModel.Column c, String comment) {
        // Copies every component but the comment, so it has to list the same components in the
        // same order as the Column record.
        return new SchemaModel.Column(c.name(), c.sqlType(), c.nullable(), c.length(), c.precision(), c.scale(),
                c.defaultValue(), c.unique(), c.identity(), c.sequenceName(), c.logicalType(), comment);
    }

    @Override
    public boolean transactionalDdl() {
        // MySQL commits each DDL statement implicitly, so a failed migration cannot roll its DDL
        // back.
        return false;
    }

    @Override
    public boolean backslashEscapes() {
        return true;
    }

    @Override
    public boolean schemasAreDatabases() {
        return true;
    }

    @Override
    public boolean updatableViews() {
        return true;
    }

    /**
     * Two triggers, as a MySQL trigger fires on one event: on insert each column takes the other's
     * value where it has none; on update the column the statement changed wins.
     */
    @Override
    public List<String> syncColumns(String table, String oldColumn, String newColumn) {
        // With the two-character _i and _u suffixes appended below, a name of up to 62 characters
        // stays within MySQL's 64-character identifier limit.
        String name = Dialect.syncTriggerName(table, newColumn, 62);
        String old = identifier(oldColumn);
        String now = identifier(newColumn);
        // SET assigns from left to right. On insert with only the old column given as 5, the new
        // column becomes COALESCE(NULL, 5) = 5 and the old stays 5. On update, <=> is MySQL's
        // null-safe equality: if the statement left the new column unchanged, it takes the old
        // column's incoming value, and the old column then copies the new one. Setting old to 7
        // therefore yields 7 in both. Setting new to 9 keeps 9 and copies it to old.
        return List.of("CREATE TRIGGER " + name + "_i BEFORE INSERT ON " + tableName(table) + " FOR EACH ROW SET NEW."
                        + now + " = COALESCE(NEW." + now + ", NEW." + old + "), NEW." + old + " = COALESCE(NEW." + old
                        + ", NEW." + now + ")",
                "CREATE TRIGGER " + name + "_u BEFORE UPDATE ON " + tableName(table) + " FOR EACH ROW SET NEW." + now
                        + " = IF(NEW." + now + " <=> OLD." + now + ", NEW." + old + ", NEW." + now + "), NEW." + old
                        + " = NEW." + now);
    }

    @Override
    public List<String> dropSyncColumns(String table, String oldColumn, String newColumn) {
        String name = Dialect.syncTriggerName(table, newColumn, 62);
        // The names match those syncColumns creates, so the pair is dropped together.
        return List.of("DROP TRIGGER " + name + "_i", "DROP TRIGGER " + name + "_u");
    }

    /**
     * Takes the server's named lock. GET_LOCK with no wait answers 0 when another session holds
     * it; the lock is the session's, so the closer must run on this same connection.
     */
    @Override
    public AutoCloseable acquireMigrationLock(Connection connection, String resource) throws SQLException {
        String name = SchemaModel.boundedName("galmeren_" + resource);
        // GET_LOCK answers 1 when the lock is taken, 0 on timeout and NULL on error; anything but
        // 1 is reported as held.
        if (!lockCall(connection, "SELECT GET_LOCK(?, 0)", name)) {
            throw new MigrationLockHeldException("Another Galmeren process is applying migrations.");
        }
        // The closer releases through the captured connection. RELEASE_LOCK answers 0 when another
        // session holds the lock and NULL when no such lock exists; both raise here.
        return () -> {
            if (!lockCall(connection, "SELECT RELEASE_LOCK(?)", name)) {
                throw new SQLException("Could not release the MySQL migration lock.");
            }
        };
    }

    private static boolean lockCall(Connection connection, String sql, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name);
            try (ResultSet result = statement.executeQuery()) {
                // A SQL NULL reads as 0 through getInt, so it also answers false, as does an empty
                // result.
                return result.next() && result.getInt(1) == 1;
            }
        }
    }

    @Override
    public SchemaCatalog schemaCatalog() {
        // Passes false for integerPrimaryKeyIsRowId.
        return new Catalog(false);
    }

    /** Reads checks and comments from information_schema, where a schema is a database. */
    static class Catalog extends SchemaCatalog {
        /**
         * Logical types whose defaults the driver reports unquoted and columnDefault quotes again.
         */
        private static final Set<String> TEXT = Set.of("varchar", "nvarchar", "text", "clob");

        private final boolean integerPrimaryKeyIsRowId;

        /**
         * @param integerPrimaryKeyIsRowId whether the engine keeps a table's rows under its integer
         *     primary key, as TiDB does, rather than under a row id of its own
         */
        Catalog(boolean integerPrimaryKeyIsRowId) {
            this.integerPrimaryKeyIsRowId = integerPrimaryKeyIsRowId;
        }

        @Override
        public boolean integerPrimaryKeyIsRowId() {
            return integerPrimaryKeyIsRowId;
        }

        /** The driver reports a text default without its quotes; they are put back. */
        @Override
        public String columnDefault(String logicalType, String value) {
            // Varchar O'Neil comes back as 'O''Neil' and a\b as 'a\\b'. A value already starting
            // with a quote, a non-text type or a null passes through unchanged. String.valueOf
            // turns a null logicalType into "null", so contains never sees null.
            return value != null && TEXT.contains(String.valueOf(logicalType)) && !value.startsWith("'")
                    ? "'" + value.replace("\\", "\\\\").replace("'", "''") + "'" : value;
        }

        /** The driver takes a database for a catalog. */
        @Override
        public String catalogFor(Connection connection, String schema) throws SQLException {
            // A null schema falls back to the connection's current catalog, which in MySQL is the
            // current database.
            return schema != null ? schema : connection.getCatalog();
        }

        @Override
        public void readChecksAndComments(Connection connection, String catalog, String schema,
                List<String> tables, Details details) {
            // MySQL has no separate schema level, so whichever of schema or catalog is given names
            // the database.
            String owner = schema != null ? schema : catalog;
            readChecks(connection, owner, tables, details);
            // Each row is table, column-or-null, comment: the table rows put NULL where the column
            // goes. The TABLE_TYPE filter keeps views out of the table-level rows. Both
            // placeholders bind the same database.
            for (String[] row : query(connection,
                    "SELECT TABLE_NAME, NULL, TABLE_COMMENT FROM information_schema.TABLES"
                            + " WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = ?"
                            + " UNION ALL SELECT TABLE_NAME, COLUMN_NAME, COLUMN_COMMENT FROM information_schema.COLUMNS"
                            + " WHERE TABLE_SCHEMA = ?", owner, owner)) {
                details.addComment(row[0], row[1], row[2]);
            }
        }

        /** The checks of the database {@code owner}. */
        void readChecks(Connection connection, String owner, List<String> tables, Details details) {
            // CHECK_CONSTRAINTS has no table name, so it is joined to TABLE_CONSTRAINTS on schema
            // and constraint name to find each check's table.
            addChecks(connection, "SELECT tc.TABLE_NAME, tc.CONSTRAINT_NAME, cc.CHECK_CLAUSE"
                    + " FROM information_schema.TABLE_CONSTRAINTS tc JOIN information_schema.CHECK_CONSTRAINTS cc"
                    + " ON cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
                    + " WHERE tc.CONSTRAINT_TYPE = 'CHECK' AND tc.TABLE_SCHEMA = ?", owner, details);
        }

        /** Adds the checks of a query whose rows are table, constraint name and clause. */
        void addChecks(Connection connection, String sql, String owner, Details details) {
            for (String[] row : query(connection, sql, owner)) {
                details.addCheck(row[0], row[1], unwrapCheck(row[2]));
            }
        }
    }
}
