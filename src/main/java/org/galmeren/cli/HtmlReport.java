/*
 * Builds a single self-contained HTML page, or a one-line text summary, from a finished Data
 * record, computing nothing beyond counts and labels. render writes the head and embedded
 * stylesheet, then the header and cards, then the migration, lint, drift and schema sections in
 * that fixed order, and appends to one shared StringBuilder. The section helpers each open and
 * close their own section element, returning early on empty input. Every piece of free text passes
 * through esc, while literal markup and entity strings are appended raw. The schema section embeds
 * a Mermaid diagram built by diagram, and render adds the Mermaid script only when that diagram is
 * present.
 */
package org.galmeren.cli;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.galmeren.dialect.Dialect;
import org.galmeren.lint.SqlLinter;
import org.galmeren.model.SchemaModel;
import org.galmeren.verify.SchemaComparator;

/** Renders {@link Data} as an HTML report. Format only. */
final class HtmlReport {

    /**
     * Everything is static, so the class is never instantiated.
     */
    private HtmlReport() {}

    /** One line of the migration table. */
    record MigrationRow(String schema, String version, String state, String detail) {}

    /** Everything the report shows. {@link #render(Data)} only formats these fields. */
    record Data(String project, String version, String generated, Dialect dialect, String database, String schemaSource,
                SchemaModel schema, String entitiesNote, List<String> unmigrated,
                List<MigrationRow> migrations, Set<String> pending, List<SqlLinter.Finding> findings,
                String migrationFolder, List<SchemaComparator.Difference> drift, String databaseNote) {}

    /**
     * Colours are custom properties declared once in :root and redefined under the dark colour
     * scheme, so every rule follows the reader's theme. The badge and finding classes are the
     * lowercased migration states and severity names written by migrations and lint, and the card
     * tones are the good, warn and bad strings passed to card.
     */
    private static final String STYLE = """
    :root { --bg: #ffffff; --fg: #1f2328; --muted: #59636e; --line: #d1d9e0;
      --card: #f6f8fa; --good: #1a7f37; --warn: #9a6700; --bad: #cf222e; --accent: #0969da;
      color-scheme: light dark; }
    @media (prefers-color-scheme: dark) {
      :root { --bg: #0d1117; --fg: #e6edf3; --muted: #9198a1; --line: #3d444d;
        --card: #151b23; --good: #3fb950; --warn: #d29922; --bad: #f85149; --accent: #4493f8; }
    }
    * { box-sizing: border-box; }
    body { margin: 0; background: var(--bg); color: var(--fg);
      font: 15px/1.5 system-ui, -apple-system, "Segoe UI", sans-serif; }
    main { max-width: 1100px; margin: 0 auto; padding: 24px 16px 64px; }
    h1 { font-size: 26px; margin: 0; } h1 span { color: var(--muted); font-weight: 400; }
    h2 { font-size: 20px; margin: 40px 0 8px; padding-bottom: 6px;
      border-bottom: 1px solid var(--line); }
    h3 { font-size: 16px; margin: 24px 0 8px; }
    code, pre { font: 13px/1.45 ui-monospace, SFMono-Regular, Consolas, monospace; }
    pre { background: var(--card); border: 1px solid var(--line); border-radius: 6px;
      padding: 10px 12px; overflow-x: auto; white-space: pre-wrap; }
    a { color: var(--accent); }
    .meta { color: var(--muted); margin: 4px 0; }
    .note { color: var(--warn); } .good { color: var(--good); }
    .cards { display: grid; grid-template-columns: repeat(auto-fit, minmax(170px, 1fr));
      gap: 12px; margin: 24px 0 8px; }
    .card { background: var(--card); border: 1px solid var(--line); border-radius: 8px;
      padding: 12px 14px; border-top: 3px solid var(--line); }
    .card.good { border-top-color: var(--good); } .card.warn { border-top-color: var(--warn); }
    .card.bad { border-top-color: var(--bad); }
    .card .label { color: var(--muted); font-size: 13px; }
    .card .value { font-size: 26px; font-weight: 600; }
    .card .note { color: var(--muted); font-size: 13px; }
    nav { display: flex; gap: 16px; flex-wrap: wrap; margin: 16px 0;
      border-bottom: 1px solid var(--line); padding-bottom: 8px; }
    nav a { text-decoration: none; font-weight: 500; }
    table { width: 100%; border-collapse: collapse; margin: 8px 0; display: block;
      overflow-x: auto; }
    th, td { text-align: left; padding: 6px 10px; border-bottom: 1px solid var(--line);
      vertical-align: top; }
    th { color: var(--muted); font-weight: 500; font-size: 13px; }
    .badge { display: inline-block; padding: 1px 8px; border-radius: 10px; font-size: 12px;
      font-weight: 600; border: 1px solid currentColor; white-space: nowrap; }
    .badge.applied, .badge.info { color: var(--good); }
    .badge.pending, .badge.outdated, .badge.warning { color: var(--warn); }
    .badge.failed, .badge.changed, .badge.missing, .badge.error { color: var(--bad); }
    .badge.skipped, .badge.unknown { color: var(--muted); }
    .finding { border: 1px solid var(--line); border-left: 4px solid var(--warn);
      border-radius: 6px; padding: 10px 14px; margin: 12px 0; }
    .finding.error { border-left-color: var(--bad); }
    .finding.info { border-left-color: var(--good); }
    .finding p { margin: 6px 0; }
    .alert { border: 1px solid var(--bad); border-radius: 8px; padding: 4px 16px;
      margin-top: 24px; } .alert h2 { border: 0; margin-top: 12px; }
    details.table { border: 1px solid var(--line); border-radius: 8px; padding: 8px 14px;
      margin: 12px 0; }
    details.table summary { cursor: pointer; font-size: 15px; }
    .comment { color: var(--muted); font-style: italic; }
    .extras { color: var(--muted); margin: 4px 0 0; padding-left: 20px; }
    pre.mermaid { background: transparent; border: 1px dashed var(--line); text-align: center; }
    """;

    /** One short line with the same numbers the cards show. */
    static String summary(Data data) {
        // Mirrors the numbers in cards, so a count changed in one place must be changed in the
        // other.
        List<String> parts = new ArrayList<>();
        // A null schema counts as zero tables, as in the Tables card.
        parts.add((data.schema() == null ? 0 : data.schema().tables().size()) + " table(s)");
        // The pending part is added only when non-empty, so 5 migrations with 2 pending give "5
        // migration(s), 2 pending".
        parts.add(data.migrations().size() + " migration(s)"
                + (data.pending().isEmpty() ? "" : ", " + data.pending().size() + " pending"));
        parts.add(data.findings().size() + " lint finding(s)");
        // A null list means entity changes were not checked, and an empty one means none were
        // found; both leave the part out.
        if (data.unmigrated() != null && !data.unmigrated().isEmpty()) {
            parts.add(data.unmigrated().size() + " entity change(s) without a migration");
        }
        // Null drift means drift was not checked, so no drift part appears; an empty list reads
        // "no drift". A full line might be "3 table(s), 5 migration(s), 0 lint finding(s), no
        // drift".
        if (data.drift() != null) {
            parts.add(data.drift().isEmpty() ? "no drift" : data.drift().size() + " drift difference(s)");
        }
        return String.join(", ", parts);
    }

    /** Renders the whole report. */
    static String render(Data data) {
        // The fragment order written below is the page order. Each helper expects the previous one
        // to have closed its elements.
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
        html.append("<title>Galmeren report: ").append(esc(data.project())).append("</title>\n");
        html.append("<style>\n").append(STYLE).append("</style>\n</head>\n<body>\n<main>\n");

        html.append("<header>\n<h1>Galmeren report <span>").append(esc(data.project())).append("</span></h1>\n");
        // The dialect's id is always shown. The database string is optional and is skipped when
        // null.
        html.append("<p class=\"meta\">").append(esc(data.dialect().id()));
        if (data.database() != null) {
            html.append(" &middot; <code>").append(esc(data.database())).append("</code>");
        }
        html.append(" &middot; ").append(esc(data.generated()));
        html.append(" &middot; Galmeren ").append(esc(data.version())).append("</p>\n</header>\n");

        // The cards sit above the navigation, so the headline numbers come first.
        cards(html, data);

        // These anchors match the section ids written by migrations, lint, drift and schema. The
        // changes alert has no link.
        html.append("<nav><a href=\"#migrations\">Migrations</a><a href=\"#lint\">Lint</a>");
        html.append("<a href=\"#drift\">Drift</a><a href=\"#schema\">Schema</a></nav>\n");

        // The alert appears only when the list is non-empty, and it comes before all other
        // sections so it is hard to miss.
        if (data.unmigrated() != null && !data.unmigrated().isEmpty()) {
            html.append("<section id=\"changes\" class=\"alert\">\n<h2>Entity changes without a"
                    + " migration</h2>\n");
            html.append("<p>Run <code>galmeren generate</code> and commit the result.</p>\n<ul>\n");
            data.unmigrated().forEach(
                    change -> html.append("<li>").append(esc(change)).append("</li>\n"));
            html.append("</ul>\n</section>\n");
        }

        migrations(html, data);
        lint(html, data);
        drift(html, data);
        schema(html, data);

        html.append("</main>\n");
        // This uses the same test that makes schema write the pre.mermaid block, so the script
        // loads only when there is a diagram to draw. The theme is chosen from the colour scheme
        // once, at page load.
        if (data.schema() != null && !data.schema().tables().isEmpty()) {
            html.append("<script type=\"module\">\n");
            html.append("import mermaid from 'https://cdn.jsdelivr.net/npm/mermaid@11.4.1/dist/mermaid.esm.min.mjs';\n");
            html.append("mermaid.initialize({ startOnLoad: true, theme: matchMedia('(prefers-color-scheme: dark)')"
                    + ".matches ? 'dark' : 'neutral' });\n</script>\n");
        }
        html.append("</body>\n</html>\n");
        return html.toString();
    }

    private static void cards(StringBuilder html, Data data) {
        // Counts only the exact upper-case state "APPLIED". Any other spelling counts as neither
        // applied nor a problem.
        long applied = data.migrations().stream().filter(m -> "APPLIED".equals(m.state())).count();
        // The null check keeps rows that were never checked out of the problem count.
        long problems = data.migrations().stream().filter(m -> m.state() != null
                && List.of("FAILED", "CHANGED", "MISSING").contains(m.state())).count();
        long errors = data.findings().stream().filter(f -> f.severity() == SqlLinter.Severity.ERROR).count();
        long warnings = data.findings().stream().filter(f -> f.severity() == SqlLinter.Severity.WARNING).count();

        html.append("<div class=\"cards\">\n");
        // The source is cut at its first " (", so "entities (12 classes)" becomes "from the
        // entities". The schema section shows the full string.
        card(html, "Tables", String.valueOf(data.schema() == null ? 0 : data.schema().tables().size()),
                data.schemaSource() == null ? "not read" : "from the "
                        + data.schemaSource().replaceFirst(" \\(.*", ""), "");

        // If every row has a null state, the status was never looked up. The note then says so
        // rather than showing "0 applied".
        boolean checked = data.migrations().stream().anyMatch(m -> m.state() != null);
        // For example, 3 applied, 1 pending and no problems gives "3 applied, 1 pending".
        String migrationNote = checked
                ? applied + " applied, " + data.pending().size() + " pending"
                        + (problems == 0 ? "" : ", " + problems + " need attention")
                : "status not checked";
        // Problems take precedence: failed, changed or missing rows give bad. Otherwise pending
        // gives warn, and the empty tone leaves the plain border.
        card(html, "Migrations", String.valueOf(data.migrations().size()), migrationNote,
                problems > 0 ? "bad" : data.pending().isEmpty() ? "" : "warn");

        card(html, "Lint findings", String.valueOf(data.findings().size()),
                errors + " error(s), " + warnings + " warning(s)",
                errors > 0 ? "bad" : warnings > 0 ? "warn" : "good");

        // With a null list this card is left out entirely, unlike Drift, which always shows.
        if (data.unmigrated() != null) {
            card(html, "Without a migration", String.valueOf(data.unmigrated().size()), "entity change(s)",
                    data.unmigrated().isEmpty() ? "good" : "bad");
        }

        // The value argument goes into the card unescaped, so it must already be HTML. That is why
        // the dash can be given as an entity here.
        String driftValue = data.drift() == null ? "&ndash;" : String.valueOf(data.drift().size());
        String driftNote = data.drift() == null ? "not checked"
                : data.drift().isEmpty() ? "database matches"
                        : data.pending().isEmpty() ? "difference(s)" : "difference(s), migrations pending";
        // Differences with pending migrations give warn rather than bad, because those migrations
        // may account for them. With none pending, differences give bad.
        card(html, "Drift", driftValue, driftNote,
                data.drift() == null ? "" : data.drift().isEmpty() ? "good"
                        : data.pending().isEmpty() ? "bad" : "warn");
        html.append("</div>\n");
    }

    /**
     * The label and note are escaped; the value and tone are written as given. The tone becomes a
     * second CSS class.
     */
    private static void card(StringBuilder html, String label, String value, String note, String tone) {
        html.append("<div class=\"card ").append(tone).append("\"><div class=\"label\">")
                .append(esc(label)).append("</div><div class=\"value\">").append(value)
                .append("</div><div class=\"note\">").append(esc(note)).append("</div></div>\n");
    }

    /**
     * Lists the migration rows with a state badge and, per row, a link counting that row's lint
     * findings.
     */
    private static void migrations(StringBuilder html, Data data) {
        html.append("<section id=\"migrations\">\n<h2>Migrations</h2>\n");
        html.append("<p class=\"meta\">In <code>").append(esc(data.migrationFolder()))
                .append("</code></p>\n");
        // The same databaseNote also decides which message drift shows when drift is null.
        if (data.databaseNote() != null) {
            html.append("<p class=\"note\">").append(esc(data.databaseNote())).append("</p>\n");
        }
        // Returns only after closing the section, so the document stays well formed.
        if (data.migrations().isEmpty()) {
            html.append("<p>No migrations yet. Run <code>galmeren generate</code>.</p>\n</section>\n");
            return;
        }

        // Findings are counted per bare file name. A row gets a count only when its version string
        // equals that name: two findings in "db/migration/V2__add.sql" show "2" on the row whose
        // version is "V2__add.sql".
        Map<String, Integer> findings = new LinkedHashMap<>();
        data.findings().forEach(f -> findings.merge(fileName(f.file()), 1, Integer::sum));
        // The Schema column appears if any row has a schema. Rows without one then get an empty
        // cell, since esc turns null into "".
        boolean schemas = data.migrations().stream().anyMatch(m -> m.schema() != null);

        html.append("<table>\n<thead><tr>").append(schemas ? "<th>Schema</th>" : "")
                .append("<th>Migration</th><th>State</th><th>Detail</th><th>Lint</th></tr></thead>\n<tbody>\n");
        for (MigrationRow row : data.migrations()) {
            // The lowercased state is used both as the badge class and as its text. A null state
            // uses the class "unknown" but reads "not checked".
            String state = row.state() == null ? "unknown" : row.state().toLowerCase(Locale.ROOT);
            html.append("<tr>").append(schemas ? "<td>" + esc(row.schema()) + "</td>" : "");
            html.append("<td><code>").append(esc(row.version())).append("</code></td>");
            html.append("<td><span class=\"badge ").append(state).append("\">")
                    .append(row.state() == null ? "not checked" : state).append("</span></td>");
            html.append("<td>").append(esc(row.detail())).append("</td><td>");
            Integer count = findings.get(row.version());
            if (count != null) {
                html.append("<a href=\"#lint\">").append(count).append("</a>");
            }
            html.append("</td></tr>\n");
        }
        html.append("</tbody>\n</table>\n</section>\n");
    }

    /**
     * Writes one block per finding, in list order, each holding its SQL, message, suggested change
     * and optional replacement SQL.
     */
    private static void lint(StringBuilder html, Data data) {
        html.append("<section id=\"lint\">\n<h2>Lint findings</h2>\n");
        if (data.findings().isEmpty()) {
            html.append("<p class=\"good\">No findings in any migration.</p>\n</section>\n");
            return;
        }
        html.append("<p class=\"meta\">Every migration file is checked. Silence a finding with"
                + " <code>-- galmeren:lint-ignore MX001</code> before the statement.</p>\n");
        for (SqlLinter.Finding f : data.findings()) {
            // For example, WARNING becomes "warning", which picks both the left border colour and
            // the badge colour.
            String severity = f.severity().name().toLowerCase(Locale.ROOT);
            // The pending set holds file names, so the finding's path is cut to its name before
            // the lookup.
            boolean pending = data.pending().contains(fileName(f.file()));
            html.append("<div class=\"finding ").append(severity).append("\">\n");
            html.append("<div class=\"head\"><span class=\"badge ").append(severity).append("\">")
                    .append(severity).append(' ').append(esc(f.code())).append("</span> ");
            html.append("<code>").append(esc(f.file())).append("</code>");
            html.append(", statement ").append(f.statement());
            html.append(pending ? " <span class=\"badge pending\">pending</span>" : "");
            html.append("</div>\n<pre>").append(esc(f.sql())).append("</pre>\n");
            html.append("<p>").append(esc(f.message())).append("</p>\n");
            html.append("<p><b>Fix:</b> ").append(esc(f.fix())).append("</p>\n");
            // The replacement SQL block is written only when the finding carries one.
            html.append(f.safeSql() == null ? "" : "<pre>" + esc(f.safeSql()) + "</pre>\n");
            html.append("</div>\n");
        }
        html.append("</section>\n");
    }

    /**
     * Explains whether the database differs from the snapshot, and how to read that given the
     * pending migrations.
     */
    private static void drift(StringBuilder html, Data data) {
        html.append("<section id=\"drift\">\n<h2>Drift</h2>\n");
        // Null drift means no comparison was made. A database note means the database could not be
        // read; otherwise the missing snapshot is the cause. Both texts are literals holding
        // markup, so they are not escaped.
        if (data.drift() == null) {
            html.append("<p class=\"note\">").append(data.databaseNote() != null
                    ? "Not checked: the database wasn't read."
                    : "Not checked: there is no snapshot yet (<code>galmeren generate</code> writes it).")
                    .append("</p>\n</section>\n");
            return;
        }
        // Shown whether or not differences were found, because pending migrations change how both
        // outcomes should be read.
        if (!data.pending().isEmpty()) {
            html.append("<p class=\"meta\">").append(data.pending().size())
                    .append(" migration(s) are pending; differences they cover are expected.</p>\n");
        }
        if (data.drift().isEmpty()) {
            html.append("<p class=\"good\">No drift: the database matches the snapshot.</p>\n");
        } else {
            // With nothing pending, any difference is attributed to changes outside the
            // migrations. Otherwise the reader is told to apply the pending migrations first.
            html.append(data.pending().isEmpty()
                    ? "<p>Someone changed the database outside the migrations. Write a migration for"
                            + " intended changes (<code>galmeren new &lt;name&gt;</code>), or revert them.</p>\n"
                    : "<p>Apply the pending migrations, then check again: what remains was changed"
                            + " outside the migrations.</p>\n");
            html.append("<table>\n<thead><tr><th>Object</th><th>Difference</th></tr></thead>\n<tbody>\n");
            for (SchemaComparator.Difference difference : data.drift()) {
                html.append("<tr><td><code>").append(esc(difference.object())).append("</code></td><td>")
                        .append(esc(difference.detail())).append("</td></tr>\n");
            }
            html.append("</tbody>\n</table>\n");
        }
        html.append("</section>\n");
    }

    private static void schema(StringBuilder html, Data data) {
        html.append("<section id=\"schema\">\n<h2>Schema</h2>\n");
        // Written before the empty check, so the note shows even when there are no tables.
        if (data.entitiesNote() != null) {
            html.append("<p class=\"note\">").append(esc(data.entitiesNote())).append("</p>\n");
        }
        if (data.schema() == null || data.schema().tables().isEmpty()) {
            html.append("<p>No tables.</p>\n</section>\n");
            return;
        }
        // Here the full source string is shown, unlike the trimmed form on the Tables card.
        html.append("<p class=\"meta\">From the ").append(esc(data.schemaSource())).append(".</p>\n");
        // The diagram text is escaped like any other content. The browser turns the entities back
        // into characters before Mermaid reads the block.
        html.append("<pre class=\"mermaid\">\n").append(esc(diagram(data.schema()))).append("</pre>\n");
        for (SchemaModel.Table table : data.schema().tables()) {
            table(html, table, data.dialect());
        }
        // Sequences are listed by name only, after all the tables.
        if (!data.schema().sequences().isEmpty()) {
            html.append("<h3>Sequences</h3>\n<ul>\n");
            data.schema().sequences().forEach(
                    s -> html.append("<li><code>").append(esc(s.name())).append("</code></li>\n"));
            html.append("</ul>\n");
        }
        html.append("</section>\n");
    }

    private static void table(StringBuilder html, SchemaModel.Table table, Dialect dialect) {
        // A null primary key gives an empty set. A column that is in any foreign key is marked FK,
        // even if it is in several.
        Set<String> key = new HashSet<>(table.primaryKey() == null ? List.of() : table.primaryKey().columns());
        Set<String> foreign = new HashSet<>();
        table.foreignKeys().forEach(fk -> foreign.addAll(fk.columns()));

        // The "table-" id is the target of foreign key links from other tables. The open attribute
        // shows each table expanded at first.
        html.append("<details class=\"table\" id=\"table-").append(esc(table.name()))
                .append("\" open>\n");
        html.append("<summary><code>").append(esc(table.name())).append("</code> <span class=\"meta\">")
                .append(table.columns().size()).append(" column(s)</span>");
        if (table.comment() != null) {
            html.append(" <span class=\"comment\">").append(esc(table.comment())).append("</span>");
        }
        html.append("</summary>\n");

        html.append("<table>\n<thead><tr><th>Column</th><th>Type</th><th>Null</th><th>Default</th>"
                + "<th>Key</th><th>Comment</th></tr></thead>\n<tbody>\n");
        for (SchemaModel.Column column : table.columns()) {
            // Markers appear in a fixed order, so an identity primary key shows "PK identity".
            List<String> keys = new ArrayList<>();
            if (key.contains(column.name())) {
                keys.add("PK");
            }
            if (foreign.contains(column.name())) {
                keys.add("FK");
            }
            if (column.unique()) {
                keys.add("UK");
            }
            if (column.identity()) {
                keys.add("identity");
            }
            html.append("<tr><td><code>").append(esc(column.name())).append("</code></td>");
            html.append("<td><code>").append(esc(type(dialect, column))).append("</code></td>");
            // Non-null columns are bolded, because NOT NULL is the constraint the reader most
            // often needs.
            html.append("<td>").append(column.nullable() ? "yes" : "<b>no</b>").append("</td>");
            html.append("<td>").append(column.defaultValue() == null ? ""
                    : "<code>" + esc(column.defaultValue()) + "</code>").append("</td>");
            html.append("<td>").append(String.join(" ", keys)).append("</td>");
            html.append("<td>").append(column.comment() == null ? "" : esc(column.comment()))
                    .append("</td></tr>\n");
        }
        html.append("</tbody>\n</table>\n");

        // Each extra is built as an HTML fragment with only its text parts escaped. It is then
        // appended raw below, so new extras must escape their own values.
        List<String> extras = new ArrayList<>();
        for (SchemaModel.Index index : table.indexes()) {
            extras.add((index.unique() ? "Unique index " : "Index ") + "<code>" + esc(index.name())
                    + "</code> (" + esc(String.join(", ", index.columns())) + ")");
        }
        for (SchemaModel.ForeignKey fk : table.foreignKeys()) {
            // The link points at the referenced table's details id. If that table is not in the
            // schema, the link has no target on the page.
            extras.add("Foreign key <code>" + esc(fk.name()) + "</code> ("
                    + esc(String.join(", ", fk.columns())) + ") &rarr; <a href=\"#table-"
                    + esc(fk.referencedTable()) + "\"><code>" + esc(fk.referencedTable())
                    + "</code></a> (" + esc(String.join(", ", fk.referencedColumns())) + ")");
        }
        for (SchemaModel.Check check : table.checks()) {
            extras.add("Check <code>" + esc(check.name()) + "</code>: <code>"
                    + esc(check.expression()) + "</code>");
        }
        if (!extras.isEmpty()) {
            html.append("<ul class=\"extras\">\n");
            extras.forEach(extra -> html.append("<li>").append(extra).append("</li>\n"));
            html.append("</ul>\n");
        }
        html.append("</details>\n");
    }

    /**
     * Returns the dialect's rendering of the column type. If the dialect throws for this column,
     * the raw SQL type is shown instead, and String.valueOf prints "null" when that type is null.
     */
    private static String type(Dialect dialect, SchemaModel.Column column) {
        try {
            return dialect.columnType(column);
        } catch (RuntimeException ignored) {
            return String.valueOf(column.sqlType());
        }
    }

    /** Mermaid erDiagram of the tables and their relations. Pairs with the per-table details below it. */
    static String diagram(SchemaModel schema) {
        // Works in two passes: all entity blocks first, then the relationship lines, so every
        // relationship names entities already declared.
        StringBuilder text = new StringBuilder("erDiagram\n");
        for (SchemaModel.Table table : schema.tables()) {
            Set<String> key = new HashSet<>(table.primaryKey() == null ? List.of()
                    : table.primaryKey().columns());
            Set<String> foreign = new HashSet<>();
            table.foreignKeys().forEach(fk -> foreign.addAll(fk.columns()));
            text.append("  ").append(id(table.name())).append(" {\n");
            for (SchemaModel.Column column : table.columns()) {
                List<String> keys = new ArrayList<>();
                if (key.contains(column.name())) {
                    keys.add("PK");
                }
                if (foreign.contains(column.name())) {
                    keys.add("FK");
                }
                if (column.unique()) {
                    keys.add("UK");
                }
                // Each attribute line is the type, then the name, then the markers, all passed
                // through id. A null logical type shows as "other", and "varchar(255)" becomes
                // "varchar_255_".
                text.append("    ").append(id(column.logicalType() == null ? "other" : column.logicalType()))
                        .append(' ').append(id(column.name()))
                        .append(keys.isEmpty() ? "" : " " + String.join(", ", keys)).append('\n');
            }
            text.append("  }\n");
        }
        for (SchemaModel.Table table : schema.tables()) {
            for (SchemaModel.ForeignKey fk : table.foreignKeys()) {
                // A foreign key to a table outside this schema is skipped, so the diagram has no
                // edge to an undeclared entity.
                if (schema.table(fk.referencedTable()) == null) {
                    continue;
                }
                // The parent end is drawn as zero-or-one if any key column is nullable or not
                // found in the table. Otherwise it is drawn as exactly one.
                boolean optional = fk.columns().stream().map(table::column)
                        .anyMatch(column -> column == null || column.nullable());
                // The label lists the key columns with double quotes removed, so they cannot end
                // the quoted label early.
                text.append("  ").append(id(fk.referencedTable())).append(optional ? " |o--o{ " : " ||--o{ ")
                        .append(id(table.name())).append(" : \"")
                        .append(String.join(", ", fk.columns()).replace("\"", "")).append("\"\n");
            }
        }
        return text.toString();
    }

    /** Mermaid identifiers must be letters, digits, {@code _} and {@code -}. */
    private static String id(String name) {
        // Each disallowed character becomes "_". A result that does not start with a letter gets
        // "t_" in front: "order-items.v2" becomes "order-items_v2", "2fa" becomes "t_2fa", and an
        // empty name becomes "t_".
        String id = name.replaceAll("[^A-Za-z0-9_-]", "_");
        return id.isEmpty() || !Character.isLetter(id.charAt(0)) ? "t_" + id : id;
    }

    /** {@code path} trimmed to the file name, for matching a migration with its findings. */
    private static String fileName(String path) {
        // Takes whichever separator comes last, so Unix and Windows paths both work. With no
        // separator the index is -1 and the whole string is kept, so "db\V1.sql" and "V1.sql" both
        // give "V1.sql".
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1);
    }

    /** Escapes text for HTML content and attributes. */
    static String esc(String text) {
        // Null becomes the empty string, which lets the builders pass optional record fields
        // straight in.
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        // Replacing these five characters lets the result sit in element text or in an attribute
        // quoted with either quote mark. All other characters, including surrogate pairs, are
        // copied unchanged.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
