/*
 * Runs SqlLinter.lint over small scripts and compares each finding as code:statement:line. The
 * cases cover unparsable input, ignore directives, text that only looks like DDL, rules that
 * depend on the dialect, routines containing semicolons, and safe rewrites. Statements and lines
 * are both counted from 1.
 */
package org.galmeren.lint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules' edges: what trips them, what doesn't, and where findings point. */
class SqlLinterTest {

    /** Each finding as code:statement:line. */
    static List<String> lint(String sql, String dialect) {
        // Every case passes false as the last argument, and the findings keep the linter's order.
        return SqlLinter.lint("V1.sql", sql, dialect, false).stream()
                .map(f -> f.code() + ":" + f.statement() + ":" + f.line()).toList();
    }

    @Test
    void unparsableScriptGivesOnlyMx000AtTheOpeningLine() {
        assertEquals(List.of("MX000:2:3"), lint("DROP TABLE a;\nUPDATE b\nSET c = 'x;\nDELETE FROM d;", "postgresql"));
        // An unclosed block comment takes in the rest of the text, so the DROP inside it raises
        // nothing.
        assertEquals(List.of("MX000:1:1"), lint("/* never closed\nDROP TABLE a;", "mysql"));
    }

    @Test
    void ignoreSilencesTheNamedCodesOfTheNextStatementOnly() {
        String sql = "-- galmeren:lint-ignore MX009, MX010\nDELETE FROM a;\n"
                + "-- galmeren:lint-ignore MX010\nUPDATE b SET c = 1;\nDELETE FROM d;\n"
                + "DROP TABLE e -- galmeren:lint-ignore MX007\n";
        // The first ignore covers DELETE FROM a, and the UPDATE keeps MX009 because only MX010 was
        // named. The ignore that trails DROP TABLE e does not apply to that statement.
        assertEquals(List.of("MX009:2:4", "MX009:3:5", "MX007:4:6"), lint(sql, "postgresql"));
    }

    @Test
    void commentsLiteralsNewTablesAndWhereInSubqueriesTripNothing() {
        String sql = "-- UPDATE t SET a = 1;\nINSERT INTO t VALUES ('DROP TABLE x, TRUNCATE y', $$DELETE FROM z$$);\n"
                + "CREATE TABLE \"New\" (id int);\nCREATE INDEX n_id ON public.\"New\" (id);\n"
                + "ALTER TABLE \"New\" ADD COLUMN b int NOT NULL, ADD CONSTRAINT fk FOREIGN KEY (b) REFERENCES t (id);"
                + "\n"
                + "DELETE FROM t WHERE id IN (SELECT id FROM u);\nUPDATE t SET a = (SELECT 1 FROM u WHERE u.id = 2);";
        assertEquals(List.of("MX009:6:7"), lint(sql, "postgresql"));
        // In MySQL the backslash escapes the quote, so the semicolon stays inside the literal.
        assertEquals(List.of(), lint("INSERT INTO t VALUES ('it\\'s; DROP TABLE x')", "mysql"));
    }

    @Test
    void theDialectDecidesTheLockingAndTransactionRules() {
        String sql = "CREATE INDEX i ON t (a);\nALTER TABLE t ALTER COLUMN a SET NOT NULL;\nCREATE DATABASE x;\n"
                + "DROP INDEX i;\nCOMMIT;";
        assertEquals(List.of("MX001:1:1", "MX004:2:2", "MX012:3:3", "MX020:4:4", "MX018:5:5"), lint(sql, "postgresql"));
        // YugabyteDB builds indexes online and flags no locking DDL; MySQL's DDL commits on its own.
        assertEquals(List.of("MX018:5:5"), lint(sql, "yugabytedb"));
        assertEquals(List.of("MX018:5:5"), lint(sql, "mysql"));
        // The no-transaction directive clears both the concurrent index and the COMMIT.
        assertEquals(List.of(), lint("-- galmeren:no-transaction\nCREATE INDEX CONCURRENTLY i ON t (a);\nCOMMIT;",
                "postgresql"));
    }

    @Test
    void aRoutineCutAtItsSemicolonsIsOneFinding() {
        String routine = "CREATE PROCEDURE p()\nBEGIN\n  IF 1 = 1 THEN\n    DELETE FROM a;\n  END IF;\n"
                + "  SELECT CASE WHEN 1 THEN 2 END;\nEND;\nTRUNCATE b;";
        assertEquals(List.of("MX016:1:1", "MX010:5:8"), lint(routine, "mysql"));
        assertEquals(List.of(), lint("-- galmeren:no-split\n" + routine.replace("TRUNCATE b;", ""), "mysql"));
        assertEquals(List.of(), lint("CREATE FUNCTION f() RETURNS int AS $$ BEGIN DELETE FROM a; RETURN 1; END $$"
                + " LANGUAGE plpgsql;", "postgresql"));
    }

    @Test
    void safeRewritesKeepTheStatementsNames() {
        List<SqlLinter.Finding> findings = SqlLinter.lint("V1.sql", "CREATE UNIQUE INDEX IF NOT EXISTS i ON t (a);\n"
                + "ALTER TABLE s.t ADD CONSTRAINT u UNIQUE (a, b), ADD CHECK (a > 0), ADD COLUMN c int NOT NULL;",
                "postgresql", false);
        // Findings follow the clauses in order: the index, the unique constraint, the check, and
        // the NOT NULL column.
        assertEquals(List.of("MX001", "MX006", "MX014", "MX002"),
                findings.stream().map(SqlLinter.Finding::code).toList());
        assertEquals("CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS i ON t (a)", findings.get(0).safeSql());
        // The constraint becomes a concurrent unique index named u, which is then attached with
        // USING INDEX.
        assertEquals("CREATE UNIQUE INDEX CONCURRENTLY u ON s.t (a, b);\nALTER TABLE s.t ADD CONSTRAINT u UNIQUE"
                + " USING INDEX u", findings.get(1).safeSql());
        // An unnamed check can't be validated by name, so it has no rewrite.
        assertEquals(null, findings.get(2).safeSql());
        assertEquals(SqlLinter.Severity.ERROR, findings.get(3).severity());
    }
}
