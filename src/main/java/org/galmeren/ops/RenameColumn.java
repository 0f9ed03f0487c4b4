/*
 * Holds a table plus the old and new column names, kind "rename_column".
 */
package org.galmeren.ops;

public record RenameColumn(String table, String from, String to) implements Operation {
    @Override
    public String kind() {
        return "rename_column";
    }
}
