/*
 * Checks that SchemaComparator.compare matches tables and columns by name regardless of case. It
 * also checks that it names each difference by kind and object, and that it compares types as the
 * given dialect renders them, falling back to logical types when no dialect is named.
 */
package org.galmeren.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.galmeren.model.SchemaModel;
import org.galmeren.model.SchemaModel.Column;
import org.junit.jupiter.api.Test;

class SchemaComparatorTest {

    /**
     * Builds a table from its name and columns only; its remaining parts are null or empty.
     */
    static SchemaModel.Table table(String name, Column... columns) {
        return new SchemaModel.Table(name, List.of(columns), null, List.of(), List.of());
    }

    /**
     * Builds a column from name, type, nullability and length; its remaining attributes are null
     * or false.
     */
    static Column column(String name, String type, boolean nullable, Integer length) {
        return new Column(name, type, nullable, length, null, null, null, false);
    }

    @Test
    void typesCompareAsTheDialectRendersThemAndEveryDifferenceIsNamed() {
        // The entities leave the default length out; the database reports it.
        SchemaModel expected = new SchemaModel(List.of(table("orders", column("id", "bigint", false, null),
                column("note", "varchar", true, null), column("body", "text", true, null),
                column("code", "varchar", true, 20), column("qty", "integer", false, null),
                column("total", "decimal", true, null)), table("customer")), List.of());
        // The database side reports names in upper case, which must still match the lower-case
        // expectation.
        SchemaModel actual = new SchemaModel(List.of(table("ORDERS", column("ID", "bigint", false, null),
                column("NOTE", "varchar", true, 255), column("BODY", "clob", true, null),
                column("CODE", "varchar", true, 40), column("QTY", "integer", true, null),
                column("EXTRA", "integer", true, null)), table("audit")), List.of());

        // Under mysql, note (no length against 255) and body (text against clob) raise nothing,
        // since the dialect renders each pair alike. The code lengths 20 and 40 still differ.
        List<SchemaComparator.Difference> differences = SchemaComparator.compare(expected, actual, "mysql");
        // The list follows the object names alphabetically, ignoring case. Objects found on both
        // sides are named as expected, while extras such as EXTRA keep the database's spelling.
        assertEquals(List.of("extra_table audit", "missing_table customer", "changed_type orders.code",
                "extra_column orders.EXTRA", "changed_nullability orders.qty", "missing_column orders.total"),
                differences.stream().map(d -> d.kind() + " " + d.object()).toList());
        // A difference reads as the database's value first and then the expected one after
        // "instead of".
        assertEquals("orders.code: type varchar(40) instead of varchar(20)", differences.get(2).toString());
        assertEquals("orders.qty: nullable instead of NOT NULL", differences.get(4).toString());

        // Without a dialect the logical types compare: text and clob differ then, though MySQL
        // stores both as longtext.
        assertEquals(List.of("orders.body: type clob instead of text",
                "orders.code: type varchar(40) instead of varchar(20)"),
                SchemaComparator.compare(expected, actual, "").stream()
                        .filter(d -> d.kind().equals("changed_type")).map(Object::toString).toList());
    }
}
