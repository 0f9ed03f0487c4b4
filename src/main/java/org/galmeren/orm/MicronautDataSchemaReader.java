/*
 * Builds a SchemaModel from Micronaut Data entity classes by reading each class as a
 * RuntimePersistentEntity and turning its identity, version and persistent properties into
 * columns, keys and sequences. read is the only entry point: it stores the dialect and clears the
 * shared table and sequence maps, so calls must not overlap on one instance. For each entity,
 * table builds the main table and joinTables builds the join tables of its many-valued
 * associations. column maps one property to one column and name applies quoting and case, both
 * following the current dialect. Generated identities can add sequences along the way.
 */
package org.galmeren.orm;

import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.data.annotation.GeneratedValue;
import io.micronaut.data.annotation.Relation;
import io.micronaut.data.model.Association;
import io.micronaut.data.model.DataType;
import io.micronaut.data.model.Embedded;
import io.micronaut.data.model.PersistentEntity;
import io.micronaut.data.model.PersistentEntityUtils;
import io.micronaut.data.model.PersistentProperty;
import io.micronaut.data.model.naming.NamingStrategy;
import io.micronaut.data.model.runtime.RuntimePersistentEntity;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.galmeren.dialect.Dialect;
import org.galmeren.model.SchemaModel;
import org.galmeren.util.Log;

/**
 * Reads the schema from Micronaut Data entities directly - tables, columns, keys and sequences -
 * with Micronaut Data's own naming strategy.
 */
public final class MicronautDataSchemaReader {

    /**
     * Annotation names looked up by fully qualified name through AnnotationMetadata, not by class.
     */
    private static final String JOIN_TABLE = "io.micronaut.data.annotation.sql.JoinTable";
    private static final String JOIN_COLUMNS = "io.micronaut.data.annotation.sql.JoinColumns";
    private static final String MAPPED_ENTITY = "io.micronaut.data.annotation.MappedEntity";
    private static final String MAPPED_PROPERTY = "io.micronaut.data.annotation.MappedProperty";
    // Column facts from the Jakarta or javax Persistence @Column annotation.
    private static final List<String> PERSISTENCE_COLUMNS = List.of(
            "jakarta.persistence.Column", "javax.persistence.Column");

    /**
     * Set at the start of each read call and used by idColumn, column and name, so none of them
     * works before read has run.
     */
    private Dialect dialect;
    /** The tables and sequences of the current read call, emptied at its start. */
    private final Map<String, SchemaModel.Table> tables = new LinkedHashMap<>();
    /**
     * Sequences keyed by final name; putIfAbsent makes entities sharing a sequence name create it
     * once, in first-seen order.
     */
    private final Map<String, SchemaModel.Sequence> sequences = new LinkedHashMap<>();

    /** Builds the model; {@code settings} is not used. */
    public SchemaModel read(List<Class<?>> classes, Map<String, String> settings, Dialect dialect) {
        // Stored before any helper runs, because name and column read it.
        this.dialect = dialect;
        tables.clear();
        sequences.clear();
        // Join tables go in with putIfAbsent and the entity table with put, so an entity table
        // replaces any earlier table of the same name, and a repeated join table keeps its first
        // version.
        for (Class<?> type : classes) {
            PersistentEntity entity = new RuntimePersistentEntity<>(type);
            for (SchemaModel.Table joinTable : joinTables(entity)) {
                tables.putIfAbsent(joinTable.name(), joinTable);
            }
            SchemaModel.Table table = table(entity);
            tables.put(table.name(), table);
        }
        List<SchemaModel.Table> result = new ArrayList<>(tables.values());
        // Tables come out sorted by name whatever the class order; sequences keep insertion order.
        result.sort(Comparator.comparing(SchemaModel.Table::name));
        return new SchemaModel(result, new ArrayList<>(sequences.values()));
    }

    private SchemaModel.Table table(PersistentEntity entity) {
        // The table name passes through name, so it is quoted or case-folded like every column
        // name.
        String table = name(entity.getPersistedName(), entity);
        NamingStrategy naming = entity.getNamingStrategy();
        List<SchemaModel.Column> columns = new ArrayList<>();
        List<String> primaryKey = new ArrayList<>();
        List<SchemaModel.ForeignKey> foreignKeys = new ArrayList<>();

        PersistentProperty identity = entity.getIdentity();
        if (identity != null) {
            // A composite or embedded id is walked leaf by leaf; associations holds the path of
            // associations from the entity down to each leaf.
            PersistentEntityUtils.traversePersistentProperties(Collections.emptyList(), identity,
                    (associations, property) -> {
                        String name = name(naming.mappedName(associations, property), entity);
                        // Each leaf of the identity, for example each field of an embedded id,
                        // becomes one primary-key column in traversal order; a leaf without a
                        // column is left out of the key too.
                        SchemaModel.Column column = idColumn(entity, identity, property, name, associations);
                        if (column != null) {
                            primaryKey.add(name);
                            columns.add(column);
                        }
                    });
        }

        // A generated version gets no column here; a non-generated one is always written as
        // non-nullable.
        PersistentProperty version = version(entity);
        if (version != null && !version.isGenerated()) {
            Optional.ofNullable(column(version, name(naming.mappedName(Collections.emptyList(), version), entity), true))
                    .ifPresent(columns::add);
        }

        for (PersistentProperty property : entity.getPersistentProperties()) {
            PersistentEntityUtils.traversePersistentProperties(Collections.emptyList(), property,
                    (associations, leaf) -> {
                        // Nullability comes from required, which looks at every association on the
                        // path, not just the leaf.
                        SchemaModel.Column column = column(leaf, name(naming.mappedName(associations, leaf), entity),
                                required(associations, leaf));
                        if (column != null) {
                            columns.add(column);
                            Association foreign = foreignAssociation(associations);
                            // A foreign key only for a direct association, not one nested in an embedded.
                            if (foreign != null && associations.size() == 1) {
                                PersistentEntity target = foreign.getAssociatedEntity();
                                // The foreign key refers to the target's table and to the leaf
                                // mapped by the target's own naming strategy with an empty path.
                                // For a table orders and a column customer_id the key is named
                                // fk_orders_customer_id before boundedName is applied.
                                String targetTable = name(target.getPersistedName(), target);
                                foreignKeys.add(new SchemaModel.ForeignKey(
                                        SchemaModel.boundedName("fk_" + plain(table) + "_" + plain(column.name())),
                                        List.of(column.name()), targetTable,
                                        List.of(name(target.getNamingStrategy().mappedName(Collections.emptyList(),
                                                leaf), target))));
                            }
                        }
                    });
        }
        // An entity without an identity, or whose identity leaves all produced no column, gets no
        // primary key; unique constraints are always empty here.
        return new SchemaModel.Table(table, columns,
                primaryKey.isEmpty() ? null : new SchemaModel.PrimaryKey(primaryKey), List.of(), foreignKeys);
    }

    /**
     * A column of the primary key. Unless the key is a foreign key (associated), an {@code @Id} with
     * {@code @GeneratedValue} carries the database-side generation:
     * <ul>
     *   <li>an explicit (or, where the dialect uses them, inferred) sequence id has no SQL default,
     *       so it only creates the sequence;</li>
     *   <li>an identity id becomes a native identity column;</li>
     *   <li>a UUID id gets the dialect's database-side random-uuid default.</li>
     * </ul>
     */
    private SchemaModel.Column idColumn(PersistentEntity entity, PersistentProperty identity,
                                        PersistentProperty property, String name, List<Association> associations) {
        // The id column is always non-nullable; generation is only added for a generated identity
        // that is not reached through a foreign association.
        SchemaModel.Column plain = column(property, name, true);
        if (plain == null || !identity.isGenerated() || foreignAssociation(associations) != null) {
            return plain;
        }
        GeneratedValue.Type type = identity.getAnnotationMetadata()
                .enumValue(GeneratedValue.class, GeneratedValue.Type.class).orElse(GeneratedValue.Type.AUTO);
        boolean uuid = property.getDataType() == DataType.UUID;
        if (type == GeneratedValue.Type.AUTO) {
            // AUTO becomes UUID for a UUID property, else a sequence or an identity as the dialect uses.
            type = uuid ? GeneratedValue.Type.UUID
                    : dialect.micronautDataSequenceIds() ? GeneratedValue.Type.SEQUENCE : GeneratedValue.Type.IDENTITY;
        }
        if (type == GeneratedValue.Type.SEQUENCE) {
            String sequence = identity.getAnnotationMetadata()
                    .stringValue(GeneratedValue.class, "ref").filter(ref -> !ref.isBlank())
                    .orElseGet(() -> entity.getPersistedName() + "_seq");
            sequence = name(sequence, entity);
            // Both numeric values of the sequence are fixed at 1; the id column itself gets no
            // default.
            sequences.putIfAbsent(sequence, new SchemaModel.Sequence(sequence, 1L, 1L));
            return plain;
        }
        if (type == GeneratedValue.Type.UUID) {
            String generated = dialect.micronautDataUuidDefault().orElse(null);
            // No warning on text-UUID dialects; there column has already turned the UUID into a
            // varchar(36).
            if (generated == null && !dialect.micronautDataTextUuids()) {
                Log.warn("{}.{}: Galmeren knows no database default for a generated UUID on {};"
                        + " the column gets none.", entity.getSimpleName(), property.getName(),
                        dialect.id());
            }
            // With no dialect default, withDefault keeps the column but sets a null default.
            return withDefault(plain, generated);
        }
        // Identity ids become non-nullable, non-unique columns with the identity flag set and no
        // default or sequence name.
        return new SchemaModel.Column(plain.name(), plain.sqlType(), false, plain.length(),
                plain.precision(), plain.scale(), null, false, true, null, plain.logicalType());
    }

    /**
     * Copies every field of the column except the default, which is replaced by value.
     */
    private static SchemaModel.Column withDefault(SchemaModel.Column column, String value) {
        return new SchemaModel.Column(column.name(), column.sqlType(), column.nullable(), column.length(),
                column.precision(), column.scale(), value, column.unique(), column.identity(),
                column.sequenceName(), column.logicalType(), column.comment());
    }

    /**
     * The join tables of this entity's associations that need one: name, join columns
     * (explicit {@code @JoinTable} column names where their count matches the key) and types
     * from both primary keys.
     */
    private List<SchemaModel.Table> joinTables(PersistentEntity entity) {
        List<SchemaModel.Table> result = new ArrayList<>();
        NamingStrategy naming = entity.getNamingStrategy();
        for (Association association : joinTableAssociations(entity)) {
            PersistentEntity target = association.getAssociatedEntity();
            Optional<? extends Association> inverse = association.getInverseSide();
            boolean owner = inverse.isEmpty();
            // The annotation metadata comes from the inverse side when there is one, else from
            // this association; owner is true only without an inverse side.
            AnnotationMetadata metadata = inverse.isPresent()
                    ? inverse.get().getAnnotationMetadata() : association.getAnnotationMetadata();
            String table = name(metadata.stringValue(JOIN_TABLE, "name")
                    .orElseGet(() -> naming.mappedName(association)), entity);
            List<SchemaModel.Column> columns = new ArrayList<>();
            for (PersistentEntity side : List.of(entity, target)) {
                boolean left = side == entity;
                // Explicit join column names replace the traversed key columns when there is one per column.
                List<String> written = joinColumns(metadata, left == owner);
                List<String> names = new ArrayList<>();
                List<PersistentProperty> parts = new ArrayList<>();
                PersistentEntityUtils.traversePersistentProperties(Collections.emptyList(),
                        side.getIdentity(), (associations, property) -> {
                            parts.add(property);
                            names.add(naming.mappedJoinTableColumn(side, associations, property));
                        });
                // Explicit names are used only when their count equals the number of key leaves.
                // Example: a two-field embedded id with one named join column keeps both generated
                // names.
                if (written.size() == names.size()) {
                    names.clear();
                    names.addAll(written);
                }
                for (int i = 0; i < parts.size(); i++) {
                    // Column types come from the key leaves of each side, all non-nullable; a leaf
                    // that column cannot map is left out.
                    Optional.ofNullable(column(parts.get(i), name(names.get(i), entity), true)).ifPresent(columns::add);
                }
            }
            // Join tables carry neither a primary key nor foreign keys.
            result.add(new SchemaModel.Table(table, columns, null, List.of(), List.of()));
        }
        return result;
    }

    /** The column names of the {@code @JoinTable}'s join columns, or of its inverse join columns. */
    private static List<String> joinColumns(AnnotationMetadata metadata, boolean owner) {
        AnnotationValue<Annotation> joinTable = metadata.getAnnotation(JOIN_TABLE);
        if (joinTable == null) {
            // Without @JoinTable the list is empty, which never matches a non-empty key, so
            // generated names stay.
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (AnnotationValue<Annotation> column
                : joinTable.getAnnotations(owner ? "joinColumns" : "inverseJoinColumns")) {
            // Join columns without a name are skipped, which can make the count differ from the
            // key and drop all explicit names.
            column.stringValue("name").ifPresent(names::add);
        }
        return names;
    }

    // The associations that need a join table, including those inside embedded properties.
    private static List<Association> joinTableAssociations(PersistentEntity entity) {
        List<Association> result = new ArrayList<>();
        List<PersistentProperty> properties = new ArrayList<>();
        // The identity is searched too, so associations inside an embedded id are found.
        if (entity.getIdentity() != null) {
            properties.add(entity.getIdentity());
        }
        properties.addAll(entity.getPersistentProperties());
        for (PersistentProperty property : properties) {
            collectJoinTableAssociations(property, result);
        }
        return result;
    }

    private static void collectJoinTableAssociations(PersistentProperty property, List<Association> result) {
        // Embedded properties are tested first and searched part by part at any depth.
        if (property instanceof Embedded embedded) {
            for (PersistentProperty part : embedded.getAssociatedEntity().getPersistentProperties()) {
                collectJoinTableAssociations(part, result);
            }
        } else if (property instanceof Association association && association.isForeignKey()
                && association.getAnnotationMetadata().stringValue(Relation.class, "mappedBy").isEmpty()
                && association.getAnnotationMetadata().getAnnotation(JOIN_COLUMNS) == null) {
            result.add(association);
        }
    }

    private static PersistentProperty version(PersistentEntity entity) {
        try {
            // An IllegalStateException from getVersion is read as "no version".
            return entity.getVersion();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Returns the first non-embedded association along the path, or null when the path is empty or
     * holds only embeddeds.
     */
    private static Association foreignAssociation(List<Association> associations) {
        for (Association association : associations) {
            if (association.getKind() != Relation.Kind.EMBEDDED) {
                return association;
            }
        }
        return null;
    }

    /**
     * Any optional association on the path makes the column nullable. Example: a leaf inside an
     * optional embedded address is nullable even when the leaf itself is required. Otherwise a
     * foreign association decides, and only without one does the leaf's own flag count.
     */
    private static boolean required(List<Association> associations, PersistentProperty property) {
        for (Association association : associations) {
            if (!association.isRequired()) {
                return false;
            }
        }
        Association foreign = foreignAssociation(associations);
        return foreign != null ? foreign.isRequired() : property.isRequired();
    }

    private SchemaModel.Column column(PersistentProperty property, String name, boolean required) {
        AnnotationMetadata metadata = property.getAnnotationMetadata();
        // A non-blank @MappedProperty definition is used as both the SQL and the logical type, and
        // the column is then nullable whatever required says.
        String definition = metadata.stringValue(MAPPED_PROPERTY, "definition")
                .filter(value -> !value.isBlank()).orElse(null);
        if (definition != null) {
            return new SchemaModel.Column(name, definition, true, null, null, null, null, false, false, null, definition);
        }
        DataType type = property.getDataType();
        // Logical types are dialect-neutral names; sqlType receives the same name unless a special
        // case below applies.
        String logical = switch (type) {
            case STRING, CHARACTER -> "varchar";
            case UUID -> "uuid";
            case BOOLEAN -> "boolean";
            case TIMESTAMP -> "timestamp";
            case DATE -> "date";
            case TIME -> "time";
            case LONG -> "bigint";
            case INTEGER, SHORT, BYTE -> "integer";
            case BIGDECIMAL -> "decimal";
            case FLOAT -> "float";
            case DOUBLE -> "double";
            case BYTE_ARRAY -> "blob";
            case JSON -> "json";
            default -> null;
        };
        if (logical == null) {
            // An unmapped type surfaces as a warning and no column.
            Log.warn("{}.{}: Galmeren doesn't write columns of type {} (arrays, or types without a"
                    + " @MappedProperty(definition)); the column is left out.",
                    property.getOwner().getSimpleName(), property.getName(), type);
            return null;
        }
        Integer length = null;
        // Dialects that store UUIDs as text get a varchar(36).
        if (type == DataType.UUID && dialect.micronautDataTextUuids()) {
            return new SchemaModel.Column(name, "varchar", !required, 36,
                    null, null, null, false, false, null, "varchar");
        }
        if (type == DataType.CHARACTER) {
            length = 1;
        } else if (type == DataType.STRING) {
            // The first @Size in the container annotation wins over @Column length; a @Size
            // without max counts as 255.
            int max = metadata.findAnnotation("jakarta.validation.constraints.Size$List")
                    .flatMap(list -> list.getAnnotations("value").stream().findFirst())
                    .map(size -> size.intValue("max").orElse(255))
                    .orElseGet(() -> persistenceColumn(metadata, "length").orElse(255));
            // A length of 255 is stored as null. Example: @Size(max = 100) gives 100, while no
            // annotation or @Column(length = 255) gives null.
            length = max == 255 ? null : max;
        }
        // Precision and scale are read only for BigDecimal and stay null when absent or not
        // positive.
        Integer precision = type == DataType.BIGDECIMAL
                ? persistenceColumn(metadata, "precision").orElse(null) : null;
        Integer scale = type == DataType.BIGDECIMAL
                ? persistenceColumn(metadata, "scale").orElse(null) : null;
        // A byte array takes the dialect's plain bytes type, where it has one.
        Optional<String> bytes = dialect.plainBytesType();
        if (type == DataType.BYTE_ARRAY && bytes.isPresent()) {
            // The logical type stays blob even when the SQL type is the dialect's bytes type.
            return new SchemaModel.Column(name, bytes.get(), !required, null,
                    null, null, null, false, false, null, "blob");
        }
        return new SchemaModel.Column(name, logical, !required, length, precision, scale,
                null, false, false, null, logical);
    }

    private static Optional<Integer> persistenceColumn(AnnotationMetadata metadata, String member) {
        // Jakarta is tried before javax, and the first positive value wins; zero or negative
        // values are skipped as if unset.
        for (String annotation : PERSISTENCE_COLUMNS) {
            OptionalInt value = metadata.intValue(annotation, member);
            if (value.isPresent() && value.getAsInt() > 0) {
                return Optional.of(value.getAsInt());
            }
        }
        return Optional.empty();
    }

    private String name(String name, PersistentEntity entity) {
        // Escaping defaults to on unless @MappedEntity sets escape to false.
        boolean escaped = entity.getAnnotationMetadata().booleanValue(MAPPED_ENTITY, "escape").orElse(true);
        // Only dialects that fold unquoted names to lower case quote; a mixed-case name such as
        // OrderLine becomes "OrderLine" there, and an all-lowercase name stays bare.
        if (escaped && dialect.unquotedNames() == Dialect.NameCase.LOWER
                && !name.equals(name.toLowerCase(Locale.ROOT))) {
            return "\"" + name + "\"";
        }
        // Dialects that keep names unchanged get the name as is; any other case, including escape
        // turned off under LOWER, gives the lowercased name.
        return dialect.unquotedNames() == Dialect.NameCase.KEPT ? name : name.toLowerCase(Locale.ROOT);
    }

    private static String plain(String name) {
        // Lowercases the result of SchemaModel.bareName, so foreign-key names built from it are
        // lowercase.
        return SchemaModel.bareName(name).toLowerCase(Locale.ROOT);
    }
}
