/*
 * Lists the differences between an expected and an actual SchemaModel as Difference records.
 * compare first walks the expected tables and their columns against the actual ones, then the
 * actual tables against the expected, and sorts the result. type turns a column's type into
 * comparable text. It uses rendered for the dialect's column type when both sides can be rendered,
 * and otherwise the logical type with the sizes both columns share. RollbackVerifier calls compare
 * on the schemas before and after a rollback and reapply.
 */
package org.galmeren.verify;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.model.SchemaModel;

/**
 * What differs between the schema that is expected (the entities' or the snapshot's) and the one
 * a database has: tables and columns missing or extra, and columns whose type or nullability
 * changed. Tables and columns match ignoring case. Types compare as the dialect renders them, so
 * that a column of the entities and the same column read back from the database are equal.
 */
public final class SchemaComparator {

    private SchemaComparator() {
    }

    /**
     * The differences, ordered by object and kind.
     *
     * @param dialectId the dialect whose rendering of the types is compared; empty when unknown,
     *     and then the logical types are
     */
    public static List<Difference> compare(SchemaModel expected, SchemaModel actual, String dialectId) {
        // A null, blank or unknown id leaves dialect null; rendered then always answers null, so
        // only logical types are compared.
        Dialect dialect = dialectId == null || dialectId.isBlank() ? null : Dialects.forId(dialectId).orElse(null);
        List<Difference> differences = new ArrayList<>();
        for (SchemaModel.Table table : expected.tables()) {
            SchemaModel.Table found = actual.table(table.name());
            // A missing table gives one difference, and its columns are not listed on top of it.
            if (found == null) {
                differences.add(new Difference("missing_table", table.name(), "missing table"));
                continue;
            }
            for (SchemaModel.Column column : table.columns()) {
                SchemaModel.Column other = found.column(column.name());
                String object = table.name() + "." + column.name();
                if (other == null) {
                    differences.add(new Difference("missing_column", object, "missing column"));
                    continue;
                }
                // Each side is typed with the other as its partner. Both sides therefore use the
                // dialect only if both can be rendered, and both include exactly the sizes that
                // both columns have.
                String type = type(dialect, column, other);
                String otherType = type(dialect, other, column);
                if (!type.equals(otherType)) {
                    differences.add(new Difference("changed_type", object,
                            "type " + otherType + " instead of " + type));
                }
                if (column.nullable() != other.nullable()) {
                    differences.add(new Difference("changed_nullability", object,
                            (other.nullable() ? "nullable" : "NOT NULL") + " instead of "
                                    + (column.nullable() ? "nullable" : "NOT NULL")));
                }
            }
            // These are columns the actual table has and the expected one lacks; object uses the
            // expected table's name.
            for (SchemaModel.Column column : found.columns()) {
                if (table.column(column.name()) == null) {
                    differences.add(new Difference("extra_column", table.name() + "." + column.name(), "extra column"));
                }
            }
        }
        // Only tables absent from the expected schema are added here; tables present in both were
        // handled above.
        for (SchemaModel.Table table : actual.tables()) {
            if (expected.table(table.name()) == null) {
                differences.add(new Difference("extra_table", table.name(), "extra table"));
            }
        }
        // Sorting by the lower-cased object puts a table's own difference before those of its
        // columns ("orders" before "orders.total") and keeps case variants together. The exact
        // object, then the kind, break ties, so the order doesn't depend on the models' iteration
        // order.
        differences.sort(Comparator.comparing((Difference d) -> d.object().toLowerCase(Locale.ROOT))
                .thenComparing(Difference::object).thenComparing(Difference::kind));
        return differences;
    }

    /**
     * The column's type as the dialect renders it, in lower case with single spaces; where the
     * dialect renders either column not, its logical type with the sizes that both columns give.
     */
    private static String type(Dialect dialect, SchemaModel.Column column, SchemaModel.Column other) {
        String rendered = rendered(dialect, column);
        if (rendered != null && rendered(dialect, other) != null) {
            return rendered;
        }
        // For example, logical VARCHAR with lengths 40 and 20 gives "varchar(40)" here and
        // "varchar(20)" for the partner, so the two differ; if one length is null, both give
        // "varchar".
        String type = (column.logicalType() != null ? column.logicalType() : String.valueOf(column.sqlType()))
                .toLowerCase(Locale.ROOT);
        List<String> sizes = new ArrayList<>();
        // Sizes are taken in the order length, precision, scale, and only those that both columns
        // have.
        for (Integer[] size : new Integer[][] {{column.length(), other.length()},
                {column.precision(), other.precision()}, {column.scale(), other.scale()}}) {
            if (size[0] != null && size[1] != null) {
                sizes.add(String.valueOf(size[0]));
            }
        }
        return sizes.isEmpty() ? type : type + "(" + String.join(",", sizes) + ")";
    }

    private static String rendered(Dialect dialect, SchemaModel.Column column) {
        if (dialect == null) {
            return null;
        }
        try {
            // A null rendering, through requireNonNull, or any runtime exception from the dialect
            // counts as not rendered. The regex removes spaces around "(" and "," and before ")",
            // so "NUMERIC ( 10 , 2 )" becomes "numeric(10,2)".
            return Objects.requireNonNull(dialect.columnType(column)).toLowerCase(Locale.ROOT).strip()
                    .replaceAll("\\s+", " ").replaceAll(" ?([(,]) ?| (\\))", "$1$2");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * One difference: its {@code kind} (missing_table, extra_table, missing_column, extra_column,
     * changed_type, changed_nullability), the table or {@code table.column} it concerns, as the
     * expected schema names the table, and what differs.
     */
    public record Difference(String kind, String object, String detail) {

        @Override
        public String toString() {
            // RollbackVerifier joins this form with "; " into its failure summary.
            return object + ": " + detail;
        }
    }
}
