/*
 * Implements baseline. It resolves the named migration with MigrateCommand.target, then picks the
 * versioned migrations up to and including it that the runner applies here, in runner order.
 * Unless --dry-run is given, --yes is required before any connection opens. For each schema it
 * refuses when status shows any migration that is neither PENDING nor SKIPPED. It then prints the
 * selected versions and either reports them as wouldRecord or passes the migrations to markApplied
 * and reports them as recorded. Each schema adds one entry to the "schemas" result list.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.util.List;

import org.galmeren.runner.Migration;
import org.galmeren.runner.MigrationRunner;

/**
 * {@code galmeren baseline <migration><br>
 *   galmeren baseline <migration> --dry-run<br>
 *   galmeren baseline <migration> --yes} <br>
 * adopts an existing database by recording the migrations up to and including the named one as
 * applied, without running them. Needs confirmation.
 */
final class BaselineCommand implements Command {

  @Override
  public String name() {
    return "baseline";
  }

  @Override
  public Group group() {
    return Group.GETTING_STARTED;
  }

  @Override
  public String summary() {
    return "Adopt a database that already has the schema of some migrations";
  }

  @Override
  public String usage() {
    return "galmeren baseline <migration> [--dry-run] --yes";
  }

  @Override
  public String description() {
    return """
            For a database whose tables already exist (created by hand, by a script or by
            another tool): records every versioned migration up to and including <migration>
            as applied without running it. 'galmeren migrate' then runs only the later ones.
            Refused when the database already has migration history.
            --yes confirms the change to migration history.""";
  }

  @Override
  public boolean jsonResult() {
    return true;
  }

  @Override
  public List<String> options() {
    return List.of(
        "--dry-run", "--yes", "--json",
        "--env", "--schemas", "--lock-timeout",
        "--url", "--user", "--password", "--password-file",
        "--locations", "--java-package", "--classpath", "--no-build", "--database");
  }

  @Override
  public int run(CommandContext context) throws Exception {
    Project project = context.project();
    Args args = context.args();
    PrintStream out = context.out();
    // Exactly two positionals are accepted, and the second names the migration. A missing
    // migration or any extra argument is a usage error.
    if (args.positionals.size() != 2) {
      throw new UsageException("Name the last migration the database already has.",
          "Usage: " + usage());
    }
    project.requireUrl();
    var migrations = project.migrationsToRun(true);
    // Versions are compared with compareMigrationFilenames, and <= 0 keeps the target itself. For
    // example, target 0003 keeps 0001 through 0003 and leaves out 0004.
    String target = MigrateCommand.target(args.positionals.get(1), migrations, project.displayMigrations());
    // The versioned migrations to record, in application order — the ones the database got.
    var existing = migrations.stream()
        .filter(m -> m.kind() == Migration.Kind.VERSIONED)
        .filter(m -> MigrationRunner.compareMigrationFilenames(m.version(), target) <= 0)
        .filter(context.migrationRunner()::appliesHere)
        .sorted(MigrationRunner.ORDER)
        .toList();
    boolean dryRun = args.flag("--dry-run");
    // A dry run needs no --yes, because it only prints and reports the versions.
    if (!dryRun && !args.flag("--yes", "-y")) {
      // One confirmation upfront; a multi-schema loop then does not need one per schema.
      throw new UsageException("Baseline changes migration history and needs confirmation.",
          "Check that the database really has the schema of these migrations, then rerun with "
              + "--yes (--dry-run lists them).");
    }
    MigrationRunner runner = context.migrationRunner();
    try (var connection = project.connect()) {
      // A null entry keeps the connection's current schema and prints no schema header.
      for (String schema : project.schemasOrDefault()) {
        if (schema != null) {
          Project.useSchema(connection, schema);
          out.println("Schema " + schema + ":");
        }
        // Any state other than PENDING or SKIPPED counts as existing history, so a single such
        // migration is enough to refuse this schema.
        var recorded = runner.statusOf(connection, migrations).stream()
            .filter(s -> s.state() != MigrationRunner.State.PENDING && s.state() != MigrationRunner.State.SKIPPED)
            .map(MigrationRunner.MigrationStatus::version).toList();
        if (!recorded.isEmpty()) {
          throw new UsageException("The database already has migration history ("
              + String.join(", ", recorded) + ").",
              "Baseline is only for a database Galmeren has not migrated yet. Run 'galmeren status'.");
        }
        // The same selected list, built once before the loop, is recorded in every schema.
        var versions = existing.stream().map(Migration::version).toList();
        out.println((dryRun ? "Would record " : "Recording ") + versions.size()
            + " migration(s) as applied without running them:");
        versions.forEach(version -> out.println("  " + version));
        if (dryRun) {
          context.resultList("schemas").add(
              JsonOut.object("schema", schema, "wouldRecord", versions));
        } else {
          // markApplied receives the Migration objects themselves, not just their versions.
          runner.markApplied(connection, existing);
          context.resultList("schemas").add(JsonOut.object("schema", schema, "recorded", versions));
          out.println("Recorded. Run 'galmeren migrate' to apply the migrations after " + target + ".");
        }
      }
    }
    return ExitCode.OK;
  }
}
