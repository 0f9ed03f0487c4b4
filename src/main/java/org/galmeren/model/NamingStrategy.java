/*
 * Lists the naming strategies by the id that configuration and the snapshot use, each with two
 * flags: whether names become snake case and whether join tables are named the Spring Boot way.
 */
package org.galmeren.model;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * How an ORM that takes a naming strategy (Hibernate 4) turns entity and property names into
 * table and column names. The id is what {@code galmeren.naming} and the snapshot name it by.
 */
public enum NamingStrategy {

    /** Hibernate's own default: the names as written, e.g. {@code OrderLine.unitPrice}. */
    HIBERNATE("hibernate", false, false),

    /** Snake case through Hibernate's ImprovedNamingStrategy: {@code order_line.unit_price}. */
    SNAKE_CASE("snake-case", true, false),

    /**
     * Spring Boot's strategy: snake case, with join tables named after the owning table and the
     * property rather than after both tables.
     */
    SPRING("spring", true, true);

    /**
     * of compares a normalized input to this id, so ids must stay lower case with '-' as
     * separator.
     */
    private final String id;
    private final boolean snakeCase;
    private final boolean springJoinTables;

    NamingStrategy(String id, boolean snakeCase, boolean springJoinTables) {
        this.id = id;
        this.snakeCase = snakeCase;
        this.springJoinTables = springJoinTables;
    }

    /** The name {@code galmeren.naming} and the snapshot use. */
    public String id() {
        return id;
    }

    /** Whether names become snake case. */
    public boolean snakeCase() {
        return snakeCase;
    }

    /** Whether join tables are named the Spring Boot way. */
    public boolean springJoinTables() {
        return springJoinTables;
    }

    /** The strategy with this id, in any case; '_' counts as '-'. */
    public static NamingStrategy of(String id) {
        // Trims, lowercases in the root locale and turns '_' into '-', so " Snake_Case " becomes
        // "snake-case" and finds SNAKE_CASE. An unknown id fails with a message listing
        // "hibernate, snake-case, spring".
        String wanted = id.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        return Arrays.stream(values()).filter(n -> n.id.equals(wanted)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown naming strategy '" + id + "'; use one of "
                        + Arrays.stream(values()).map(NamingStrategy::id).collect(Collectors.joining(", ")) + "."));
    }
}
