/*
 * Drops a sequence by name, with an optional sequence model that the one-argument constructor
 * leaves null, and reports itself destructive under kind "drop_sequence".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record DropSequence(String name, SchemaModel.Sequence sequence) implements Operation {
    public DropSequence(final String name) {
        this(name, null);
    }

    @Override
    public String kind() {
        return "drop_sequence";
    }

    @Override
    public boolean destructive() {
        return true;
    }
}
