/*
 * Handles the rollback command. run checks its arguments, which are an optional count as the
 * second positional or --to with a migration, but never both. It then asks the project's Galmeren
 * for rollback or rollbackTo, records the undone migrations as the JSON result "rolledBack" and
 * prints them.
 */
package org.galmeren.cli;

import java.util.List;

/** {@code galmeren rollback [<count> | --to <migration>]} undoes the newest migrations. */
final class RollbackCommand implements Command {

    @Override
    public String name() {
        return "rollback";
    }

    @Override
    public Group group() {
        return Group.MIGRATING;
    }

    @Override
    public String summary() {
        return "Undo the newest migrations with their rollback scripts";
    }

    @Override
    public String usage() {
        return "galmeren rollback [<count> | --to <migration>]";
    }

    @Override
    public String description() {
        return """
                Undoes the newest applied migration, or the newest <count>, or every one applied
                after --to <migration>, newest first: each runs rollback/<its file name> beside the
                migrations (a Java migration its rollback) and leaves the history. Refused, with
                nothing undone, when one of them has no rollback script.""";
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public List<String> options() {
        return List.of("--to", "--json", "--env", "--schemas", "--lock-timeout", "--table-lock-timeout",
                "--url", "--user", "--password", "--password-file", "--locations", "--java-package", "--classpath",
                "--no-build", "--database");
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Args args = context.args();
        String to = args.option("--to");
        int count;
        try {
            // The count is read from the second positional and is 1 when none is given, so
            // "rollback 3" undoes three.
            count = args.positionals.size() > 1 ? Integer.parseInt(args.positionals.get(1)) : 1;
        } catch (NumberFormatException e) {
            // Text that is not a number, such as "rollback two", is reported together with the
            // usage.
            throw new UsageException("'" + args.positionals.get(1) + "' is not a number of migrations.",
                    "Usage: " + usage());
        }
        // Refuses a count below 1, more than one argument after the first, and a count given along
        // with --to. For example, "rollback 0" and "rollback 2 --to x" are both refused.
        if (count < 1 || args.positionals.size() > 2 || !Project.blank(to) && args.positionals.size() > 1) {
            throw new UsageException("Name how many migrations to undo, or the one to go back to.", "Usage: " + usage());
        }
        // A blank --to counts as absent. A given value is trimmed before it names the migration.
        List<String> undone = Project.blank(to) ? context.project().galmeren().rollback(count)
                : context.project().galmeren().rollbackTo(to.trim());
        context.result("rolledBack", undone);
        // An empty list means nothing was undone, and a different message is printed.
        context.out().println(undone.isEmpty() ? "Nothing to roll back."
                : "Rolled back " + String.join(", ", undone) + ".");
        return ExitCode.OK;
    }
}
