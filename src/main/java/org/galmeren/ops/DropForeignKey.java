/*
 * Identifies a foreign key by table and name, kind "drop_foreign_key".
 */
package org.galmeren.ops;

public record DropForeignKey(String table, String name) implements Operation {
    @Override
    public String kind() {
        return "drop_foreign_key";
    }
}
