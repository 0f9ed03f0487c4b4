/*
 * Builds AlterColumn changes from a before column and an after column. It checks which of type,
 * size, nullability and default count as changed, and when the change is destructive.
 */
package org.galmeren.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.galmeren.model.SchemaModel.Column;
import org.junit.jupiter.api.Test;

class AlterColumnTest {

    private static Column column(String type, boolean nullable, Integer length, Integer precision, Integer scale,
            String defaultValue) {
        // The second argument is left null and the unique, identity and sequence flags off, so
        // only type, nullability, length, precision, scale and default vary.
        return new Column("c", null, nullable, length, precision, scale, defaultValue, false, false, null, type);
    }

    @Test
    void aNullabilityChangeAloneIsOnlyThat() {
        Column before = column("varchar", true, 10, null, null, " ");
        // unique, identity and sequence are not the change's business
        Column after = new Column("c", "VARCHAR", false, 10, null, null, null, true, true, "s", "varchar");
        // A blank default before and no default after count as unchanged. VARCHAR against null in
        // the second argument, with the same type, is no type change.
        AlterColumn change = new AlterColumn("t", before, after);
        assertEquals(List.of(false, false, true, false), List.of(change.typeChanged(), change.sizeChanged(),
                change.nullabilityChanged(), change.defaultChanged()));
        assertFalse(change.destructive());
    }

    @Test
    void onlyChangesThatCanLoseDataAreDestructive() {
        assertFalse(new AlterColumn("t", column("varchar", true, 10, null, null, null),
                column("varchar", true, 20, null, null, "'x'")).destructive());
        // Going from precision 10, scale 2 to precision 12, scale 3 raises the integer digits from
        // 8 to 9, so nothing is lost. Going to scale 4 at the same precision cuts them to 6, which
        // is destructive.
        assertFalse(new AlterColumn("t", column("decimal", true, null, 10, 2, null),
                column("decimal", true, null, 12, 3, null)).destructive());
        assertTrue(new AlterColumn("t", column("varchar", true, 20, null, null, null),
                column("varchar", true, 10, null, null, null)).destructive());
        assertTrue(new AlterColumn("t", column("decimal", true, null, 10, 2, null),
                column("decimal", true, null, 10, 4, null)).destructive());
        // Even integer to bigint counts as destructive.
        assertTrue(new AlterColumn("t", column("integer", true, null, null, null, null),
                column("bigint", true, null, null, null, null)).destructive());
        // A different second argument, citext here, is a type change even though the type name is
        // the same.
        assertTrue(new AlterColumn("t", column("varchar", true, 10, null, null, null),
                new Column("c", "citext", true, 10, null, null, null, false, false, null, "varchar")).typeChanged());
    }
}
