/*
 * Dispatches one command line. Args parses the words, the first positional picks a command from
 * COMMANDS, and every option is checked against that command's options. The command then runs with
 * a CommandContext over a new Project. A usage error is printed as its message and hint, or as a
 * JSON error object under --json. Any other exception is printed as a failure line, and both kinds
 * return ERROR.
 */
package org.galmeren.cli;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

/**
 * The command-line program: {@code galmeren <command> [options]}, run in the project's folder.
 * The Maven plugin calls {@link #run} in its own process.
 */
public final class Main {

    /** Every command, as help lists them within their groups. */
    static final List<Command> COMMANDS = List.of(new BaselineCommand(), new HelpCommand(), new ImportCommand(),
            new MigrateCommand(), new GenerateCommand(), new NewCommand(),
            new StatusCommand(), new RollbackCommand(), new DiffCommand(), new LintCommand(), new EnvironmentsCommand(),
            new BackupsCommand(), new CleanCommand(), new ReportCommand());

    private Main() {
    }

    public static void main(String[] args) {
        // Path.of("") is the working folder; Project makes it absolute.
        System.exit(run(Path.of(""), List.of(args), System.out, System.err));
    }

    /**
     * Runs one command in the project at {@code root}.
     *
     * @param words the command's name, its arguments and its options
     * @return the exit code: {@link ExitCode#OK}, {@link ExitCode#ERROR}, or another the command returns
     */
    public static int run(Path root, List<String> words, PrintStream out, PrintStream err) {
        // Read from the raw words before Args parses them, so every usage error caught below, even
        // one from parsing, follows --json.
        boolean json = words.contains("--json");
        try {
            Args args = new Args(words);
            if (args.positionals.isEmpty()) {
                throw new UsageException("Name a command: galmeren <command> [options].",
                        "Run 'galmeren help' for the commands.");
            }
            String name = args.positionals.get(0);
            Command command = COMMANDS.stream().filter(c -> c.name().equals(name)).findFirst()
                    .orElseThrow(() -> new UsageException("There is no command '" + name + "'.",
                            "Run 'galmeren help' for the commands."));
            for (String option : args.names()) {
                // -y is accepted wherever the command lists --yes.
                if (!command.options().contains(option.equals("-y") ? "--yes" : option)) {
                    throw new UsageException("galmeren " + name + " takes no option " + option + ".",
                            "Usage: " + command.usage());
                }
            }
            // Runs after the option check, so an unknown option is reported before a missing
            // option value.
            args.requireValues();
            // Under --json, the command's own text goes to standard error and its result to
            // standard output.
            boolean collected = json && command.jsonResult();
            CommandContext context = new CommandContext(new Project(root, args), args, collected ? err : out, err,
                    System.console() != null);
            int code = command.run(context);
            if (collected) {
                out.println(JsonOut.write(context.result()));
            }
            return code;
        } catch (UsageException e) {
            if (json) {
                out.println(JsonOut.write(JsonOut.object("error", e.getMessage(), "code", e.code(), "hint", e.hint())));
            } else {
                err.println(e.getMessage());
                if (e.hint() != null) {
                    err.println(e.hint());
                }
            }
            return ExitCode.ERROR;
        } catch (Exception e) {
            err.println("Failed: " + Errors.describe(e));
            return ExitCode.ERROR;
        }
    }
}
