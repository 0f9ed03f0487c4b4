/*
 * Adapts the shared dialect machinery to PostgreSQL: it maps logical column types to PostgreSQL
 * spellings, quotes identifiers and renders column changes. It also gives online forms of DDL, in
 * which indexes are built concurrently and constraints are added NOT VALID and validated
 * afterwards. Runtime helpers supply lock-timeout statements, a session-level advisory lock for
 * migrations, and trigger pairs that keep a renamed column in step with its old name. The nested
 * catalog reader fills the shared check-and-comment details from pg_catalog and strips
 * PostgreSQL's type casts from reported defaults.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.galmeren.model.SchemaModel;
import org.galmeren.ops.AddCheck;
import org.galmeren.ops.AddForeignKey;
import org.galmeren.ops.AddIndex;
import org.galmeren.ops.AddUnique;
import org.galmeren.ops.AlterColumn;
import org.galmeren.ops.Operation;

/**
 * PostgreSQL.
 *
 * <p>Online rendering creates indexes CONCURRENTLY; foreign keys and checks are added NOT VALID and
 * then validated.
 */
public class PostgresDialect extends AbstractDialect {
  /**
   * Set.of rejects duplicate elements at class initialization, so a word added twice here fails
   * loading the class rather than being silently merged.
   */
  private static final Set<String> RESERVED = Set.of(
      "analyse", "analyze", "array", "asymmetric", "authorization", "binary", "both",
      "cast", "collate", "collation", "concurrently", "current_catalog", "current_role",
      "current_schema", "deferrable", "do", "freeze", "ilike", "initially", "isnull",
      "lateral", "leading", "limit", "localtime", "localtimestamp", "notnull", "offset",
      "only", "overlaps", "placing", "returning", "similar", "symmetric", "tablesample",
      "trailing", "variadic", "verbose", "window");

  @Override
  public String id() {
    return "postgresql";
  }

  @Override
  public String scriptTimestamp(Connection connection) throws SQLException {
    // With no row or a null zone, the result falls back to bare CURRENT_TIMESTAMP; otherwise a
    // zone such as UTC yields (CURRENT_TIMESTAMP AT TIME ZONE 'UTC'), with any single quote
    // doubled so the name stays inside the literal.
    try (Statement statement = connection.createStatement();
        ResultSet result = statement.executeQuery("SELECT current_setting('TimeZone')")) {
      String zone = result.next() ? result.getString(1) : null;
      return zone == null
          ? "CURRENT_TIMESTAMP"
          : "(CURRENT_TIMESTAMP AT TIME ZONE '" + zone.replace("'", "''") + "')";
    }
  }

  @Override
  public ScriptTool scriptTool() {
    return PSQL;
  }

  /**
   * Only the run command is overridden, so transaction framing and the search_path statement come
   * from the ScriptTool defaults; ON_ERROR_STOP=1 makes psql exit at the first failing statement.
   */
  private static final ScriptTool PSQL = new ScriptTool() {
    @Override
    public String runCommand() {
      return "psql -v ON_ERROR_STOP=1 -f <this file>";
    }
  };

  @Override
  public Optional<String> tableSizeQuery() {
    // The one placeholder takes the table name, and the current_schema() filter keeps a same-named
    // table in another schema from matching; reltuples is the planner's estimate, not an exact
    // count.
    return Optional.of("SELECT c.reltuples::bigint, pg_total_relation_size(c.oid)"
        + " FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
        + " WHERE c.relname = ? AND n.nspname = current_schema()");
  }

  @Override
  public boolean rendersOnline() { return true; }

  @Override
  public boolean lintsLockingDdl() { return true; }

  @Override
  public boolean dumpsHavePsqlCommands() { return true; }

  @Override
  public boolean urlReachesOtherDatabases() {
    return true;
  }

  @Override
  public List<String> hibernateDialects(int hibernateMajor) {
    // Hibernate 4 gets three candidate class names, newest first; 5 gets PostgreSQL10Dialect, and
    // any other major, such as 6, gets PostgreSQLDialect.
    if (hibernateMajor == 4) {
      return List.of(
          "org.hibernate.dialect.PostgreSQL9Dialect",
          "org.hibernate.dialect.PostgreSQL82Dialect",
          "org.hibernate.dialect.PostgreSQLDialect");
    }
    return List.of(hibernateMajor == 5
        ? "org.hibernate.dialect.PostgreSQL10Dialect"
        : "org.hibernate.dialect.PostgreSQLDialect");
  }

  @Override
  public String eclipseLinkPlatform() {
    return "org.eclipse.persistence.platform.database.PostgreSQLPlatform";
  }

  @Override
  public String openJpaDictionary() {
    return "postgres";
  }

  @Override
  public boolean largeObjectTypesFromOrm() { return true; }

  @Override
  public Optional<String> plainBytesType() { return Optional.of("bytea"); }

  @Override
  public Optional<String> micronautDataUuidDefault() { return Optional.of("gen_random_uuid()"); }

  @Override
  public List<String> aliases() {
    return List.of("postgres", "pg");
  }

  @Override
  public boolean acceptsConnection(Connection connection) throws SQLException {
    // The Cockroach and Yugabyte probes run only after the base check passes, so connections those
    // dialects recognize are declined here and left to them.
    return super.acceptsConnection(connection)
        && !CockroachDialect.isCockroach(connection)
        && !YugabyteDialect.isYugabyte(connection);
  }

  @Override
  protected Set<String> reservedWords() {
    return RESERVED;
  }

  @Override
  protected String logicalType(SchemaModel.Column c, String logical) {
    // Unknown logical types yield null; clob and blob map to oid, matching largeObjectsAreOids,
    // and json maps to the binary jsonb form.
    return switch (logical) {
      case "varchar", "nvarchar" -> "varchar(" + length(c) + ")";
      case "text" -> "text";
      case "clob", "blob" -> "oid";
      case "varbinary" -> "bytea";
      case "integer" -> "integer";
      case "bigint" -> "bigint";
      case "boolean" -> "boolean";
      case "decimal" -> numeric("numeric", c, "numeric(38,2)");
      case "double" -> "double precision";
      case "float" -> "real";
      case "uuid" -> "uuid";
      case "date" -> "date";
      case "time" -> "time(6)";
      case "timestamp" -> "timestamp(6)";
      case "timestamptz" -> "timestamp(6) with time zone";
      case "json" -> "jsonb";
      default -> null;
    };
  }

  // ---- Online

  @Override
  public String renderOnline(Operation operation) {
    // CONCURRENTLY builds the index without blocking writes but cannot run inside a transaction
    // block.
    if (operation instanceof AddIndex x) {
      return "CREATE " + (x.index().unique() ? "UNIQUE " : "") + "INDEX CONCURRENTLY "
          + q(x.index().name()) + " ON " + q(x.table()) + " (" + join(x.index().columns()) + ")";
    }
    // Two statements joined by a semicolon: the unique index is built concurrently first, then
    // attached as a constraint of the same name, which avoids a blocking build under ALTER TABLE.
    if (operation instanceof AddUnique x) {
      return "CREATE UNIQUE INDEX CONCURRENTLY " + q(x.name()) + " ON " + q(x.table()) + " ("
          + q(x.column()) + ");\nALTER TABLE " + q(x.table()) + " ADD CONSTRAINT " + q(x.name())
          + " UNIQUE USING INDEX " + q(x.name());
    }
    if (operation instanceof AddForeignKey x) {
      // This relies on render returning the ADD CONSTRAINT statement without a terminator, so NOT
      // VALID can be appended; existing rows are checked later by VALIDATE CONSTRAINT under a
      // lighter lock.
      return render(operation) + " NOT VALID;\nALTER TABLE " + q(x.table()) + " VALIDATE CONSTRAINT "
          + q(x.fk().name());
    }
    if (operation instanceof AddCheck x) {
      return render(operation) + " NOT VALID;\nALTER TABLE " + q(x.table()) + " VALIDATE CONSTRAINT "
          + q(x.check().name());
    }
    // Every other operation has no online variant and renders as usual.
    return render(operation);
  }

  // ---- Quoting

  @Override
  public Dialect.NameCase unquotedNames() {
    return Dialect.NameCase.LOWER;
  }

  @Override
  public String quote(String identifier) {
    // Embedded double quotes are doubled, so a"b becomes "a""b".
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  // ---- Column changes

  @Override
  protected String alterColumn(AlterColumn change) {
    // Clauses are collected in a fixed order (type, nullability, default, identity) and joined
    // into one ALTER TABLE; each starts with a space, so making a column required with default 0
    // yields ALTER TABLE "t" ALTER COLUMN "c" SET NOT NULL, ALTER COLUMN "c" SET DEFAULT 0.
    SchemaModel.Column after = change.after();
    String column = " ALTER COLUMN " + q(after.name());
    List<String> clauses = new ArrayList<>();
    if (change.typeChanged() || change.sizeChanged()) {
      clauses.add(column + " TYPE " + renderType(after));
    }
    if (change.nullabilityChanged()) {
      clauses.add(column + (after.nullable() ? " DROP NOT NULL" : " SET NOT NULL"));
    }
    // A blank default counts as no default and renders DROP DEFAULT.
    if (change.defaultChanged()) {
      clauses.add(column
          + (after.defaultValue() != null && !after.defaultValue().isBlank()
              ? " SET DEFAULT " + after.defaultValue() : " DROP DEFAULT"));
    }
    // Identity is compared between the two column states directly; IF EXISTS keeps the drop from
    // failing when the column was not an identity.
    if (change.before().identity() != after.identity()) {
      clauses.add(column + (after.identity()
          ? " ADD GENERATED BY DEFAULT AS IDENTITY" : " DROP IDENTITY IF EXISTS"));
    }
    // When no change is flagged, the type clause is re-emitted so the statement is never a bare
    // ALTER TABLE.
    if (clauses.isEmpty()) {
      clauses.add(column + " TYPE " + renderType(after));
    }
    return "ALTER TABLE " + q(change.table()) + String.join(",", clauses);
  }

  // ---- Locking DDL under a lock timeout

  @Override
  public Optional<TableLockTimeoutSql> tableLockTimeout() {
    return Optional.of(LOCK_TIMEOUT);
  }

  private static final TableLockTimeoutSql LOCK_TIMEOUT = new TableLockTimeoutSql() {
    @Override
    public String read() {
      return "SHOW lock_timeout";
    }

    @Override
    public String set(Duration timeout) {
      // PostgreSQL treats a lock_timeout of 0 as no timeout and stores it as an int, hence the
      // clamp: a 500-microsecond duration becomes 0 ms and is raised to 1ms.
      long millis = Math.min(Integer.MAX_VALUE, Math.max(1, timeout.toMillis()));
      return "SET lock_timeout = '" + millis + "ms'";
    }

    @Override
    public String restore(String value) {
      // The value comes from SHOW lock_timeout, such as 5s or 0, and is quote-doubled before going
      // back into a literal.
      return "SET lock_timeout = '" + value.replace("'", "''") + "'";
    }

    @Override
    public boolean isTimeout(SQLException failure) {
      // The whole cause chain is searched because drivers or callers may wrap the original error;
      // SQLSTATE 55P03 is PostgreSQL's lock_not_available.
      for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
        if (cause instanceof SQLException sql && "55P03".equals(sql.getSQLState())) {
          return true;
        }
      }
      return false;
    }
  };

  // ---- Cross-process lock (session-level advisory lock)

  @Override
  public AutoCloseable acquireMigrationLock(Connection connection, String resource) throws SQLException {
    // pg_try_advisory_lock returns false at once when another session holds the key, so a
    // concurrent run fails fast instead of waiting.
    long key = lockKey(resource);
    try (PreparedStatement statement = connection.prepareStatement("SELECT pg_try_advisory_lock(?)")) {
      statement.setLong(1, key);
      try (ResultSet result = statement.executeQuery()) {
        if (!result.next() || !result.getBoolean(1)) {
          throw new MigrationLockHeldException("Another Galmeren process is applying migrations.");
        }
      }
    }
    // The session-level lock outlives commits and belongs to this connection, so the closer must
    // run on the same connection; unlock returning false means this session did not hold it.
    return () -> {
      try (PreparedStatement statement = connection.prepareStatement("SELECT pg_advisory_unlock(?)")) {
        statement.setLong(1, key);
        try (ResultSet result = statement.executeQuery()) {
          if (!result.next() || !result.getBoolean(1)) {
            throw new SQLException("Could not release the PostgreSQL migration lock.");
          }
        }
      }
    };
  }

  // ---- Sync: a trigger keeps the old and new columns equal

  @Override
  public List<String> syncColumns(String table, String oldColumn, String newColumn) {
    // 63 is PostgreSQL's identifier length limit; the function and the trigger share this name.
    String name = Dialect.syncTriggerName(table, newColumn, 63);
    String oldIdent = identifier(oldColumn);
    String newIdent = identifier(newColumn);
    // On insert, whichever column is null is filled from the other; on update, a change to the new
    // column is checked first and wins, so if only the old column is set to 5 the new column
    // becomes 5 too.
    String function = "CREATE FUNCTION " + name + "() RETURNS trigger AS $$\nBEGIN\n"
        + "  IF TG_OP = 'INSERT' THEN\n"
        + "    IF NEW." + newIdent + " IS NULL THEN NEW." + newIdent + " := NEW." + oldIdent + "; END IF;\n"
        + "    IF NEW." + oldIdent + " IS NULL THEN NEW." + oldIdent + " := NEW." + newIdent + "; END IF;\n"
        + "  ELSIF NEW." + newIdent + " IS DISTINCT FROM OLD." + newIdent + " THEN\n"
        + "    NEW." + oldIdent + " := NEW." + newIdent + ";\n"
        + "  ELSIF NEW." + oldIdent + " IS DISTINCT FROM OLD." + oldIdent + " THEN\n"
        + "    NEW." + newIdent + " := NEW." + oldIdent + ";\n  END IF;\n"
        + "  RETURN NEW;\nEND\n$$ LANGUAGE plpgsql";
    // EXECUTE FUNCTION is the PostgreSQL 11+ spelling of the trigger action.
    String trigger = "CREATE TRIGGER " + name + " BEFORE INSERT OR UPDATE ON " + tableName(table)
        + " FOR EACH ROW EXECUTE FUNCTION " + name + "()";
    // The function comes first because the trigger refers to it.
    return List.of(function, trigger);
  }

  @Override
  public List<String> dropSyncColumns(String table, String oldColumn, String newColumn) {
    String name = Dialect.syncTriggerName(table, newColumn, 63);
    // The trigger is dropped before the function because the function cannot be dropped while the
    // trigger depends on it.
    return List.of("DROP TRIGGER " + name + " ON " + tableName(table), "DROP FUNCTION " + name + "()");
  }

  // ---- Capabilities

  @Override
  public boolean updatableViews() {
    return true;
  }

  @Override
  public String renameForeignKey(String table, String from, String to) {
    return "ALTER TABLE " + tableName(table) + " RENAME CONSTRAINT " + q(from) + " TO " + q(to);
  }

  @Override
  public boolean largeObjectsAreOids() {
    return true;
  }

  @Override
  public ScratchSetup scratch() {
    // The URL carries a {port} token rather than a fixed port, and the container gets 120 seconds
    // to start.
    return new ScratchSetup("postgres:16-alpine", 5432,
        "jdbc:postgresql://127.0.0.1:{port}/galmeren", "galmeren", "galmeren", 120,
        "POSTGRES_USER=galmeren", "POSTGRES_PASSWORD=galmeren", "POSTGRES_DB=galmeren") {
      @Override public boolean hasVersionImages() { return true; }

      @Override public String versionImage(int major, int minor) {
        // The minor version is ignored: (16, 2) gives postgres:16-alpine, while any major below
        // 12, such as 11, gives null.
        return major >= 12 ? "postgres:" + major + "-alpine" : null;
      }
    };
  }

  @Override
  public SchemaCatalog schemaCatalog() {
    return new Catalog();
  }

  /** Reads check constraints and table and column comments from the PostgreSQL catalogs. */
  static class Catalog extends SchemaCatalog {
    /**
     * Matches :: or ::: plus a type name that may contain spaces, such as character varying, with
     * an optional (n) or (n,m) modifier and an optional [] suffix.
     */
    private static final Pattern POSTGRES_CAST = Pattern.compile(
        "(?i):{2,3}\\s*[a-z_][a-z0-9_ ]*(\\(\\s*\\d+(\\s*,\\s*\\d+)?\\s*\\))?(\\[])?");

    @Override
    public String defaultSchema(DatabaseMetaData metadata) {
      return "public";
    }

    @Override
    public void readChecksAndComments(
        Connection connection, String catalog, String schema, List<String> tables, Details details) {
      // Without a schema, match the connection's current schema.
      String namespace = schema == null ? "current_schema()" : "?";
      for (String[] row : query(connection,
          "SELECT rel.relname, con.conname, pg_get_constraintdef(con.oid)"
              + " FROM pg_constraint con JOIN pg_class rel ON rel.oid = con.conrelid"
              + " JOIN pg_namespace n ON n.oid = rel.relnamespace"
              + " WHERE con.contype = 'c' AND n.nspname = " + namespace, schema)) {
        // pg_get_constraintdef returns text such as CHECK ((a > 0)), which unwrapCheck reduces to
        // ((a > 0)).
        details.addCheck(row[0], row[1], unwrapCheck(row[2]));
      }
      // The first branch yields table comments with a NULL column and the second yields column
      // comments; attnum > 0 excludes system columns, and addComment drops rows whose description
      // is null.
      for (String[] row : query(connection,
          "SELECT c.relname, NULL, obj_description(c.oid, 'pg_class')"
              + " FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
              + " WHERE c.relkind = 'r' AND n.nspname = " + namespace
              + " UNION ALL"
              + " SELECT c.relname, a.attname, col_description(c.oid, a.attnum)"
              + " FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
              + " JOIN pg_attribute a ON a.attrelid = c.oid"
              + " WHERE c.relkind = 'r' AND a.attnum > 0 AND n.nspname = " + namespace,
          schema, schema)) {
        details.addComment(row[0], row[1], row[2]);
      }
    }

    @Override
    public String columnDefault(String logicalType, String value) {
      // PostgreSQL reports defaults with type casts, e.g. 'active'::character varying.
      // Only casts outside quoted literals are stripped; text inside a literal is data.
      return withoutCasts(value).strip();
    }

    private static String withoutCasts(String value) {
      // A limit of -1 keeps trailing empty segments, so quote parity survives: 'it''s'::text
      // splits into "", "it", "", "s" and "::text", and only the last, even-indexed segment loses
      // its cast.
      String[] parts = value.split("'", -1);
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
        if (i > 0) {
          result.append('\'');
        }
        // Even-indexed segments are outside a literal (the embedded quotes pair up).
        result.append(i % 2 == 0 ? POSTGRES_CAST.matcher(parts[i]).replaceAll("") : parts[i]);
      }
      return result.toString();
    }
  }
}
