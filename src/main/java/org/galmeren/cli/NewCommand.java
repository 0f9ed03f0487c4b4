/*
 * Implements new. It checks the name, numbers the file one above the highest existing migration
 * number, and names it through GenerateCommand.baseName. It then writes a placeholder migration in
 * the first migration folder and a rollback of the same file name under its rollback folder. Both
 * paths go to the text output and to the "file" and "rollback" results.
 */
package org.galmeren.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * {@code galmeren new <name>} writes the next numbered migration and its rollback, named as
 * {@code generate} names its migrations, both for the user to fill.
 */
final class NewCommand implements Command {

    @Override
    public String name() {
        return "new";
    }

    @Override
    public Group group() {
        return Group.MIGRATING;
    }

    @Override
    public String summary() {
        return "Write an empty migration and its rollback, to fill by hand";
    }

    @Override
    public String usage() {
        return "galmeren new <name>";
    }

    @Override
    public String description() {
        return """
                Writes the next migration, 0001_<name>.sql on, with rollback/<the same name>: write
                the change into the first and what undoes it into the second. For what the entities
                don't describe, such as data, or for changes made by hand.""";
    }

    @Override
    public boolean jsonResult() {
        return true;
    }

    @Override
    public List<String> options() {
        return List.of("--json", "--locations", "--database");
    }

    @Override
    public int run(CommandContext context) throws Exception {
        Project project = context.project();
        List<String> positionals = context.args().positionals;
        // Exactly the command and one name are accepted; extra words are refused rather than
        // joined into the name.
        if (positionals.size() != 2) {
            throw new UsageException("Name the migration.", "Usage: " + usage());
        }
        // The name is checked before any number is taken or any file is written.
        Names.check(positionals.get(1), "The migration", "the command line");
        // %04d pads to four digits, so a next number of 7 gives "0007", while 12345 keeps all five
        // digits.
        String fileName = GenerateCommand.baseName(String.format(Locale.ROOT, "%04d", project.nextNumber()),
                positionals.get(1)) + ".sql";
        Path migration = project.migrations().resolve(fileName);
        Path rollback = project.migrations().resolve("rollback").resolve(fileName);
        // Creating the rollback folder also creates the migration folder above it, so the first
        // write finds its folder.
        Files.createDirectories(rollback.getParent());
        Files.writeString(migration, "-- Write the migration's statements here.\n");
        Files.writeString(rollback, "-- Rollback for " + fileName + ". 'galmeren rollback' runs it.\n"
                + "-- Write the statements that undo the migration here.\n");
        context.out().println("Wrote " + project.display(migration) + " and " + project.display(rollback)
                + ": fill them in.");
        context.result("file", project.display(migration));
        context.result("rollback", project.display(rollback));
        return ExitCode.OK;
    }
}
