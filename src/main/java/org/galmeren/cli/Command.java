/*
 * Defines what each command-line command supplies. Its name, help group, summary, usage,
 * description and accepted options feed help and argument checking, and run does the work and
 * returns the exit code.
 */
package org.galmeren.cli;

import java.util.List;

/** One command of the command-line program, such as {@code galmeren migrate}. */
interface Command {

    /** The sections of the command list, in the order help shows them. */
    enum Group {
        /**
         * The declaration order is the order help prints the groups in.
         */
        GETTING_STARTED("Getting started"),
        MIGRATING("Migrating"),
        SAFETY("Safety"),
        MAINTENANCE("Maintenance");

        final String title;

        Group(String title) {
            this.title = title;
        }
    }

    /** The name that runs it: {@code galmeren <name>}. */
    String name();

    Group group();

    /** One line for the command list. */
    String summary();

    /** The command line, such as {@code galmeren rollback [--to <migration>]}. */
    String usage();

    /** What help says of it, under its usage. */
    String description();

    /** The options it takes; any other is refused. */
    List<String> options();

    /** Runs the command and returns the exit code. */
    int run(CommandContext context) throws Exception;

    /** Whether --json prints the result the command collects in its context, rather than its text. */
    default boolean jsonResult() {
        return false;
    }
}
