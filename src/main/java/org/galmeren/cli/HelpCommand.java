/*
 * Prints help in one of three ways. With no topic, it prints a banner and every registered command
 * under its section. With a command's name, it prints that command's usage, description and
 * options. With repair, it prints a fixed explanation of failed, changed and missing migrations.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.util.List;

/** {@code galmeren help [<command> | repair]}: the commands by group, or one command's use. */
final class HelpCommand implements Command {

    /**
     * Printed as is for 'galmeren help repair'; repair is a help topic, not a command, which is
     * why it is checked before the command lookup.
     */
    private static final String REPAIR = """
            A migration needs attention when the history and the migration files disagree:
              FAILED   it failed part way. Fix the script; where the database doesn't undo DDL, undo
                       what ran of it by hand; then run 'galmeren migrate --resume' to run it again.
              CHANGED  its file changed after it was applied. Put the file back as it was, and
                       write the change as a new migration.
              MISSING  the history has it, but no file here does. Restore the file (or the Java
                       migration), or point --locations at it.
            Once the file is right, a row of the table galmeren_history that stays wrong can be
            deleted by hand; 'galmeren status' shows what is left.""";

    @Override
    public String name() {
        return "help";
    }

    @Override
    public Group group() {
        return Group.GETTING_STARTED;
    }

    @Override
    public String summary() {
        return "List the commands, or explain one";
    }

    @Override
    public String usage() {
        return "galmeren help [<command> | repair]";
    }

    @Override
    public String description() {
        return "Lists the commands by group, or shows one command's usage, what it does and its options.\n"
                + "'galmeren help repair' explains how to deal with failed, changed and missing migrations.";
    }

    @Override
    public List<String> options() {
        return List.of();
    }

    @Override
    public int run(CommandContext context) throws Exception {
        PrintStream out = context.out();
        List<String> positionals = context.args().positionals;
        // Only the first word after help is used; any further positionals are ignored.
        if (positionals.size() > 1) {
            String topic = positionals.get(1);
            if (topic.equals("repair")) {
                out.println(REPAIR);
                return ExitCode.OK;
            }
            // Names must match exactly, case included, and the first registered command with that
            // name is used.
            Command command = Main.COMMANDS.stream().filter(c -> c.name().equals(topic)).findFirst()
                    .orElseThrow(() -> new UsageException("There is no command '" + topic + "'.",
                            "Run 'galmeren help' for the commands."));
            out.println("Usage: " + command.usage() + "\n\n" + command.description());
            // The Options line appears only for commands that accept any.
            if (!command.options().isEmpty()) {
                out.println("\nOptions: " + String.join(" ", command.options()));
            }
            return ExitCode.OK;
        }
        out.println("Galmeren " + Version.current() + ": database schema migrations.");
        out.println("Usage: galmeren <command> [options], in the project's folder.");
        // Groups print in declaration order, and commands in their order in Main.COMMANDS; a group
        // with no commands still prints its title.
        for (Group group : Group.values()) {
            out.println("\n" + group.title + ":");
            Main.COMMANDS.stream().filter(c -> c.group() == group).forEach(
                    c -> out.println(String.format("  %-14s%s", c.name(), c.summary())));
        }
        out.println("\nRun 'galmeren help <command>' for a command's options.");
        return ExitCode.OK;
    }
}
