/*
 * The common contract of schema changes: a kind tag to tell them apart, and a data-loss flag
 * defaulting to false.
 */
package org.galmeren.ops;

/**
 * One engine-independent schema change; each dialect renders it as SQL.
 */
public interface Operation {
    /** The operation's fixed snake_case tag, such as add_column. */
    String kind();

    /** Whether applying the operation may lose data; false unless the operation says so. */
    default boolean destructive() {
        return false;
    }
}
