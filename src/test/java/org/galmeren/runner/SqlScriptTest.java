/*
 * Covers how SqlScript splits scripts into statements, reads galmeren: directives, fills
 * placeholders and spots transaction control. Also covers how MigrationRunner orders migration
 * filenames, and how the lock timeouts parse and print back.
 */
package org.galmeren.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlScriptTest {

    @Test
    void splitsAtSemicolonsOutsideQuotesCommentsAndDollarQuotes() {
        // The script puts a semicolon inside each construct that must not split it. These are
        // single quotes, double quotes, a doubled quote, a block comment, a dollar-quoted body and
        // a backslash-escaped quote; it ends with a line comment that holds only a semicolon.
        String sql = "-- galmeren:no-transaction\nINSERT INTO t VALUES ('a;b', \"c;d\", 'it''s');\n"
                + "/* ; */ CREATE FUNCTION f() RETURNS int AS $body$ SELECT 1; $body$ LANGUAGE sql;\n"
                + "SELECT 'x\\';' ; -- only a comment ;\n";
        // The leading directive comment stays with the first statement and the separating
        // semicolons are dropped. The space before the last one is trimmed too, and the trailing
        // comment alone yields no statement.
        assertEquals(List.of("-- galmeren:no-transaction\nINSERT INTO t VALUES ('a;b', \"c;d\", 'it''s')",
                "/* ; */ CREATE FUNCTION f() RETURNS int AS $body$ SELECT 1; $body$ LANGUAGE sql", "SELECT 'x\\';'"),
                SqlScript.split(sql, true));
        // Without backslash escapes the quote ends at the backslash, and the last one is never closed.
        assertThrows(IllegalArgumentException.class, () -> SqlScript.split(sql, false));
        IllegalArgumentException open = assertThrows(IllegalArgumentException.class,
                () -> SqlScript.split("SELECT 1;\nSELECT 'x", false));
        // The unclosed quote starts on the second line of the script, and the message has to name
        // that line.
        assertTrue(open.getMessage().contains("line 2"), open.getMessage());
        assertThrows(IllegalArgumentException.class, () -> SqlScript.split("SELECT 1 /* x", false));
    }

    @Test
    void directivesPlaceholdersAndTransactionControl() {
        // Directives are found after leading spaces and extra spaces after the dashes.
        String sql = "  --  galmeren:env dev, test\n-- galmeren:no-transactional\nSELECT ${a}, ${b}";
        assertTrue(SqlScript.hasDirective(sql, "env"));
        // "no-transactional" must not count as "no-transaction", so a directive name only matches
        // as a whole word.
        assertFalse(SqlScript.hasDirective(sql, "no-transaction"));
        assertFalse(SqlScript.hasDirective(null, "no-split"));
        // The value is the rest of the directive's line after its name.
        assertEquals("dev, test", SqlScript.directive(sql, "env"));
        // The value is inserted literally: "$1\" is not read as a group reference or an escape,
        // and ${b}, which has no value, stays in place.
        assertTrue(SqlScript.substitute(sql, Map.of("a", "$1\\")).endsWith("SELECT $1\\, ${b}"));
        // COMMIT is still found when a comment line comes before it in the statement.
        assertTrue(SqlScript.hasTransactionControl(List.of("CREATE TABLE t (a int)", "-- note\nCOMMIT")));
        // A word that only begins with END, such as ENDPOINT, is not transaction control.
        assertFalse(SqlScript.hasTransactionControl(List.of("UPDATE t SET a = 1", "ENDPOINT")));
    }

    @Test
    void migrationNamesCompareByNumberWithOrWithoutVAndExtension() {
        List<String> names = List.of("R__seed.sql", "V10__c.sql", "V2__b", "0007_a.sql", "V7__b.sql", "V1__a.sql");
        // Versions compare as numbers, so V2 comes before V10. The leading zeros and missing V of
        // 0007_a.sql still read as 7, and the repeatable R__ script sorts after every versioned
        // one.
        assertEquals(List.of("V1__a.sql", "V2__b", "0007_a.sql", "V7__b.sql", "V10__c.sql", "R__seed.sql"),
                names.stream().sorted(MigrationRunner::compareMigrationFilenames).toList());
        // The .sql extension is ignored, so these two names tie.
        assertEquals(0, MigrationRunner.compareMigrationFilenames("V3__x", "V3__x.sql"));
    }

    @Test
    void timeoutsReadAndReadBack() {
        assertEquals(Duration.ofMillis(500), DatabaseMigrationLock.parseTimeout("500ms"));
        // Zero may go without a unit.
        assertEquals(Duration.ZERO, DatabaseMigrationLock.parseTimeout("0"));
        // Case and surrounding spaces are tolerated on parsing, and describe writes the value back
        // in a unit that keeps it whole: 90 seconds stays 90s rather than becoming minutes.
        assertEquals("2m", DatabaseMigrationLock.describe(DatabaseMigrationLock.parseTimeout(" 2M ")));
        assertEquals("90s", DatabaseMigrationLock.describe(Duration.ofSeconds(90)));
        // Any other number without a unit is rejected.
        assertThrows(IllegalArgumentException.class, () -> DatabaseMigrationLock.parseTimeout("30"));
        assertThrows(IllegalArgumentException.class, () -> TableLockTimeout.parse("soon"));
    }
}
