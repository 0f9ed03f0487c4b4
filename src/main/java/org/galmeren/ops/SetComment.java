/*
 * Pairs a table and a column model with comment text, kind "set_comment".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record SetComment(String table, SchemaModel.Column column, String comment) implements Operation {
    @Override
    public String kind() {
        return "set_comment";
    }
}
