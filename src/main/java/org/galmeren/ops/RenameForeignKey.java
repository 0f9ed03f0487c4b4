/*
 * Holds the table, the foreign key's old name and a foreign key model, kind "rename_foreign_key".
 */
package org.galmeren.ops;

import org.galmeren.model.SchemaModel;

public record RenameForeignKey(String table, String from, SchemaModel.ForeignKey key) implements Operation {
    @Override
    public String kind() {
        return "rename_foreign_key";
    }
}
