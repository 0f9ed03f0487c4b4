/*
 * Names a check constraint on a table; kind() returns "drop_check".
 */
package org.galmeren.ops;

public record DropCheck(String table, String name) implements Operation {
    @Override
    public String kind() {
        return "drop_check";
    }
}
