/*
 * Turns SqlLinter findings into a SARIF 2.1.0 JSON document with a single run. Each distinct rule
 * code is listed once in the driver's rules, titled from TITLES, and every finding becomes one
 * result with a level, a message and a file and line location. File locations are made relative to
 * a base directory when the shown name maps to a file under it, then escaped as URI references.
 */
package org.galmeren.cli;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galmeren.lint.SqlLinter;

/** Renders lint findings as SARIF 2.1.0, the result format code-scanning platforms ingest. */
final class SarifReport {

    /**
     * One shared help page is given as the helpUri of every rule.
     */
    private static final String RULES_PAGE = "https://tool.example/reference/lint-rules/";
    /**
     * Codes missing here still render, with a generic "Galmeren lint rule <code>" title.
     */
    private static final Map<String, String> TITLES = Map.ofEntries(
            Map.entry("MX000", "The migration could not be parsed"),
            Map.entry("MX001", "Index build blocks writes"),
            Map.entry("MX002", "NOT NULL column without a default on an existing table"),
            Map.entry("MX003", "Column type change"),
            Map.entry("MX004", "SET NOT NULL scans the table under an exclusive lock"),
            Map.entry("MX005", "Foreign key checks every row while blocking writes"),
            Map.entry("MX006", "Unique constraint builds its index while blocking writes"),
            Map.entry("MX007", "Drop deletes data"),
            Map.entry("MX008", "Rename breaks running instances"),
            Map.entry("MX009", "UPDATE or DELETE without WHERE"),
            Map.entry("MX010", "TRUNCATE"),
            Map.entry("MX011", "Volatile default rewrites every row"),
            Map.entry("MX012", "Statement cannot run inside a transaction"),
            Map.entry("MX013", "Primary key builds an index while blocking writes"),
            Map.entry("MX014", "Check constraint scans the table under an exclusive lock"),
            Map.entry("MX015", "Index build locks the table unless online"),
            Map.entry("MX016", "Routine body takes in the statements after it"),
            Map.entry("MX017", "Table without its schema"),
            Map.entry("MX018", "Transaction control in a migration"),
            Map.entry("MX020", "Statement has a non-blocking CONCURRENTLY form"),
            Map.entry("MX021", "Statement rewrites the table under an exclusive lock"));

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private SarifReport() {}

    static String render(List<SqlLinter.Finding> findings, Map<String, Path> paths, Path base) {
        Map<String, Object> rules = new LinkedHashMap<>();
        List<Object> results = new ArrayList<>();
        for (SqlLinter.Finding finding : findings) {
            // putIfAbsent keeps the first entry per code, and LinkedHashMap keeps first-seen
            // order. For example, findings MX007, MX001, MX007 give the rules MX007 then MX001.
            rules.putIfAbsent(finding.code(), JsonOut.object(
                    "id", finding.code(),
                    "shortDescription", JsonOut.object("text",
                            TITLES.getOrDefault(finding.code(), "Galmeren lint rule " + finding.code())),
                    "helpUri", RULES_PAGE));
            // The fix is always appended to the message. The safe SQL follows on its own lines
            // only when the finding has some.
            String text = finding.message() + " Fix: " + finding.fix()
                    + (finding.safeSql() == null ? "" : "\nSafe SQL:\n" + finding.safeSql());
            Map<String, Object> location = JsonOut.object(
                    "artifactLocation", JsonOut.object("uri", uri(finding.file(), paths, base)),
                    "region", JsonOut.object("startLine", Math.max(1, finding.line())));
            results.add(JsonOut.object(
                    "ruleId", finding.code(),
                    "level", switch (finding.severity()) {
                        case ERROR -> "error";
                        case WARNING -> "warning";
                        case INFO -> "note";
                    },
                    "message", JsonOut.object("text", text),
                    "locations", List.of(JsonOut.object("physicalLocation", location))));
        }
        Map<String, Object> driver = JsonOut.object(
                "name", "Galmeren",
                "version", Version.current(),
                "informationUri", "https://tool.example/",
                "rules", new ArrayList<>(rules.values()));
        return JsonOut.write(JsonOut.object(
                "$schema", "https://json.schemastore.org/sarif-2.1.0.json",
                "version", "2.1.0",
                "runs", List.of(JsonOut.object(
                        "tool", JsonOut.object("driver", driver),
                        "results", results))));
    }

    /** Relative to {@code base} where possible, else as shown. */
    private static String uri(String shown, Map<String, Path> paths, Path base) {
        // paths maps the name a finding shows to its real file. A name with no entry falls through
        // to the shown string.
        Path file = paths.get(shown);
        if (file != null) {
            Path absolute = file.toAbsolutePath().normalize();
            Path root = base.toAbsolutePath().normalize();
            // startsWith compares whole path components, so a base of /work matches
            // /work/db/V1.sql, which becomes "db/V1.sql", but not /workshop/V1.sql.
            if (absolute.startsWith(root)) {
                return encode(root.relativize(absolute).toString());
            }
        }
        // A name that is unmapped or lies outside the base is encoded exactly as shown.
        return encode(shown);
    }

    /** A SARIF artifact location is a URI, so the path is escaped with forward slashes; falls back
     *  to the unescaped path when it is no valid URI path. A path with a drive letter, which would
     *  read as a URI scheme, becomes a file URI. */
    static String encode(String path) {
        // Backslashes become forward slashes, so "db\V1.sql" becomes "db/V1.sql".
        String slashed = path.replace('\\', '/');
        try {
            if (slashed.matches("[A-Za-z]:/.*")) {
                return new URI("file", "", "/" + slashed, null).toString();
            }
            // The multi-argument constructor quotes characters that are illegal in a path, so "my
            // dir/V1.sql" becomes "my%20dir/V1.sql".
            return new URI(null, null, slashed, null).toString();
        } catch (URISyntaxException e) {
            return slashed;
        }
    }
}
