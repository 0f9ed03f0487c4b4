/*
 * Builds a SchemaModel of tables and sequences from JPA entity classes by starting OpenJPA
 * in-process with a proxied persistence unit and walking its mapping repository. read sets dialect
 * flags, creates the factory, and records a sequence or generator table for each
 * SEQUENCE-generated primary key field. It then converts every table in the repository's schema
 * group into model tables with columns, keys, uniques, indexes and foreign keys, and appends
 * generator tables not already present. Identifiers lose any schema prefix and quotes and are
 * lowercased unless quoted. The three fields are per-call state set at the start of each read, so
 * concurrent reads on one instance would overwrite each other's settings.
 */
package org.galmeren.orm;

import java.lang.reflect.Proxy;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.openjpa.jdbc.conf.JDBCConfiguration;
import org.apache.openjpa.jdbc.kernel.TableJDBCSeq;
import org.apache.openjpa.jdbc.kernel.ValueTableJDBCSeq;
import org.apache.openjpa.jdbc.meta.MappingRepository;
import org.apache.openjpa.jdbc.schema.Schema;
import org.apache.openjpa.jdbc.sql.DBDictionary;
import org.apache.openjpa.meta.ValueStrategies;
import org.galmeren.dialect.Dialect;
import org.galmeren.model.SchemaModel;
import org.galmeren.model.SchemaModel.Column;
import org.galmeren.model.SchemaModel.ForeignKey;
import org.galmeren.model.SchemaModel.Index;
import org.galmeren.model.SchemaModel.PrimaryKey;
import org.galmeren.model.SchemaModel.Sequence;
import org.galmeren.model.SchemaModel.Table;

/** Reads the mapped ORM schema through OpenJPA's runtime mapping model. */
public final class OpenJpaSchemaReader {
    /**
     * Set from the dialect in read; tableName keeps original case only when this is true.
     */
    private boolean caseSensitiveTables;
    /**
     * When true, column emits the dictionary's own type name for blob and clob columns instead of
     * the logical name.
     */
    private boolean ownLobTypes;
    /**
     * Assigned from the configuration once the factory exists; only the large-object branch of
     * column reads it.
     */
    private DBDictionary dictionary;

    public SchemaModel read(List<Class<?>> classes, Map<String, String> properties, Dialect dialect) throws Exception {
        var loader = Thread.currentThread().getContextClassLoader();
        var config = new HashMap<String, Object>();
        properties.forEach((key, value) -> {
            if (key.startsWith("openjpa.")) {
                config.put(key, value);
            }
        });
        // These puts follow the copy of caller properties, so they override any caller value for
        // the same keys.
        config.put("openjpa.jdbc.DBDictionary", dialect.openJpaDictionary());
        config.put("openjpa.Log", "DefaultLevel=ERROR");
        config.put("openjpa.RuntimeUnenhancedClasses", "supported");
        config.put("openjpa.DynamicEnhancementAgent", "false");
        caseSensitiveTables = dialect.caseSensitiveTableNames();
        ownLobTypes = dialect.largeObjectTypesFromOrm();
        var factory = createFactory(classes, config, loader);
        try {
            // The factory comes back as a plain Object from createFactory, so its configuration is
            // reached by reflection.
            var configuration = (JDBCConfiguration) factory.getClass().getMethod("getConfiguration").invoke(factory);
            dictionary = configuration.getDBDictionaryInstance();
            MappingRepository repository = configuration.getMappingRepositoryInstance();
            var sequences = new LinkedHashMap<String, Sequence>();
            var sequenceTables = new ArrayList<Table>();
            for (Class<?> clazz : classes) {
                // This loop only resolves sequences; classes without an Entity annotation are
                // skipped here.
                if (clazz.getAnnotations().length == 0 || !isEntity(clazz)) {
                    continue;
                }
                var mapping = repository.getMapping(clazz, loader, true);
                for (var field : mapping.getPrimaryKeyFieldMappings()) {
                    // Only primary key fields whose value strategy is SEQUENCE produce a sequence
                    // or generator table.
                    if (field.getValueStrategy() == ValueStrategies.SEQUENCE) {
                        sequence(field.getValueSequenceName(), repository, configuration, loader, sequences, sequenceTables);
                    }
                }
            }
            var tables = new ArrayList<Table>();
            for (Schema schema : repository.getSchemaGroup().getSchemas()) {
                for (org.apache.openjpa.jdbc.schema.Table table : schema.getTables()) {
                    tables.add(table(table));
                }
            }
            // A generator table is added only when no mapped table has the same name ignoring
            // case, so the mapped form wins.
            for (var table : sequenceTables) {
                if (tables.stream().noneMatch(existing -> existing.name().equalsIgnoreCase(table.name()))) {
                    tables.add(table);
                }
            }
            // The LinkedHashMap keeps sequences in the order they were first registered.
            return new SchemaModel(tables, new ArrayList<>(sequences.values()));
        } finally {
            // Closing in finally releases the factory even when reading the mapping throws.
            factory.getClass().getMethod("close").invoke(factory);
        }
    }

    private static boolean isEntity(Class<?> clazz) {
        for (var annotation : clazz.getAnnotations()) {
            var type = annotation.annotationType().getName();
            if ("jakarta.persistence.Entity".equals(type) || "javax.persistence.Entity".equals(type)) {
                return true;
            }
        }
        return false;
    }

    private void sequence(String name, MappingRepository repository, JDBCConfiguration configuration, ClassLoader loader,
                          Map<String, Sequence> sequences, List<Table> sequenceTables) {
        // The name "system" uses the configured sequence instance directly and skips metadata
        // lookup.
        Object instance = "system".equals(name) ? configuration.getSequenceInstance() : null;
        var metadata = instance == null ? repository.getSequenceMetaData(name, loader, true) : null;
        if (metadata != null) {
            var plugin = metadata.getSequencePlugin() == null ? "" :
                    metadata.getSequencePlugin().toLowerCase(Locale.ROOT);
            // An empty plugin or one starting with "native" means a database sequence rather than
            // a generator table.
            if (plugin.isEmpty() || plugin.startsWith("native")) {
                var sequenceName = identifier(metadata.getSequence() != null ? metadata.getSequence() : name);
                // Start and cache are clamped to at least 1, so an initial value of 0 becomes 1.
                long start = Math.max(1, metadata.getInitialValue());
                long cache = Math.max(1, metadata.getAllocate());
                // putIfAbsent keeps the first definition when several fields share one sequence
                // name.
                sequences.putIfAbsent(sequenceName, new Sequence(sequenceName, start, cache));
                return;
            }
            // Other plugins are instantiated so their type decides below whether a generator table
            // is needed.
            instance = metadata.getInstance(loader);
        }
        // ValueTableJDBCSeq is also a TableJDBCSeq, so both reach this branch; any other sequence
        // type adds nothing.
        if (instance instanceof TableJDBCSeq table) {
            var tableName = tableName(table.getTable());
            var pk = identifier(table.getPrimaryKeyColumn());
            var value = identifier(table.getSequenceColumn());
            // The key column is non-null: a varchar holding the generator's name for a
            // @TableGenerator, an integer for the system sequence. The value column is a nullable bigint.
            sequenceTables.add(new Table(tableName, List.of(
                    new Column(pk, table instanceof ValueTableJDBCSeq ? "varchar" : "integer", false, null, null, null, null, false),
                    new Column(value, "bigint", true, null, null, null, null, false)), new PrimaryKey(List.of(pk)), List.of(), List.of()));
        }
    }

    private Table table(org.apache.openjpa.jdbc.schema.Table table) {
        // Tables are built from OpenJPA's schema table: primary key first, then uniques, so the
        // column loop can mark each column's key and unique flags.
        var tableName = tableName(table.getIdentifier().getName());
        var primaryKey = new ArrayList<String>();
        if (table.getPrimaryKey() != null) {
            for (var column : table.getPrimaryKey().getColumns()) {
                primaryKey.add(identifier(column.getIdentifier().getName()));
            }
        }
        var columnUnique = new ArrayList<String>();
        var indexes = new ArrayList<Index>();
        for (var unique : table.getUniques()) {
            var names = names(unique.getColumns());
            // A single-column unique becomes a flag on that column; wider uniques become unique
            // indexes under their own names.
            if (names.size() == 1) {
                columnUnique.add(names.get(0));
            } else {
                indexes.add(new Index(identifier(unique.getIdentifier().getName()), names, true));
            }
        }
        var columns = new ArrayList<Column>();
        for (var column : table.getColumns()) {
            var name = identifier(column.getIdentifier().getName());
            // The contains checks compare normalized names, which match because primaryKey and
            // columnUnique went through identifier too.
            columns.add(column(name, column, primaryKey.contains(name), columnUnique.contains(name)));
        }
        for (var index : table.getIndexes()) {
            indexes.add(new Index(identifier(index.getIdentifier().getName()), names(index.getColumns()), index.isUnique()));
        }
        var foreignKeys = new ArrayList<ForeignKey>();
        for (var foreignKey : table.getForeignKeys()) {
            var columnNames = names(foreignKey.getColumns());
            // A foreign key without a name gets one generated from the table and its columns.
            var name = foreignKey.getIdentifier() == null || foreignKey.getIdentifier().getName() == null ?
                    foreignKeyName(tableName, columnNames) : identifier(foreignKey.getIdentifier().getName());
            foreignKeys.add(new ForeignKey(name, columnNames, tableName(foreignKey.getPrimaryKeyTable().getIdentifier().getName()),
                    names(foreignKey.getPrimaryKeyColumns())));
        }
        // A table with no primary key columns gets a null PrimaryKey rather than an empty one.
        return new Table(tableName, columns, primaryKey.isEmpty() ? null : new PrimaryKey(primaryKey), indexes, foreignKeys);
    }

    private Column column(String name, org.apache.openjpa.jdbc.schema.Column column, boolean pk, boolean unique) {
        // Primary key columns are always non-null, whatever the column itself reports.
        var nullable = !column.isNotNull() && !pk;
        var logical = logicalType(column.getType());
        // large objects take the dictionary's own type name when the dialect asks for it
        if (("blob".equals(logical) || "clob".equals(logical)) && ownLobTypes) {
            // The dictionary's type name is lowercased, and this branch carries no length,
            // precision or scale.
            var sqlType = dictionary.getTypeName(column).toLowerCase(Locale.ROOT);
            return new Column(name, sqlType, nullable, null, null, null, null, unique, column.isAutoAssigned(), null, logical);
        }
        Integer length = null;
        Integer precision = null;
        Integer scale = null;
        // A varchar size of 255 is left out as the default; size 100 gives length 100, while 255
        // or 0 gives null.
        if ("varchar".equals(logical) && column.getSize() > 0 && column.getSize() != 255) {
            length = column.getSize();
        } else if ("decimal".equals(logical) && column.getSize() > 0) {
            // Decimal precision and scale are set only when a size is known; otherwise all three
            // stay null.
            precision = column.getSize();
            scale = column.getDecimalDigits();
        }
        return new Column(name, logical, nullable, length, precision, scale, null, unique,
                column.isAutoAssigned(), null, logical);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    private static String logicalType(int type) {
        // Unlisted JDBC codes fall to "varchar", so types such as Types.CHAR or Types.NVARCHAR map
        // to varchar.
        return switch (type) {
            case Types.BIGINT -> "bigint";
            case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> "integer";
            case Types.BOOLEAN, Types.BIT -> "boolean";
            case Types.DECIMAL, Types.NUMERIC -> "decimal";
            case Types.REAL -> "float";
            case Types.DOUBLE, Types.FLOAT -> "double";
            case Types.DATE -> "date";
            case Types.TIME -> "time";
            case Types.TIMESTAMP -> "timestamp";
            case Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> "timestamptz";
            case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> "blob";
            case Types.CLOB, Types.NCLOB, Types.LONGNVARCHAR, Types.LONGVARCHAR -> "clob";
            default -> "varchar";
        };
    }

    @SuppressWarnings("PMD.OptimizableToArrayCall")
    private static List<String> names(org.apache.openjpa.jdbc.schema.Column[] columns) {
        // Column order is kept, which matters for composite keys and indexes.
        var names = new ArrayList<String>();
        for (var column : columns) {
            names.add(identifier(column.getIdentifier().getName()));
        }
        return names;
    }

    private static String foreignKeyName(String table, List<String> columns) {
        var name = ("fk_" + table + "_" + String.join("_", columns)).toLowerCase(Locale.ROOT);
        // Names longer than 60 characters become the first 51, an underscore and eight hex digits
        // of the hash, 60 in all; "fk_orders_customer_id" is 21 characters and stays as is.
        return name.length() <= 60 ? name : name.substring(0, 51) + "_" +
                String.format(Locale.ROOT, "%08x", name.hashCode());
    }

    static String identifier(String name) {
        if (name == null) {
            return null;
        }
        // Everything up to the last dot is dropped, so "APP.ORDERS" gives "orders" and
        // "APP.\"Order\"" gives "Order".
        var bare = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
        // The length check stops a lone quote character from passing as both opening and closing
        // quote.
        if (bare.length() > 1 && (bare.startsWith("\"") && bare.endsWith("\"")
                || bare.startsWith("`") && bare.endsWith("`"))) {
            return bare.substring(1, bare.length() - 1);
        }
        return bare.toLowerCase(Locale.ROOT);
    }

    private String tableName(String name) {
        if (!caseSensitiveTables || name == null) {
            return identifier(name);
        }
        // Case-sensitive names keep their case but lose the schema prefix and every quote
        // character, so "APP.\"Orders\"" gives "Orders".
        var bare = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
        return bare.replace("\"", "").replace("`", "");
    }

    @SuppressWarnings({"PMD.UseProperClassLoader", "PMD.UnnecessaryCast"})
    private static Object createFactory(List<Class<?>> classes, Map<String, Object> properties, ClassLoader loader) throws Exception {
        // The Jakarta API is chosen when it can be loaded; otherwise the javax names are used
        // throughout.
        var api = exists("jakarta.persistence.spi.PersistenceUnitInfo", loader) ? "jakarta.persistence" : "javax.persistence";
        var unitInfoClass = Class.forName(api + ".spi.PersistenceUnitInfo", true, loader);
        var unitProperties = new Properties();
        unitProperties.putAll(properties);
        // The root URL comes from the first class's code source, so an empty class list throws
        // IndexOutOfBoundsException here.
        var root = classes.get(0).getProtectionDomain().getCodeSource() == null ? null :
                classes.get(0).getProtectionDomain().getCodeSource().getLocation();
        var classNames = classes.stream().map(Class::getName).toList();
        // The proxy answers PersistenceUnitInfo calls with fixed values; methods not listed, such
        // as the data source getters, return null.
        var unitInfo = Proxy.newProxyInstance(loader, new Class<?>[]{unitInfoClass}, (proxy, method, args) -> switch (method.getName()) {
            case "getPersistenceUnitName" -> "galmeren";
            case "getPersistenceProviderClassName" -> "org.apache.openjpa.persistence.PersistenceProviderImpl";
            case "getTransactionType" -> enumValue(api + ".spi.PersistenceUnitTransactionType", "RESOURCE_LOCAL", loader);
            case "getManagedClassNames" -> classNames;
            // With unlisted classes excluded, only the given classes are managed.
            case "excludeUnlistedClasses" -> true;
            case "getClassLoader", "getNewTempClassLoader" -> loader;
            case "getProperties" -> unitProperties;
            case "getPersistenceXMLSchemaVersion" -> "2.2";
            case "getPersistenceUnitRootUrl" -> root;
            case "getJarFileUrls", "getMappingFileNames",
                    "getQualifierAnnotationNames" -> List.of();
            case "getSharedCacheMode" -> enumValue(api + ".SharedCacheMode", "UNSPECIFIED", loader);
            case "getValidationMode" -> enumValue(api + ".ValidationMode", "NONE", loader);
            // Identity-based hashCode and equals let the proxy behave consistently as a map key.
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            case "toString" -> "Galmeren persistence unit";
            default -> null;
        });
        var provider = Class.forName("org.apache.openjpa.persistence.PersistenceProviderImpl", true, loader)
                .getConstructor().newInstance();
        var factoryMethod = provider.getClass().getMethod("createContainerEntityManagerFactory", unitInfoClass, Map.class);
        // The same properties go both into the unit info and into the factory call's map.
        return factoryMethod.invoke(provider, unitInfo, properties);
    }

    private static boolean exists(String name, ClassLoader loader) {
        try {
            // Passing false avoids running the class's static initializers just to test that it
            // exists.
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes", "PMD.UseProperClassLoader"})
    private static Object enumValue(String type, String name, ClassLoader loader) throws Exception {
        // The raw Class is needed because the enum type is known only by name at runtime.
        Class enumType = Class.forName(type, true, loader);
        return Enum.valueOf(enumType, name);
    }
}
