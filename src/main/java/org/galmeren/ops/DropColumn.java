/*
 * Holds a table name and a column name, kind "drop_column".
 */
package org.galmeren.ops;

public record DropColumn(String table, String column) implements Operation {
    @Override
    public String kind() {
        return "drop_column";
    }
}
