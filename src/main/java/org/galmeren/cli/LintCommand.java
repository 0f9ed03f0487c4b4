/*
 * Implements lint. It finds the dialect, collects the project's migrations without the Java
 * package, and lints each one that has SQL through SqlLinter under the path it should show. Every
 * finding is then printed and added to the "findings" result. The script and error counts give the
 * summary line, the "errors" result and the exit code. With --sarif, the same findings and the
 * file paths gathered on the way go to SarifReport and are written relative to the project root.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galmeren.dialect.Dialect;
import org.galmeren.lint.SqlLinter;
import org.galmeren.runner.Migration;

/** {@code galmeren lint [--sarif <file>]} checks the SQL migrations for risky statements. */
final class LintCommand implements Command {

    @Override
    public String name() {
        return "lint";
    }

    @Override
    public Group group() {
        return Group.SAFETY;
    }

    @Override
    public String summary() {
        return "Check the SQL migrations for statements that lock tables or lose data";
    }

    @Override
    public String usage() {
        return "galmeren lint [--sarif <file>] [--dialect <dialect>] [--json]";
    }

    @Override
    public String description() {
        return """
                Checks every SQL migration for statements that lock tables for long, delete data,
                break the instances still running or fail where Galmeren runs them, and prints each
                finding with its file, line and fix. The rules follow the database's dialect, from
                --dialect or the database. A comment line -- galmeren:lint-ignore MX001 before a
                statement silences that rule for it. --sarif <file> also writes the findings as
                SARIF 2.1.0 for code-scanning platforms. Exits with 1 when a finding is an error.""";
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public List<String> options() {
        return List.of("--sarif", "--json", "--dialect", "--schemas", "--locations", "--url", "--user",
                "--password", "--password-file", "--classpath", "--no-build", "--database");
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Project project = context.project();
        PrintStream out = context.out();
        // Passing true lets lint run without a database when --dialect names one. With a URL, the
        // dialect is still checked against the connection.
        Dialect dialect = project.dialect(true, context.err());
        // Migrations are named by their file name; the files give the path shown for them. A
        // migration on the class path has no file and is shown by its name.
        Map<String, Path> files = new LinkedHashMap<>();
        for (Path file : project.migrationFiles()) {
            // putIfAbsent keeps the first file of each name, and migrationFiles lists them oldest
            // first.
            files.putIfAbsent(file.getFileName().toString(), file);
        }
        List<SqlLinter.Finding> findings = new ArrayList<>();
        Map<String, Path> paths = new LinkedHashMap<>();
        int scripts = 0;
        // The linter gets only whether --schemas is set, not the schema names.
        boolean schemas = !project.schemas().isEmpty();
        for (Migration migration : project.migrationsToRun(false)) {
            if (migration.sql() == null) {
                // A migration with no SQL is skipped and not counted in scripts.
                continue;
            }
            scripts++;
            Path file = files.get(migration.version());
            String shown = file == null ? migration.version() : project.display(file);
            if (file != null) {
                // Only migrations with a file go into paths, keyed by the text shown for them, for
                // SarifReport to place. Class-path migrations stay out of it.
                paths.put(shown, file);
            }
            findings.addAll(SqlLinter.lint(shown, migration.sql(), dialect.id(), schemas));
        }
        int errors = 0;
        for (SqlLinter.Finding finding : findings) {
            // Only ERROR findings count toward errors and the exit code. Other severities are
            // printed and reported but let lint exit OK.
            errors += finding.severity() == SqlLinter.Severity.ERROR ? 1 : 0;
            out.println(finding.file() + ":" + finding.line() + ": " + finding.severity() + " " + finding.code()
                    + " " + finding.message());
            out.println("  Fix: " + finding.fix());
            if (finding.safeSql() != null) {
                // Every line of the suggested SQL is indented four spaces under its heading.
                out.println("  Safe SQL:\n    " + finding.safeSql().replace("\n", "\n    "));
            }
            context.resultList("findings").add(JsonOut.object("file", finding.file(), "line", finding.line(),
                    "statement", finding.statement(), "code", finding.code(), "severity", finding.severity(),
                    "message", finding.message(), "fix", finding.fix(), "safeSql", finding.safeSql()));
        }
        out.println(findings.isEmpty() ? "No findings in " + scripts + " migration(s)."
                : findings.size() + " finding(s) in " + scripts + " migration(s), " + errors + " error(s).");
        // With no findings the result still has the list, empty.
        context.resultList("findings");
        context.result("errors", errors);
        String sarif = context.args().option("--sarif");
        if (!Project.blank(sarif)) {
            // A relative --sarif path is taken from the project root, not the working folder, and
            // any missing folders above it are created first.
            Path target = project.root().resolve(sarif.trim());
            Files.createDirectories(target.toAbsolutePath().getParent());
            Files.writeString(target, SarifReport.render(findings, paths, project.root()));
            context.result("sarif", project.display(target));
            out.println("Wrote " + project.display(target) + ".");
        }
        return errors > 0 ? ExitCode.ERROR : ExitCode.OK;
    }
}
