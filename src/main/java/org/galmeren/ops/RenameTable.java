/*
 * Holds the old and new table names under kind "rename_table".
 */
package org.galmeren.ops;

public record RenameTable(String from, String to) implements Operation {
    @Override
    public String kind() {
        return "rename_table";
    }
}
