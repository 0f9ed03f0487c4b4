/*
 * Pairs a table name with a primary key model; its kind is "add_primary_key".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record AddPrimaryKey(String table, SchemaModel.PrimaryKey key) implements Operation {
    @Override
    public String kind() {
        return "add_primary_key";
    }
}
