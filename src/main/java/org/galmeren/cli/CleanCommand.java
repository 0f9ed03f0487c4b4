/*
 * Implements the clean command. It first checks that the schema holds anything, then gets
 * confirmation through --yes or an answer at the terminal. It then drops views, foreign keys,
 * tables, sequences and the migration history while holding the migration lock, and finally drops
 * the lock table itself. run handles the command line and reporting, isEmpty and empty do the
 * database work, and inSchema gives DDL that names the chosen schema. The names dropped become the
 * JSON result.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.galmeren.dialect.Dialect;
import org.galmeren.model.SchemaModel;
import org.galmeren.ops.DropForeignKey;
import org.galmeren.ops.DropSequence;
import org.galmeren.ops.DropTable;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.runner.MigrationRunner;

/** {@code galmeren clean [--schema <schema>] --yes} drops everything in a schema. */
final class CleanCommand implements Command {

    /** The lock table, which goes last, once the lock it holds is released. */
    private static final String LOCK_TABLE = "galmeren_lock";

    @Override
    public String name() {
        return "clean";
    }

    @Override
    public Group group() {
        return Group.MAINTENANCE;
    }

    @Override
    public String summary() {
        return "Drop every table, view and sequence of a schema";
    }

    @Override
    public String usage() {
        return "galmeren clean [--schema <schema>] --yes";
    }

    @Override
    public String description() {
        return """
                Empties the schema (the connection's own, or --schema): drops its views, tables,
                sequences and the migration history, under the migration lock. The data is gone
                for good, so it needs --yes, or an answer at the terminal.""";
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public List<String> options() {
        return List.of("--schema", "--yes", "--json", "--lock-timeout", "--url", "--user", "--password",
                "--password-file", "--classpath", "--no-build", "--database");
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Project project = context.project();
        Args args = context.args();
        PrintStream out = context.out();
        project.requireUrl();
        Dialect dialect = project.dialect(false, out);
        try (Connection connection = project.connect()) {
            String schema = args.option("--schema");
            // A blank --schema means the connection's own schema, which is passed on as null to
            // every reader.
            String schemaName = Project.blank(schema) ? null : Project.useStoredSchema(connection, schema.trim());
            String what = schemaName == null ? "the database's schema" : "schema " + schemaName;
            // Checked before asking, so an empty schema never prompts and never takes the lock.
            if (isEmpty(connection, schemaName)) {
                context.result("dropped", List.of());
                out.println("Nothing to drop: " + what + " is empty.");
                return ExitCode.OK;
            }
            if (!args.flag("--yes", "-y")) {
                // Without --yes and with nobody to answer, the command fails rather than drop
                // anything.
                if (!context.interactive()) {
                    throw new UsageException("Cleaning drops every object in " + what + ", with its data.",
                            "Rerun with --yes to confirm.");
                }
                // Declining is not an error: the command still exits with OK.
                if (!context.confirm("Drop every table, view and sequence of " + what + "?")) {
                    out.println("Nothing dropped.");
                    return ExitCode.OK;
                }
            }
            List<String> dropped = empty(connection, dialect, schemaName, project.lockTimeout());
            context.result("dropped", dropped);
            out.println("Dropped " + dropped.size() + " object(s) of " + what + ".");
        }
        return ExitCode.OK;
    }

    /** The dialect whose DDL works in {@code schema}; the dialect itself for null. */
    static Dialect inSchema(Dialect dialect, String schema) {
        return schema == null ? dialect : dialect.inSchema(schema);
    }

    /** Whether the schema (null for the connection's own) holds no table, view or sequence. */
    static boolean isEmpty(Connection connection, String schema) throws Exception {
        // The sequence check reads the whole schema, and the && keeps it from running once a table
        // or view already shows the schema is not empty.
        return DatabaseSchemaReader.objectNames(connection, schema, "TABLE").isEmpty()
                && DatabaseSchemaReader.objectNames(connection, schema, "VIEW").isEmpty()
                && DatabaseSchemaReader.read(connection, schema).sequences().isEmpty();
    }

    /**
     * Drops the views, the tables (their foreign keys first), the sequences and the history of the
     * schema, under the migration lock, then the lock table.
     *
     * @return the names of what was dropped
     */
    static List<String> empty(Connection connection, Dialect dialect, String schema, Duration lockTimeout)
            throws Exception {
        Dialect in = inSchema(dialect, schema);
        List<String> dropped = new ArrayList<>();
        // Saved here and put back in the finally below, after the lock table is gone.
        boolean autoCommit = connection.getAutoCommit();
        // Resources close in reverse order, so the statement closes before the lock is released.
        try (AutoCloseable lock = new MigrationRunner().withLockTimeout(lockTimeout).lock(connection);
                Statement statement = connection.createStatement()) {
            // Views go first, while the tables they read from still exist.
            for (String view : DatabaseSchemaReader.objectNames(connection, schema, "VIEW")) {
                statement.execute("DROP VIEW " + in.tableName(view));
                dropped.add(view);
            }
            SchemaModel model = DatabaseSchemaReader.read(connection, schema, true);
            for (SchemaModel.Table table : model.tables()) {
                // Every foreign key is dropped before any table, so the tables can then go in any
                // order without one still being referenced by another.
                for (SchemaModel.ForeignKey key : table.foreignKeys()) {
                    statement.execute(in.render(new DropForeignKey(table.name(), key.name())));
                }
            }
            for (SchemaModel.Table table : model.tables()) {
                statement.execute(in.render(new DropTable(table.name())));
                dropped.add(table.name());
            }
            // Read again: a sequence a table's identity column owned went with the table.
            for (SchemaModel.Sequence sequence : DatabaseSchemaReader.read(connection, schema).sequences()) {
                statement.execute(in.render(new DropSequence(sequence.name())));
                dropped.add(sequence.name());
            }
            // The history table is matched by name, ignoring case, and dropped last while the lock
            // is still held.
            for (String table : DatabaseSchemaReader.objectNames(connection, schema, "TABLE")) {
                if (table.equalsIgnoreCase(MigrationRunner.HISTORY_TABLE)) {
                    statement.execute(in.render(new DropTable(table)));
                    dropped.add(table);
                }
            }
        }
        // This runs after the lock has closed, so the table that held it can now be dropped; the
        // lock table is not added to the returned names.
        try (Statement statement = connection.createStatement()) {
            for (String table : DatabaseSchemaReader.objectNames(connection, schema, "TABLE")) {
                if (table.equalsIgnoreCase(LOCK_TABLE)) {
                    statement.execute(in.render(new DropTable(table)));
                }
            }
        } finally {
            connection.setAutoCommit(autoCommit);
        }
        return dropped;
    }
}
