package org.galmeren.cli;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galmeren.dialect.Dialect;
import org.galmeren.model.ModelExtractor;
import org.galmeren.model.SchemaModel;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.plugin.RuntimeJdbc;
import org.galmeren.runner.SqlScript;
import org.galmeren.util.Json;
import org.galmeren.util.Log;
import org.galmeren.verify.ScratchDatabase;

/**
 * Reads a plain SQL schema file into a schema model.
 *
 * <p>The file isn't parsed: Galmeren applies it to an empty database (a throwaway container, or the
 * one given by {@code --scratch-url}) and reads the result back through the JDBC metadata. The model
 * is cached, keyed by the hash of the file, the dialect, the server version and the reader version,
 * so the file is read again whenever one of them changes.
 */
final class SchemaFile {

    /** The cached model of the last reading of the file. */
    static final String CACHE = "schema-model.json";
    /** Bumped when the reading changes, so the cached model is read again. */
    private static final int READER_VERSION = 3;

    /** Names a database made up for unnamed constraints and indexes. */
    private static final Pattern MADE_UP_NAME = Pattern.compile(
            "(?i)sys_c\\d+|sys_(pk|fk|ct|idx|ac|uq)_.*\\d+|(constraint|primary_key|constraint_index)_[0-9a-f]+"
                    + "|sql\\d{6,}(-[0-9a-f]+)*|(pk|fk|uq|ck|df)__.+__[0-9a-f]{8,}|.+_ibfk_\\d+|.+_chk_\\d+");
    /** A standalone sequence, and one a column owns instead (the second may be elsewhere in the script). */
    private static final Pattern SEQUENCE = Pattern.compile(
            "(?i)\\bCREATE\\s+SEQUENCE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([\\w.\"`\\[\\]]+)");
    /**
     * OWNED BY NONE is excluded, since it leaves the sequence unowned.
     */
    private static final Pattern OWNED_SEQUENCE = Pattern.compile(
            "(?i)\\bALTER\\s+SEQUENCE\\s+([\\w.\"`\\[\\]]+)\\s+OWNED\\s+BY\\s+(?!NONE\\b)");
    /**
     * Matches any ON UPDATE CURRENT_ clause, not only CURRENT_TIMESTAMP.
     */
    private static final Pattern ON_UPDATE = Pattern.compile(
            "(?i)\\bON\\s+UPDATE\\s+CURRENT_");
    /**
     * Only the part before the first dot is captured, so an unqualified CREATE TABLE doesn't
     * match.
     */
    private static final Pattern QUALIFIED_TABLE = Pattern.compile(
            "(?i)\\bCREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([\\w\"`\\[\\]]+)\\s*\\.\\s*[\\w\"`\\[]");
    /** psql's meta-commands, which a dump can contain. */
    private static final Pattern PSQL_COMMAND = Pattern.compile("(?m)^\\\\[a-zA-Z].*$");

    private SchemaFile() {
    }

    /**
     * Reads {@code file} into its model, from the cache when nothing changed.
     *
     * @param project the current project
     * @param file    the configured schema file
     * @param dialect the dialect the history will be generated for
     * @return the model of the file, with the file's display name as its source
     * @throws UsageException when the file is missing or doesn't apply cleanly
     * @throws Exception      when the file can't be read or no database can be started
     */
    static ModelExtractor.Result read(Project project, Path file, Dialect dialect) throws Exception {
        String source = project.display(file);
        if (!Files.isRegularFile(file)) {
            throw new UsageException(ErrorCode.SCHEMA_FILE_FAILED, "Schema file not found: " + source + ".",
                    "Check galmeren.schema-file (or --schema-file); a relative path starts at the project folder.");
        }
        String sql = SqlScript.substitute(Files.readString(file, StandardCharsets.UTF_8),
                project.runOptions().placeholders());
        sql = withoutPsqlCommands(sql, dialect);

        // The key covers the script after placeholder substitution and psql stripping, so changing
        // a placeholder value also forces a new reading. So does any change to the dialect, the
        // server version or READER_VERSION.
        String key = sha256(sql + "\n" + dialect.id() + "\n" + dialect.serverVersion()
                + "\n" + READER_VERSION);
        Path cache = project.state().resolve(CACHE);
        SchemaModel cached = cached(cache, key);
        if (cached != null) {
            Log.debug("Read {} from {} (unchanged since it was last read).", source, project.display(cache));
            return new ModelExtractor.Result(cached, source);
        }

        // Names are made Galmeren's own before caching, so a cache hit returns the same model as a
        // fresh reading.
        SchemaModel model = withOwnNames(readThroughDatabase(project, source, sql, dialect));
        Files.createDirectories(project.state());
        // The prefix opens the root object itself, so substring(2) drops the model's own first two
        // characters, which must be its opening brace and line break. The schemaFile and sha256
        // entries then sit at the root, where cached() looks for sha256.
        Files.writeString(cache, "{\n  \"schemaFile\": " + Json.q(source)
                + ",\n  \"sha256\": " + Json.q(key) + ",\n" + Json.write(model, dialect.id()).substring(2));
        return new ModelExtractor.Result(model, source);
    }

    /** The cached model, or {@code null} when there is none read from {@code key}. */
    private static SchemaModel cached(Path cache, String key) {
        try {
            if (!Files.isRegularFile(cache)) {
                return null;
            }
            String json = Files.readString(cache);
            // Only a cache whose root sha256 equals the current key is used; any other is
            // overwritten after the fresh reading.
            return key.equals(Json.rootString(json, "sha256")) ? Json.parse(json) : null;
        } catch (Exception e) {
            Log.debug("Ignoring {}: {}", cache, e.getMessage());
            return null;
        }
    }

    /**
     * Applies the file to an empty database and reads it back. A {@code --scratch-url} database
     * that isn't empty is refused, and one that is gets emptied again afterwards.
     */
    private static SchemaModel readThroughDatabase(Project project, String source, String sql, Dialect dialect)
            throws Exception {
        ClassLoader loader = project.loader(false);
        String scratchUrl = project.setting("--scratch-url", "scratch-url");
        // A blank --scratch-url counts as not given, and a container is started instead.
        boolean provided = !Project.blank(scratchUrl);
        ScratchDatabase database = provided
                ? ScratchDatabase.existing(scratchUrl, project.credentials().user(), project.credentials().password())
                : startScratch(project, source, dialect, loader);
        // Resources close in reverse order, so the connection closes before the scratch database.
        // The database is declared first so it is still closed when connecting fails.
        try (ScratchDatabase scratch = database;
                Connection connection = RuntimeJdbc.connect(loader, database.url(), database.user(), database.password())) {
            // The emptiness check throws before the inner try is entered, so a --scratch-url
            // database that already holds objects is refused untouched. It is never emptied.
            if (provided && !CleanCommand.isEmpty(connection, null)) {
                throw new UsageException(ErrorCode.SCHEMA_FILE_FAILED, "The database at --scratch-url is not empty.",
                        "Galmeren applies " + source + " to it, reads the tables back and empties it again, so it "
                                + "must start empty. Use a database of its own for this.");
            }
            // Some drivers report no schema, and the catalog stands in then. String.valueOf turns
            // a null catalog into "null".
            String defaultSchema = Objects.requireNonNullElse(connection.getSchema(), String.valueOf(connection.getCatalog()));
            // Warnings are logged before applying, so they appear even when a statement fails.
            notRead(source, sql, defaultSchema).forEach(w -> Log.warn("{}", w));
            SchemaModel model = null;
            try {
                apply(connection, source, sql, dialect);
                // model stays null until the read succeeds, which tells emptyAgain whether another
                // failure is already propagating.
                // A sequence that a column draws from, as serial makes one, comes with the column;
                // notRead warns of the others.
                SchemaModel read = DatabaseSchemaReader.read(connection);
                Set<String> drawn = new HashSet<>();
                read.tables().forEach(t -> t.columns().forEach(c -> drawn.add(c.sequenceName())));
                model = new SchemaModel(read.tables(),
                        read.sequences().stream().filter(q -> drawn.contains(q.name())).toList());
                Log.info("Read {}: {} table(s).", source, model.tables().size());
            } finally {
                if (provided) {
                    // A --scratch-url database is the user's, so it is left empty no matter how this ends.
                    emptyAgain(connection, dialect, project, model != null);
                }
            }
            return model;
        }
    }

    /**
     * The script without the meta-commands of {@code psql}.
     *
     * @param sql     the script
     * @param dialect the dialect whose dumps may contain {@code psql} meta-commands
     * @return the script to apply
     */
    static String withoutPsqlCommands(String sql, Dialect dialect) {
        // In multiline mode the pattern removes a meta-command line's text but not its line break,
        // so the line numbers apply reports still match the script.
        return dialect.dumpsHavePsqlCommands() ? PSQL_COMMAND.matcher(sql).replaceAll("") : sql;
    }

    /**
     * What the file creates that isn't read back.
     *
     * @param source        how the file is named in messages
     * @param sql           the file
     * @param defaultSchema the schema a plain table lands in
     * @return one warning per fact that would be silently lost
     */
    static List<String> notRead(String source, String sql, String defaultSchema) {
        List<String> warnings = new ArrayList<>();
        // Only sequences that no column owns are warned about.
        Set<String> owned = new HashSet<>();
        // Owners are collected from the whole script first because an ALTER SEQUENCE ... OWNED BY
        // can come after the CREATE SEQUENCE it concerns.
        Matcher ownedBy = OWNED_SEQUENCE.matcher(sql);
        while (ownedBy.find()) {
            owned.add(sequenceName(ownedBy.group(1)));
        }
        Matcher sequence = SEQUENCE.matcher(sql);
        while (sequence.find()) {
            // One warning covers every unowned sequence; the loop stops at the first.
            if (!owned.contains(sequenceName(sequence.group(1)))) {
                warnings.add(source + " creates sequences, which Galmeren doesn't read from a schema file yet: "
                        + "create them in a migration of your own (galmeren new).");
                break;
            }
        }
        // Only the default schema is read back.
        Matcher table = QUALIFIED_TABLE.matcher(sql);
        while (table.find()) {
            // A table qualified by the default schema itself isn't warned about. With default
            // schema public, CREATE TABLE public.users passes, while "Audit".log, unquoted to
            // audit, warns.
            if (!unquoted(table.group(1)).equalsIgnoreCase(String.valueOf(defaultSchema))) {
                warnings.add(source + " creates tables in another schema; Galmeren reads the default schema only.");
                break;
            }
        }
        if (ON_UPDATE.matcher(sql).find()) {
            warnings.add(source + " uses ON UPDATE CURRENT_TIMESTAMP, which Galmeren doesn't read from a "
                    + "schema file yet: add it to the generated migration yourself.");
        }
        return warnings;
    }

    /** {@code "Main"."Users"} as {@code main.users}. */
    private static String unquoted(String name) {
        return name.replaceAll("[\"`\\[\\]]", "").toLowerCase(Locale.ROOT);
    }

    /** {@code o.users_id_seq} as {@code users_id_seq}: sequence names are matched by their last part. */
    private static String sequenceName(String name) {
        String plain = unquoted(name);
        // For an unqualified name lastIndexOf gives -1, so the whole name is kept.
        return plain.substring(plain.lastIndexOf('.') + 1);
    }

    /**
     * Empties the database again. A failure is thrown once the model was read, and only logged
     * when an earlier failure is already on its way.
     */
    private static void emptyAgain(Connection connection, Dialect dialect, Project project, boolean read) throws Exception {
        try {
            CleanCommand.empty(connection, dialect, null, project.lockTimeout());
        } catch (Exception e) {
            // When read is false, an earlier failure from applying or reading is already
            // propagating. Throwing from this finally path would replace it with the cleanup
            // failure.
            if (read) {
                throw e;
            }
            Log.warn("Could not empty the --scratch-url database again: {}", Errors.describe(e));
        }
    }

    /** Starts a throwaway container, or says why it can't and what to do instead. */
    private static ScratchDatabase startScratch(Project project, String source, Dialect dialect, ClassLoader loader)
            throws Exception {
        try {
            return project.startScratch(dialect, project.setting("--image", "scratch-image"), loader);
        } catch (IllegalStateException e) {
            String hint = "Start Docker, pass --scratch-url with an empty database, or commit "
                    + CACHE + " from a machine that has Docker: while " + source + " is unchanged, "
                    + "Galmeren reads it from there.";
            // String.valueOf keeps a null message from failing the check. Only this message gets
            // the Docker-specific explanation.
            if (String.valueOf(e.getMessage()).startsWith("Docker is not available")) {
                throw new UsageException(ErrorCode.SCHEMA_FILE_FAILED,
                        "Galmeren reads " + source + " by applying it to a throwaway " + dialect.id()
                                + " database, which needs Docker, and Docker is not available.", hint);
            }
            throw new UsageException(ErrorCode.SCHEMA_FILE_FAILED,
                    "Could not start a throwaway " + dialect.id() + " database to read " + source + ": "
                            + e.getMessage(), hint);
        }
    }

    /** Applies the file to the empty database behind {@code connection}, statement by statement. */
    private static void apply(Connection connection, String source, String sql, Dialect dialect) throws Exception {
        List<String> statements;
        try {
            statements = SqlScript.split(sql, dialect.backslashEscapes());
        } catch (IllegalArgumentException e) {
            throw new UsageException(ErrorCode.SCHEMA_FILE_FAILED,
                    source + " can't be split into statements: " + e.getMessage(),
                    "Close the quote or comment it names.");
        }
        // Statements that ran before a failure stay committed; a --scratch-url database is emptied
        // again by the caller.
        connection.setAutoCommit(true); // Each statement commits on its own.
        int searchFrom = 0;
        int at = -1;
        String previous = null;
        for (int i = 0; i < statements.size(); i++) {
            String statement = statements.get(i);
            // Each first line is searched from just past the previous match, so statements are
            // located in file order for the error's line number.
            if (!statement.equals(previous)) {
                String first = firstLine(statement);
                at = sql.indexOf(first, searchFrom); // A repeated statement keeps the position found before.
                // When the line can't be found, at stays -1, searchFrom stays where it was and the
                // error names no line.
                if (at >= 0) {
                    searchFrom = at + first.length();
                }
            }
            previous = statement;
            try (Statement jdbc = connection.createStatement()) {
                jdbc.execute(statement);
            } catch (SQLException e) {
                String line = at < 0 ? "" : " (line " + (lineBreaks(sql, at) + 1) + ")";
                throw new UsageException(ErrorCode.SCHEMA_FILE_FAILED, source + ", statement " + (i + 1) + line
                        + " fails on " + dialect.id() + ": " + Errors.describe(e),
                        "Galmeren applies the file to an empty " + dialect.id()
                                + " database to read it. Fix the statement so it runs there; views, functions and "
                                + "triggers belong in repeatable migrations instead.");
            }
        }
    }

    /** The first line of a statement, short enough to recognise it in the file and in a log. */
    private static String firstLine(String statement) {
        // Stripping first keeps leading blank lines from becoming the searched line. An all-blank
        // statement gives an empty string, which indexOf finds right at searchFrom.
        String first = statement.strip().lines().findFirst().orElse("");
        // An 80-character first line is cut to its first 60, which still finds it in the file.
        return first.length() > 60 ? first.substring(0, 60) : first;
    }

    /** How many lines precede {@code end}. */
    private static long lineBreaks(String text, int end) {
        // Only \n is counted, so \r\n line ends give the same number.
        return text.substring(0, end).chars().filter(c -> c == '\n').count();
    }

    /**
     * Replaces every name that the database made up for an unnamed constraint or index by the one
     * Galmeren gives it. A name that isn't made up (an explicitly named primary key, for instance)
     * is kept.
     *
     * @param model the model read back from the database
     * @return the model with its made-up names replaced by Galmeren's
     */
    static SchemaModel withOwnNames(SchemaModel model) {
        List<SchemaModel.Table> tables = new ArrayList<>();
        for (SchemaModel.Table t : model.tables()) {
            SchemaModel.PrimaryKey key = t.primaryKey() == null ? null : new SchemaModel.PrimaryKey(
                    t.primaryKey().columns(), own(t.primaryKey().constraintName(), primaryKeyName(t)));
            List<SchemaModel.Index> indexes = t.indexes().stream().map(i ->
                    new SchemaModel.Index(own(i.name(), indexName(t.name(), i)), i.columns(), i.unique())).toList();
            List<SchemaModel.ForeignKey> keys = t.foreignKeys().stream().map(k ->
                    new SchemaModel.ForeignKey(own(k.name(), foreignKeyName(t.name(), k)),
                            k.columns(), k.referencedTable(), k.referencedColumns())).toList();
            List<SchemaModel.Check> checks = t.checks().stream().map(c ->
                    new SchemaModel.Check(own(c.name(), SchemaModel.checkConstraintName(t.name(), c.expression())),
                            c.expression())).toList();
            // Columns and comment pass through unchanged, and the model's sequences are kept as
            // read.
            tables.add(new SchemaModel.Table(t.name(), t.columns(), key, indexes, keys, checks, t.comment()));
        }
        return new SchemaModel(tables, model.sequences());
    }

    /**
     * Takes the names of matching objects from {@code existing} wherever {@code desired} carries
     * only Galmeren's own name.
     *
     * @param desired  the file's model, with Galmeren's names
     * @param existing the model whose names are kept
     * @return the model with the existing names where an object matches
     */
    static SchemaModel withNamesFrom(SchemaModel desired, SchemaModel existing) {
        List<SchemaModel.Table> tables = new ArrayList<>();
        for (SchemaModel.Table t : desired.tables()) {
            SchemaModel.Table old = existing.table(t.name());
            // A table that doesn't exist yet keeps Galmeren's names.
            if (old == null) {
                tables.add(t);
                continue;
            }
            // An object is matched by what it is, and its existing name is taken only when its
            // desired name is the one Galmeren gives it.
            SchemaModel.PrimaryKey key = t.primaryKey();
            // The existing name is taken only when the columns match in order and the desired key
            // carries exactly Galmeren's name. An explicitly named key keeps its own.
            if (key != null && old.primaryKey() != null && same(key.columns(), old.primaryKey().columns())
                    && primaryKeyName(t).equals(key.constraintName())) {
                key = new SchemaModel.PrimaryKey(key.columns(), old.primaryKey().constraintName());
            }
            // The first existing index with the same uniqueness and columns lends its name; with
            // none, the index stays as it is.
            List<SchemaModel.Index> indexes = renamed(t.indexes(), i ->
                    i.name().equals(indexName(t.name(), i)) ? old.indexes().stream()
                            .filter(o -> o.unique() == i.unique() && same(o.columns(), i.columns()))
                            .findFirst().map(o -> new SchemaModel.Index(o.name(), i.columns(), i.unique())).orElse(i) : i);
            // Foreign keys match on columns, referenced table (case aside) and referenced columns.
            List<SchemaModel.ForeignKey> keys = renamed(t.foreignKeys(), k ->
                    k.name().equals(foreignKeyName(t.name(), k)) ? old.foreignKeys().stream()
                            .filter(o -> same(o.columns(), k.columns())
                                    && o.referencedTable().equalsIgnoreCase(k.referencedTable())
                                    && same(o.referencedColumns(), k.referencedColumns()))
                            .findFirst().map(o -> new SchemaModel.ForeignKey(o.name(), k.columns(),
                                    k.referencedTable(), k.referencedColumns())).orElse(k) : k);
            List<SchemaModel.Check> checks = renamed(t.checks(), c ->
                    c.name().equals(SchemaModel.checkConstraintName(t.name(), c.expression())) ? old.checks().stream()
                            .filter(o -> SchemaModel.sameCheckCondition(o.expression(), c.expression()))
                            .findFirst().map(o -> new SchemaModel.Check(o.name(), c.expression())).orElse(c) : c);
            tables.add(new SchemaModel.Table(t.name(), t.columns(), key, indexes, keys, checks, t.comment()));
        }
        return new SchemaModel(tables, desired.sequences());
    }

    /** A list with each item replaced by {@code rename}. */
    private static <T> List<T> renamed(List<T> items, UnaryOperator<T> rename) {
        return items.stream().map(rename).toList();
    }

    /** Whether two column lists name the same columns (case aside). */
    private static boolean same(List<String> a, List<String> b) {
        // Order counts: (a, b) and (b, a) aren't the same.
        return a.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList()
                .equals(b.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());
    }

    /** The name, unless the database made it up, in which case the readable one instead. */
    private static String own(String name, String readable) {
        // A null name, or one the pattern matches as a whole, is replaced. A name that only
        // contains a made-up fragment is kept.
        return name != null && !MADE_UP_NAME.matcher(name).matches() ? name : readable;
    }

    /* Galmeren's own names, for objects whose name is missing or made up. */

    private static String primaryKeyName(SchemaModel.Table table) {
        // A table Orders gives orders_pkey before boundedName.
        return SchemaModel.boundedName((table.name() + "_pkey").toLowerCase(Locale.ROOT));
    }

    private static String indexName(String table, SchemaModel.Index index) {
        // A unique index on users(email) gives uk_users_email; a plain one on orders(customer_id,
        // created_at) gives ix_orders_customer_id_created_at.
        return SchemaModel.boundedName(((index.unique() ? "uk_" : "ix_") + table + "_"
                + String.join("_", index.columns())).toLowerCase(Locale.ROOT));
    }

    private static String foreignKeyName(String table, SchemaModel.ForeignKey key) {
        // A key on orders(customer_id) gives fk_orders_customer_id.
        return SchemaModel.boundedName(("fk_" + table + "_" + String.join("_", key.columns())).toLowerCase(Locale.ROOT));
    }

    private static String sha256(String text) throws Exception {
        // HexFormat.of() writes lowercase, so the key is 64 lowercase hex characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
