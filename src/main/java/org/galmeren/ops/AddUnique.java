/*
 * Carries one single-column UNIQUE constraint to add; it keeps the interface's default and is
 * never destructive.
 */
package org.galmeren.ops;

/**
 * Adds the one-column UNIQUE constraint called name on column of table; kind() is add_unique.
 */
public record AddUnique(String table, String column, String name) implements Operation {
    @Override
    public String kind() {
        return "add_unique";
    }
}
