/*
 * Starts EclipseLink for a list of entity classes without a persistence.xml, by passing a
 * dynamic-proxy persistence unit to its provider, then turns the initialized session's descriptors
 * and default table definitions into a SchemaModel. read builds the factory, unwraps the session
 * and initializes descriptors, then hands off to convert on a fresh reader; the factory is closed
 * in every case. convert collects identity columns and sequences from the descriptors first, then
 * converts each generated table through table and column, and appends any sequence tables last.
 * Names pass through identifier, which strips a schema qualifier and quotes or else lower-cases,
 * while tableName keeps the case when the dialect asks for it.
 */
package org.galmeren.orm;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.databaseaccess.DatabasePlatform;
import org.eclipse.persistence.internal.databaseaccess.FieldTypeDefinition;
import org.eclipse.persistence.internal.jpa.EntityManagerFactoryDelegate;
import org.eclipse.persistence.internal.sessions.DatabaseSessionImpl;
import org.eclipse.persistence.sequencing.DefaultSequence;
import org.eclipse.persistence.sequencing.NativeSequence;
import org.eclipse.persistence.sequencing.Sequence;
import org.eclipse.persistence.sequencing.TableSequence;
import org.eclipse.persistence.tools.schemaframework.DefaultTableGenerator;
import org.eclipse.persistence.tools.schemaframework.FieldDefinition;
import org.eclipse.persistence.tools.schemaframework.ForeignKeyConstraint;
import org.eclipse.persistence.tools.schemaframework.IndexDefinition;
import org.eclipse.persistence.tools.schemaframework.TableDefinition;
import org.eclipse.persistence.tools.schemaframework.UniqueKeyConstraint;
import org.galmeren.dialect.Dialect;
import org.galmeren.model.SchemaModel;

/**
 * Runs EclipseLink schema generation and converts it to the portable {@link SchemaModel}.
 */
public final class EclipseLinkSchemaReader {

    /**
     * Sequence name that convert treats as marking an identity column rather than a real sequence.
     */
    private static final String IDENTITY = "SEQ_GEN_IDENTITY";
    /**
     * Set by convert before any table name is converted; when true, tableName keeps the original
     * case instead of lower-casing.
     */
    private boolean caseSensitiveTables;
    /**
     * Set in read from the dialect; when true, blob and clob columns get the platform's own SQL
     * type name instead of the logical name.
     */
    private boolean ownLobTypes;

    /**
     * Reads one EclipseLink project model for all entity classes.
     */
    public SchemaModel read(List<Class<?>> classes, Map<String, String> settings, Dialect dialect)
            throws Exception
    {
        // This loader resolves the JPA API, the provider, the platform class and the entity
        // classes, so they must all be visible to it.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String platform = dialect.eclipseLinkPlatform();

        Map<String, Object> properties = new HashMap<>();
        // Only settings prefixed "eclipselink." pass through, and the fixed entries put afterwards
        // replace any user setting with the same name.
        settings.forEach((name, value) -> {
            if (name.startsWith("eclipselink."))
                properties.put(name, value);
        });
        properties.put("eclipselink.target-database", platform);
        properties.put("eclipselink.logging.level", "OFF");
        properties.put("eclipselink.weaving", "false");
        properties.put("eclipselink.deploy-on-startup", "false");

        Object factory = createFactory(classes, properties, loader);
        try {
            // unwrap is called reflectively because the factory's interface comes from either
            // javax or jakarta, depending on what is on the classpath.
            EntityManagerFactoryDelegate delegate = (EntityManagerFactoryDelegate) factory.getClass()
                    .getMethod("unwrap", Class.class)
                    .invoke(factory, EntityManagerFactoryDelegate.class);
            DatabaseSessionImpl session = (DatabaseSessionImpl) delegate.getSetupImpl().getSession();
            // Descriptors are bound to loaded classes and initialized here, before convert reads
            // their sequence fields or the table generator reads their mappings.
            session.getProject().convertClassNamesToClasses(loader);
            session.initializeDescriptors();

            // The dialect's platform class is instantiated separately with its no-arg constructor;
            // this instance is used only for Java-to-SQL type lookups and supportsSequenceObjects,
            // while the default sequence comes from the session's own platform.
            @SuppressWarnings("unchecked")
            Class<? extends DatabasePlatform> platformClass=(Class<? extends DatabasePlatform>)Class.forName(platform,true,loader);
            DatabasePlatform types = platformClass.getConstructor().newInstance();
            // A new reader takes the per-call settings, so the instance read was called on keeps
            // no state from this call.
            EclipseLinkSchemaReader reader = new EclipseLinkSchemaReader();
            reader.ownLobTypes = dialect.largeObjectTypesFromOrm();
            return reader.convert(session, types, dialect.caseSensitiveTableNames());
        } finally {
            // Called reflectively in finally, so the factory is closed even when conversion
            // throws.
            factory.getClass().getMethod("close").invoke(factory);
        }
    }

    /**
     * Creates an EclipseLink JPA container with in-memory managed entity classes.
     */
    private static Object createFactory(List<Class<?>> classes, Map<String, Object> properties,
            ClassLoader loader) throws Exception {
        // Jakarta is preferred when its PersistenceUnitInfo is on the classpath; the chosen prefix
        // is reused for every enum below, so both API generations work.
        String api = interfaceExists("jakarta.persistence.spi.PersistenceUnitInfo", loader)
                ? "jakarta.persistence" : "javax.persistence";
        Class<?> unitInfo = Class.forName(api + ".spi.PersistenceUnitInfo", true, loader);
        Properties unitProperties = new Properties();
        unitProperties.putAll(properties);
        // The class list must not be empty, because the first class supplies the unit's root URL;
        // a class with no code source gives a null root.
        URL root = classes.get(0).getProtectionDomain().getCodeSource() == null ? null
                : classes.get(0).getProtectionDomain().getCodeSource().getLocation();
        List<String> names = classes.stream().map(Class::getName).toList();

        // The proxy answers each PersistenceUnitInfo method by name; any method not listed, such
        // as the data source getters, returns null.
        Object info = Proxy.newProxyInstance(loader, new Class<?>[]{unitInfo}, (proxy, method, args) -> switch (method.getName()) {
            case "getPersistenceUnitName"
                    -> "galmeren";
            case "getPersistenceProviderClassName"
                    -> "org.eclipse.persistence.jpa.PersistenceProvider";
            case "getManagedClassNames"
                    -> names;
            // True so the unit manages only the classes listed in names.
            case "excludeUnlistedClasses"
                    -> true;
            case "getClassLoader", "getNewTempClassLoader"
                    -> loader;
            case "getProperties"
                    -> unitProperties;
            case "getPersistenceUnitRootUrl"
                    -> root;
            case "getJarFileUrls","getMappingFileNames","getQualifierAnnotationNames"
                    -> List.of();
            case "getPersistenceXMLSchemaVersion"
                    -> "2.2";
            // Enum constants are looked up by name in the chosen API package, because neither enum
            // type is known at compile time.
            case "getTransactionType"
                    -> enumValue(api + ".spi.PersistenceUnitTransactionType", "RESOURCE_LOCAL", loader);
            case "getSharedCacheMode"
                    -> enumValue(api + ".SharedCacheMode", "UNSPECIFIED", loader);
            case "getValidationMode"
                    -> enumValue(api + ".ValidationMode", "NONE", loader);
            // Identity-based hashCode and equals make each proxy equal only to itself.
            case "hashCode"
                    -> System.identityHashCode(proxy);
            case "equals"
                    -> proxy == args[0];
            case "toString"
                    -> "Galmeren persistence unit";
            default
                    -> null;
        });

        Object provider = Class.forName("org.eclipse.persistence.jpa.PersistenceProvider", true, loader)
                .getConstructor().newInstance();
        // The method is resolved against the unit interface chosen above, so the same code calls
        // either API generation.
        Method create = provider.getClass().getMethod("createContainerEntityManagerFactory",
                unitInfo, Map.class);
        return create.invoke(provider, info, properties);
    }

    private static boolean interfaceExists(String name, ClassLoader loader) {
        try {
            // Passing false loads the class without running its static initializers.
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumValue(String type, String name, ClassLoader loader) throws Exception {
        // The raw cast is needed because the enum type is known only at runtime.
        return Enum.valueOf((Class<? extends Enum>) Class.forName(type, true, loader), name);
    }

    /**
     * Converts EclipseLink's generated DDL into a portable model.
     */
    private SchemaModel convert(DatabaseSessionImpl session, DatabasePlatform types, boolean caseSensitiveTables) {
        // Set first because tableName, used inside the loop below, reads it.
        this.caseSensitiveTables = caseSensitiveTables;
        Set<String> identityColumns = new HashSet<>();
        Map<String, SchemaModel.Sequence> sequences = new LinkedHashMap<>();
        Map<String, SchemaModel.Table> sequenceTables = new LinkedHashMap<>();
        for (ClassDescriptor descriptor : session.getProject().getOrderedDescriptors()) {
            // Only descriptors with generated ids and a sequence field produce a sequence or
            // identity column.
            if (!descriptor.usesSequenceNumbers() || descriptor.getSequenceNumberField() == null)
                continue;
            String name = descriptor.getSequenceNumberName();
            Sequence declared = descriptor.getSequence();
            // A native sequence on a platform without sequence objects is stored as an identity
            // column, just like the named identity sequence.
            boolean nativeWithoutSequences = declared instanceof NativeSequence && !types.supportsSequenceObjects();
            if (IDENTITY.equals(name) || nativeWithoutSequences) {
                // The key is built from raw names and normalized inside key, matching the lookup
                // that table makes with its raw definition and field names.
                identityColumns.add(key(
                        descriptor.getSequenceNumberField().getTableName(),
                        descriptor.getSequenceNumberField().getName()));
                continue;
            }
            // A DefaultSequence is resolved to its underlying sequence, then to the session
            // platform's default; if none remains, initial 1 and allocation 50 are used.
            Sequence sequence = descriptor.getSequence();
            if (sequence instanceof DefaultSequence defaults)
                sequence = defaults.getDefaultSequence();
            if (sequence == null)
                sequence = session.getPlatform().getDefaultSequence();
            long initial = sequence == null ? 1 : sequence.getInitialValue();
            long allocation = sequence == null ? 50 : sequence.getPreallocationSize();
            if (sequence instanceof TableSequence table) {
                String tableName = tableName(table.getTableName());
                String nameColumn = identifier(table.getNameFieldName());
                String valueColumn = identifier(table.getCounterFieldName());
                // Descriptors naming the same table share one definition: a varchar(50) name
                // column as primary key and a decimal(38,0) counter.
                sequenceTables.computeIfAbsent(tableName, t -> new SchemaModel.Table(t, List.of(
                        new SchemaModel.Column(nameColumn, "varchar", false, 50, null, null, null, false),
                        new SchemaModel.Column(valueColumn, "decimal", true, null, 38, 0, null, false)),
                        new SchemaModel.PrimaryKey(List.of(nameColumn)), List.of(), List.of()));
                // Keyed by the raw name, unlike the other branch, and putIfAbsent keeps the first
                // descriptor's values when several share a name.
                sequences.putIfAbsent(name, new SchemaModel.Sequence(
                        name, initial, allocation, tableName, nameColumn, valueColumn));
            }
            else
                sequences.putIfAbsent(identifier(name), new SchemaModel.Sequence(
                        identifier(name), initial + allocation - 1, allocation));
        }

        List<SchemaModel.Table> tables = new ArrayList<>();
        // Entity tables come from EclipseLink's default table generator, in its order, and the
        // sequence tables follow them.
        for (TableDefinition definition : new DefaultTableGenerator(session.getProject())
                .generateDefaultTableCreator().getTableDefinitions())
            tables.add(table(definition, identityColumns, types));
        tables.addAll(sequenceTables.values());
        return new SchemaModel(tables, new ArrayList<>(sequences.values()));
    }

    /**
     * Converts one EclipseLink table.
     */
    private SchemaModel.Table table(TableDefinition definition,
            Set<String> identityColumns, DatabasePlatform types) {
        String tableName = tableName(definition.getName());
        List<SchemaModel.Column> columns = new ArrayList<>();
        List<String> primaryKey = new ArrayList<>();
        for (FieldDefinition field : definition.getFields()) {
            String name = identifier(field.getName());
            // Identity lookup uses the raw names, because key normalizes them the same way convert
            // did.
            boolean identity = identityColumns.contains(key(definition.getName(), field.getName()));
            columns.add(column(name, field, identity, types));
            // Primary key columns keep field order; a table with none gets a null primary key.
            if (field.isPrimaryKey())
                primaryKey.add(name);
        }
        List<SchemaModel.Index> indexes = new ArrayList<>();
        // Unique constraints always become unique indexes, while plain index definitions keep
        // their own unique flag.
        for (UniqueKeyConstraint unique : definition.getUniqueKeys())
            indexes.add(new SchemaModel.Index(identifier(unique.getName()),
                    identifiers(unique.getSourceFields()), true));
        for (IndexDefinition index : definition.getIndexes())
            indexes.add(new SchemaModel.Index(identifier(index.getName()),
                    identifiers(index.getFields()), index.isUnique()));
        List<SchemaModel.ForeignKey> keys = new ArrayList<>();
        // The target table goes through tableName so that its case matches the referenced table's
        // model name.
        for (ForeignKeyConstraint key : definition.getForeignKeyMap().values())
            keys.add(new SchemaModel.ForeignKey(
                    identifier(key.getName()), identifiers(key.getSourceFields()),
                    tableName(key.getTargetTable()), identifiers(key.getTargetFields())));
        return new SchemaModel.Table(tableName, columns,
                primaryKey.isEmpty() ? null : new SchemaModel.PrimaryKey(primaryKey), indexes, keys);
    }

    /**
     * Converts one EclipseLink column while preserving raw source definitions.
     */
    private SchemaModel.Column column(String name, FieldDefinition field, boolean identity,
            DatabasePlatform types) {
        // Primary key columns are never nullable, whatever shouldAllowNull says.
        boolean nullable = field.shouldAllowNull() && !field.isPrimaryKey();
        // An explicit type name is kept verbatim as both the type and the raw definition, with no
        // length, precision or scale.
        if (field.getTypeName() != null && !field.getTypeName().isBlank()) {
            String type = field.getTypeName().trim();
            return new SchemaModel.Column(name, type, nullable, null, null, null,
                    null, field.isUnique(), identity, null, type);
        }
        Class<?> type = field.getType();
        String logical = logicalType(type, types);
        // The type is looked up for the field's class first, then for byte[] or char[]; the
        // platform name is lower-cased, or the logical name is used if there is none.
        if (("blob".equals(logical) || "clob".equals(logical)) && ownLobTypes) {
            FieldTypeDefinition definition = types.getFieldTypeDefinition(type);
            if (definition == null)
                definition = types.getFieldTypeDefinition(
                        "blob".equals(logical) ? byte[].class : char[].class);
            String sqlType = definition == null || definition.getName() == null
                    ? logical : definition.getName().toLowerCase(Locale.ROOT);
            return new SchemaModel.Column(name, sqlType, nullable, null, null, null,
                    null, field.isUnique(), identity, null, logical);
        }
        Integer length = null;
        Integer precision = null;
        Integer scale = null;
        if ("varchar".equals(logical)) {
            // A size of 255 is stored as null, so the usual default is not recorded: size 100
            // gives 100, while size 0 with a platform default of 255 gives null.
            int size = field.getSize() > 0 ? field.getSize() : defaultSize(type, types, 255);
            length = size == 255 ? null : size;
        } else if ("decimal".equals(logical)) {
            // An explicit size supplies both precision and scale, so size 10 with subsize 2 gives
            // decimal(10,2); otherwise the platform defaults apply, falling back to 38 and 0.
            precision = field.getSize() > 0 ? field.getSize() : defaultSize(type, types, 38);
            scale = field.getSize() > 0 ? field.getSubSize() : defaultSubSize(type, types);
        }
        return new SchemaModel.Column(name, logical, nullable, length, precision, scale,
                null, field.isUnique(), identity, null, logical);
    }

    private static String logicalType(Class<?> c, DatabasePlatform types) {
        // A missing class maps to varchar.
        if (c == null)
            return "varchar";
        if (c == String.class || c == Character.class || c == char.class)
            return "varchar";
        if (c == Integer.class || c == int.class || c == Short.class || c == short.class
                || c == Byte.class || c == byte.class)
            return "integer";
        if (c == Long.class || c == long.class)
            return "bigint";
        if (c == Boolean.class || c == boolean.class)
            return "boolean";
        if (c == BigDecimal.class || c == BigInteger.class)
            return "decimal";
        if (c == Double.class || c == double.class)
            return "double";
        if (c == Float.class || c == float.class)
            return "float";
        if (c == LocalDate.class || c == Date.class)
            return "date";
        if (c == LocalDateTime.class || c == java.util.Date.class
                || c == Calendar.class || c == Timestamp.class)
            return "timestamp";
        if (c == LocalTime.class || c == Time.class)
            return "time";
        if (c == OffsetDateTime.class || c == ZonedDateTime.class || c == Instant.class)
            return "timestamptz";
        if (c == UUID.class)
            return "uuid";
        if (c == char[].class || c == Character[].class || c == Clob.class)
            return "clob";
        // Any class not listed above becomes clob if the platform's type name contains char, text
        // or clob, and blob otherwise, including when there is no definition.
        FieldTypeDefinition definition = types.getFieldTypeDefinition(c);
        String name = definition == null || definition.getName() == null
                ? "" : definition.getName().toLowerCase(Locale.ROOT);
        return name.contains("char") || name.contains("text") || name.contains("clob")
                ? "clob" : "blob";
    }

    private static int defaultSize(Class<?> type, DatabasePlatform types, int fallback) {
        FieldTypeDefinition definition = types.getFieldTypeDefinition(type);
        // The platform default applies only when sizing is allowed and the default is positive;
        // otherwise the caller's fallback is returned.
        return definition == null || !definition.isSizeAllowed() || definition.getDefaultSize() <= 0
                ? fallback : definition.getDefaultSize();
    }

    private static int defaultSubSize(Class<?> type, DatabasePlatform types) {
        FieldTypeDefinition definition = types.getFieldTypeDefinition(type);
        // Returns scale 0 when the platform has no definition for the type.
        return definition == null ? 0 : definition.getDefaultSubSize();
    }

    private static String key(String table, String column) {
        // Both parts are normalized, so the raw names "APP.ORDERS" and "ORDERS" produce the same
        // key, orders.
        return identifier(table) + "." + identifier(column);
    }

    private String tableName(String name) {
        if (caseSensitiveTables && name != null) {
            // In case-sensitive mode the qualifier is dropped and every quote character removed
            // without lower-casing, so APP."Orders" gives Orders.
            String bare = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
            return bare.replace("\"", "").replace("`", "");
        }
        return identifier(name);
    }

    static String identifier(String name) {
        if (name == null)
            return null;
        // The split is at the last dot, even inside quotes; APP."Orders" gives Orders and
        // APP.ORDERS gives orders.
        String bare = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
        // The length check stops a lone quote character from being treated as a quoted name.
        if (bare.length() > 1 && (bare.startsWith("\"") && bare.endsWith("\"")
                || bare.startsWith("`") && bare.endsWith("`")))
            return bare.substring(1, bare.length() - 1);
        return bare.toLowerCase(Locale.ROOT);
    }

    private static List<String> identifiers(Collection<?> names) {
        List<String> result = new ArrayList<>();
        for (Object name : names)
            result.add(identifier(String.valueOf(name)));
        return result;
    }
}
