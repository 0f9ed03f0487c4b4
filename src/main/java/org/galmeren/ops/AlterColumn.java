/*
 * Describes one column change as a before and after pair, and derives from the pair which of type,
 * size, nullability and default differ. Callers read these flags to decide what to render, and
 * destructive() builds on typeChanged() and the size comparisons.
 */
package org.galmeren.ops;

import java.util.Objects;

import org.galmeren.model.SchemaModel;

/**
 * Changes column before of table into after; kind() is alter_column. The flags compare the two
 * columns' type, size, nullability and default, and nothing else.
 */
public record AlterColumn(String table, SchemaModel.Column before, SchemaModel.Column after) implements Operation {
    @Override
    public String kind() {
        return "alter_column";
    }

    /** Whether the logical type, or the engine type where one is explicit, differs. */
    public boolean typeChanged() {
        // Both sides compare case-insensitively, so VARCHAR and varchar match. An sqlType equal to
        // the logical type counts as no explicit type, so adding a redundant one changes nothing.
        return !same(before.logicalType(), after.logicalType()) || !same(explicitType(before), explicitType(after));
    }

    public boolean sizeChanged() {
        // A missing length compares as 255, so null before and 255 after is no change; precision
        // and scale compare as given, nulls included.
        return length(before) != length(after) || !Objects.equals(before.precision(), after.precision())
                || !Objects.equals(before.scale(), after.scale());
    }

    public boolean nullabilityChanged() {
        return before.nullable() != after.nullable();
    }

    /** Whether the default differs; a blank default is no default. */
    public boolean defaultChanged() {
        return !Objects.equals(defaultOf(before), defaultOf(after));
    }

    /**
     * A type change, or a size that doesn't only grow, may lose data: a shorter length, a lower
     * precision or scale, or fewer digits before the decimal point.
     */
    @Override
    public boolean destructive() {
        // Example: decimal(10,2) to decimal(10,4) raises the scale, but the digits before the
        // point fall from 8 to 6, so the change is destructive. A length going from null to 300
        // grows from 255 and is not.
        return typeChanged() || !grows(length(before), length(after))
                || !grows(before.precision(), after.precision()) || !grows(before.scale(), after.scale())
                || before.precision() != null && before.scale() != null && after.precision() != null
                        && after.scale() != null
                        && after.precision() - after.scale() < before.precision() - before.scale();
    }

    /** The length, 255 where the column gives none, as the dialects render it. */
    private static int length(SchemaModel.Column column) {
        return column.length() != null ? column.length() : 255;
    }

    private static boolean grows(Integer from, Integer to) {
        // Equal values, two nulls included, count as growth; a value that appears or disappears on
        // one side does not.
        return Objects.equals(from, to) || from != null && to != null && to > from;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String explicitType(SchemaModel.Column column) {
        return column.sqlType() == null || column.sqlType().equalsIgnoreCase(column.logicalType())
                ? null : column.sqlType();
    }

    private static String defaultOf(SchemaModel.Column column) {
        return column.defaultValue() == null || column.defaultValue().isBlank() ? null : column.defaultValue().strip();
    }
}
