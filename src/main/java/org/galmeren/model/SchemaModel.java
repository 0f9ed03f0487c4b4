/*
 * Holds the schema as nested records and supplies name lookups and Galmeren's naming rules for
 * constraints. Lookups prefer an exact name and fall back to a case-insensitive one. Generated
 * names are lowercased and cut to 63 characters with a hash suffix. Check names hash a normalized
 * condition, so equal conditions spelled differently get one name.
 */
package org.galmeren.model;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The engine-neutral schema: its tables and sequences. The entity readers, the snapshot and the
 * live database all come down to this model, and the diff turns one model into another.
 */
public record SchemaModel(List<Table> tables, List<Sequence> sequences) {

    /** The longest name Galmeren gives an object: PostgreSQL's identifier limit. */
    private static final int MAX_NAME = 63;

    /** The table called {@code name}, or {@code null}; the exact name wins over one in another case. */
    public Table table(String name) {
        return named(tables, Table::name, name);
    }

    /** The sequence called {@code name}, or {@code null}. */
    public Sequence sequence(String name) {
        return named(sequences, Sequence::name, name);
    }

    /**
     * Makes one pass: an exact match returns at once, and the first case-insensitive match is kept
     * as a fallback. With tables "Orders" and "orders", "orders" finds the second and "ORDERS"
     * finds the first; no match, or an empty list, gives null.
     */
    private static <T> T named(List<T> items, Function<T, String> name, String wanted) {
        T other = null;
        for (T item : items) {
            String actual = name.apply(item);
            if (actual.equals(wanted)) {
                return item;
            }
            if (other == null && actual.equalsIgnoreCase(wanted)) {
                other = item;
            }
        }
        return other;
    }

    /** Galmeren's name for the one-column UNIQUE constraint on {@code table.column}. */
    public static String uniqueConstraintName(String table, String column) {
        // The name is lowercased before bounding, so "Orders" and "email" give uk_orders_email,
        // and any hash suffix is taken of that lowercase text.
        return boundedName(("uk_" + table + "_" + column).toLowerCase(Locale.ROOT));
    }

    /** Galmeren's name for the primary key of {@code table}, e.g. orders_pkey. */
    public static String primaryKeyConstraintName(String table) {
        return boundedName((table + "_pkey").toLowerCase(Locale.ROOT));
    }

    /**
     * Galmeren's name for a check on {@code table}: the same for every spelling of the condition
     * that {@link #sameCheckCondition} takes as equal.
     */
    public static String checkConstraintName(String table, String expression) {
        // Because the hash is of the normalized condition, "(price > 0)" and "PRICE>0" both reduce
        // to "price>0" and give the same name.
        return boundedName(("ck_" + table + "_" + hash(condition(expression))).toLowerCase(Locale.ROOT));
    }

    /**
     * Whether two check expressions state the same condition once the engines' spelling is set
     * aside: case, white space, quotes, parentheses, PostgreSQL's casts and != for &lt;&gt;.
     */
    public static boolean sameCheckCondition(String a, String b) {
        return condition(a).equals(condition(b));
    }

    private static String condition(String expression) {
        // White space is stripped before the casts are removed, so "::character varying" first
        // becomes "::charactervarying" and then goes whole; "status::text" ends as "status".
        return expression.replaceAll("[\\s\"`()\\[\\]]", "").replaceAll("::\\w+", "").replace("!=", "<>")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * The name itself when it fits the identifier limit; otherwise its start, an underscore and a
     * hash of the whole name, so that two long names stay apart.
     */
    public static String boundedName(String name) {
        // Past 63 characters the 8-character hash leaves 63 - 8 - 1 = 54 characters of the name,
        // then '_' and the hash, for exactly 63.
        if (name.length() <= MAX_NAME) {
            return name;
        }
        String hash = hash(name);
        return name.substring(0, MAX_NAME - hash.length() - 1) + "_" + hash;
    }

    /** The name without a schema in front of it and without the quotes around it. */
    public static String bareName(String name) {
        // Drops everything up to the last '.', then one leading and one trailing quote, bracket or
        // backtick: public."Orders" gives Orders. A name without a dot is kept whole, since
        // lastIndexOf gives -1.
        return name.substring(name.lastIndexOf('.') + 1).replaceAll("^[\"`\\[]|[\"`\\]]$", "");
    }

    private static String hash(String text) {
        // String.hashCode formatted as 8 hex digits; a negative hash prints as its
        // two's-complement form, so the length is always 8.
        return String.format(Locale.ROOT, "%08x", text.hashCode());
    }

    /** A table with its columns, keys, indexes, checks and comment. */
    public record Table(String name, List<Column> columns, PrimaryKey primaryKey, List<Index> indexes,
            List<ForeignKey> foreignKeys, List<Check> checks, String comment) {

        /** A table without checks and comment; {@code primaryKey} may be null. */
        public Table(String name, List<Column> columns, PrimaryKey primaryKey, List<Index> indexes,
                List<ForeignKey> foreignKeys) {
            // Checks default to an empty list and the comment to null.
            this(name, columns, primaryKey, indexes, foreignKeys, List.of(), null);
        }

        /** The column called {@code name}, or {@code null}. */
        public Column column(String name) {
            return named(columns, Column::name, name);
        }
    }

    /**
     * A column. {@code logicalType} is the neutral type each dialect maps (varchar, integer,
     * timestamp, ...); {@code sqlType} is the engine type, explicit where it differs from the
     * logical one; {@code sequenceName} names the sequence that feeds its default.
     */
    public record Column(String name, String sqlType, boolean nullable, Integer length, Integer precision,
            Integer scale, String defaultValue, boolean unique, boolean identity, String sequenceName,
            String logicalType, String comment) {

        /** A column without a comment. */
        public Column(String name, String sqlType, boolean nullable, Integer length, Integer precision,
                Integer scale, String defaultValue, boolean unique, boolean identity, String sequenceName,
                String logicalType) {
            this(name, sqlType, nullable, length, precision, scale, defaultValue, unique, identity,
                    sequenceName, logicalType, null);
        }

        /** A plain column whose type is a logical type. */
        public Column(String name, String type, boolean nullable, Integer length, Integer precision,
                Integer scale, String defaultValue, boolean unique) {
            // The one type serves as both sqlType and logicalType, with no identity, no sequence
            // and no comment.
            this(name, type, nullable, length, precision, scale, defaultValue, unique, false, null, type, null);
        }
    }

    /** A primary key; {@code constraintName} is null where the model names none. */
    public record PrimaryKey(List<String> columns, String constraintName) {

        /**
         * A primary key whose constraint name is left to the engine or the model.
         */
        public PrimaryKey(List<String> columns) {
            this(columns, null);
        }
    }

    /** An index; {@code name} may be null for an unnamed one. */
    public record Index(String name, List<String> columns, boolean unique) {
    }

    /** A foreign key from {@code columns} to {@code referencedColumns} of {@code referencedTable}. */
    public record ForeignKey(String name, List<String> columns, String referencedTable,
            List<String> referencedColumns) {
    }

    /** A check constraint. */
    public record Check(String name, String expression) {
    }

    /**
     * A sequence. A table-backed one, as some ORMs keep, also names its table and that table's
     * name and value columns; they are null for a real sequence.
     */
    public record Sequence(String name, long start, long increment, String table, String nameColumn,
            String valueColumn) {

        /**
         * A real sequence: the table, name column and value column are null.
         */
        public Sequence(String name, long start, long increment) {
            this(name, start, increment, null, null, null);
        }
    }
}
