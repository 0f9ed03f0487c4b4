/*
 * Implements the import command. It takes exactly one tool name and asks ImportLeftovers for what
 * that tool left under the project's root. Each leftover is printed as a line of text and added as
 * an object to the "leftovers" result list in the same pass, so plain output and --json output
 * always hold the same entries. It only reads, and it exits OK whether or not anything is found.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

import org.galmeren.cli.ImportLeftovers.Leftover;

/**
 * {@code galmeren import <tool>} lists what another migration tool left in the project's build
 * files, with what to do about each.
 */
final class ImportCommand implements Command {

    @Override
    public String name() {
        return "import";
    }

    @Override
    public Group group() {
        return Group.GETTING_STARTED;
    }

    @Override
    public String summary() {
        return "List what Flyway or Liquibase left in the build files";
    }

    @Override
    public String usage() {
        return "galmeren import <flyway|liquibase> [--json]";
    }

    @Override
    public String description() {
        return """
                Reads the project's build files (pom.xml, build.gradle, version catalogs and
                application settings) and lists each dependency, plugin and setting of the tool the
                project moves from, as file:line: what: what to do about it. Changes nothing.""";
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public List<String> options() {
        return List.of("--json");
    }

    @Override
    public int run(CommandContext context) throws Exception {
        List<String> positionals = context.args().positionals;
        // Positional 0 is the command name, so exactly the tool's name must follow it.
        if (positionals.size() != 2 || Project.blank(positionals.get(1))) {
            throw new UsageException("Name the migration tool the project moves from.", "Usage: " + usage());
        }
        // Lower-cased with the root locale, so "Flyway" and "FLYWAY" both reach ImportLeftovers as
        // "flyway" on any machine locale.
        String tool = positionals.get(1).toLowerCase(Locale.ROOT);
        PrintStream out = context.out();
        List<Leftover> leftovers = ImportLeftovers.find(context.project().root(), tool);
        // The list is asked for before the loop, so the result still holds an empty "leftovers"
        // list when nothing is found.
        List<Object> result = context.resultList("leftovers");
        for (Leftover leftover : leftovers) {
            out.println(leftover);
            result.add(JsonOut.object("file", leftover.file(), "line", leftover.line(), "what", leftover.what(),
                    "action", leftover.action()));
        }
        if (leftovers.isEmpty()) {
            out.println("No " + tool + " leftovers in the build files.");
        }
        return ExitCode.OK;
    }
}
