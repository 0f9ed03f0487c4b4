/*
 * Tests DiffEngine, Renames and Migrations.summary on SchemaModel values built with small helpers.
 * One test applies the diff to a live PostgreSQL schema in two steps, first from empty to one
 * model and then to a second. It reads the result back and expects no differences from
 * SchemaComparator or from a further diff. The other tests compare the returned operations, by
 * kind or in full, covering ordering, case and spelling, renames and their undoing, and the
 * one-line summaries.
 */
package org.galmeren.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.galmeren.dialect.Engines;
import org.galmeren.dialect.PostgresDialect;
import org.galmeren.model.SchemaModel;
import org.galmeren.model.SchemaModel.Check;
import org.galmeren.model.SchemaModel.Column;
import org.galmeren.model.SchemaModel.ForeignKey;
import org.galmeren.model.SchemaModel.Index;
import org.galmeren.model.SchemaModel.PrimaryKey;
import org.galmeren.model.SchemaModel.Sequence;
import org.galmeren.model.SchemaModel.Table;
import org.galmeren.ops.AddCheck;
import org.galmeren.ops.AddColumn;
import org.galmeren.ops.AddForeignKey;
import org.galmeren.ops.AddIndex;
import org.galmeren.ops.AddPrimaryKey;
import org.galmeren.ops.AddUnique;
import org.galmeren.ops.AlterColumn;
import org.galmeren.ops.CreateSequence;
import org.galmeren.ops.CreateTable;
import org.galmeren.ops.DropCheck;
import org.galmeren.ops.DropColumn;
import org.galmeren.ops.DropForeignKey;
import org.galmeren.ops.DropIndex;
import org.galmeren.ops.DropPrimaryKey;
import org.galmeren.ops.DropSequence;
import org.galmeren.ops.DropTable;
import org.galmeren.ops.Operation;
import org.galmeren.ops.RenameColumn;
import org.galmeren.ops.RenameForeignKey;
import org.galmeren.ops.RenameTable;
import org.galmeren.ops.RunSql;
import org.galmeren.ops.SetComment;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.verify.SchemaComparator;
import org.junit.jupiter.api.Test;

class DiffEngineTest {

    /**
     * Shared id column; table() always makes id the primary key, so most tables list this column.
     */
    private static final Column ID = col("id", "integer", false, null);

    static Column col(String name, String type, boolean nullable, Integer length) {
        // Explicit SQL type, no precision, scale or default, and not unique.
        return new Column(name, type, nullable, length, null, null, null, false);
    }

    static Table table(String name, List<Column> columns, List<ForeignKey> keys, List<Index> indexes, Check... checks) {
        // Every table gets a primary key on id and no comment, with its checks passed last as
        // varargs.
        return new Table(name, columns, new PrimaryKey(List.of("id")), indexes, keys, List.of(checks), null);
    }

    static ForeignKey key(String table, String column, String to) {
        // Always references the target's id and is named after table and column, so key("orders",
        // "customer_id", "customer") is fk_orders_customer_id.
        return new ForeignKey("fk_" + table + "_" + column, List.of(column), to, List.of("id"));
    }

    static List<String> kinds(List<Operation> operations) {
        return operations.stream().map(Operation::kind).toList();
    }

    @Test
    void theDiffTurnsOneDatabaseIntoTheOther() throws Exception {
        Column ref = col("order_id", "integer", true, null);
        // customer's email is unique here and name exists; orders has note, an index on it and the
        // check qty > 0; legacy references orders.
        SchemaModel from = new SchemaModel(List.of(
                table("customer", List.of(ID, new Column("email", "varchar", false, 100, null, null, null, true),
                        col("name", "varchar", true, 50)), List.of(), List.of()),
                table("orders", List.of(ID, col("customer_id", "integer", true, null), col("qty", "integer", true, null),
                        col("note", "varchar", true, 40)), List.of(key("orders", "customer_id", "customer")),
                        List.of(new Index("ix_orders_note", List.of("note"), false)), new Check("ck_orders_qty", "qty > 0")),
                table("legacy", List.of(ID, ref), List.of(key("legacy", "order_id", "orders")), List.of())), List.of());
        // email widens to 200 and loses UNIQUE, and name is replaced by a commented phone;
        // customer also gains a table comment. qty becomes NOT NULL with default 1, note and its
        // index are replaced by status, and the check is respelled with a second one added. legacy
        // gives way to shipment, whose id draws from ship_seq.
        SchemaModel to = new SchemaModel(List.of(
                new Table("customer", List.of(ID, col("email", "varchar", false, 200),
                        new Column("phone", "varchar", true, 20, null, null, null, true, false, null, "varchar", "Mobile")),
                        new PrimaryKey(List.of("id")), List.of(), List.of(), List.of(), "Customers"),
                table("orders", List.of(ID, col("customer_id", "integer", true, null),
                        new Column("qty", "integer", false, null, null, null, "1", false),
                        col("status", "varchar", true, 10)), List.of(key("orders", "customer_id", "customer")), List.of(),
                        new Check("ck_orders_qty", "(qty>0)"), new Check("ck_orders_status", "status <> 'x'")),
                table("shipment", List.of(new Column("id", "bigint", false, null, null, null, null, false, false,
                        "ship_seq", "bigint"), ref), List.of(key("shipment", "order_id", "orders")),
                        List.of(new Index("ix_shipment_order", List.of("order_id"), false)))),
                List.of(new Sequence("ship_seq", 1, 1)));

        PostgresDialect dialect = new PostgresDialect();
        // Uses server() and a schema of its own, so the dialect tests' test_postgresql schema is
        // left alone.
        try (Connection connection = new Engines(dialect, Engines.POSTGRES, "galmeren", "galmeren").server()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("DROP SCHEMA IF EXISTS galmeren_diff CASCADE");
                statement.execute("CREATE SCHEMA galmeren_diff");
            }
            connection.setSchema("galmeren_diff");
            // Building from from an empty model first means the second diff starts from a database
            // that matches from.
            run(connection, dialect, new SchemaModel(List.of(), List.of()), from);
            run(connection, dialect, from, to);

            SchemaModel actual = DatabaseSchemaReader.read(connection);
            // SchemaComparator compares the declared model with what was read back and lists no
            // differences.
            assertEquals(List.of(), SchemaComparator.compare(to, actual, "postgresql"));
            // So did the keys, indexes, checks, UNIQUE columns, comments and sequence.
            assertEquals(List.of(), new DiffEngine().diff(actual, to));
        }
    }

    private static void run(Connection connection, PostgresDialect dialect, SchemaModel from, SchemaModel to)
            throws Exception {
        StringBuilder sql = new StringBuilder();
        // prepare adapts the diff to the dialect given both models. Each rendered operation ends
        // with a semicolon and newline so Engines.run splits them apart again.
        for (Operation operation : dialect.prepare(new DiffEngine().diff(from, to), from, to)) {
            sql.append(dialect.render(operation)).append(";\n");
        }
        Engines.run(connection, sql.toString());
    }

    @Test
    void sequencesAndTablesComeBeforeTheKeysThatNeedThemAndKeysGoBeforeTheirTables() {
        Column ref = col("ref", "integer", true, null);
        // Each of b and a has a foreign key to the other, so neither table can be dropped while
        // both keys exist.
        SchemaModel old = new SchemaModel(List.of(
                table("b", List.of(ID, ref), List.of(key("b", "ref", "a")), List.of()),
                table("a", List.of(ID, ref), List.of(key("a", "ref", "b")), List.of())), List.of(new Sequence("t", 1, 1)));
        SchemaModel now = new SchemaModel(List.of(
                table("d", List.of(ID, ref), List.of(key("d", "ref", "c")), List.of()),
                new Table("c", List.of(ID), null, List.of(), List.of(), List.of(), "C")), List.of(new Sequence("s", 1, 1)));

        // b and a point at each other, and d at c, which is created after it.
        assertEquals(List.of("create_sequence", "drop_foreign_key", "drop_foreign_key", "drop_table", "drop_table",
                "create_table", "create_table", "set_comment", "drop_sequence", "add_foreign_key"),
                kinds(new DiffEngine().diff(old, now)));
    }

    @Test
    void alikeSchemasNeedNothingAndAColumnChangesOnlyInWhatDiffers() {
        Column qty = col("qty", "integer", true, null);
        SchemaModel model = new SchemaModel(List.of(table("orders", List.of(ID, qty), List.of(), List.of(),
                new Check("ck_orders_qty", "qty > 0"))), List.of());
        // Diffing a model with itself gives an empty list, so unchanged schemas need no migration.
        assertEquals(List.of(), new DiffEngine().diff(model, model));

        // Names in another case and a check spelled otherwise; identity, UNIQUE and comment change.
        Column identity = new Column("ID", "integer", false, null, null, null, null, false, true, null, "integer");
        // Unique, with a comment, and the same type and nullability as qty, so only UNIQUE and the
        // comment differ.
        Column unique = new Column("QTY", "integer", true, null, null, null, null, true, false, null, "integer", "How many");
        SchemaModel other = new SchemaModel(List.of(new Table("ORDERS", List.of(identity, unique),
                new PrimaryKey(List.of("ID")), List.of(), List.of(), List.of(new Check("other", "(QTY>0)")), null)),
                List.of());
        // Case in names is ignored and (QTY>0) counts as the same check as qty > 0, so no check
        // operations appear. The operations use the from model's lower-case names, and the unique
        // constraint is named uk_orders_qty.
        assertEquals(List.of(new AlterColumn("orders", ID, identity), new AddUnique("orders", "qty", "uk_orders_qty"),
                new SetComment("orders", unique, "How many")), new DiffEngine().diff(model, other));
        // In reverse, the unique constraint is removed through a DropCheck of uk_orders_qty, and
        // the comment is cleared by passing null.
        assertEquals(List.of(new DropCheck("ORDERS", "uk_orders_qty"), new AlterColumn("ORDERS", identity, ID),
                new SetComment("ORDERS", qty, null)), new DiffEngine().diff(other, model));
    }

    @Test
    void renamesAreEmittedAsRenamesAndTheReverseUndoesThem() {
        Column ref = col("order_id", "integer", true, null);
        SchemaModel before = new SchemaModel(List.of(
                table("orders", List.of(ID, col("note", "text", true, null)), List.of(),
                        List.of(new Index("ix_note", List.of("note"), false))),
                table("line", List.of(ID, ref), List.of(key("line", "order_id", "orders")), List.of())), List.of());
        SchemaModel after = new SchemaModel(List.of(
                table("purchases", List.of(ID, col("remark", "text", true, null)), List.of(),
                        List.of(new Index("ix_note", List.of("remark"), false))),
                table("line", List.of(ID, ref), List.of(key("line", "order_id", "purchases")), List.of())), List.of());
        // The column rename names the table purchases, because it applies after the table rename.
        List<Renames.TableRename> tables = List.of(new Renames.TableRename("orders", "purchases"));
        List<Renames.ColumnRename> columns = List.of(new Renames.ColumnRename("purchases", "note", "remark"));

        // The index follows the renamed column, so no index operations appear.
        assertEquals(List.of(new RenameTable("orders", "purchases"), new RenameColumn("purchases", "note", "remark")),
                Renames.diff(before, after, tables, columns));
        // reverse undoes the steps in the opposite order: the column is renamed back while the
        // table is still purchases, and then the table.
        assertEquals(List.of(new RenameColumn("purchases", "remark", "note"), new RenameTable("purchases", "orders")),
                Renames.reverse(before, after, tables, columns));
        // Without the column rename, the new name is a new column and the index is built again.
        assertEquals(List.of("rename_table", "drop_index", "add_column", "drop_column", "add_index"),
                kinds(Renames.diff(before, after, tables, List.of())));
    }

    @Test
    void everySummaryIsOneLineOfVerbKindAndObject() {
        Column note = col("note", "text", true, null);
        ForeignKey key = key("orders", "c", "d");
        for (Operation operation : List.of(new CreateTable(table("orders", List.of(note), List.of(), List.of())),
                new DropTable("orders"), new RenameTable("a", "b"), new AddColumn("orders", note),
                new DropColumn("orders", "note"), new RenameColumn("orders", "a", "b"),
                new AlterColumn("orders", note, note), new AddPrimaryKey("orders", new PrimaryKey(List.of("id"))),
                new DropPrimaryKey("orders"), new AddUnique("orders", "note", "uk"),
                new AddIndex("orders", new Index(null, List.of("note"), true)), new DropIndex("orders", "ix"),
                new AddForeignKey("orders", key), new DropForeignKey("orders", "fk"),
                new RenameForeignKey("orders", "fk", key), new AddCheck("orders", new Check(null, "a > 0")),
                new DropCheck("orders", "ck"), new CreateSequence(new Sequence("s", 1, 1)), new DropSequence("s"),
                new SetComment("orders", null, "x"), new RunSql("UPDATE t\nSET a = b", true))) {
            String summary = Migrations.summary(operation);
            // A capitalised verb, a kind made of letters and hyphens, then an object starting with
            // a non-space character, all on one line; RunSql's two-line SQL must therefore be cut
            // to one line.
            assertTrue(summary.matches("[A-Z]\\S* [A-Za-z-]+ \\S[^\\n]*"), summary);
        }
        // The verb is capitalised and the object is written as table.column.
        assertEquals("Add column orders.note", Migrations.summary(new AddColumn("orders", note)));
    }
}
