/*
 * Pairs a table name with a column model; kind() always reports "add_column".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record AddColumn(String table, SchemaModel.Column column) implements Operation {
    @Override
    public String kind() {
        return "add_column";
    }
}
