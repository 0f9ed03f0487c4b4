package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.galmeren.model.SchemaModel;
import org.galmeren.ops.Operation;

/**
 * A database dialect: renders engine-independent {@link Operation}s as SQL and exposes the
 * engine's identifier-quoting and syntax conventions.
 */
public interface Dialect {

    /** The dialect's identifier. */
    String id();

    /** Alternative dialect ids that should resolve to this dialect. */
    default List<String> aliases() {
        return List.of();
    }

    /**
     * Whether this dialect handles the given JDBC URL. The default matches the JDBC subprotocol —
     * {@code jdbc:<id>:...}.
     */
    default boolean acceptsUrl(String jdbcUrl) {
        // The trailing colon keeps the match to the whole subprotocol, so "jdbc:hsqldb:mem:x"
        // matches the id "hsqldb" but a subprotocol that merely starts with the id does not.
        // Aliases are not consulted here.
        return jdbcUrl.startsWith("jdbc:" + id() + ":");
    }

    /**
     * Whether this dialect handles a server reporting the given JDBC
     * {@code DatabaseProductName} (lower-cased). The default matches when the id appears in the
     * product name.
     */
    default boolean acceptsProduct(String productName) {
        // Callers pass the product name already lower-cased and the id is compared as is, so with
        // this default an id containing upper-case letters never matches.
        return productName.contains(id());
    }

    /**
     * Whether this dialect handles the given live connection. The default matches the JDBC
     * {@code DatabaseProductName} via {@link #acceptsProduct(String)}.
     */
    default boolean acceptsConnection(Connection connection) throws SQLException {
        // Lower-casing with Locale.ROOT keeps the match independent of the JVM's default locale.
        // Under a Turkish locale, for example, "I" would otherwise become a dotless i.
        return acceptsProduct(
                connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT));
    }

    /**
     * Acquires a lock that serializes concurrent migrations and returns a handle that releases it;
     * the default refuses to proceed.
     */
    default AutoCloseable acquireMigrationLock(Connection connection, String resource) throws SQLException {
        // Throwing, rather than returning a do-nothing handle, means a dialect without its own
        // lock cannot run migrations at all until it overrides this method.
        throw new SQLException(
                "Concurrent migration locking is not implemented for database "
                        + connection.getMetaData().getDatabaseProductName()
                        + "; refusing to proceed.");
    }

    /** Quotes an identifier safely, e.g. {@code "name"} or {@code `name`}. */
    String quote(String name);

    /** Renders an identifier for generated SQL; the default returns the name as-is. */
    default String identifier(String name) {
        return name;
    }

    /** The case a database folds unquoted identifiers to. */
    enum NameCase {
        /** Folds unquoted names to upper case; quoted names keep their case. */
        UPPER,
        /** Folds unquoted names to lower case; quoted names keep their case. */
        LOWER,
        /** Stores names as written; no case folding. */
        KEPT
    }

    /** The case this database folds unquoted names to; the default keeps names as written. */
    default NameCase unquotedNames() {
        return NameCase.KEPT;
    }

    /**
     * The identifier to use for a table as generated SQL references it. The default is
     * {@link #identifier(String)}.
     */
    default String tableName(String table) {
        return identifier(table);
    }

    /**
     * SQL creating {@code target} as a copy of the given columns of {@code source}; the default is
     * {@code CREATE TABLE ... AS SELECT}, with every name as {@link #tableName}/{@link #identifier}
     * renders it.
     */
    default String copyTable(String target, String source, List<String> columns) {
        // Columns appear in list order. Each column name goes through identifier() and each table
        // name through tableName(), and neither quotes by default.
        return "CREATE TABLE " + tableName(target) + " AS SELECT "
                + String.join(", ", columns.stream().map(this::identifier).toList())
                + " FROM " + tableName(source);
    }

    /** A first-row lookup; the default uses {@code LIMIT 1}. */
    default String firstValue(String value, String from, String where) {
        // The value, source and condition are inserted verbatim, so each must already be a valid
        // SQL fragment for this engine.
        return "SELECT " + value + " FROM " + from + " WHERE " + where + " LIMIT 1";
    }

    /** Renders one migration operation to its SQL text, in this dialect. */
    String render(Operation operation);

    /**
     * Rewrites {@code operations} for this dialect, given the model before and after. The default
     * returns them unchanged.
     */
    default List<Operation> prepare(List<Operation> operations, SchemaModel before, SchemaModel after) {
        return operations;
    }

    /** A statement renaming a foreign key, or null when the dialect has none of its own. */
    default String renameForeignKey(String table, String from, String to) {
        // Callers must handle null; it is the default answer for every dialect that does not
        // override this method.
        return null;
    }

    /** The engine type of {@code column}; the default does not support it. */
    default String columnType(SchemaModel.Column column) {
        throw new UnsupportedOperationException("columnType");
    }

    /** Whether DDL participates in transactions. */
    default boolean transactionalDdl() {
        return true;
    }

    /** Whether this dialect gates its rendering on the target server version. */
    default boolean dependsOnServerVersion() {
        return false;
    }

    /**
     * The dialect instance to render for the server at the given major/minor; the default is this
     * instance, for dialects that do not gate their rendering on the server version.
     */
    default Dialect forServer(int major, int minor) {
        // This returns the same instance regardless of the version passed, which is consistent
        // with dependsOnServerVersion() returning false by default.
        return this;
    }

    /** Server settings this dialect needs; the default is none. */
    default Map<String, String> serverSettings() {
        return Map.of();
    }

    /** The server version to run for scratch databases, or null for the default. */
    default String serverVersion() {
        return null;
    }

    /** The container image for scratch databases, or null when there is none. */
    default String scratchImage() {
        return null;
    }

    /** The setup for a scratch database, or null when the dialect has none. */
    default ScratchSetup scratch() {
        return null;
    }

    /** Whether large-object columns store OID values. */
    default boolean largeObjectsAreOids() {
        return false;
    }

    /** Whether the engine's integer column types share one size. */
    default boolean integersShareOneSize() {
        return false;
    }

    /**
     * Statements that keep column {@code to} of {@code table} in sync with column {@code from};
     * the default is none.
     */
    default List<String> syncColumns(String table, String from, String to) {
        return List.of();
    }

    /** Statements that remove what {@link #syncColumns} set up; the default is none. */
    default List<String> dropSyncColumns(String table, String from, String to) {
        return List.of();
    }

    /** Whether simple {@code SELECT ... FROM tables} views accept {@code INSERT}. */
    default boolean updatableViews() {
        return false;
    }

    /** Whether string literals use backslash escapes. */
    default boolean backslashEscapes() {
        return false;
    }

    /**
     * {@link #backslashEscapes()} as decided for the given connection; the default ignores the
     * connection.
     */
    default boolean backslashEscapes(Connection connection) throws SQLException {
        return backslashEscapes();
    }

    /** Whether dumps of this engine contain psql commands. */
    default boolean dumpsHavePsqlCommands() {
        return false;
    }

    /** Whether the engine keeps comments. */
    default boolean keepsComments() {
        return true;
    }

    /** Whether the engine has schemas. */
    default boolean hasSchemas() {
        return true;
    }

    /** Whether this engine's schemas can be selected as a runtime default namespace. */
    default boolean switchesSchemas() {
        return true;
    }

    /** A dialect instance whose DDL operates inside {@code database}; the default is this instance. */
    default Dialect inSchema(String database) {
        return this;
    }

    /** Whether a JDBC URL belonging to this dialect still reaches other databases on the server. */
    default boolean urlReachesOtherDatabases() {
        return false;
    }

    /** Whether {@code hibernateDialect} identifies this specific Hibernate database dialect. */
    default boolean acceptsHibernateDialect(String hibernateDialect) {
        return false;
    }

    /** Hibernate dialect class names suitable for the given Hibernate major version. */
    default List<String> hibernateDialects(int hibernateMajor) {
        return List.of();
    }

    /** Whether the Hibernate dialect implements sequences as tables. */
    default boolean hibernateSequencesAreTables() {
        return false;
    }

    /** Whether Hibernate's schema validation works on this engine. */
    default boolean hibernateValidationWorks() {
        return true;
    }

    /** The EclipseLink platform class this dialect maps to. */
    default String eclipseLinkPlatform() {
        return "org.eclipse.persistence.platform.database.DatabasePlatform";
    }

    /** The OpenJPA dbdictionary this dialect maps to. */
    default String openJpaDictionary() {
        return "org.apache.openjpa.jdbc.sql.DBDictionary";
    }

    /** Whether the engine's table names are case-sensitive. */
    default boolean caseSensitiveTableNames() {
        return false;
    }

    /** Whether large-object column types are taken from the ORM. */
    default boolean largeObjectTypesFromOrm() {
        return false;
    }

    /** The plain type for storing bytes, empty when there is none. */
    default Optional<String> plainBytesType() {
        return Optional.empty();
    }

    /** Whether Micronaut Data uses sequence ids on this engine. */
    default boolean micronautDataSequenceIds() {
        return false;
    }

    /** Whether Micronaut Data stores UUIDs as text on this engine. */
    default boolean micronautDataTextUuids() {
        return false;
    }

    /** A default expression for Micronaut Data UUID columns, empty when there is none. */
    default Optional<String> micronautDataUuidDefault() {
        return Optional.empty();
    }

    /** A description of the server; the default joins product and version. */
    default String describeServer(String product, String version) {
        return product + " " + version;
    }

    /**
     * Whether check constraints parse on this engine but are not enforced; empty when they are
     * enforced.
     */
    default Optional<String> unenforcedChecks(Connection connection) throws SQLException {
        return Optional.empty();
    }

    /** The limit on the migration lock on this engine; empty if it has none. */
    default Optional<String> migrationLockLimit() {
        return Optional.empty();
    }

    /** The SQL bounding how long table locks are waited for; empty where there is none. */
    default Optional<TableLockTimeoutSql> tableLockTimeout() {
        return Optional.empty();
    }

    /**
     * A query returning the table's size in bytes, as a row count when
     * {@link #countsRowsForTableSize()}; empty when the engine has no size to report.
     */
    default Optional<String> tableSizeQuery() {
        return Optional.empty();
    }

    /** The name the table {@code table} takes in {@link #tableSizeQuery}. */
    default String tableSizeName(String table) {
        return table;
    }

    /** Whether {@link #tableSizeQuery} answers in rows rather than bytes. */
    default boolean countsRowsForTableSize() {
        return false;
    }

    /** Whether dropping a column (or table) drops the foreign keys that depend on it. */
    default boolean dropsForeignKeys() {
        return true;
    }

    /** Whether schemas are databases on this engine. */
    default boolean schemasAreDatabases() {
        return false;
    }

    /** Whether this dialect has lock-reduced renderings of operations. */
    default boolean rendersOnline() {
        return false;
    }

    /**
     * Renders one operation using the dialect's lock-reduced form; the default renders exactly as
     * {@link #render}.
     */
    default String renderOnline(Operation operation) {
        return render(operation);
    }

    /** Whether index builds do not block writers. */
    default boolean buildsIndexesWithoutBlocking() {
        return false;
    }

    /** A note on restoring kept data, empty when there is none. */
    default Optional<String> keepDataRestoreNote() {
        return Optional.empty();
    }

    /** Whether this engine flags locking DDL. */
    default boolean lintsLockingDdl() {
        return false;
    }

    /** Whether type changes must go through a new column. */
    default boolean changesTypesThroughNewColumn() {
        return false;
    }

    /** Whether the engine changes a column's type in one ALTER COLUMN. */
    default boolean changesTypesWithAlterColumn() {
        return false;
    }

    /** Whether the engine accepts an online index build option. */
    default boolean hasOnlineIndexOption() {
        return false;
    }

    /** The column type of history-table timestamps. */
    default String historyTimestampType() {
        return "TIMESTAMP";
    }

    /** The current-timestamp expression for history-table defaults. */
    default String currentTimestamp() {
        return "CURRENT_TIMESTAMP";
    }

    /**
     * The current-timestamp expression for generated scripts; the default delegates to
     * {@link #currentTimestamp()}.
     */
    default String scriptTimestamp(Connection connection) throws SQLException {
        // The connection is ignored here, so the result is the same expression for every server.
        return currentTimestamp();
    }

    /** The script tool this dialect renders scripts for. */
    default ScriptTool scriptTool() {
        return ScriptTool.GENERIC;
    }

    /** The catalog reader for this dialect. */
    default SchemaCatalog schemaCatalog() {
        return new SchemaCatalog();
    }

    /**
     * A lower-case name of the synchronization trigger for {@code newColumn}, shortened with a
     * hash when it would exceed {@code maxIdentifierLength}.
     */
    static String syncTriggerName(String table, String newColumn, int maxIdentifierLength) {
        // The prefix is part of the length check, so a table or column name of any length can push
        // the name over the limit.
        String name = "galmeren_sync_" + table + "_" + newColumn;
        // The length is checked before lower-casing, and a name that fits keeps its table and
        // column parts in full. For example, "orders"/"total" gives "galmeren_sync_orders_total", 26
        // characters, which fits a limit of 30.
        if (name.length() <= maxIdentifierLength) {
            return name.toLowerCase(Locale.ROOT);
        }
        // %08x always yields exactly 8 hex digits, because a negative hashCode prints as its
        // two's-complement value. Hashing the lower-cased "table.column" gives names that differ
        // only in case the same trigger name, which matches the lower-cased result.
        String hash = String.format(Locale.ROOT, "%08x",
                (table + "." + newColumn).toLowerCase(Locale.ROOT).hashCode());
        // The 1 is for the underscore before the hash. With a limit of 30, room is 30 - 14 - 8 - 1
        // = 7, so the table is cut to 7 characters and the result is exactly 30 long. The limit
        // must be at least 23; below that room is negative and substring throws.
        int room = maxIdentifierLength - "galmeren_sync_".length() - hash.length() - 1;
        String start = table.length() > room ? table.substring(0, room) : table;
        // The column name survives only inside the hash, so two long names collide whenever both
        // the truncated table part and the hash are equal.
        return ("galmeren_sync_" + start + "_" + hash).toLowerCase(Locale.ROOT);
    }
}
