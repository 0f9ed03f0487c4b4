package org.galmeren.ops;

/**
 * Raw SQL; {@code reversible} tells whether the statement may be reversed.
 */
public record RunSql(String sql, boolean reversible) implements Operation {
    /**
     * kind() stays run_sql whether or not the statement is reversible.
     */
    @Override
    public String kind() {
        return "run_sql";
    }
}
