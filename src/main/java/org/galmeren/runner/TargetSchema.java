package org.galmeren.runner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.galmeren.dialect.Dialect;
import org.galmeren.dialect.Dialects;

/** Which schema or database the migrations apply to. */
public final class TargetSchema {

    /** Names the schema a script targets. */
    public static final String PLACEHOLDER = "galmeren.schema";

    /**
     * The schema each connection has been told to name, where the dialect cannot switch schemas.
     *
     * <p>Weak, so a connection that goes away takes the entry with it.
     */
    private static final Map<Connection, String> NAMED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TargetSchema() {}

    /**
     * Makes the connection mean this schema from now on.
     *
     * <p>Where schemas are databases the catalog is set; where the dialect cannot switch schemas
     * the name is only remembered for the connection; otherwise {@link Connection#setSchema(String)}
     * is used, as it is for an unknown database.
     *
     * @throws IllegalArgumentException when the database has no schemas.
     */
    public static void use(Connection connection, String schema) throws SQLException {
        var dialect = dialect(connection);

        if (dialect == null) {
            // With no known dialect, the standard JDBC call is used.
            connection.setSchema(schema);
        } else if (dialect.schemasAreDatabases()) {
            // Here a schema is a database, so switching means changing the catalog.
            connection.setCatalog(schema);
        } else if (!dialect.hasSchemas()) {
            throw new IllegalArgumentException(
                    connection.getMetaData().getDatabaseProductName() + " has no schemas.");
        } else if (dialect.switchesSchemas()) {
            connection.setSchema(schema);
        } else {
            // Nothing is sent to the database. The name is only remembered, and table() later uses
            // it to qualify names.
            NAMED.put(connection, schema);
        }
    }

    /** What a connection has been told to name, or {@code null}. */
    static String named(Connection connection) {
        return NAMED.get(connection);
    }

    /**
     * What a connection is using now, whoever decided that.
     *
     * <p>Returns {@code null} when the database answers nothing or cannot be asked.
     */
    public static String current(Connection connection) {
        String named = named(connection);
        // A remembered name wins over whatever the database reports.
        if (named != null) {
            return named;
        }

        try {
            var dialect = dialect(connection);
            String current =
                    dialect != null && dialect.schemasAreDatabases()
                            ? connection.getCatalog()
                            : connection.getSchema();
            // A blank answer is returned as null, the same as no answer.
            return current == null || current.isBlank() ? null : current;
        } catch (SQLException | AbstractMethodError | UnsupportedOperationException e) {
            return null;
        }
    }

    /** Qualifies a table with the bracket-quoted schema the connection was told to name, if any. */
    static String table(Connection connection, String name) {
        var named = named(connection);
        // Only the schema is quoted, with any closing bracket doubled. For example, a]b and t give
        // [a]]b].t. The table name is used as given.
        return named == null ? name : "[" + named.replace("]", "]]") + "]." + name;
    }

    private static Dialect dialect(Connection connection) throws SQLException {
        // The dialect is looked up by product name on every call.
        return Dialects.forProduct(connection.getMetaData().getDatabaseProductName()).orElse(null);
    }
}
