/*
 * Adapts the shared dialect code to Apache Derby: it maps logical column types to Derby types,
 * quotes names, and writes renames, column alterations, drops, table copies and single-row selects
 * in Derby's syntax. Before rendering, prepare rewrites a plan so that each column type change
 * Derby can't make in place becomes a sequence of add scratch column, cast copy, drop, rename,
 * restored NOT NULL and restored dependents, all read from the target model. An anonymous catalog
 * reads sequences, check constraints and the backing index names of unique and foreign-key
 * constraints from Derby's SYS tables. Comments are not kept, so a SetComment renders only as an
 * SQL comment line.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galmeren.model.SchemaModel;
import org.galmeren.ops.AddCheck;
import org.galmeren.ops.AddColumn;
import org.galmeren.ops.AddForeignKey;
import org.galmeren.ops.AddIndex;
import org.galmeren.ops.AddUnique;
import org.galmeren.ops.AlterColumn;
import org.galmeren.ops.DropColumn;
import org.galmeren.ops.Operation;
import org.galmeren.ops.RenameColumn;
import org.galmeren.ops.RunSql;
import org.galmeren.ops.SetComment;

/**
 * The dialect for Apache Derby (dialect {@code derby}).
 *
 * @see Dialect
 * @see AbstractDialect
 */
public final class DerbyDialect extends AbstractDialect {

  /** Words Derby reserves, quoted when used as names. */
  private static final Set<String> RESERVED = Set.of("add", "allocate", "are", "assertion", "at",
      "authorization", "avg", "begin", "bigint", "bit", "boolean", "both", "call",
      "cascade", "cascaded", "cast", "char", "character", "character_length", "char_length",
      "close", "coalesce", "collate", "collation", "commit", "connect", "connection",
      "constraints", "continue", "convert", "corresponding", "current", "current_role",
      "cursor", "deallocate", "dec", "decimal", "declare", "deferrable", "deferred",
      "describe", "diagnostics", "disconnect", "double", "escape", "exception", "exec",
      "execute", "explain", "external", "first", "float", "found", "function", "get",
      "getcurrentconnection", "global", "go", "goto", "hour", "identity", "immediate",
      "indicator", "initially", "inout", "input", "insensitive", "int", "integer", "isolation",
      "key", "last", "lower", "ltrim", "match", "max", "min", "minute", "national", "nchar",
      "nvarchar", "next", "no", "none", "nullif", "numeric", "of", "only", "open", "option",
      "output", "overlaps", "pad", "partial", "prepare", "preserve", "prior", "privileges",
      "procedure", "public", "read", "real", "relative", "restrict", "revoke", "rollback",
      "rows", "row_number", "rtrim", "schema", "scroll", "second", "smallint", "space", "sql",
      "sqlcode", "sqlerror", "sqlstate", "substr", "substring", "sum", "system_user",
      "temporary", "timezone_hour", "timezone_minute", "transaction", "translate", "translation",
      "trim", "unknown", "upper", "varchar", "varying", "view", "whenever", "work", "write",
      "xml", "xmlexists", "xmlparse", "xmlquery", "xmlserialize", "year");

  @Override
  public String id() {
    return "derby";
  }

  @Override
  public boolean keepsComments() {
    // False because Derby stores no table or column comments; render and readChecksAndComments
    // follow the same rule.
    return false;
  }

  @Override
  public List<String> hibernateDialects(int hibernateMajor) {
    // A major version of 5 or lower yields one dialect class; any later version yields two
    // candidate class names, for example 6 gives both entries.
    return hibernateMajor <= 5 ? List.of("org.hibernate.dialect.DerbyTenSevenDialect")
        : List.of("org.hibernate.dialect.DerbyDialect",
            "org.hibernate.community.dialect.DerbyDialect");
  }

  @Override
  public String eclipseLinkPlatform() {
    return "org.eclipse.persistence.platform.database.DerbyPlatform";
  }

  @Override
  public String openJpaDictionary() {
    return "derby";
  }

  @Override
  public boolean acceptsProduct(String productName) {
    // The match ignores case and looks anywhere in the name, so a product reported as "Apache
    // Derby" is accepted.
    return productName.toLowerCase(Locale.ROOT).contains("derby");
  }

  @Override
  protected Set<String> reservedWords() {
    return RESERVED;
  }

  @Override
  protected String sequenceDefault(String name) {
    // Derby has no NEXTVAL DEFAULT.
    return null;
  }

  @Override
  protected String logicalType(SchemaModel.Column c, String logical) {
    // Sized kinds take their length from the column, so a varchar of length 50 becomes varchar(50)
    // and a varbinary of 50 becomes varchar(50) for bit data; a uuid is stored as 16 raw bytes,
    // and any logical name not listed yields null.
    return switch (logical) {
      case "varchar", "nvarchar" -> "varchar(" + length(c) + ")";
      case "text", "clob", "json" -> "clob";
      case "varbinary" -> "varchar(" + length(c) + ") for bit data";
      case "integer" -> "integer";
      case "bigint" -> "bigint";
      case "boolean" -> "boolean";
      case "decimal" -> numeric("decimal", c, "decimal(31,2)");
      case "double" -> "double";
      case "float" -> "real";
      case "uuid" -> "char(16) for bit data";
      case "date" -> "date";
      case "time" -> "time";
      case "timestamp", "timestamptz" -> "timestamp";
      case "blob" -> "blob";
      default -> null;
    };
  }

  @Override
  public NameCase unquotedNames() {
    // Derby folds unquoted names to upper case.
    return NameCase.UPPER;
  }

  @Override
  public String quote(String identifier) {
    // Embedded double quotes are doubled, so a"b becomes "a""b" including the outer quotes.
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  @Override
  protected String alterColumn(AlterColumn change) {
    SchemaModel.Column after = change.after();
    // Every statement below starts with this shared ALTER TABLE ... ALTER COLUMN prefix, and each
    // covers one kind of change.
    String prefix = "ALTER TABLE " + tableName(change.table()) + " ALTER COLUMN " + q(after.name());
    List<String> statements = new ArrayList<>();
    if (change.typeChanged() || change.sizeChanged()) {
      statements.add(prefix + " SET DATA TYPE " + renderType(after));
    }
    if (change.nullabilityChanged()) {
      statements.add(prefix + (after.nullable() ? " NULL" : " NOT NULL"));
    }
    if (change.defaultChanged()) {
      // A null or blank default counts as no default, so it produces DROP DEFAULT rather than SET
      // DEFAULT with empty text.
      statements.add(prefix
          + (after.defaultValue() != null && !after.defaultValue().isBlank()
              ? " SET DEFAULT " + after.defaultValue() : " DROP DEFAULT"));
    }
    // When no change flag is set, a SET DATA TYPE statement is still written, so the result is
    // never empty.
    if (statements.isEmpty()) {
      statements.add(prefix + " SET DATA TYPE " + renderType(after));
    }
    // Several changes are joined with a semicolon and newline, so one alteration can render as up
    // to three statements in a single string.
    return String.join(";\n", statements);
  }

  @Override
  protected String renameTable(String from, String to) {
    return "RENAME TABLE " + tableName(from) + " TO " + q(to);
  }

  @Override
  protected String renameColumn(String table, String from, String to) {
    // Derby's RENAME COLUMN names the column as table.column rather than through ALTER TABLE.
    return "RENAME COLUMN " + tableName(table) + "." + q(from) + " TO " + q(to);
  }

  /**
   * Rebuilds each column whose type change can't be done in place: a nullable scratch column is
   * added, filled with the cast values, the old column is dropped and the scratch one renamed to
   * it. NOT NULL is then set again, and the indexes, unique constraint, checks and foreign keys
   * that went with the dropped column are restored.
   */
  @Override
  public List<Operation> prepare(List<Operation> operations, SchemaModel before, SchemaModel after) {
    // When nothing needs rebuilding, the same list object is returned untouched.
    if (operations.stream()
        .noneMatch(o -> o instanceof AlterColumn x && rebuilds(x))) {
      return operations;
    }
    List<Operation> result = new ArrayList<>();
    for (Operation operation : operations) {
      if (operation instanceof AlterColumn change && rebuilds(change)) {
        String table = change.table();
        SchemaModel.Column column = change.after();
        // A primary key column can't be rebuilt this way.
        SchemaModel.Table target = after.table(table);
        // The check uses the target model's primary key, so a column that only becomes part of the
        // key in this plan is refused too.
        if (target != null && target.primaryKey() != null
            && target.primaryKey().columns().contains(column.name())) {
          throw new IllegalStateException("Derby can't change the type of " + table + "."
              + column.name() + ", a primary key column: write this migration by hand.");
        }
        // The scratch name is the column name behind a fixed prefix, so a column price is rebuilt
        // through galmeren_new_price.
        String temporary = "galmeren_new_" + column.name();
        // The scratch column is always nullable, so it can be added to a table that already has
        // rows before any values are copied into it.
        result.add(new AddColumn(table,
            new SchemaModel.Column(temporary, column.sqlType(), true, column.length(),
                column.precision(), column.scale(), column.defaultValue(), false, false, null,
                column.logicalType())));
        // The cast renders the target type from the after column, so the old values are converted
        // while they are copied into the scratch column.
        result.add(new RunSql("UPDATE " + tableName(table) + " SET "
            + identifier(temporary) + " = CAST(" + identifier(column.name())
            + " AS " + renderType(column) + ")", true));
        // The drop must come before the rename, as the original name stays taken until the old
        // column is gone.
        result.add(new DropColumn(table, column.name()));
        result.add(new RenameColumn(table, temporary, column.name()));
        // The before side of this change is a nullable copy of the column, so it differs from the
        // target in being nullable.
        if (!column.nullable()) {
          // NOT NULL is set once the column holds its values.
          result.add(new AlterColumn(table,
              new SchemaModel.Column(column.name(), column.sqlType(), true, column.length(),
                  column.precision(), column.scale(), column.defaultValue(), false, false, null,
                  column.logicalType()), column));
        }
        // The drop took whatever depended on the column with it.
        result.addAll(restore(table, column.name(), after, operations));
        // The original AlterColumn is replaced by the steps above and is not added to the result.
        continue;
      }
      result.add(operation);
    }
    return result;
  }

  /** Only lengthening a varchar, clob or blob of the same kind is done in place. */
  private boolean rebuilds(AlterColumn change) {
    // Changes that touch only nullability or the default never need a rebuild.
    if (!change.typeChanged() && !change.sizeChanged()) {
      return false;
    }
    String from = renderType(change.before()).toLowerCase(Locale.ROOT);
    String to = renderType(change.after()).toLowerCase(Locale.ROOT);
    Matcher a = LENGTH.matcher(from);
    Matcher b = LENGTH.matcher(to);
    // Tracing cases: varchar(20) to varchar(40) matches both sides with the same kind and suffix
    // and a longer length, so it stays in place; varchar(40) to varchar(20), varchar(20) to
    // clob(20), or integer to bigint, which doesn't match the pattern, all rebuild.
    return !a.matches() || !b.matches() || !a.group(1).equals(b.group(1))
        || !a.group(3).equals(b.group(3)) || Integer.parseInt(b.group(2)) < Integer.parseInt(a.group(2));
  }

  /**
   * Group 1 is the kind, group 2 the length and group 3 either the for bit data suffix or empty;
   * matches() needs the whole lowercased type to fit.
   */
  private static final Pattern LENGTH = Pattern.compile("(varchar|clob|blob)\\((\\d+)\\)(\\s*for bit data|)");

  /**
   * The indexes, unique constraint, checks and foreign keys of the column in the target model,
   * less those the plan already adds.
   */
  private static List<Operation> restore(String table, String column, SchemaModel after,
      List<Operation> planned) {
    List<Operation> restored = new ArrayList<>();
    SchemaModel.Table target = after.table(table);
    // If the target model has no such table, nothing is restored.
    if (target == null) {
      return restored;
    }
    for (SchemaModel.Index index : target.indexes()) {
      // An index is restored when the column appears anywhere among its columns, not only in first
      // position.
      if (index.columns().contains(column)) {
        restored.add(new AddIndex(table, index));
      }
    }
    SchemaModel.Column now = target.column(column);
    if (now != null && now.unique()) {
      // The unique constraint gets the name SchemaModel derives from the table and column.
      restored.add(new AddUnique(table, column, SchemaModel.uniqueConstraintName(table, column)));
    }
    // The match is on text, ignoring case. A check whose expression names the column as a whole
    // word is restored; one where the name only appears inside a longer word was not dropped.
    Pattern named = Pattern.compile("(?<![\\w$])" + Pattern.quote(column) + "(?![\\w$])",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    for (SchemaModel.Check check : target.checks()) {
      // For a column qty, a check qty > 0 is restored while max_qty > 0 is not.
      if (named.matcher(check.expression()).find()) {
        restored.add(new AddCheck(table, check));
      }
    }
    for (SchemaModel.Table other : after.tables()) {
      for (SchemaModel.ForeignKey key : other.foreignKeys()) {
        // A key is taken when the table owns it over the column or when any table, this one
        // included, references the column; a self-referencing key is added once, since each key is
        // checked once.
        boolean own = other.name().equals(table) && key.columns().contains(column);
        boolean pointing = key.referencedTable().equals(table)
            && key.referencedColumns().contains(column);
        if (!own && !pointing) {
          continue;
        }
        restored.add(new AddForeignKey(other.name(), key));
      }
    }
    // Skip what the plan already adds.
    restored.removeIf(planned::contains);
    return restored;
  }

  @Override
  protected String dropSequence(String name) {
    // RESTRICT makes Derby refuse the drop while anything still depends on the sequence.
    return "DROP SEQUENCE " + tableName(name) + " RESTRICT";
  }

  @Override
  protected String dropIndex(String table, String name) {
    // Derby's DROP INDEX names the index alone, so the table argument is not part of the
    // statement.
    return "DROP INDEX " + q(name);
  }

  @Override
  public String render(Operation operation) {
    // The placeholder starts with two dashes, so it runs as an SQL comment and changes nothing.
    return operation instanceof SetComment ? "-- Derby keeps no comments"
        : super.render(operation);
  }

  @Override
  public String copyTable(String target, String source, List<String> columns) {
    // Each column is quoted through identifier, and the same list feeds both the SELECT of the
    // copy and the INSERT.
    String list = String.join(", ", columns.stream().map(this::identifier).toList());
    // WITH NO DATA creates the copy empty with the source's column shapes, and the following
    // INSERT fills it, giving two statements in one string.
    return "CREATE TABLE " + tableName(target) + " AS SELECT " + list + " FROM "
        + tableName(source) + " WITH NO DATA;\nINSERT INTO " + tableName(target)
        + " SELECT " + list + " FROM " + tableName(source);
  }

  @Override
  public String firstValue(String value, String from, String condition) {
    // The value, source and condition go into the text as given, and FETCH FIRST 1 ROWS ONLY keeps
    // at most one row.
    return "SELECT " + value + " FROM " + from + " WHERE " + condition + " FETCH FIRST 1 ROWS ONLY";
  }

  @Override
  public AutoCloseable acquireMigrationLock(Connection connection, String resource)
      throws SQLException {
    return TableMigrationLock.acquire(connection, resource, "timestamp", false);
  }

  @Override
  public ScratchSetup scratch() {
    // The scratch database lives in memory, create=true makes Derby create it on first connect,
    // and the user name and password are empty.
    return ScratchSetup.inMemory("jdbc:derby:memory:{name};create=true", "", "");
  }

  @Override
  public SchemaCatalog schemaCatalog() {
    return new SchemaCatalog() {
      @Override
      public List<SchemaModel.Sequence> sequencesIn(Connection connection, String catalog, String owner)
          throws SQLException {
        // A null owner yields no sequences; otherwise the schema name is compared in upper case on
        // both sides, so the owner's case does not matter.
        return owner == null ? List.of() : sequences(connection,
            "SELECT q.SEQUENCENAME, q.STARTVALUE, q.INCREMENT FROM SYS.SYSSEQUENCES q JOIN SYS.SYSSCHEMAS s"
            + " ON s.SCHEMAID = q.SCHEMAID WHERE UPPER(s.SCHEMANAME) = UPPER(?)", owner);
      }

      @Override
      public List<String> sequenceNames(Connection connection) throws SQLException {
        // Names are read from every schema, with no owner filter.
        return names(connection, "SELECT SEQUENCENAME FROM SYS.SYSSEQUENCES");
      }

      /** Reads only checks, as Derby keeps no comments. */
      @Override
      public void readChecksAndComments(Connection connection, String catalog, String owner,
          List<String> tables, SchemaCatalog.Details details) {
        // A null owner selects the current schema instead of a bound parameter, and the schema
        // name is compared exactly here; each row gives table name, constraint name and check
        // text, in that order.
        for (String[] row : query(connection,
            "SELECT t.TABLENAME, c.CONSTRAINTNAME, k.CHECKDEFINITION FROM SYS.SYSCONSTRAINTS c"
            + " JOIN SYS.SYSCHECKS k ON k.CONSTRAINTID = c.CONSTRAINTID JOIN SYS.SYSTABLES t"
            + " ON t.TABLEID = c.TABLEID JOIN SYS.SYSSCHEMAS s ON s.SCHEMAID = t.SCHEMAID"
            + " WHERE s.SCHEMANAME = " + (owner == null ? "CURRENT SCHEMA" : "?"), owner)) {
          details.addCheck(row[0], row[1], row[2]);
        }
      }

      @Override
      public Set<String> uniqueConstraintIndexes(Connection connection, String schema, String table) {
        return DerbyDialect.constraintIndexes(connection, schema, table, "U");
      }

      @Override
      public Set<String> foreignKeyIndexes(Connection connection, String schema, String table) {
        return DerbyDialect.constraintIndexes(connection, schema, table, "F");
      }
    };
  }

  /**
   * Type F joins SYSFOREIGNKEYS and any other type joins SYSKEYS; both link a constraint to the
   * conglomerate whose name is returned as the backing index name. Callers here pass only U or F,
   * which is concatenated into the query text, while the table and a non-null schema are bound
   * parameters. A table with no such constraints gives an empty set.
   */
  private static Set<String> constraintIndexes(Connection connection, String schema, String table,
      String type) {
    Set<String> names = new HashSet<>();
    for (String[] row : SchemaCatalog.query(connection,
        "SELECT g.CONGLOMERATENAME FROM SYS.SYSCONSTRAINTS c JOIN "
            + (type.equals("F") ? "SYS.SYSFOREIGNKEYS" : "SYS.SYSKEYS")
            + " k ON k.CONSTRAINTID = c.CONSTRAINTID JOIN SYS.SYSCONGLOMERATES g"
            + " ON g.CONGLOMERATEID = k.CONGLOMERATEID JOIN SYS.SYSTABLES t"
            + " ON t.TABLEID = c.TABLEID JOIN SYS.SYSSCHEMAS s ON s.SCHEMAID = t.SCHEMAID"
            + " WHERE c.TYPE = '" + type + "' AND t.TABLENAME = ? AND s.SCHEMANAME = "
            + (schema == null ? "CURRENT SCHEMA" : "?"), table, schema)) {
      names.add(row[0]);
    }
    return names;
  }
}
