/*
 * Holds one instance of each dialect in a fixed order and answers lookups by live connection,
 * product name, id or alias, and JDBC URL. Every lookup walks the same list and takes the first
 * dialect that accepts, so when two dialects would both accept an input the one listed earlier
 * wins. Each lookup answers an empty Optional when none accepts.
 */
package org.galmeren.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Every dialect Galmeren has, and the lookups that pick one. */
public final class Dialects {

    /**
     * Order decides ties: PostgreSQL precedes Yugabyte and MySQL precedes TiDB, so an earlier
     * dialect has to refuse what a later one should take, as MySqlDialect refuses TiDB
     * connections.
     */
    private static final List<Dialect> ALL = List.of(new PostgresDialect(), new YugabyteDialect(),
            new MySqlDialect(), new TidbDialect(), new DerbyDialect(), new HsqldbDialect());

    private Dialects() {}

    public static List<Dialect> all() {
        return ALL;
    }

    /** The dialect that takes this live connection. */
    public static Optional<Dialect> forConnection(Connection connection) throws SQLException {
        for (Dialect dialect : ALL) {
            if (dialect.acceptsConnection(connection)) {
                return Optional.of(dialect);
            }
        }
        return Optional.empty();
    }

    /** The dialect for a JDBC {@code DatabaseProductName}, in any case; empty for null. */
    public static Optional<Dialect> forProduct(String productName) {
        if (productName == null) {
            return Optional.empty();
        }
        // Lowercased once here, so every acceptsProduct call receives a lowercase name.
        String name = productName.toLowerCase(Locale.ROOT);
        return ALL.stream().filter(d -> d.acceptsProduct(name)).findFirst();
    }

    /** The dialect with this id or alias, in any case. */
    public static Optional<Dialect> forId(String id) {
        // The id must not be null, because the alias test calls equalsIgnoreCase on it through the
        // bound method reference.
        return ALL.stream().filter(d -> d.id().equalsIgnoreCase(id)
                || d.aliases().stream().anyMatch(id::equalsIgnoreCase)).findFirst();
    }

    /** The dialect whose JDBC URLs look like this one. */
    public static Optional<Dialect> forUrl(String jdbcUrl) {
        return ALL.stream().filter(d -> d.acceptsUrl(jdbcUrl)).findFirst();
    }
}
