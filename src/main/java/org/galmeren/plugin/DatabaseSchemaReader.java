/*
 * Reads a live database into the same SchemaModel shape that the entity readers produce. read()
 * resolves a Scope once and lists the tables, skipping bookkeeping ones, and fetches checks and
 * comments for all of them in one catalog call. Each table is then built from its primary key,
 * foreign keys, indexes and columns, in that order, since index filtering and column nullability
 * depend on the keys. Column types map back to logical types by rendering each candidate through
 * the dialect and comparing canonical spellings.
 */
package org.galmeren.plugin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.dialect.SchemaCatalog;
import org.galmeren.model.SchemaModel;
import org.galmeren.runner.MigrationRunner;

/**
 * The live schema as a {@link SchemaModel}: what JDBC's {@link DatabaseMetaData} reports, and what
 * the dialect's {@link SchemaCatalog} adds to it (checks, comments, sequences and the indexes that
 * only serve a constraint). Names come back as the database reports them. A column comes back
 * neutral where a logical type renders as the engine's type, the way the entity readers build
 * them; otherwise its SQL type is the engine's own and it has no logical type.
 */
public final class DatabaseSchemaReader {

    /** Galmeren's own bookkeeping tables, which belong to no schema of the project. */
    private static final Set<String> BOOKKEEPING = Set.of(MigrationRunner.HISTORY_TABLE, "galmeren_lock");

    /** The logical types in the order they are tried; where several render alike, the first wins. */
    private static final List<String> LOGICAL_TYPES = List.of("varchar", "nvarchar", "text", "blob", "clob",
            "json", "varbinary", "tinyint", "smallint", "integer", "bigint", "boolean", "decimal", "double",
            "float", "uuid", "date", "time", "timestamp", "timestamptz");

    /** Logical types whose precision the catalog's exact spelling settles, not the rendering. */
    private static final Set<String> TEMPORAL = Set.of("date", "time", "timestamp", "timestamptz");

    /** Logical types that carry a length. */
    private static final Set<String> VARIABLE_LENGTH = Set.of("varchar", "nvarchar", "varbinary");

    /** Engine type names whose size is part of the type, as in char(3). */
    private static final Set<String> SIZED = Set.of("char", "character", "nchar", "varchar", "nvarchar",
            "character varying", "bpchar", "binary", "varbinary", "bit", "varbit", "bit varying");

    /** The engines' other names for a type, so that a reported type and a rendered one compare. */
    private static final Map<String, String> SYNONYMS = Map.ofEntries(Map.entry("int", "integer"),
            Map.entry("int2", "smallint"), Map.entry("int4", "integer"), Map.entry("int8", "bigint"),
            Map.entry("smallserial", "smallint"), Map.entry("serial", "integer"), Map.entry("bigserial", "bigint"),
            Map.entry("bool", "boolean"), Map.entry("float4", "real"), Map.entry("float8", "double"),
            Map.entry("bpchar", "char"), Map.entry("character", "char"), Map.entry("numeric", "decimal"),
            Map.entry("timestamptz", "timestamp with time zone"), Map.entry("timetz", "time with time zone"));

    /**
     * Finds the words inside an already lowercased type, which canonical() looks up one by one in
     * SYNONYMS; digits alone never start a word.
     */
    private static final Pattern WORD = Pattern.compile("[a-z_][a-z0-9_]*");

    /** A default that draws from a sequence, e.g. {@code nextval('orders_id_seq'::regclass)}. */
    private static final Pattern NEXTVAL = Pattern.compile("(?i)nextval\\('([^']+)'");

    private DatabaseSchemaReader() {
    }

    /** The tables and sequences of the connection's current schema. */
    public static SchemaModel read(Connection connection) throws SQLException {
        return read(connection, null);
    }

    /** The tables and sequences of {@code schema}; null reads the connection's current one. */
    public static SchemaModel read(Connection connection, String schema) throws SQLException {
        return read(connection, schema, false);
    }

    /**
     * The tables of {@code schema} (null for the connection's current one), and its sequences
     * unless {@code tablesOnly}.
     */
    public static SchemaModel read(Connection connection, String schema, boolean tablesOnly) throws SQLException {
        Scope scope = Scope.of(connection, schema);
        // Names are lowercased before the check, so an engine that reports bookkeeping tables in
        // upper case still has them skipped.
        List<String> names = tableNames(scope, "TABLE").stream()
                .filter(name -> !BOOKKEEPING.contains(name.toLowerCase(Locale.ROOT))).toList();
        SchemaCatalog.Details details = new SchemaCatalog.Details();
        // Checks and comments for every table arrive in one call ahead of the loop, and table()
        // then reads them from details.
        scope.catalog().readChecksAndComments(connection, scope.catalogName(), scope.schema(), names, details);
        List<SchemaModel.Table> tables = new ArrayList<>();
        for (String name : names) {
            tables.add(table(scope, name, details));
        }
        List<SchemaModel.Sequence> sequences = tablesOnly ? List.of()
                : scope.catalog().sequencesIn(connection, scope.catalogName(), scope.schema());
        return new SchemaModel(tables, sequences);
    }

    /** The names of the objects of JDBC table type {@code jdbcType} (such as TABLE) in {@code schema}. */
    public static List<String> objectNames(Connection connection, String schema, String jdbcType)
            throws SQLException {
        return tableNames(Scope.of(connection, schema), jdbcType);
    }

    private static List<String> tableNames(Scope scope, String jdbcType) throws SQLException {
        List<String> names = new ArrayList<>();
        // The "%" pattern matches every table; because the schema is also a pattern, each row's
        // TABLE_SCHEM is checked again with owns().
        try (ResultSet rows = scope.metadata().getTables(scope.catalogName(), scope.schema(), "%",
                new String[] {jdbcType})) {
            while (rows.next()) {
                if (scope.owns(rows.getString("TABLE_SCHEM"))) {
                    names.add(rows.getString("TABLE_NAME"));
                }
            }
        }
        return names;
    }

    private static SchemaModel.Table table(Scope scope, String name, SchemaCatalog.Details details)
            throws SQLException {
        // Keys are read before the indexes, because both decide which indexes are the engine's own
        // and get skipped below.
        SchemaModel.PrimaryKey key = primaryKey(scope, name);
        List<SchemaModel.ForeignKey> foreignKeys = foreignKeys(scope, name);
        Set<String> constraintIndexes = scope.catalog().uniqueConstraintIndexes(scope.connection(), scope.schema(),
                name);
        Set<String> keyIndexes = scope.catalog().foreignKeyIndexes(scope.connection(), scope.schema(), name);
        List<SchemaModel.Index> indexes = new ArrayList<>();
        Set<String> uniqueColumns = new HashSet<>();
        for (SchemaModel.Index index : indexes(scope, name)) {
            // The engines index a primary key themselves, and some the columns of a foreign key:
            // the catalog names those indexes, or they carry the foreign key's own name.
            if (key != null && (index.name().equals(key.constraintName())
                    || index.unique() && index.columns().equals(key.columns()))
                    || keyIndexes.contains(index.name())
                    || foreignKeys.stream().anyMatch(k -> index.name().equalsIgnoreCase(k.name()))) {
                continue;
            }
            // JDBC shows a UNIQUE constraint as the unique index that serves it, so a unique index
            // on one column is taken for the column's UNIQUE constraint. The catalog names those
            // the metadata misreports, such as Derby's on a nullable column, which isn't unique.
            boolean constraint = constraintIndexes.contains(index.name());
            // Example: a unique index on (email), or a catalog-named constraint index on it, marks
            // email as unique and yields no index. A unique index on (a, b) stays an index, and a
            // constraint index on (a, b) is kept with unique set.
            if ((constraint || index.unique()) && index.columns().size() == 1) {
                uniqueColumns.add(index.columns().get(0));
            } else {
                indexes.add(constraint ? new SchemaModel.Index(index.name(), index.columns(), true) : index);
            }
        }
        List<SchemaModel.Column> columns = new ArrayList<>();
        try (ResultSet rows = scope.metadata().getColumns(scope.catalogName(), scope.schema(), name, "%")) {
            while (rows.next()) {
                // The table name is also a pattern to getColumns, so rows of another table it
                // happens to match are dropped by the exact name check.
                if (rows.getString("TABLE_NAME").equals(name) && scope.owns(rows.getString("TABLE_SCHEM"))) {
                    columns.add(column(scope, rows, key, uniqueColumns, details.comment(name,
                            rows.getString("COLUMN_NAME"))));
                }
            }
        }
        // A comment lookup without a column gives the table's own comment.
        return new SchemaModel.Table(name, columns, key, indexes, foreignKeys, details.checks(name),
                details.comment(name, null));
    }

    private static SchemaModel.PrimaryKey primaryKey(Scope scope, String table) throws SQLException {
        // Keying by KEY_SEQ in a TreeMap puts the columns in key order whatever order the rows
        // come in; the name is taken from the last row.
        Map<Short, String> columns = new TreeMap<>();
        String name = null;
        try (ResultSet rows = scope.metadata().getPrimaryKeys(scope.catalogName(), scope.schema(), table)) {
            while (rows.next()) {
                columns.put(rows.getShort("KEY_SEQ"), rows.getString("COLUMN_NAME"));
                name = rows.getString("PK_NAME");
            }
        }
        // A table without key rows gets a null key, not an empty one.
        return columns.isEmpty() ? null : new SchemaModel.PrimaryKey(List.copyOf(columns.values()), name);
    }

    private static List<SchemaModel.Index> indexes(Scope scope, String table) throws SQLException {
        Map<String, Map<Short, String>> columns = new LinkedHashMap<>();
        Map<String, Boolean> unique = new LinkedHashMap<>();
        // unique=false asks for all indexes, and approximate=true allows the driver to answer from
        // statistics that may be out of date.
        try (ResultSet rows = scope.metadata().getIndexInfo(scope.catalogName(), scope.schema(), table, false, true)) {
            while (rows.next()) {
                String name = rows.getString("INDEX_NAME");
                String column = rows.getString("COLUMN_NAME");
                // Statistic rows describe the table rather than an index, and a row without a name
                // or column cannot be placed, so both are skipped.
                if (rows.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || name == null || column == null) {
                    continue;
                }
                columns.computeIfAbsent(name, n -> new TreeMap<>()).put(rows.getShort("ORDINAL_POSITION"), column);
                // Uniqueness belongs to the whole index, so the last row's NON_UNIQUE stands for
                // it.
                unique.put(name, !rows.getBoolean("NON_UNIQUE"));
            }
        }
        List<SchemaModel.Index> indexes = new ArrayList<>();
        // The indexes keep the order in which the metadata listed them, and each index's columns
        // come out by ORDINAL_POSITION.
        columns.forEach((name, parts) -> indexes.add(new SchemaModel.Index(name, List.copyOf(parts.values()),
                unique.get(name))));
        return indexes;
    }

    private static List<SchemaModel.ForeignKey> foreignKeys(Scope scope, String table) throws SQLException {
        record Part(String column, String referencedTable, String referencedColumn, short position) {
        }
        Map<String, List<Part>> keys = new LinkedHashMap<>();
        // Rows are grouped by FK_NAME, so a composite key becomes one entry with several parts.
        try (ResultSet rows = scope.catalog().importedKeys(scope.metadata(), scope.catalogName(), scope.schema(),
                table)) {
            while (rows.next()) {
                keys.computeIfAbsent(rows.getString("FK_NAME"), n -> new ArrayList<>()).add(new Part(
                        rows.getString("FKCOLUMN_NAME"), rows.getString("PKTABLE_NAME"),
                        rows.getString("PKCOLUMN_NAME"), rows.getShort("KEY_SEQ")));
            }
        }
        List<SchemaModel.ForeignKey> foreignKeys = new ArrayList<>();
        keys.forEach((name, parts) -> {
            // Sorting by KEY_SEQ pairs each local column with its referenced column at the same
            // position; the referenced table is taken from the first part.
            parts.sort(Comparator.comparingInt(Part::position));
            foreignKeys.add(new SchemaModel.ForeignKey(name, parts.stream().map(Part::column).toList(),
                    parts.get(0).referencedTable(), parts.stream().map(Part::referencedColumn).toList()));
        });
        return foreignKeys;
    }

    private static SchemaModel.Column column(Scope scope, ResultSet row, SchemaModel.PrimaryKey key,
            Set<String> uniqueColumns, String comment) throws SQLException {
        String name = row.getString("COLUMN_NAME");
        int size = row.getInt("COLUMN_SIZE");
        // getInt returns 0 for SQL NULL, so wasNull() tells a missing size or digits from a real
        // 0.
        Integer sizeOrNull = row.wasNull() ? null : size;
        int digits = row.getInt("DECIMAL_DIGITS");
        Integer digitsOrNull = row.wasNull() ? null : digits;
        Type type = type(scope, row.getInt("DATA_TYPE"), row.getString("TYPE_NAME"), sizeOrNull, digitsOrNull);
        // A primary key column is never null, whatever the column itself says.
        boolean nullable = row.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls
                && (key == null || !key.columns().contains(name));
        // A column fed from a sequence names it; an identity column has its values from the
        // engine, and neither has a default of its own.
        String reported = row.getString("COLUMN_DEF");
        // Example: a reported default nextval('orders_id_seq'::regclass) yields the sequence from
        // orders_id_seq through bareName, and no default.
        Matcher nextval = NEXTVAL.matcher(reported == null ? "" : reported);
        String sequence = nextval.find() ? SchemaModel.bareName(nextval.group(1)) : null;
        // Identity is checked only when no sequence was found, so a column reporting both counts
        // as sequence-fed.
        boolean identity = sequence == null && "YES".equalsIgnoreCase(row.getString("IS_AUTOINCREMENT"));
        String defaultValue = reported == null || identity || sequence != null ? null
                : scope.catalog().columnDefault(type.logical(), reported);
        return new SchemaModel.Column(name, type.sql(), nullable, type.length(), type.precision(), type.scale(),
                defaultValue, uniqueColumns.contains(name), identity, sequence, type.logical(), comment);
    }

    /**
     * The column's type: the first logical type that the dialect renders as the engine reports the
     * column's type, else the engine's type as it reports it.
     */
    private static Type type(Scope scope, int jdbcType, String typeName, Integer size, Integer digits) {
        String name = typeName.toLowerCase(Locale.ROOT).strip();
        // Only a size strictly between 0 and Integer.MAX_VALUE counts as a bound; 0 and the
        // maximum count as no size.
        boolean bounded = size != null && size > 0 && size < Integer.MAX_VALUE;
        Integer precision = null;
        Integer scale = null;
        if ((jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC) && bounded) {
            scale = digits == null ? 0 : digits;
            // Where the catalog says the reported size includes the scale, the scale is
            // subtracted: a size of 12 with 2 digits gives precision 10 there and 12 elsewhere.
            precision = scope.catalog().precisionIncludesScale() ? size - scale : size;
        }
        // Rebuilds a full type text to compare with renderings. Empty parentheses get the size
        // filled in, or are dropped when unbounded; a decimal becomes numeric(10,2); a sized name
        // becomes varchar(40); anything else stays bare.
        String reported = name.contains("()") ? name.replace("()", bounded ? "(" + size + ")" : "")
                : precision != null ? name + "(" + precision + "," + scale + ")"
                : bounded && SIZED.contains(name) ? name + "(" + size + ")" : name;
        // For date and time types the catalog may return the exact engine spelling. When it does,
        // it replaces the SQL type in either result but plays no part in matching.
        String exact = jdbcType == Types.DATE || jdbcType == Types.TIME || jdbcType == Types.TIMESTAMP
                || jdbcType == Types.TIME_WITH_TIMEZONE || jdbcType == Types.TIMESTAMP_WITH_TIMEZONE
                ? scope.catalog().exactDateTimeType(typeName, digits, size) : null;
        Dialect dialect = scope.dialect();
        String wanted = canonical(reported);
        // The leading word of the canonical type: varchar for varchar(40), or timestamp for
        // timestamp with time zone.
        String first = wanted.split("[^a-z0-9_]", 2)[0];
        List<String> candidates = new ArrayList<>(LOGICAL_TYPES);
        // A logical type of the engine type's own name goes first: clob for a CLOB, not text.
        if (candidates.remove(first)) {
            candidates.add(0, first);
        }
        // Without a dialect no candidate is tried, and the column keeps its reported type with no
        // logical type.
        for (String logical : dialect == null ? List.<String>of() : candidates) {
            // A candidate carries the length only for variable-length types, and precision and
            // scale only for decimal, so its rendering shows the same sizes the engine reported.
            Integer length = VARIABLE_LENGTH.contains(logical) && bounded ? size : null;
            boolean decimal = logical.equals("decimal");
            SchemaModel.Column candidate = new SchemaModel.Column("c", logical, true, length,
                    decimal ? precision : null, decimal ? scale : null, null, false);
            String rendered;
            try {
                // A logical type the dialect cannot render throws, and that candidate is skipped
                // rather than failing the read.
                rendered = canonical(dialect.columnType(candidate));
            } catch (RuntimeException e) {
                continue;
            }
            // Temporal types compare with parenthesised parts removed on both sides, so
            // timestamp(6) matches timestamp and the exact spelling keeps the precision.
            if (TEMPORAL.contains(logical) ? withoutSizes(rendered).equals(withoutSizes(wanted))
                    : rendered.equals(wanted)) {
                return new Type(exact != null ? exact : logical, logical, length, candidate.precision(),
                        candidate.scale());
            }
        }
        return new Type(exact != null ? exact : reported, null, null, null, null);
    }

    /** The type in lower case, with single spaces and the engines' other names replaced. */
    public static String canonical(String type) {
        // Example: " Character  Varying ( 20 ) " becomes "varchar(20)". The long names are
        // replaced before the word pass, where character alone would turn into char.
        String text = type.toLowerCase(Locale.ROOT).strip().replaceAll("\\s+", " ")
                .replaceAll(" ?([(,]) ?| (\\))", "$1$2")
                .replace("double precision", "double").replace("character varying", "varchar")
                .replaceAll("\\bbit\\(1\\)", "boolean");
        Matcher word = WORD.matcher(text);
        StringBuilder result = new StringBuilder();
        // Each word is replaced whole, so int8 becomes bigint while integer is left alone;
        // quoteReplacement keeps the replacement literal.
        while (word.find()) {
            word.appendReplacement(result, Matcher.quoteReplacement(SYNONYMS.getOrDefault(word.group(), word.group())));
        }
        return word.appendTail(result).toString();
    }

    private static String withoutSizes(String type) {
        // Removes every parenthesised part, so timestamp(3) with time zone becomes timestamp with
        // time zone.
        return type.replaceAll("\\([^)]*\\)", "");
    }

    /** A column's type as the model keeps it. */
    private record Type(String sql, String logical, Integer length, Integer precision, Integer scale) {
    }

    /**
     * Where the objects are: the catalog and the schema to ask the metadata for, and the dialect
     * and its catalog reader. Where schemas are databases, the database is the catalog and the
     * schema stays null.
     */
    private record Scope(Connection connection, DatabaseMetaData metadata, Dialect dialect, SchemaCatalog catalog,
            String catalogName, String schema) {

        static Scope of(Connection connection, String schema) throws SQLException {
            // A connection that no dialect recognises is still read, using the base SchemaCatalog
            // and no logical types.
            Dialect dialect = Dialects.forConnection(connection).orElse(null);
            SchemaCatalog catalog = dialect == null ? new SchemaCatalog() : dialect.schemaCatalog();
            DatabaseMetaData metadata = connection.getMetaData();
            String owner = schema;
            // Where schemas are databases, the schema filter is dropped and catalogFor picks the
            // database from the requested schema. Otherwise a null schema falls back to the
            // connection's current one, then to the catalog's default.
            if (dialect != null && dialect.schemasAreDatabases()) {
                owner = null;
            } else if (owner == null) {
                owner = connection.getSchema();
                owner = owner != null ? owner : catalog.defaultSchema(metadata);
            }
            return new Scope(connection, metadata, dialect, catalog, catalog.catalogFor(connection, schema), owner);
        }

        /** Whether a row the metadata reported for schema {@code reported} is of this schema. */
        boolean owns(String reported) {
            // The schema goes to the metadata as a pattern, where an underscore matches any character.
            return schema == null || schema.equals(reported);
        }
    }
}
