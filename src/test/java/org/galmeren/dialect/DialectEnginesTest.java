/*
 * Runs each dialect's rendered SQL on a live engine taken from Engines.all. The main test renders
 * a build-up list of operations and runs it with Engines.run. It then reads checks and comments
 * back through the dialect's SchemaCatalog and finally renders and runs a tear-down list. The
 * other tests cover the migration lock, picking a dialect from a connection, MySQL's column-sync
 * statements, PostgreSQL's online rendering and Derby's rebuild of a column. Every test that
 * writes opens a fresh schema or in-memory database first, so nothing is left over from an earlier
 * test.
 */
package org.galmeren.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.galmeren.model.SchemaModel;
import org.galmeren.model.SchemaModel.Column;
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
import org.galmeren.ops.SetComment;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Each dialect's SQL, run on a real engine. */
class DialectEnginesTest {

    /**
     * Feeds the parameterized tests; each Engines prints as its dialect id, which names the test
     * case.
     */
    static List<Engines> engines() {
        return Engines.all();
    }

    /**
     * Leaves the explicit SQL type null, so each dialect derives the SQL type from the logical
     * type given last; precision, scale, unique, identity and sequence are all left unset.
     */
    static Column column(String name, String type, boolean nullable, Integer length, String defaultValue) {
        return new Column(name, null, nullable, length, null, null, defaultValue, false, false, null, type);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("engines")
    void everyOperationRunsAndTheCatalogReadsChecksAndCommentsBack(Engines engine) throws Exception {
        Dialect dialect = engine.dialect();
        Column qty = column("qty", "integer", true, null, null);
        Column note = column("note", "varchar", true, 30, "'n'");
        SchemaModel.ForeignKey toClient = new SchemaModel.ForeignKey("fk_orders_client", List.of("customer_id"),
                "client", List.of("id"));
        // Ordered so that each step finds what it needs. The sequence exists before the column
        // that draws from it, and customer is renamed to client before the foreign key points at
        // client. note is added before it is altered and renamed to remark, and remark exists
        // before the unique constraint on it.
        List<Operation> building = List.of(
                new CreateSequence(new SchemaModel.Sequence("order_numbers", 1, 50)),
                new CreateTable(new SchemaModel.Table("customer", List.of(column("id", "bigint", false, null, null),
                        column("name", "varchar", false, 50, "'x'")), new SchemaModel.PrimaryKey(List.of("id")),
                        List.of(), List.of())),
                new RenameTable("customer", "client"),
                new CreateTable(new SchemaModel.Table("orders", List.of(
                        new Column("id", null, false, null, null, null, null, false, true, null, "bigint"),
                        new Column("number", null, true, null, null, null, null, false, false, "order_numbers", "bigint"),
                        new Column("code", null, true, 20, null, null, null, true, false, null, "varchar"),
                        qty, new Column("price", "decimal", true, null, 10, 2, null, false),
                        column("customer_id", "bigint", true, null, null)),
                        new SchemaModel.PrimaryKey(List.of("id")), List.of(), List.of(),
                        List.of(new SchemaModel.Check("ck_orders_qty", "qty > 0")), null)),
                new AddColumn("orders", note),
                new AlterColumn("orders", note, column("note", "varchar", false, 60, "'m'")),
                new RenameColumn("orders", "note", "remark"),
                new AddIndex("orders", new SchemaModel.Index("ix_orders_qty", List.of("qty"), false)),
                new AddUnique("orders", "remark", "uk_orders_remark"),
                new AddForeignKey("orders", toClient),
                new RenameForeignKey("orders", "fk_orders_client", new SchemaModel.ForeignKey("fk_orders_customer",
                        toClient.columns(), "client", toClient.referencedColumns())),
                new AddCheck("orders", new SchemaModel.Check("ck_orders_price", "price >= 0")),
                new SetComment("orders", null, "Orders placed"),
                new SetComment("orders", qty, "How many"));
        // Runs in reverse dependency order: the foreign key goes before client's primary key, and
        // orders before client. The primary key is dropped by the name customer_pkey, the table's
        // name before the rename.
        List<Operation> dropping = List.of(
                new DropForeignKey("orders", "fk_orders_customer"),
                new DropPrimaryKey("client", "customer_pkey"),
                new AddPrimaryKey("client", new SchemaModel.PrimaryKey(List.of("id"))),
                new DropCheck("orders", "ck_orders_price"),
                new DropIndex("orders", "ix_orders_qty"),
                new DropColumn("orders", "price"),
                new DropTable("orders"),
                new DropTable("client"),
                new DropSequence("order_numbers"));
        // open(true) empties the dialect's schema or starts a new in-memory database, so a CREATE
        // can't fail on a leftover object.
        try (Connection connection = engine.open(true)) {
            for (Operation operation : building) {
                Engines.run(connection, dialect.render(operation));
            }
            SchemaCatalog catalog = dialect.schemaCatalog();
            SchemaCatalog.Details details = new SchemaCatalog.Details();
            // Reads both tables' checks and comments into details in one call; catalogFor takes
            // the catalog from the connection.
            catalog.readChecksAndComments(connection, catalog.catalogFor(connection, null), null,
                    List.of("orders", "client"), details);
            // Names are lower-cased because engines such as Derby and HSQLDB store unquoted names
            // in upper case.
            List<String> checks = new ArrayList<>(details.checks("orders").stream()
                    .map(c -> c.name().toLowerCase()).toList());
            assertTrue(checks.containsAll(List.of("ck_orders_qty", "ck_orders_price")), checks::toString);
            // Compared with sameCheckCondition rather than equals, because engines hand the
            // condition back in their own form; PostgreSQL, for example, returns id > 0 as ((id >
            // 0)).
            assertTrue(details.checks("orders").stream().anyMatch(
                    c -> SchemaModel.sameCheckCondition(c.expression(), "price >= 0")), checks::toString);
            // Comments are checked only where the dialect says it keeps them; SetComment was still
            // rendered and run for every dialect.
            if (dialect.keepsComments()) {
                assertEquals("Orders placed", details.comment("orders", null));
                assertEquals("How many", details.comment("orders", "qty"));
            }
            for (Operation operation : dropping) {
                Engines.run(connection, dialect.render(operation));
            }
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("engines")
    void aSecondTakerOfTheMigrationLockIsRefused(Engines engine) throws Exception {
        Dialect dialect = engine.dialect();
        // first empties the schema and second joins it without emptying, so both ask for the lock
        // in the same schema or database.
        try (Connection first = engine.open(true); Connection second = engine.open(false)) {
            AutoCloseable lock = dialect.acquireMigrationLock(first, "history");
            // The lock is held by first, so the second request must fail at once with
            // MigrationLockHeldException.
            assertThrows(MigrationLockHeldException.class, () -> dialect.acquireMigrationLock(second, "history"));
            lock.close();
            // Once first has released the lock, second can take it, and it releases the lock
            // straight away.
            dialect.acquireMigrationLock(second, "history").close();
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("engines")
    void dialectsPicksTheDialectOfALiveConnection(Engines engine) throws Exception {
        // server() connects without selecting the test schema, so only the server itself is
        // inspected.
        try (Connection connection = engine.server()) {
            // The stand-in servers are what they are: PostgreSQL and MySQL's protocol.
            Dialect expected = engine.dialect() instanceof YugabyteDialect ? new PostgresDialect()
                    : engine.dialect() instanceof TidbDialect ? new MySqlDialect() : engine.dialect();
            // forConnection returns an Optional; orElseThrow fails the test when no dialect
            // matches the connection.
            assertInstanceOf(expected.getClass(), Dialects.forConnection(connection).orElseThrow());
        }
    }

    @org.junit.jupiter.api.Test
    void mysqlTriggersKeepARenamedColumnEqualToItsOldName() throws Exception {
        MySqlDialect dialect = new MySqlDialect();
        // Uses the MySQL-protocol server with a freshly recreated test_mysql database.
        try (Connection connection = new Engines(dialect, Engines.MYSQL, "galmeren", "galmeren").open(true)) {
            Engines.run(connection, "CREATE TABLE t (id int, total int, amount int)");
            // syncColumns returns a list of statements; they are joined with a semicolon and
            // newline because Engines.run splits on exactly that.
            Engines.run(connection, String.join(";\n", dialect.syncColumns("t", "total", "amount")));
            // Row 1 writes total and then updates amount, while row 2 does the reverse, so copying
            // is exercised in both directions on insert and on update.
            Engines.run(connection, "INSERT INTO t (id, total) VALUES (1, 5);\nINSERT INTO t (id, amount) VALUES (2, 6);\n"
                    + "UPDATE t SET amount = 7 WHERE id = 1;\nUPDATE t SET total = 8 WHERE id = 2");
            try (var result = connection.createStatement().executeQuery("SELECT total, amount FROM t ORDER BY id")) {
                List<Integer> values = new ArrayList<>();
                while (result.next()) {
                    values.addAll(List.of(result.getInt(1), result.getInt(2)));
                }
                // In id order, row 1 ends with both columns at 7 and row 2 with both at 8.
                assertEquals(List.of(7, 7, 8, 8), values);
            }
            // Removes what syncColumns created, using the same table and column names.
            Engines.run(connection, String.join(";\n", dialect.dropSyncColumns("t", "total", "amount")));
        }
    }

    @org.junit.jupiter.api.Test
    void postgresOnlineRenderingRunsOutsideATransaction() throws Exception {
        PostgresDialect dialect = new PostgresDialect();
        Engines engine = new Engines(dialect, Engines.POSTGRES, "galmeren", "galmeren");
        try (Connection connection = engine.open(true)) {
            Engines.run(connection, "CREATE TABLE parent (id integer PRIMARY KEY);\n"
                    + "CREATE TABLE child (id integer, code varchar(9), parent_id integer)");
            for (Operation operation : List.of(
                    new AddIndex("child", new SchemaModel.Index("ix_child_id", List.of("id"), true)),
                    new AddUnique("child", "code", "uk_child_code"),
                    new AddForeignKey("child", new SchemaModel.ForeignKey("fk_child_parent", List.of("parent_id"),
                            "parent", List.of("id"))),
                    new AddCheck("child", new SchemaModel.Check("ck_child_id", "id > 0")))) {
                // Each operation's online rendering runs as its own statement on a connection in
                // the default auto-commit mode.
                Engines.run(connection, dialect.renderOnline(operation));
            }
            SchemaCatalog.Details details = new SchemaCatalog.Details();
            dialect.schemaCatalog().readChecksAndComments(connection, null, null, List.of("child"), details);
            // PostgreSQL returns the check condition in its own form, with extra parentheses,
            // rather than as it was written.
            assertEquals("((id > 0))", details.checks("child").get(0).expression());
        }
    }

    @org.junit.jupiter.api.Test
    void derbyRebuildsAColumnWhoseTypeItCannotChangeInPlace() throws Exception {
        DerbyDialect dialect = new DerbyDialect();
        // The same column before and after, changing from varchar(10) to integer.
        Column text = column("amount", "varchar", false, 10, null);
        Column number = column("amount", "integer", false, null, null);
        // The check on amount_max is not the rebuilt column's, so it stays where it is.
        SchemaModel.Table after = new SchemaModel.Table("ledger", List.of(column("id", "integer", false, null, null),
                number, column("amount_max", "integer", true, null, null)), new SchemaModel.PrimaryKey(List.of("id")),
                List.of(new SchemaModel.Index("ix_ledger_amount", List.of("amount"), false)), List.of(),
                List.of(new SchemaModel.Check("ck_ledger_amount", "amount > 0"),
                        new SchemaModel.Check("ck_ledger_max", "amount_max > 0")), null);
        SchemaModel model = new SchemaModel(List.of(after), List.of());
        // Derby in memory with its own {n} counter, so this test gets a new database rather than
        // the galmeren one.
        Engines engine = new Engines(dialect, "jdbc:derby:memory:ledger{n};create=true", "", "");
        try (Connection connection = engine.open(true)) {
            // The live table has neither ix_ledger_amount nor ck_ledger_amount. The plan still
            // adds both because the model puts them on the rebuilt column.
            Engines.run(connection, "CREATE TABLE ledger (id integer PRIMARY KEY, amount varchar(10) NOT NULL,"
                    + " amount_max integer CONSTRAINT ck_ledger_max CHECK (amount_max > 0));\n"
                    + "INSERT INTO ledger VALUES (1, '42', 50)");
            // prepare expands the single AlterColumn into a plan of several operations, which are
            // then rendered and run in order.
            List<Operation> plan = dialect.prepare(List.of(new AlterColumn("ledger", text, number)), model, model);
            for (Operation operation : plan) {
                Engines.run(connection, dialect.render(operation));
            }
            try (var result = connection.createStatement().executeQuery("SELECT amount + 1 FROM ledger")) {
                result.next();
                // The stored '42' has come through as the integer 42, so amount + 1 is 43.
                assertEquals(43, result.getInt(1));
            }
            // The plan restores the index and the check that belong to the rebuilt column, taken
            // from the model.
            assertTrue(plan.contains(new AddIndex("ledger", after.indexes().get(0))), plan::toString);
            assertTrue(plan.contains(new AddCheck("ledger", after.checks().get(0))), plan::toString);
            // A primary key column can't be rebuilt this way.
            Column key = column("id", "bigint", false, null, null);
            // id is the primary key, so prepare throws IllegalStateException before any SQL is
            // produced.
            assertThrows(IllegalStateException.class, () -> dialect.prepare(
                    List.of(new AlterColumn("ledger", after.columns().get(0), key)), model, model));
        }
    }
}
