/*
 * Bundles everything a command runs with and collects its structured result. That covers the
 * project, the parsed arguments, the output and error streams, whether a terminal is attached, and
 * an ordered map that --json prints. Commands add to the result through result and resultList, ask
 * questions through confirm, and get runners configured from the project's settings.
 */
package org.galmeren.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galmeren.diff.DiffEngine;
import org.galmeren.runner.MigrationRunner;

/**
 * What a command runs with: the project, its command line, where its output goes, and the result
 * it collects for --json.
 */
final class CommandContext {

    private final Project project;
    private final Args args;
    private final PrintStream out;
    private final PrintStream err;
    private final boolean interactive;
    /**
     * Insertion-ordered, so JSON members come out in the order the command set them; setting a key
     * again replaces its value in place.
     */
    private final Map<String, Object> result = new LinkedHashMap<>();

    CommandContext(Project project, Args args, PrintStream out, PrintStream err, boolean interactive) {
        this.project = project;
        this.args = args;
        this.out = out;
        this.err = err;
        this.interactive = interactive;
    }

    Project project() {
        return project;
    }

    Args args() {
        return args;
    }

    /** The command's text; under --json it goes where it doesn't mix with the JSON. */
    PrintStream out() {
        return out;
    }

    PrintStream err() {
        return err;
    }

    /** Sets a member of the result. */
    void result(String key, Object value) {
        result.put(key, value);
    }

    /** The list member of the result, made the first time it is asked for. */
    @SuppressWarnings("unchecked")
    List<Object> resultList(String key) {
        // The key must hold a list or nothing yet, or the cast throws.
        return (List<Object>) result.computeIfAbsent(key, k -> new ArrayList<>());
    }

    Map<String, Object> result() {
        return result;
    }

    /** Whether someone at a terminal can answer a question. */
    boolean interactive() {
        return interactive;
    }

    /** Asks a yes/no question at the terminal; only yes counts. */
    boolean confirm(String question) throws IOException {
        out.print(question + " [y/N] ");
        out.flush();
        // Opens a fresh reader on standard input on each call; end of input gives null, which
        // counts as no.
        String answer = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset())).readLine();
        // Case and surrounding spaces are ignored, so ' Yes ' agrees, while 'yeah' or an empty
        // line declines.
        return answer != null && List.of("y", "yes").contains(answer.trim().toLowerCase(Locale.ROOT));
    }

    /** A runner with the project's lock timeouts and environment. */
    MigrationRunner migrationRunner() {
        return new MigrationRunner().withLockTimeout(project.lockTimeout())
                .withTableLockTimeout(project.tableLockTimeout()).withEnvironment(project.env());
    }

    DiffEngine diffEngine() {
        return new DiffEngine();
    }
}
