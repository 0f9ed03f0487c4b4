/*
 * Splits the words of a command line into positionals and named options, so a command can read
 * values, test flags and check that every option that needs a value got one. All parsing happens
 * in the constructor; requireValues is meant to run afterwards, once the command has confirmed it
 * accepts the options given.
 */
package org.galmeren.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A command line: the positionals, the command's name first, and the options, written
 * {@code --name value} or {@code --name=value}. The flags take no value, so that in
 * {@code backups --drop 0005} the 0005 is a positional.
 */
final class Args {

    /** The options that take no value. */
    static final Set<String> FLAGS = Set.of("--drop", "--yes", "-y", "--dry-run", "--json", "--sql", "--resume",
            "--no-drift", "--no-build", "--keep-data", "--zero-downtime", "--release", "--rebuild-snapshot");

    /** The positionals; the command's name is the first. */
    final List<String> positionals = new ArrayList<>();

    /**
     * Keyed by the option as written, dashes included, in the order first given. A repeated option
     * keeps its first position but takes its last value, and null marks an option left without a
     * value.
     */
    private final Map<String, String> options = new LinkedHashMap<>();

    Args(List<String> words) {
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            int equals = word.indexOf('=');
            if (!word.startsWith("-") || word.equals("-")) {
                positionals.add(word);
            } else if (word.startsWith("--") && equals > 0) {
                options.put(word.substring(0, equals), word.substring(equals + 1));
            } else if (FLAGS.contains(word)) {
                options.put(word, "true");
            } else if (i + 1 < words.size() && !words.get(i + 1).startsWith("--")) {
                options.put(word, words.get(++i));
            } else {
                // Whether the command takes the option at all is asked first: see requireValues.
                options.put(word, null);
            }
        }
    }

    /**
     * @throws UsageException when an option that takes a value has none
     */
    void requireValues() {
        // Only the first option without a value is reported, in the order the options were given.
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (option.getValue() == null) {
                String word = option.getKey();
                throw new UsageException(word + " needs a value.", "Write it as " + word + " <value>.");
            }
        }
    }

    /** The names of the options given, in order. */
    List<String> names() {
        return List.copyOf(options.keySet());
    }

    /** The option's value, or null when it is not given. */
    String option(String name) {
        // Flags hold the text true internally but answer null here; flag() is how they are tested.
        return FLAGS.contains(name) ? null : options.get(name);
    }

    /** The option's value, or {@code fallback} when it is not given or blank. */
    String option(String name, String fallback) {
        String value = option(name);
        return Project.blank(value) ? fallback : value;
    }

    /** Whether any of the names is given. */
    boolean flag(String... names) {
        for (String name : names) {
            if (options.containsKey(name)) {
                return true;
            }
        }
        return false;
    }
}
