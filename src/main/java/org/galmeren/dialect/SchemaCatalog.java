package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.galmeren.model.SchemaModel;
import org.galmeren.util.Log;

/**
 * The facts a dialect can only learn past the standard JDBC catalog. The default knows nothing
 * extra; vendors override what they need.
 */
public class SchemaCatalog {
  /** The catalog to introspect. */
  public String catalogFor(Connection connection, String schema) throws SQLException {
    return connection.getCatalog();
  }

  /** The schema an unscoped connection lives in, or {@code null}. */
  public String defaultSchema(DatabaseMetaData metadata) throws SQLException {
    return null;
  }

  /** Reads checks and comments into {@code details}. The default reads nothing. */
  public void readChecksAndComments(
      Connection connection, String catalog, String schema, List<String> tables, Details details)
      throws SQLException {}

  /** The default as the database reports it, reduced to what the model stores. */
  public String columnDefault(String logicalType, String value) {
    return value;
  }

  /** True when the catalog's column size carries the scale too. */
  public boolean precisionIncludesScale() {
    return false;
  }

  /** True when an integer primary key is the engine's internal row id. */
  public boolean integerPrimaryKeyIsRowId() {
    return false;
  }

  /** The engine's own exact temporal spelling for this declared type, or {@code null}. */
  public String exactDateTimeType(String type, Integer scale, Integer size) {
    return null;
  }

  /** The unique indexes that serve a UNIQUE constraint rather than being plain indexes. */
  public Set<String> uniqueConstraintIndexes(Connection connection, String schema, String table)
      throws SQLException {
    return Set.of();
  }

  /** The indexes that exist only because a foreign key required them. */
  public Set<String> foreignKeyIndexes(Connection connection, String schema, String table)
      throws SQLException {
    return Set.of();
  }

  /** The foreign keys as the metadata reports them. */
  public ResultSet importedKeys(DatabaseMetaData metadata, String catalog, String schema, String table)
      throws SQLException {
    return metadata.getImportedKeys(catalog, schema, table);
  }

  /**
   * The sequences in {@code schema} with their start and increment, read from
   * {@code information_schema}; empty when {@code schema} is null.
   */
  public List<SchemaModel.Sequence> sequencesIn(Connection connection, String catalog, String schema)
      throws SQLException {
    // UPPER on both sides matches the schema name regardless of case.
    return schema == null ? List.of() : sequences(connection,
        "SELECT sequence_name, start_value, increment FROM information_schema.sequences"
            + " WHERE UPPER(sequence_schema) = UPPER(?)",
        schema);
  }

  /** Sequences across every schema. */
  public List<String> sequenceNames(Connection connection) throws SQLException {
    return names(connection, "SELECT sequence_name FROM information_schema.sequences");
  }

  /** Run a query expected to return one column of names, closing the statement and cursor. */
  protected static List<String> names(Connection connection, String sql, String... params)
      throws SQLException {
    List<String> names = new ArrayList<>();
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        // Parameters bind in order to placeholders 1..n.
        statement.setString(i + 1, params[i]);
      }
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) {
          names.add(result.getString(1));
        }
      }
    }
    return names;
  }

  /** Run a query of each sequence's name, start and increment, closing the statement and cursor. */
  protected static List<SchemaModel.Sequence> sequences(Connection connection, String sql, String schema)
      throws SQLException {
    List<SchemaModel.Sequence> sequences = new ArrayList<>();
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, schema);
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) {
          // Some catalogs hold the numbers as text.
          sequences.add(new SchemaModel.Sequence(result.getString(1), Long.parseLong(result.getString(2)),
              Long.parseLong(result.getString(3))));
        }
      }
    }
    return sequences;
  }

  /** Run a query whose parameters fill the leading placeholders, returning every column as text. */
  protected static List<String[]> query(Connection connection, String sql, String... params) {
    List<String[]> rows = new ArrayList<>();
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      int index = 1;
      for (String param : params) {
        // Parameters past the number of ? in the SQL are skipped. This lets a caller pass a schema
        // that the current_schema() form of a query does not use, e.g. two parameters for SQL with
        // no ? bind nothing.
        if (sql.chars().filter(c -> c == '?').count() < index) {
          continue;
        }
        statement.setString(index++, param);
      }
      try (ResultSet result = statement.executeQuery()) {
        int count = result.getMetaData().getColumnCount();
        while (result.next()) {
          String[] row = new String[count];
          for (int i = 0; i < count; i++) {
            row[i] = result.getString(i + 1);
          }
          rows.add(row);
        }
      }
    } catch (SQLException e) {
      // A failed read is only logged; the caller gets whatever rows were read.
      Log.debug("Could not read checks or comments: {}", e.getMessage());
      // Inside an open transaction, the failed read is rolled back so the aborted transaction does
      // not block later statements on this connection. With auto-commit there is nothing to undo.
      if (!autoCommit(connection)) {
        try {
          connection.rollback();
        } catch (SQLException ignored) {
          // Nothing left to do: the read was already abandoned.
        }
      }
    }
    return rows;
  }

  /** Unwraps {@code CHECK (...)} to the inner expression, or {@code null}. */
  protected static String unwrapCheck(String definition) {
    if (definition == null) {
      return null;
    }
    String text = definition.strip();
    // This is a case-insensitive test for the keyword, e.g. CHECK (a > 0) becomes (a > 0). Text
    // without it, such as checked_at > 0, is returned stripped.
    if (text.regionMatches(true, 0, "CHECK", 0, 5)
        && (text.length() == 5 || !Character.isJavaIdentifierPart(text.charAt(5)))) {
      text = text.substring(5).strip();
    }
    return text;
  }

  private static boolean autoCommit(Connection connection) {
    try {
      return connection.getAutoCommit();
    } catch (SQLException e) {
      return true; // unknown: assume nothing was buffered
    }
  }

  /** The catalog's checks and comments, case-insensitively, filled by {@link #readChecksAndComments}. */
  public static final class Details {
    /**
     * Keys are lowercased with Locale.ROOT so lookups fold case the same way under any default
     * locale.
     */
    private final Map<String, List<SchemaModel.Check>> checks = new LinkedHashMap<>();
    private final Map<String, String> comments = new LinkedHashMap<>();

    /** Records a check on {@code table}; ignored when the table or name is {@code null}. */
    public void addCheck(String table, String name, String expression) {
      if (table == null || name == null) {
        return;
      }
      // Repeated checks on a table are appended, not replaced. A null expression is stored as an
      // empty string.
      checks.computeIfAbsent(table.toLowerCase(Locale.ROOT), t -> new ArrayList<>())
          .add(new SchemaModel.Check(name, expression == null ? "" : expression.strip()));
    }

    /** Records a comment; {@code column} is {@code null} for the table itself. */
    public void addComment(String table, String column, String text) {
      if (table == null || text == null || text.isBlank()) {
        return;
      }
      // The key is table or table.column, e.g. (Orders, Id) becomes orders.id. A later comment for
      // the same key replaces the earlier one, and blank text is dropped.
      comments.put(table.toLowerCase(Locale.ROOT) + (column == null ? "" : "." + column.toLowerCase(Locale.ROOT)), text);
    }

    /** The checks on {@code table}, in catalog order. */
    public List<SchemaModel.Check> checks(String table) {
      // Returns an unmodifiable copy. An unknown table gives an empty list.
      return List.copyOf(checks.getOrDefault(table.toLowerCase(Locale.ROOT), List.of()));
    }

    /** The comment on {@code table} (or on {@code table.column}), or {@code null}. */
    public String comment(String table, String column) {
      return comments.get(table.toLowerCase(Locale.ROOT) + (column == null ? "" : "." + column.toLowerCase(Locale.ROOT)));
    }
  }
}
