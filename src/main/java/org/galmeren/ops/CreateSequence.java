/*
 * Wraps a single sequence model as an operation whose kind is "create_sequence".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record CreateSequence(SchemaModel.Sequence sequence) implements Operation {
    @Override
    public String kind() {
        return "create_sequence";
    }
}
