/*
 * Builds a SchemaModel from entity classes by asking Spring Data JDBC's mapping context for each
 * property's path and turning those paths into tables, columns, keys and sequences. read first
 * marks every entity reached through a non-embedded entity property as a part. It then walks each
 * remaining class as a root table: embedded properties are flattened into the same table, and
 * entity properties become child tables with back-reference and qualifier columns. All tables
 * accumulate in one name-keyed map, so the first column, foreign key or primary key registered
 * under a name wins. Identifiers are normalized against the dialect's unquoted-name casing, and
 * the Path interface hides which of two Spring Data path APIs is present.
 */
package org.galmeren.orm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.galmeren.dialect.Dialect;
import org.galmeren.model.SchemaModel;
import org.galmeren.util.Log;
import org.springframework.data.mapping.context.MappingContext;
import org.springframework.data.relational.core.mapping.RelationalPersistentEntity;
import org.springframework.data.relational.core.mapping.RelationalPersistentProperty;
import org.springframework.data.relational.core.sql.SqlIdentifier;

/**
 * Reads the schema implied by Spring Data JDBC mappings. It runs Spring
 * Data's own mapping, so embedded properties, aggregate references, child
 * tables with their back-references, and qualified maps get the column names
 * the runtime uses. Collections of simple values are skipped with a warning.
 */
public final class SpringDataJdbcSchemaReader {

    /**
     * Used only by name(): rendering one identifier through both casings shows whether Spring will
     * case-fold it.
     */
    private static final org.springframework.data.relational.core.sql.IdentifierProcessing UPPER =
            casing(true);
    private static final org.springframework.data.relational.core.sql.IdentifierProcessing LOWER =
            casing(false);

    /**
     * Replaced on every read call; collectParts, the Path objects and the entity lookups all go
     * through it.
     */
    private org.springframework.data.jdbc.core.mapping.JdbcMappingContext context;
    /**
     * Set at the start of read, before any name() or column() call, because both consult it.
     */
    private Dialect dialect;

    /**
     * Keyed by normalized table name, so two paths that map to the same table fill one Table; read
     * sorts the final list by name anyway.
     */
    private final Map<String, Table> tables = new LinkedHashMap<>();
    /**
     * Keyed by sequence name; an id sequence seen again is not registered twice.
     */
    private final Map<String, SchemaModel.Sequence> sequences = new LinkedHashMap<>();

    /**
     * Instance fields are reset and reused, so calls on one reader must not overlap; every class
     * must be resolvable by the mapping context, since getRequiredPersistentEntity fails
     * otherwise.
     */
    @SuppressWarnings("unchecked")
    public SchemaModel read(List<Class<?>> classes, Map<String, String> settings, Dialect dialect) {
        this.dialect = dialect;
        // Each call reads only its own classes.
        tables.clear();
        sequences.clear();
        // Lowered before the mapping context is built, so the messages it logs while mapping fall
        // under WARN.
        quietSpringLogging();
        // A fresh context per call keeps entities cached by an earlier call out of this result.
        context = new org.springframework.data.jdbc.core.mapping.JdbcMappingContext();
        // The simple types of JdbcCustomConversions make the values the JDBC converter writes
        // directly count as plain columns instead of nested entities.
        context.setSimpleTypeHolder(
                new org.springframework.data.jdbc.core.convert.JdbcCustomConversions()
                        .getSimpleTypeHolder());
        // Entities owned by another entity are mapped as its child tables,
        // not as aggregate roots of their own.
        Set<Class<?>> parts = new HashSet<>();
        // This complete first pass makes the input order irrelevant: a part listed before its
        // owner is still skipped below.
        for (Class<?> type : classes) {
            collectParts(
                    context.getRequiredPersistentEntity(type), parts, new HashSet<Class<?>>());
        }
        for (Class<?> type : classes) {
            if (parts.contains(type)) {
                continue;
            }
            RelationalPersistentEntity<?> entity = context.getRequiredPersistentEntity(type);
            // Properties are added before the primary key is set, and build() later forces the
            // key's columns to be non-null.
            Path root = Path.root(context, entity);
            Table table = table(root.table());
            addProperties(root, entity, table, false);
            table.primaryKey(idColumns(root, entity));
        }
        List<SchemaModel.Table> result = new ArrayList<>();
        for (Table table : tables.values()) {
            result.add(table.build());
        }
        // Sorting by name gives the same output for any input order.
        result.sort(java.util.Comparator.comparing(SchemaModel.Table::name));
        // Sequences keep the order in which their id properties were first met.
        return new SchemaModel(result, new ArrayList<>(sequences.values()));
    }

    /**
     * Works through reflection, so there is no compile-time dependency on SLF4J or Logback; any
     * failure, for example when Logback is not the logging backend, leaves logging unchanged.
     */
    private static void quietSpringLogging() {
        // The Spring class's loader is used because it is the one that sees the logging library
        // Spring itself binds to.
        ClassLoader loader = org.springframework.data.jdbc.core.mapping.JdbcMappingContext.class.getClassLoader();
        try {
            Object logger = Class.forName("org.slf4j.LoggerFactory", true, loader)
                    .getMethod("getLogger", String.class).invoke(null, "org.springframework");
            Class<?> level = Class.forName("ch.qos.logback.classic.Level", true, loader);
            logger.getClass().getMethod("setLevel", level).invoke(logger, level.getField("WARN").get(null));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Depth-first walk over entity-valued properties; embedded entities are walked through but not
     * marked, because their columns live in the owner's table, while entities nested inside them
     * still are.
     */
    private void collectParts(
            RelationalPersistentEntity<?> entity,
            Set<Class<?>> parts,
            Set<Class<?>> seen) {
        // The seen set is fresh for each root class and stops cycles and repeat visits.
        if (!seen.add(entity.getType())) {
            return;
        }
        for (RelationalPersistentProperty property : entity) {
            if (property.isEntity()) {
                RelationalPersistentEntity<?> part =
                        context.getRequiredPersistentEntity(property.getActualType());
                if (!property.isEmbedded()) {
                    parts.add(part.getType());
                }
                collectParts(part, parts, seen);
            }
        }
    }

    /**
     * Sorts each property by its path: embedded values recurse into the same table, entities
     * become child tables, collections of simple values are skipped, and everything else becomes a
     * column named from the full path; once embedded is true it stays true for deeper levels.
     */
    private void addProperties(
            Path parent,
            RelationalPersistentEntity<?> entity,
            Table table,
            boolean embedded) {
        for (RelationalPersistentProperty property : entity) {
            Path path = parent.append(property);
            if (path.isEmbedded()) {
                addProperties(path, path.leafEntity(), table, true);
            } else if (path.isEntity()) {
                addChildTable(path);
            } else if (property.isCollectionLike() && property.getType() != byte[].class) {
                Log.warn(
                        "{}.{}: a collection of simple values is stored as an array, which Galmeren doesn't write; the column is left out.",
                        entity.getType().getSimpleName(),
                        property.getName());
            } else {
                table.add(column(path.column(), property, embedded));
            }
        }
    }

    /**
     * Builds one child table: back-reference columns first, then one qualifier per keyed level
     * outermost first, then the entity's own properties, plus a foreign key to the owner table.
     */
    private void addChildTable(Path path) {
        Table table = table(path.table());
        // The nearest ancestor path whose entity has an id; the back-references point at its
        // table.
        Path owner = path.idDefiningParent();
        List<String> backReferences = new ArrayList<>();
        List<String> referenced = new ArrayList<>();
        for (BackReference reference : path.backReferences()) {
            String name = name(reference.column());
            backReferences.add(name);
            referenced.add(name(reference.referencedColumn()));
            // Back-reference columns are non-null, and their logical type follows the owner id's
            // value type.
            table.add(new SchemaModel.Column(
                    name,
                    logicalType(reference.type()),
                    false,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    null,
                    logicalType(reference.type())));
        }
        // The fallback key starts with the back-references and is extended by the qualifiers.
        List<String> key = new ArrayList<>(backReferences);
        // A table shared through nested entities carries one qualifier per
        // level.
        List<Path> keyed = new ArrayList<>();
        // Example: root A with List<B> bs, where B has no id and holds Map<String, C> cs. For path
        // bs.cs the owner is A, so cs and then bs are visited, and inserting at the front yields
        // the key [back-reference, bs qualifier, cs qualifier].
        for (Path step = path; step.length() > owner.length(); step = step.parent()) {
            if (step.isQualified()) {
                keyed.add(0, step);
            }
        }
        for (Path step : keyed) {
            String qualifier = name(step.qualifierColumn());
            key.add(qualifier);
            String type = logicalType(step.qualifierType());
            // Qualifier columns are non-null and use one type for both their SQL and logical type.
            table.add(new SchemaModel.Column(
                    qualifier, type, false, null, null, null, null, false, false, null, type));
        }
        RelationalPersistentEntity<?> entity = path.leafEntity();
        // Added after the keys, so a property whose column name clashes with a back-reference or
        // qualifier is dropped by Table.add.
        addProperties(path, entity, table, false);
        // An id on the child entity wins; otherwise qualified or single-valued paths use the
        // back-reference and qualifier key, and an unqualified multi-valued path such as a Set
        // gets no primary key.
        if (entity.hasIdProperty()) {
            table.primaryKey(idColumns(path, entity));
        } else if (path.isQualified() || !path.isMultiValued()) {
            table.primaryKey(key);
        }
        // The foreign key name joins the lowercased bare names, e.g. fk_order_item_orders, passed
        // through SchemaModel.boundedName; reaching the same table again adds nothing, because
        // foreign keys are kept by name.
        String parentTable = name(owner.table());
        table.foreignKey(new SchemaModel.ForeignKey(
                SchemaModel.boundedName("fk_" + plain(table.name) + "_" + plain(parentTable)),
                backReferences,
                parentTable,
                referenced));
    }

    /**
     * Returns no columns when there is no id, one column for a simple id, and one column per
     * property of an embedded id in its iteration order; names go through name() so they match the
     * table's columns.
     */
    private List<String> idColumns(Path path, RelationalPersistentEntity<?> entity) {
        if (!entity.hasIdProperty()) {
            return List.of();
        }
        Path id = path.append(entity.getRequiredIdProperty());
        if (!id.isEmbedded()) {
            return List.of(name(id.column()));
        }
        List<String> columns = new ArrayList<>();
        for (RelationalPersistentProperty part : id.leafEntity()) {
            columns.add(name(id.append(part).column()));
        }
        return columns;
    }

    /**
     * Handles three cases: id properties outside an embedded value, byte arrays when the dialect
     * offers a plain bytes type, and all other simple values.
     */
    private SchemaModel.Column column(
            SqlIdentifier identifier,
            RelationalPersistentProperty property,
            boolean embedded) {
        Class<?> type = valueType(property);
        String name = name(identifier);
        // Example: an int field inside an embedded value yields a nullable column, while the same
        // field directly on the entity yields a non-null one.
        boolean primitive = property.getType().isPrimitive() && !embedded;
        // Parts of an embedded id skip this branch; they come out nullable here and become
        // non-null in build() because they form the primary key.
        if (property.isIdProperty() && !embedded) {
            String sequence = sequence(property);
            // Example: a Long id without a sequence becomes an identity column, while a UUID or
            // String id gets no generation.
            boolean generated = sequence == null
                    && (type == Long.class || type == long.class || type == Integer.class
                            || type == int.class || type == Short.class || type == short.class
                            || type == BigInteger.class);
            if (sequence != null) {
                // Registered once per sequence name; an id bound to a sequence is not marked as an
                // identity column.
                sequences.putIfAbsent(
                        sequence,
                        new SchemaModel.Sequence(sequence, 1L, 1L));
            }
            String logical = logicalType(type);
            return new SchemaModel.Column(
                    name,
                    logical,
                    false,
                    null,
                    null,
                    null,
                    null,
                    false,
                    generated,
                    null,
                    logical);
        }
        // The dialect's own bytes type goes in the SQL type slot, and "blob" is kept as the
        // logical type.
        Optional<String> bytes = dialect.plainBytesType();
        if (type == byte[].class && bytes.isPresent()) {
            // Record the logical type beside the dialect's raw one.
            return new SchemaModel.Column(
                    name,
                    bytes.get(),
                    !primitive,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    null,
                    "blob");
        }
        String logical = logicalType(type);
        // Example: BigInteger gives decimal with precision 38 and scale 0, while BigDecimal gives
        // decimal with neither set.
        Integer scale = type == BigInteger.class ? 0 : null;
        return new SchemaModel.Column(
                name,
                logical,
                !primitive,
                null,
                scale == null ? null : 38,
                scale,
                null,
                false,
                false,
                null,
                logical);
    }

    /**
     * An AggregateReference is stored as its target's id, so the id type is taken from the field's
     * second generic argument; Long is used when there is no field or that argument is not a plain
     * class, such as a type variable.
     */
    private static Class<?> valueType(RelationalPersistentProperty property) {
        if (org.springframework.data.jdbc.core.mapping.AggregateReference.class.isAssignableFrom(
                property.getType())) {
            Field field = property.getField();
            if (field != null
                    && field.getGenericType() instanceof ParameterizedType generic
                    && generic.getActualTypeArguments().length == 2
                    && generic.getActualTypeArguments()[1] instanceof Class<?> id) {
                return id;
            }
            return Long.class;
        }
        return property.getType();
    }

    /**
     * getSequence is looked up by reflection because not every Spring Data version has it; a
     * missing method, a failed call or a non-identifier result all mean no sequence.
     */
    private String sequence(RelationalPersistentProperty property) {
        try {
            java.lang.reflect.Method method = property.getClass().getMethod("getSequence");
            Object sequence = method.invoke(property);
            return sequence instanceof SqlIdentifier identifier ? name(identifier) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * A null type and enums map to varchar, and any type not listed here maps to text; for example
     * Byte gives integer and BigInteger gives decimal.
     */
    private static String logicalType(Class<?> c) {
        if (c == null) {
            return "varchar";
        }
        if (c == String.class || c == Character.class || c == char.class) {
            return "varchar";
        }
        if (c == Integer.class
                || c == int.class
                || c == Short.class
                || c == short.class
                || c == Byte.class
                || c == byte.class) {
            return "integer";
        }
        if (c == Long.class || c == long.class) {
            return "bigint";
        }
        if (c == Boolean.class || c == boolean.class) {
            return "boolean";
        }
        if (c == BigDecimal.class || c == BigInteger.class) {
            return "decimal";
        }
        if (c == Double.class || c == double.class) {
            return "double";
        }
        if (c == Float.class || c == float.class) {
            return "float";
        }
        if (c == UUID.class) {
            return "uuid";
        }
        if (c == LocalDate.class || c == java.sql.Date.class) {
            return "date";
        }
        if (c == LocalDateTime.class
                || c == java.util.Date.class
                || c == java.sql.Timestamp.class) {
            return "timestamp";
        }
        if (c == OffsetDateTime.class || c == ZonedDateTime.class || c == Instant.class) {
            return "timestamptz";
        }
        if (c == LocalTime.class || c == java.sql.Time.class) {
            return "time";
        }
        if (c == byte[].class) {
            return "blob";
        }
        if (c.isEnum()) {
            return "varchar";
        }
        return "text";
    }

    /**
     * Only the last part of a composite identifier is kept, so a schema qualifier is dropped. A
     * derived name renders differently in the two casings, while an explicitly quoted one does
     * not. Example with an upper-case dialect: derived order_line is sent as ORDER_LINE, which is
     * all upper case, so the result is order_line as long as the dialect leaves it unchanged;
     * explicit OrderLine becomes "OrderLine" in quotes.
     */
    private String name(SqlIdentifier identifier) {
        // Start from the identifier's reference rather than its rendered SQL,
        // so no dialect quotes end up in the model; rendering with both
        // casings only tells whether the name gets case-folded.
        SqlIdentifier last = identifier;
        for (SqlIdentifier part : identifier) {
            last = part;
        }
        String reference = last.getReference();
        String lower = reference.toLowerCase(Locale.ROOT);
        boolean derived = !last.toSql(UPPER).equals(last.toSql(LOWER));
        Dialect.NameCase unquoted = dialect.unquotedNames();
        if (unquoted == Dialect.NameCase.UPPER) {
            String sent = derived ? reference.toUpperCase(Locale.ROOT) : reference;
            boolean plain = sent.equals(sent.toUpperCase(Locale.ROOT))
                    && dialect.identifier(lower).equals(lower);
            return plain ? lower : '"' + sent + '"';
        }
        // With a lower-case dialect, a derived name is lowercased, and an explicit name stays
        // unquoted only if it is already all lower case.
        if (unquoted == Dialect.NameCase.LOWER) {
            String sent = derived ? lower : reference;
            return sent.equals(lower) ? lower : '"' + sent + '"';
        }
        // For any other casing, derived names are lowercased and explicit names are kept as
        // written, without quotes.
        return derived ? lower : reference;
    }

    /**
     * quote returns the identifier unchanged, so the rendered SQL differs between the two
     * instances only in letter case.
     */
    private static org.springframework.data.relational.core.sql.IdentifierProcessing casing(
            boolean upper) {
        return new org.springframework.data.relational.core.sql.IdentifierProcessing() {
            @Override
            public String quote(String identifier) {
                return identifier;
            }

            @Override
            public String standardizeLetterCase(String identifier) {
                return upper
                        ? identifier.toUpperCase(Locale.ROOT)
                        : identifier.toLowerCase(Locale.ROOT);
            }
        };
    }

    /**
     * Lowercased bare form of a name, used only to build foreign key names.
     */
    private static String plain(String name) {
        return SchemaModel.bareName(name).toLowerCase(Locale.ROOT);
    }

    /**
     * Get-or-create by normalized name, so every path mapped to one table shares a single Table.
     */
    private Table table(SqlIdentifier identifier) {
        String name = name(identifier);
        return tables.computeIfAbsent(name, Table::new);
    }

    /**
     * A mutable builder where the first registration wins for columns, primary key and foreign
     * keys.
     */
    private static final class Table {
        private final String name;
        private final Map<String, SchemaModel.Column> columns = new LinkedHashMap<>();
        private List<String> primaryKey = List.of();
        private final Map<String, SchemaModel.ForeignKey> foreignKeys = new LinkedHashMap<>();

        Table(String name) {
            this.name = name;
        }

        /**
         * A later column with the same name is ignored, which keeps back-reference and key columns
         * ahead of any clashing properties.
         */
        void add(SchemaModel.Column column) {
            columns.putIfAbsent(column.name(), column);
        }

        /**
         * Only the first non-empty key sticks; an empty list leaves the key open for a later call.
         */
        void primaryKey(List<String> columns) {
            if (primaryKey.isEmpty()) {
                primaryKey = List.copyOf(columns);
            }
        }

        void foreignKey(SchemaModel.ForeignKey key) {
            foreignKeys.putIfAbsent(key.name(), key);
        }

        /**
         * Columns that belong to the primary key are rebuilt as non-null with every other
         * attribute copied; a table without a key gets a null primary key and never any unique
         * constraints.
         */
        SchemaModel.Table build() {
            List<SchemaModel.Column> built = new ArrayList<>();
            for (SchemaModel.Column c : columns.values()) {
                built.add(primaryKey.contains(c.name()) && c.nullable()
                        ? new SchemaModel.Column(
                                c.name(),
                                c.sqlType(),
                                false,
                                c.length(),
                                c.precision(),
                                c.scale(),
                                c.defaultValue(),
                                c.unique(),
                                c.identity(),
                                c.sequenceName(),
                                c.logicalType(),
                                c.comment())
                        : c);
            }
            return new SchemaModel.Table(
                    name,
                    built,
                    primaryKey.isEmpty() ? null : new SchemaModel.PrimaryKey(primaryKey),
                    List.of(),
                    new ArrayList<>(foreignKeys.values()));
        }
    }

    /**
     * A column in the child table, the owner column it points at, and the value type of that owner
     * id.
     */
    private record BackReference(SqlIdentifier column, SqlIdentifier referencedColumn, Class<?> type) {
    }

    /**
     * Spring Data has two path APIs; both expose what mapping needs, so the
     * reader works with whichever the classpath has.
     */
    private interface Path {
        /**
         * An AggregatePath is used when the context provides one; a LinkageError, such as
         * NoSuchMethodError or NoClassDefFoundError, falls back to the older extension API.
         */
        static Path root(
                org.springframework.data.jdbc.core.mapping.JdbcMappingContext context,
                RelationalPersistentEntity<?> entity) {
            try {
                return new Aggregate(context.getAggregatePath(entity));
            } catch (LinkageError e) {
                return Extension.root(context, entity);
            }
        }

        Path append(RelationalPersistentProperty property);
        boolean isEntity();
        boolean isEmbedded();
        boolean isQualified();
        boolean isMultiValued();
        RelationalPersistentEntity<?> leafEntity();
        SqlIdentifier table();
        SqlIdentifier column();
        SqlIdentifier qualifierColumn();
        Class<?> qualifierType();
        Path idDefiningParent();
        Path parent();
        int length();
        List<BackReference> backReferences();
    }

    /**
     * Forwards every call directly to AggregatePath.
     */
    private record Aggregate(org.springframework.data.relational.core.mapping.AggregatePath path)
            implements Path {
        @Override public Path append(RelationalPersistentProperty property) { return new Aggregate(path.append(property)); }
        @Override public boolean isEntity() { return path.isEntity(); }
        @Override public boolean isEmbedded() { return path.isEmbedded(); }
        @Override public boolean isQualified() { return path.isQualified(); }
        @Override public boolean isMultiValued() { return path.isMultiValued(); }
        @Override public RelationalPersistentEntity<?> leafEntity() { return path.getLeafEntity(); }
        /**
         * The qualified name may carry a schema, which name() later drops.
         */
        @Override public SqlIdentifier table() { return path.getTableInfo().qualifiedTableName(); }
        @Override public SqlIdentifier column() { return path.getColumnInfo().name(); }
        @Override public SqlIdentifier qualifierColumn() { return path.getTableInfo().qualifierColumnInfo().name(); }
        @Override public Class<?> qualifierType() { return path.getTableInfo().qualifierColumnType(); }
        @Override public Path idDefiningParent() { return new Aggregate(path.getIdDefiningParentPath()); }
        @Override public Path parent() { return new Aggregate(path.getParentPath()); }
        @Override public int length() { return path.getLength(); }

        /* Newer versions list every back-reference column of the table;
         * older ones only have the single reverse column to the parent. */
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public List<BackReference> backReferences() {
            org.springframework.data.relational.core.mapping.AggregatePath.TableInfo info =
                    path.getTableInfo();
            List<BackReference> references = new ArrayList<>();
            try {
                Object infos = info.getClass().getMethod("backReferenceColumnInfos").invoke(info);
                java.lang.reflect.Method forEach =
                        infos.getClass().getMethod("forEach", java.util.function.BiConsumer.class);
                // The cast gives the lambda a concrete BiConsumer type so it can be passed to the
                // reflective forEach call.
                java.util.function.BiConsumer<?, ?> add =
                        (java.util.function.BiConsumer<
                                org.springframework.data.relational.core.mapping.AggregatePath,
                                org.springframework.data.relational.core.mapping.AggregatePath.ColumnInfo>)
                        (idPath, column) -> references.add(new BackReference(
                                column.name(),
                                idPath.getColumnInfo().name(),
                                valueType(idPath.getRequiredLeafProperty())));
                forEach.invoke(infos, add);
                return references;
            } catch (NoSuchMethodException e) {
                var owner = path.getIdDefiningParentPath();
                RelationalPersistentProperty id = owner.getRequiredIdProperty();
                references.add(new BackReference(
                        info.reverseColumnInfo().name(),
                        owner.append(id).getColumnInfo().name(),
                        valueType(id)));
                return references;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Wraps a PersistentPropertyPathExtension held as a plain Object, so every operation goes
     * through reflection.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private record Extension(
            org.springframework.data.jdbc.core.mapping.JdbcMappingContext context,
            Object extension)
            implements Path {
        private static final String TYPE =
                "org.springframework.data.relational.core.mapping.PersistentPropertyPathExtension";

        // Fails with an IllegalStateException when the extension class or its constructor is
        // absent, because then neither path API is available.
        static Path root(
                org.springframework.data.jdbc.core.mapping.JdbcMappingContext context,
                RelationalPersistentEntity<?> entity) {
            try {
                Class<?> type = Class.forName(TYPE, true, org.springframework.data.jdbc.core.mapping.JdbcMappingContext.class.getClassLoader());
                return new Extension(
                        context,
                        type.getConstructor(MappingContext.class, RelationalPersistentEntity.class)
                                .newInstance(context, entity));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("This Spring Data JDBC version is not supported", e);
            }
        }

        // Picks the first public method with a matching name and argument count, without checking
        // parameter types; no match, or a failed invocation, becomes an IllegalStateException.
        private Object call(String method, Object... arguments) {
            try {
                for (java.lang.reflect.Method candidate : extension.getClass().getMethods()) {
                    if (candidate.getName().equals(method)
                            && candidate.getParameterCount() == arguments.length) {
                        return candidate.invoke(extension, arguments);
                    }
                }
                throw new NoSuchMethodException(method);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        // extendBy returns a new extension object, which is wrapped again with the same context.
        @Override public Path append(RelationalPersistentProperty p) { return new Extension(context, call("extendBy", p)); }
        @Override public boolean isEntity() { return (boolean) call("isEntity"); }
        @Override public boolean isEmbedded() { return (boolean) call("isEmbedded"); }
        @Override public boolean isQualified() { return (boolean) call("isQualified"); }
        @Override public boolean isMultiValued() { return (boolean) call("isMultiValued"); }
        @Override public RelationalPersistentEntity<?> leafEntity() { return (RelationalPersistentEntity<?>) call("getRequiredLeafEntity"); }
        @Override public SqlIdentifier table() { return (SqlIdentifier) call("getTableName"); }
        @Override public SqlIdentifier column() { return (SqlIdentifier) call("getColumnName"); }
        @Override public SqlIdentifier qualifierColumn() { return (SqlIdentifier) call("getQualifierColumn"); }
        @Override public Class<?> qualifierType() { return (Class<?>) call("getQualifierColumnType"); }
        @Override public Path idDefiningParent() { return new Extension(context, call("getIdDefiningParentPath")); }
        @Override public Path parent() { return new Extension(context, call("getParentPath")); }
        @Override public int length() { return (int) call("getLength"); }

        // This API exposes only one reverse column, paired with the column of the owner's id.
        @Override
        public List<BackReference> backReferences() {
            Extension owner = (Extension) idDefiningParent();
            RelationalPersistentProperty id = (RelationalPersistentProperty)
                    owner.call("getRequiredIdProperty");
            return List.of(new BackReference(
                    (SqlIdentifier) call("getReverseColumnName"),
                    owner.append(id).column(),
                    valueType(id)));
        }
    }
}
