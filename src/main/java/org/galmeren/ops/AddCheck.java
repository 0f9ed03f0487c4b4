/*
 * Carries a table name and a check model; kind() reports "add_check".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record AddCheck(String table, SchemaModel.Check check) implements Operation {
    @Override
    public String kind() {
        return "add_check";
    }
}
