/*
 * Drops a table's primary key under kind "drop_primary_key"; the one-argument constructor leaves
 * constraintName null.
 */
package org.galmeren.ops;

public record DropPrimaryKey(String table, String constraintName) implements Operation {
    public DropPrimaryKey(final String table) {
        this(table, null);
    }

    @Override
    public String kind() {
        return "drop_primary_key";
    }
}
