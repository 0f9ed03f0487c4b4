/*
 * Implements diff. It connects to the source URL through the project's class loader, using the
 * source credentials, and also connects to the project's database. It refuses databases whose
 * product names differ and reads a schema model from each, optionally limited to --schema. The
 * connections close before the diff engine computes the operations that turn the project's schema
 * into the source's. The operations are printed as JSON, as an SQL script, or as a readable list,
 * with URLs always shown through masked. The exit code is CHANGES_DETECTED when there is any
 * operation and OK otherwise.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.galmeren.dialect.Dialect;
import org.galmeren.diff.Migrations;
import org.galmeren.model.SchemaModel;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.plugin.RuntimeJdbc;

/**
 * {@code galmeren diff <source-url>} <br>
 * compares the schema of another database (e.g. staging) with the project's database (e.g.
 * production, reached via {@code --url}) and lists the changes that would make them match.
 *
 * <p>Both databases are only read; the difference is rendered as the SQL script to apply to the
 * project's database. Both must be the same kind of database. Exit code {@code 2} when they
 * differ.</p>
 */
final class DiffCommand implements Command {

  @Override
  public String name() {
    return "diff";
  }

  @Override
  public Group group() {
    return Group.SAFETY;
  }

  @Override
  public String summary() {
    return "Compare the schemas of two databases";
  }

  @Override
  public String usage() {
    return "galmeren diff <source-url> [--sql] [--json]";
  }

  @Override
  public String description() {
    return """
            Compares the schema of the source database (for example staging) with the
            project's database (for example production; set it with --url) and lists the
            changes that would make the project's database match: tables, columns, types,
            keys, indexes, checks and comments. --sql prints them as one SQL script to review.
            Both must be the same kind of database. Exits with code 2 when they differ.
            The source's user and password come from --source-user and --source-password-file,
            GALMEREN_SOURCE_USER and GALMEREN_SOURCE_PASSWORD, or the URL itself.""";
  }

  @Override
  public List<String> options() {
    return List.of(
        "--sql", "--json", "--source-user", "--source-password-file", "--schema",
        "--url", "--user", "--password", "--password-file",
        "--classpath", "--no-build", "--database");
  }

  @Override
  public int run(CommandContext context) throws Exception {
    Project project = context.project();
    Args args = context.args();
    PrintStream out = context.out();
    if (args.positionals.size() < 2) {
      throw new UsageException("Name the source database: galmeren diff <source-url>",
          "For example: galmeren diff jdbc:postgresql://staging:5432/shop "
              + "--url jdbc:postgresql://prod:5432/shop");
    }
    // A relative database path in the source URL is resolved against the project root, in the same
    // way as the project's own URL.
    String sourceUrl = Project.resolveRelativeDatabasePath(args.positionals.get(1), project.root());
    String targetUrl = project.requireUrl().url();
    // With --json or --sql, whatever project.dialect prints goes to the error stream, so stdout
    // holds only the JSON or the SQL.
    Dialect dialect = project.dialect(false, args.flag("--json") || args.flag("--sql") ? context.err() : out);
    String schema = args.option("--schema");
    SchemaModel source;
    SchemaModel target;
    // Both connections close at the end of this block; everything after it works on the two
    // in-memory models.
    try (var sourceConnection = RuntimeJdbc.connect(project.loader(false), sourceUrl, sourceUser(args), sourcePassword(args));
         var targetConnection = project.connect()) {
      String sourceKind = sourceConnection.getMetaData().getDatabaseProductName();
      String targetKind = targetConnection.getMetaData().getDatabaseProductName();
      // Product names are compared ignoring case, so two names that differ only in case pass this
      // check.
      if (!sourceKind.equalsIgnoreCase(targetKind)) {
        throw new UsageException(
            "The databases are of different kinds (" + sourceKind + " and " + targetKind + ").",
            "galmeren diff compares two databases of the same kind, such as staging and production.");
      }
      source = DatabaseSchemaReader.read(sourceConnection, schema);
      target = DatabaseSchemaReader.read(targetConnection, schema);
    }
    // The argument order matters: target first, then source, so the operations change the
    // project's database to match the source.
    var operations = context.diffEngine().diff(target, source);
    String sql = MigrationSql.render(dialect, operations, null, target, source);
    if (args.flag("--json")) {
      List<Object> changes = new ArrayList<>();
      for (var operation : operations) {
        // Each operation is also rendered on its own with dialect.render, separately from the
        // combined script.
        changes.add(JsonOut.object(
            "kind", operation.kind(),
            "summary", Migrations.summary(operation),
            "sql", dialect.render(operation),
            "destructive", operation.destructive(),
            "table", Reports.table(operation)));
      }
      out.println(JsonOut.write(JsonOut.object(
          "source", masked(sourceUrl),
          "target", masked(targetUrl),
          "dialect", dialect.id(),
          "changes", changes)));
    } else if (args.flag("--sql")) {
      // With no changes, --sql still prints an SQL comment line, so the output stays a runnable
      // script.
      out.print(operations.isEmpty() ? "-- The databases have the same schema.\n" : sql);
    } else if (operations.isEmpty()) {
      out.println("Same schema: " + masked(targetUrl) + " matches " + masked(sourceUrl) + ".");
    } else {
      out.println("To make " + masked(targetUrl) + " match " + masked(sourceUrl) + ":");
      Reports.printOperations(out, operations, dialect, null);
      out.println("To keep them, save the SQL as a migration: galmeren diff <source-url> --sql");
    }
    // Any operation, destructive or not, gives CHANGES_DETECTED.
    return operations.isEmpty() ? ExitCode.OK : ExitCode.CHANGES_DETECTED;
  }

  private static String sourceUser(Args args) {
    String user = args.option("--source-user");
    // --source-user wins over GALMEREN_SOURCE_USER. When both are missing the user is null, and the
    // URL may carry it.
    return user != null ? user : System.getenv("GALMEREN_SOURCE_USER");
  }

  /**
   * The file comes from --source-password-file, or from GALMEREN_SOURCE_PASSWORD_FILE only when
   * that option is absent. A blank option therefore skips the file variable and goes straight to
   * GALMEREN_SOURCE_PASSWORD. A file read strips only trailing line breaks: "secret\r\n" gives
   * "secret". A read error propagates out of run.
   */
  private static String sourcePassword(Args args) throws Exception {
    String file = args.option("--source-password-file");
    if (file == null) file = System.getenv("GALMEREN_SOURCE_PASSWORD_FILE");
    // A blank file setting falls through to GALMEREN_SOURCE_PASSWORD.
    if (file != null && !file.isBlank()) {
      return Files.readString(Path.of(file.trim())).replaceAll("\\R+$", "");
    }
    return System.getenv("GALMEREN_SOURCE_PASSWORD");
  }

  /** The URL sanitized for printing. */
  static String masked(String url) {
    // Every URL that run prints, and both URLs in the JSON output, pass through here.
    return RuntimeJdbc.sanitizeUrl(url);
  }
}
