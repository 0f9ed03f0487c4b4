/*
 * Tells CockroachDB apart from PostgreSQL on a live connection: a product name naming it settles
 * the answer, a PostgreSQL-reporting server is asked for its version string, and any other or null
 * product name answers false.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * CockroachDB, which speaks PostgreSQL's protocol and reports itself as PostgreSQL. Galmeren has
 * no dialect for it; this tells it apart so that {@link PostgresDialect} refuses it.
 */
final class CockroachDialect {

    private CockroachDialect() {}

    /**
     * A product name containing "cockroach" settles it without a query; a server reporting
     * PostgreSQL is CockroachDB when its version() names it. Query errors propagate.
     */
    static boolean isCockroach(Connection connection) throws SQLException {
        var product = connection.getMetaData().getDatabaseProductName();
        if (product == null) {
            return false;
        }
        // The root locale keeps the lowercasing independent of the default locale, so the
        // "cockroach" and "postgres" matches behave the same everywhere.
        var name = product.toLowerCase(Locale.ROOT);
        if (name.contains("cockroach")) {
            return true;
        }
        if (name.contains("postgres")) {
            try (var statement = connection.createStatement();
                    var result = statement.executeQuery("SELECT version()")) {
                // No row or a null version answers false; this match is case-sensitive, unlike the
                // product-name match above.
                return result.next() && result.getString(1) != null && result.getString(1).contains("CockroachDB");
            }
        }
        return false;
    }
}
