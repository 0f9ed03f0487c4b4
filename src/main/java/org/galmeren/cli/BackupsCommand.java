/*
 * Implements the backups command. It reads the table names of one schema and keeps those whose
 * lowercased name starts with the backup prefix. It sorts and prints them, and records them as the
 * "backups" result. Without --drop it stops there. With --drop it needs --yes or an interactive
 * confirmation, then drops each listed table and records the same list as "dropped". The drops run
 * with autocommit switched on, and a finally block restores the connection's earlier autocommit
 * mode.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

import org.galmeren.dialect.Dialect;
import org.galmeren.ops.DropTable;
import org.galmeren.plugin.DatabaseSchemaReader;

/**
 * {@code galmeren backups<br>
 *   galmeren backups --drop [<migration>]<br>
 *   galmeren backups --drop [<migration>] --yes} <br>
 * lists the backup tables of {@code --keep-data} migrations, drops them on request.
 */
final class BackupsCommand implements Command {

  @Override
  public String name() {
    return "backups";
  }

  @Override
  public Group group() {
    return Group.MAINTENANCE;
  }

  @Override
  public String summary() {
    return "List or drop the backup tables of --keep-data migrations";
  }

  @Override
  public String usage() {
    return "galmeren backups [--drop [<migration>] --yes]";
  }

  @Override
  public String description() {
    return """
            Lists the galmeren_backup_* tables that migrations generated with --keep-data keep
            dropped data in; their rollback scripts restore it from there. Once you are sure you
            won't roll a migration back, drop its backups: --drop removes them all, or only those
            of one migration (--drop 0005). Asks before dropping; --yes confirms without asking.""";
  }

  @Override
  public boolean jsonResult() {
    return true;
  }

  @Override
  public List<String> options() {
    return List.of(
        "--json", "--drop", "--yes",
        "--url", "--user", "--password", "--password-file", "--schema",
        "--classpath", "--no-build", "--database");
  }

  @Override
  public int run(CommandContext context) throws Exception {
    Project project = context.project();
    Args args = context.args();
    PrintStream out = context.out();
    project.requireUrl();
    Dialect dialect = project.dialect(false, out);
    // The second positional names the migration; when there is none, every backup table is in
    // scope.
    String migration = args.positionals.size() > 1 ? args.positionals.get(1) : null;
    // With a migration, the prefix ends in an underscore, so "--drop 0005" gives
    // "galmeren_backup_0005_" and does not match a table of migration 00050. Both sides are
    // lowercased, so the match ignores case. Without a migration, every galmeren_backup_ table
    // matches.
    String prefix = "galmeren_backup_" + (migration == null ? "" : migration.toLowerCase(Locale.ROOT) + "_");
    try (var connection = project.connect()) {
      String schema = args.option("--schema");
      // A missing or blank --schema leaves schemaName null. Otherwise the trimmed name goes
      // through Project.useStoredSchema, and its result is used both to list the tables and to
      // qualify the drops.
      String schemaName = Project.blank(schema) ? null : Project.useStoredSchema(connection, schema.trim());
      var backups = DatabaseSchemaReader.objectNames(connection, schemaName, "TABLE").stream()
          .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
      // The result is recorded before the empty check, so JSON output carries the list even when
      // it is empty.
      context.result("backups", backups);
      if (backups.isEmpty()) {
        out.println(migration == null ? "No backup tables." : "No backup tables of migration " + migration + ".");
        return ExitCode.OK;
      }
      backups.forEach(name -> out.println("  " + name));
      if (!args.flag("--drop")) {
        out.println(backups.size() + " backup table(s). Rollback scripts restore data from them; "
            + "drop them with 'galmeren backups --drop' once you won't roll back.");
        return ExitCode.OK;
      }
      String question = "Drop " + backups.size()
          + " backup table(s)? Rolling back their migrations then restores the structure but not the data.";
      // Without --yes or -y, a non-interactive run fails with a usage error instead of dropping. A
      // declined prompt returns OK and drops nothing.
      if (!args.flag("--yes", "-y")) {
        if (!context.interactive()) {
          throw new UsageException("Dropping backups deletes the data they keep.",
              "Rerun with --yes to confirm.");
        }
        if (!context.confirm(question)) {
          out.println("Nothing dropped.");
          return ExitCode.OK;
        }
      }
      // With autocommit on, each DROP commits by itself. If a later drop throws, the loop stops
      // and the tables already dropped stay dropped.
      boolean autoCommit = connection.getAutoCommit();
      connection.setAutoCommit(true);
      Dialect inSchema = CleanCommand.inSchema(dialect, schemaName);
      try (var statement = connection.createStatement()) {
        for (String backup : backups) {
          statement.execute(inSchema.render(new DropTable(backup)));
        }
      } finally {
        connection.setAutoCommit(autoCommit);
      }
      // This is reached only after every drop has succeeded, since a failing statement throws out
      // of the loop.
      context.result("dropped", backups);
      out.println("Dropped " + backups.size() + " backup table(s).");
    }
    return ExitCode.OK;
  }
}
