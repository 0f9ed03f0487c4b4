/*
 * Wraps a whole table model as an operation of kind "create_table".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record CreateTable(SchemaModel.Table table) implements Operation {
    @Override
    public String kind() {
        return "create_table";
    }
}
