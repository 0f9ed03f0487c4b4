/*
 * Holds only the table name; kind() returns "drop_table".
 */
package org.galmeren.ops;

public record DropTable(String table) implements Operation {
    @Override
    public String kind() {
        return "drop_table";
    }
}
