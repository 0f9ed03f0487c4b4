/*
 * Exercises SchemaModel's static name helpers and its lookups: names bounded in length, check
 * conditions compared across engine spellings, and lookup of tables and sequences by name.
 */
package org.galmeren.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchemaModelTest {

    @Test
    void longNamesAreCutToTheIdentifierLimitAndStayApart() {
        assertEquals("uk_orders_code", SchemaModel.uniqueConstraintName("Orders", "code"));
        // The stem alone is 73 characters, so both names pass 63 and must be cut. The cut keeps
        // them distinct and gives the same result for the same input.
        String stem = "fk_" + "a".repeat(70);
        String one = SchemaModel.boundedName(stem + "_one");
        String two = SchemaModel.boundedName(stem + "_two");
        assertEquals(63, one.length());
        assertNotEquals(one, two);
        assertEquals(one, SchemaModel.boundedName(stem + "_one"));
    }

    @Test
    void checksMatchAcrossTheEnginesSpellings() {
        String declared = "qty > 0 AND status <> 'X'";
        // PostgreSQL casts and parentheses, backquotes with a lowercase and, and quoted uppercase
        // names with != all match the declared condition and derive its constraint name.
        for (String read : List.of("((qty > 0) AND ((status)::text <> 'X'::text))", "(`qty` > 0 and `status` <> 'X')",
                "\"QTY\">0 AND \"STATUS\"!='X'")) {
            assertTrue(SchemaModel.sameCheckCondition(read, declared), read);
            assertEquals(SchemaModel.checkConstraintName("orders", declared),
                    SchemaModel.checkConstraintName("orders", read));
        }
        assertFalse(SchemaModel.sameCheckCondition("qty > 1", "qty > 0"));
        assertEquals("Orders", SchemaModel.bareName("\"public\".\"Orders\""));
    }

    @Test
    void lookupsPreferTheExactNameAndAnswerNullWhenAbsent() {
        var upper = new SchemaModel.Table("ORDERS", List.of(), null, List.of(), List.of());
        var lower = new SchemaModel.Table("orders", List.of(), null, List.of(), List.of());
        SchemaModel model = new SchemaModel(List.of(upper, lower), List.of());
        assertSame(lower, model.table("orders"));
        // No table is spelled Orders, yet the lookup answers ORDERS. A table named orders is not
        // found as a sequence.
        assertSame(upper, model.table("Orders"));
        assertNull(model.table("customer"));
        assertNull(model.sequence("orders"));
    }
}
