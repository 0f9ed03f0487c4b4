/*
 * Adapts dialect rendering to HSQLDB. It maps logical column types to HSQLDB types and quotes
 * identifiers in double quotes. It emits HSQLDB's own forms of column alteration, column rename,
 * table copy and index drop. It matches any product name containing "hsql" in any case, serializes
 * migrations through a table-based lock, and offers an in-memory scratch database. Its catalog
 * reader pulls check constraints and table and column comments from INFORMATION_SCHEMA. It drops
 * the checks HSQLDB generates for NOT NULL columns and strips two-part qualifiers from check
 * clauses.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.galmeren.model.SchemaModel;
import org.galmeren.ops.AlterColumn;

/**
 * HSQLDB dialect.
 */
public final class HsqldbDialect extends AbstractDialect {

    @Override
    public String id() {
        return "hsqldb";
    }

    @Override
    public List<String> hibernateDialects(int hibernateMajor) {
        return List.of("org.hibernate.dialect.HSQLDialect");
    }

    @Override
    public String eclipseLinkPlatform() {
        return "org.eclipse.persistence.platform.database.HSQLPlatform";
    }

    @Override
    public String openJpaDictionary() {
        return "hsql";
    }

    @Override
    public List<String> aliases() {
        return List.of("hsql", "hypersql");
    }

    /**
     * The name is lower-cased again here, so a raw, mixed-case product name matches as well as the
     * lower-cased one that acceptsConnection passes.
     */
    @Override
    public boolean acceptsProduct(String productName) {
        return productName.toLowerCase(Locale.ROOT).contains("hsql");
    }

    /**
     * Lower-case words handed out by reservedWords(). Set.of rejects duplicate elements when the
     * class initializes, so adding a word already present makes the class fail to load.
     */
    private static final Set<String> RESERVED = Set.of(
            "absolute", "action", "array", "asymmetric", "authorization", "both", "cast", "collate",
            "condition", "corresponding", "cube", "current_catalog", "current_path", "current_role",
            "current_schema", "cursor", "cycle", "day", "do", "domain", "dynamic", "each",
            "element", "escape", "every", "filter", "first", "free", "function", "global",
            "groups", "hour", "if", "interval", "key", "language", "large", "last", "lateral",
            "leading", "limit", "local", "localtime", "localtimestamp", "match", "member", "merge",
            "method", "minute", "module", "month", "new", "next", "no", "none", "normalize", "of",
            "offset", "old", "only", "open", "over", "overlaps", "partition", "position", "range",
            "read", "recursive", "ref", "release", "result", "return", "returns", "revoke",
            "rollback", "rollup", "row", "rows", "savepoint", "scope", "search", "second",
            "sensitive", "similar", "specific", "start", "static", "symmetric", "system",
            "system_user", "timezone_hour", "timezone_minute", "trailing", "translate", "treat",
            "trigger", "trim", "unknown", "value", "window", "within", "without", "year");

    @Override
    protected Set<String> reservedWords() {
        return RESERVED;
    }

    @Override
    protected String sequenceDefault(String sequence) {
        return null;
    }

    /**
     * Text, clob and json all become clob, and float becomes real rather than double precision.
     * Any logical name without a case falls to default and yields null.
     */
    @Override
    protected String logicalType(SchemaModel.Column c, String t) {
        return switch (t) {
            case "varchar", "nvarchar" -> "varchar(" + length(c) + ")";
            case "text", "clob" -> "clob";
            case "varbinary" -> "varbinary(" + length(c) + ")";
            case "integer" -> "integer";
            case "bigint" -> "bigint";
            case "boolean" -> "boolean";
            case "decimal" -> numeric("numeric", c, "numeric(38,2)");
            case "double" -> "double precision";
            case "float" -> "real";
            case "uuid" -> "uuid";
            case "json" -> "clob";
            case "date" -> "date";
            case "time" -> "time";
            case "timestamp" -> "timestamp(6)";
            case "timestamptz" -> "timestamp(6) with time zone";
            case "blob" -> "blob";
            default -> null;
        };
    }

    @Override
    public NameCase unquotedNames() {
        return NameCase.UPPER; // HSQLDB folds unquoted identifiers to upper case
    }

    /**
     * Embedded double quotes are doubled, so a"b renders as "a""b".
     */
    @Override
    public String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds one statement per changed aspect and joins them with ";\n", so one operation can
     * yield several statements in a single string. A type change and a size change share one SET
     * DATA TYPE. Example: when only nullability and default change, to not-null with default 0,
     * the result is SET NOT NULL then SET DEFAULT 0, in that order.
     */
    @Override
    protected String alterColumn(AlterColumn change) {
        SchemaModel.Column col = change.after();
        String prefix = "ALTER TABLE " + tableName(change.table()) + " ALTER COLUMN " + q(col.name());
        List<String> stmts = new ArrayList<>();
        if (change.typeChanged() || change.sizeChanged()) {
            stmts.add(prefix + " SET DATA TYPE " + renderType(col));
        }
        if (change.nullabilityChanged()) {
            stmts.add(prefix + (col.nullable() ? " SET NULL" : " SET NOT NULL"));
        }
        // A null or blank default counts as no default and renders DROP DEFAULT rather than an
        // empty SET DEFAULT.
        if (change.defaultChanged()) {
            stmts.add(prefix + (col.defaultValue() != null && !col.defaultValue().isBlank()
                    ? " SET DEFAULT " + col.defaultValue() : " DROP DEFAULT"));
        }
        if (stmts.isEmpty()) { // no specific change detected: restate the column type
            stmts.add(prefix + " SET DATA TYPE " + renderType(col));
        }
        return String.join(";\n", stmts);
    }

    @Override
    protected String renameColumn(String table, String from, String to) {
        // Both the old and new column names are quoted, while the table goes through tableName.
        return "ALTER TABLE " + tableName(table) + " ALTER COLUMN " + q(from) + " RENAME TO " + q(to);
    }

    @Override
    public String copyTable(String target, String source, List<String> columns) {
        // HSQLDB needs the query in parentheses followed by WITH DATA
        return "CREATE TABLE " + tableName(target) + " AS (SELECT "
                + String.join(", ", columns.stream().map(this::identifier).toList())
                + " FROM " + tableName(source) + ") WITH DATA";
    }

    /**
     * A null comment becomes the empty literal '' here, so the superclass is called only with a
     * non-null comment.
     */
    @Override
    protected String commentValue(String comment) {
        return comment == null ? "''" : super.commentValue(comment);
    }

    @Override
    protected String dropIndex(String table, String index) {
        return "DROP INDEX " + q(index); // HSQLDB's DROP INDEX names no table
    }

    @Override
    public boolean updatableViews() {
        return true;
    }

    @Override
    public boolean transactionalDdl() {
        return false;
    }

    @Override
    public AutoCloseable acquireMigrationLock(Connection connection, String resource) throws SQLException {
        return TableMigrationLock.acquire(connection, resource, "timestamp");
    }

    @Override
    public ScratchSetup scratch() {
        return ScratchSetup.inMemory("jdbc:hsqldb:mem:{name}", "SA", "");
    }

    /** A two-part qualifier in front of a name, as HSQLDB reports it inside check clauses. */
    private static final Pattern QUALIFIER =
            Pattern.compile("\"?[A-Za-z_][A-Za-z0-9_$]*\"?\\.\"?[A-Za-z_][A-Za-z0-9_$]*\"?\\.(?=[\"A-Za-z_])");

    @Override
    public SchemaCatalog schemaCatalog() {
        return new SchemaCatalog() {
            @Override
            public void readChecksAndComments(Connection c, String catalog, String schema,
                                              List<String> tables, Details d) {
                // With no schema, the filter compares against CURRENT_SCHEMA in the SQL itself.
                // Otherwise it compares against a bound parameter, so the schema name is never
                // concatenated into the query text.
                var owner = schema == null ? "CURRENT_SCHEMA" : "?";
                for (String[] row : query(c,
                        "SELECT tc.TABLE_NAME, tc.CONSTRAINT_NAME, cc.CHECK_CLAUSE "
                                + "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc "
                                + "JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc "
                                + "ON cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA "
                                + "AND cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME "
                                + "WHERE tc.CONSTRAINT_TYPE = 'CHECK' AND tc.TABLE_SCHEMA = " + owner,
                        schema)) {
                    // skip the system-named checks HSQLDB creates for NOT NULL columns
                    if (row[2] != null
                            && !(row[1].startsWith("SYS_CT_") && row[2].toUpperCase(Locale.ROOT).endsWith(" IS NOT NULL"))) {
                        // A check is skipped only when it has both a SYS_CT_ name and a clause
                        // ending in " IS NOT NULL". A user-named NOT NULL check is kept, and so is
                        // a SYS_CT_ check with any other clause. Stripping qualifiers turns
                        // "PUBLIC"."ORDERS"."TOTAL" > 0 into "TOTAL" > 0, because the pattern
                        // removes a two-part prefix followed by a name start.
                        d.addCheck(row[0], row[1], QUALIFIER.matcher(row[2]).replaceAll(""));
                    }
                }
                // Table and column comments come from one query and are passed to addComment as
                // read, with no filtering.
                for (String[] row : query(c,
                        "SELECT OBJECT_NAME, COLUMN_NAME, COMMENT FROM INFORMATION_SCHEMA.SYSTEM_COMMENTS "
                                + "WHERE OBJECT_TYPE IN ('TABLE', 'COLUMN') AND OBJECT_SCHEMA = " + owner,
                        schema)) {
                    d.addComment(row[0], row[1], row[2]);
                }
            }
        };
    }
}
