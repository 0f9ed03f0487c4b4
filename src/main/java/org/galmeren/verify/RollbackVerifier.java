/*
 * Checks that the rollback of each applied migration really undoes it, inside one transaction that
 * is rolled back at the end. check first resolves every applied version, newest first, to its
 * forward migration and its rollback, and it fails or skips before touching the schema. For each
 * version it then rolls back, applies again, and compares the schema that DatabaseSchemaReader
 * reads with the one before. It then rolls back once more so that the next, older migration starts
 * from the right schema. run executes either a SQL script statement by statement or a Java
 * migration's migrate or rollback, and it turns any exception into its message.
 */
package org.galmeren.verify;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;
import org.galmeren.model.SchemaModel;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.runner.Migration;
import org.galmeren.runner.MigrationRunner;
import org.galmeren.runner.SqlScript;

/**
 * Tries the rollbacks of the applied migrations without keeping anything: in one transaction,
 * newest first, it rolls each migration back, applies it again and compares the schema with the
 * one before, then rolls it back to go on with the next; at the end it rolls the transaction back.
 */
public final class RollbackVerifier {

    /** The rollback SQL of a version, or null when it has none. */
    @FunctionalInterface
    public interface RollbackSql {
        String of(String version) throws IOException;
    }

    private RollbackVerifier() {}

    /**
     * @return a summary that starts with "ok", "skipped" where the database can't undo what the
     *     check does, or "failed"
     */
    public static String check(Connection connection, MigrationRunner runner, List<Migration> migrations,
            MigrationRunner.Options options, String dialectId, RollbackSql rollbackSql) throws Exception {
        Dialect dialect = Dialects.forId(dialectId).orElse(null);
        // The final connection.rollback is what undoes the whole check, so a database whose DDL
        // can't be undone in a transaction is skipped instead.
        if (dialect == null || !dialect.transactionalDdl()) {
            return "skipped: " + (dialect == null ? "the database is unknown" : dialect.id() + " can't undo DDL")
                    + ", so the rollbacks are not tried";
        }
        // The map is keyed by version; if two migrations share a version, the later one in the
        // list wins.
        Map<String, Migration> byVersion = new HashMap<>();
        migrations.forEach(m -> byVersion.put(m.version(), m));
        // Versions starting with R__ are left out. The stream's toList is unmodifiable, hence the
        // ArrayList copy that Collections.reverse can change.
        List<String> applied = new ArrayList<>(runner.applied(connection).stream()
                .map(MigrationRunner.AppliedMigration::version).filter(v -> !v.startsWith("R__")).toList());
        Collections.reverse(applied);
        List<Migration> rollbacks = new ArrayList<>();
        // All lookups and checks happen before the transaction starts, so a missing migration, a
        // missing rollback script or a no-transaction directive ends the check with the database
        // untouched.
        for (String version : applied) {
            Migration forward = byVersion.get(version);
            if (forward == null) {
                return "failed: " + version + " is applied but its migration isn't here to apply again";
            }
            // A Java migration carries its own rollback, so rollbackSql is asked only about SQL
            // migrations. For Java, the same object then serves both ways, and run's undo flag
            // chooses rollback or migrate.
            String sql = forward.isJava() ? null : rollbackSql.of(version);
            if (!forward.isJava() && sql == null) {
                return "failed: " + version + " has no rollback script";
            }
            Migration rollback = forward.isJava() ? forward : Migration.ofSql(version, sql);
            for (Migration script : List.of(forward, rollback)) {
                if (SqlScript.hasDirective(script.sql(), "no-transaction")) {
                    return "skipped: " + version + " runs outside a transaction, so its rollback can't be tried";
                }
            }
            rollbacks.add(rollback);
        }
        Map<String, String> placeholders = options.placeholders();
        // The connection's own auto-commit setting is restored in the finally block.
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            SchemaModel before = DatabaseSchemaReader.read(connection);
            for (Migration rollback : rollbacks) {
                String version = rollback.version();
                // Each version goes through three steps: roll back, apply again, compare with
                // before. For example, a rollback that only drops a column's default leaves the
                // column in place, so applying ADD COLUMN again fails at the second step.
                String failure = run(connection, dialect, rollback, placeholders, true);
                if (failure != null) {
                    return "failed: the rollback of " + version + ": " + failure;
                }
                failure = run(connection, dialect, byVersion.get(version), placeholders, false);
                if (failure != null) {
                    return "failed: " + version + " doesn't apply again after its rollback: " + failure;
                }
                List<SchemaComparator.Difference> differences =
                        SchemaComparator.compare(before, DatabaseSchemaReader.read(connection), dialect.id());
                if (!differences.isEmpty()) {
                    return "failed: rolling back " + version + " and applying it again leaves another schema: "
                            + String.join("; ", differences.stream().map(Object::toString).toList());
                }
                // Rolled back again, the schema is the one the next, older rollback starts from.
                run(connection, dialect, rollback, placeholders, true);
                before = DatabaseSchemaReader.read(connection);
            }
            return "ok: " + rollbacks.size() + " rollback(s) undo their migrations";
        } finally {
            // This runs on every return and on every exception, the ok case included, so nothing
            // the check did is committed.
            connection.rollback();
            connection.setAutoCommit(autoCommit);
        }
    }

    /** Runs the script, or the Java migration one way or the other; the failure's message, or null. */
    private static String run(Connection connection, Dialect dialect, Migration migration,
            Map<String, String> placeholders, boolean undo) {
        // Every exception, SQL or otherwise, is caught and its message returned, so check puts it
        // into its summary instead of throwing.
        try {
            if (migration.isJava()) {
                if (undo) {
                    migration.java().rollback(connection);
                } else {
                    migration.java().migrate(connection);
                }
                return null;
            }
            // One Statement runs all the statements in order. The first one that throws ends the
            // script, and those before it stay in the transaction until check rolls it back.
            try (Statement statement = connection.createStatement()) {
                for (String each : SqlScript.statements(connection, migration.sql(), placeholders,
                        dialect.backslashEscapes(connection))) {
                    statement.execute(each);
                }
            }
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
