/*
 * Identifies an index by table and name under kind "drop_index".
 */
package org.galmeren.ops;

public record DropIndex(String table, String name) implements Operation {
    @Override
    public String kind() {
        return "drop_index";
    }
}
