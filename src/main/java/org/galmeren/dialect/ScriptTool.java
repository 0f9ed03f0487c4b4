package org.galmeren.dialect;

/** A SQL-script execution client and the framing its scripts need. */
public interface ScriptTool {
  /** The neutral tool for vendors without a dedicated one. */
  ScriptTool GENERIC = new ScriptTool() {};

  /** The shell command that applies the script. */
  default String runCommand() {
    // This is prose, not a runnable command; only the stop-at-first-error rule is stated.
    return "your database's SQL tool, stopping at the first error";
  }

  /** Whether the script is wrapped in a transaction. */
  default boolean transactions() {
    return true;
  }

  /** Opens the script's transaction. */
  default String begin() {
    return "BEGIN;\n";
  }

  /** Closes the transaction opened by {@link #begin}. */
  default String commit() {
    return "COMMIT;\n";
  }

  /** The engine line at the very top of a script. */
  default String start() {
    return "";
  }

  /** The engine line closing a script. */
  default String end() {
    return "";
  }

  /** Text emitted after each migration's section. */
  default String afterEachMigration() {
    return "";
  }

  /** The statement selecting {@code schema} for unqualified names. */
  default String useSchema(String schema) {
    // PLAIN_LOWER is used, so a schema name with uppercase letters is quoted to keep its case.
    return "SET search_path TO " + ScriptNames.schema(schema, ScriptNames.PLAIN_LOWER, '"');
  }

  /** Terminates one statement with a semicolon, unless it already ends with one. */
  default String terminate(String statement, boolean procedural) {
    // The procedural flag is ignored here. An existing trailing semicolon is not doubled.
    return statement.endsWith(";") ? statement + "\n" : statement + ";\n";
  }
}
