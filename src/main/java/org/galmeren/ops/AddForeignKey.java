/*
 * Pairs a table name with a foreign key model, reported as kind "add_foreign_key".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record AddForeignKey(String table, SchemaModel.ForeignKey fk) implements Operation {
    @Override
    public String kind() {
        return "add_foreign_key";
    }
}
