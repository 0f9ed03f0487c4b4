/*
 * Pairs a table name with an index model under kind "add_index".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record AddIndex(String table, SchemaModel.Index index) implements Operation {
    @Override
    public String kind() {
        return "add_index";
    }
}
