/*
 * Checks the string rules shared by the dialects: how each one quotes identifiers, how columnType
 * picks between an explicit and a logical type, and how Dialects looks a dialect up by id, alias,
 * URL or product name.
 */
package org.galmeren.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.galmeren.model.SchemaModel;
import org.galmeren.ops.AddColumn;
import org.junit.jupiter.api.Test;

/** The rules of names and types that every dialect's SQL rests on, and the lookups of a dialect. */
class RenderingTest {

    @Test
    void namesAreQuotedOnlyWhereTheEngineWouldNotTakeThemAsWritten() {
        PostgresDialect postgres = new PostgresDialect();
        DerbyDialect derby = new DerbyDialect();
        MySqlDialect mysql = new MySqlDialect();
        assertEquals(List.of("orders", "\"order\"", "\"Orders\"", "\"limit\"", "\"Orders\""),
                List.of("orders", "order", "Orders", "limit", "\"Orders\"").stream().map(postgres::identifier).toList());
        assertEquals(List.of("Orders", "\"user\"", "\"boolean\"", "\"a b\""),
                List.of("Orders", "user", "boolean", "a b").stream().map(derby::identifier).toList());
        // MySQL quotes with backticks and doubles any backtick inside the name.
        assertEquals("`a``b`", mysql.identifier("a`b"));
    }

    @Test
    void theTypeIsTheExplicitOneOrTheEnginesForTheLogicalType() {
        PostgresDialect dialect = new PostgresDialect();
        assertEquals("varchar(255)", dialect.columnType(column(null, "varchar")));
        // An explicit VARCHAR that differs only in case still gets the engine's form with its
        // default length.
        assertEquals("varchar(255)", dialect.columnType(column("VARCHAR", "varchar")));
        // An explicit type that differs from the logical one is used as written.
        assertEquals("citext", dialect.columnType(column("citext", "varchar")));
        assertEquals("tinyint", dialect.columnType(column("tinyint", "tinyint")));
        // A logical type the dialect can't map throws instead of returning a type.
        assertThrows(RuntimeException.class, () -> dialect.columnType(column(null, "interval")));
        // A sequence-backed column gets a nextval default naming the sequence with quotes, because
        // of its capital, and NOT NULL comes after the default.
        assertEquals("ALTER TABLE t ADD COLUMN c bigint DEFAULT nextval('\"Seq\"') NOT NULL",
                dialect.render(new AddColumn("t", new SchemaModel.Column("c", null, false, null, null, null, null,
                        false, false, "Seq", "bigint"))));
    }

    private static SchemaModel.Column column(String sqlType, String logicalType) {
        return new SchemaModel.Column("c", sqlType, true, null, null, null, null, false, false, null, logicalType);
    }

    @Test
    void dialectsAreFoundByIdAliasUrlAndProduct() {
        assertEquals("postgresql", Dialects.forId("PG").orElseThrow().id());
        assertEquals("hsqldb", Dialects.forUrl("jdbc:hsqldb:mem:x").orElseThrow().id());
        assertEquals("mysql", Dialects.forUrl("jdbc:mysql://localhost/x").orElseThrow().id());
        assertEquals("tidb", Dialects.forProduct("TiDB").orElseThrow().id());
        // A null product name finds no dialect, giving an empty Optional rather than an exception.
        assertEquals(List.of(), Dialects.forProduct(null).stream().toList());
    }
}
