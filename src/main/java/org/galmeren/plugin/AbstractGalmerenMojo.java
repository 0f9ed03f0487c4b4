/*
 * Turns a Maven goal into one in-process run of the Galmeren command line. A subclass names the
 * command and adds its arguments; execute() appends the class path and --no-build and runs Main.
 * Standard output reaches the info log line by line, while error output is collected and becomes
 * warnings on success or the failure message otherwise. Exit codes 0 and 2 pass; any other code
 * fails the build.
 */
package org.galmeren.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;
import org.galmeren.cli.Main;

/**
 * A goal that runs one Galmeren command on the project, in Maven's own process: the command's
 * name, the arguments the goal adds, the project's runtime class path as {@code --classpath} and
 * {@code --no-build}, since Maven has built the project already. The database and the other
 * settings come as for the command line: {@code -Dgalmeren.url=...} and the other
 * {@code galmeren.*} properties, {@code GALMEREN_*} variables or the project's
 * {@code application.properties}.
 */
public abstract class AbstractGalmerenMojo extends AbstractMojo {

    /** The command's exit code when it found changes, such as schemas that differ. */
    private static final int CHANGES_DETECTED = 2;

    /** The base directory of the project the goal runs on. */
    @Parameter(defaultValue = "${project.basedir}", readonly = true, required = true)
    private File basedir;

    /** The project's runtime class path: its classes, its JDBC driver and its ORM. */
    @Parameter(defaultValue = "${project.runtimeClasspathElements}", readonly = true, required = true)
    private List<String> classpathElements;

    /** The name of the command the goal runs. */
    protected abstract String command();

    /** Adds the command's arguments after its name; none by default. */
    protected void addArguments(final List<String> args) {
    }

    /** Adds the flag {@code name} when {@code value} is true. */
    protected static void flag(final List<String> args, final String name, final boolean value) {
        if (value) {
            args.add(name);
        }
    }

    /** Adds the option {@code name} with its value; nothing when the value is null or blank. */
    protected static void option(final List<String> args, final String name, final String value) {
        // A blank value drops the option name too, so an unset Maven parameter leaves the option
        // out rather than passing an empty value.
        if (value != null && !value.isBlank()) {
            args.add(name);
            args.add(value);
        }
    }

    /**
     * Runs the command. Its output goes to the goal's log; an error, usage errors included, fails
     * the build with the command's message, while changes found (exit code 2) only are reported.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        final List<String> args = new ArrayList<>();
        // The command name comes first and the subclass's arguments next, and both are logged
        // before the long class path is appended.
        args.add(command());
        addArguments(args);
        getLog().info("galmeren " + String.join(" ", printable(args)));
        args.add("--classpath");
        // The runtime elements are joined with the platform's path separator, as --classpath
        // expects a single argument.
        args.add(String.join(File.pathSeparator, classpathElements));
        args.add("--no-build");
        final List<String> errors = new ArrayList<>();
        final int code;
        // Closing both streams before the exit code is checked flushes any unfinished last line
        // into the log or the error list.
        try (PrintStream out = lines(getLog()::info); PrintStream err = lines(errors::add)) {
            code = Main.run(basedir.toPath(), args, out, err);
        }
        if (code == 0 || code == CHANGES_DETECTED) {
            // On success, error output is still shown as warnings, so nothing the command printed
            // there is lost.
            errors.forEach(getLog()::warn);
            if (code == CHANGES_DETECTED) {
                getLog().info("galmeren " + command() + " found changes (exit code 2).");
            }
            return;
        }
        // With no error output the message falls back to the exit code, as in "galmeren <command>
        // failed (exit code 1).".
        throw new MojoFailureException(errors.isEmpty()
                ? "galmeren " + command() + " failed (exit code " + code + ")."
                : String.join(System.lineSeparator(), errors));
    }

    /** The arguments as the log shows them: passwords in URLs and password options masked. */
    private static List<String> printable(final List<String> args) {
        final List<String> shown = new ArrayList<>();
        for (final String arg : args) {
            // An argument is masked when the shown entry before it ends in password, such as the
            // value after a password option; every other argument goes through
            // RuntimeJdbc.sanitizeUrl.
            final boolean secret = !shown.isEmpty() && shown.get(shown.size() - 1).endsWith("password");
            shown.add(secret ? "***" : RuntimeJdbc.sanitizeUrl(arg));
        }
        return shown;
    }

    /** A stream that hands each line written to it to {@code sink}, and a line begun when flushed or closed. */
    private static PrintStream lines(final Consumer<String> sink) {
        final OutputStream lines = new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(final int b) {
                // Bytes are buffered and decoded per line in UTF-8, so a multi-byte character
                // split across writes still decodes whole.
                if (b == '\n') {
                    flushLine();
                } else {
                    line.write(b);
                }
            }

            /** Passes on a line begun, such as a question that waits for its answer. */
            @Override
            public void flush() {
                if (line.size() > 0) {
                    flushLine();
                }
            }

            @Override
            public void close() {
                flush();
            }

            private void flushLine() {
                // A trailing carriage return is stripped, so CRLF line endings leave no \r in log
                // lines.
                sink.accept(line.toString(StandardCharsets.UTF_8).replaceFirst("\r$", ""));
                line.reset();
            }
        };
        // With autoflush, PrintStream flushes after every println and every byte-array write. Text
        // printed without a newline, such as a prompt, therefore reaches the sink at once.
        return new PrintStream(lines, true, StandardCharsets.UTF_8);
    }
}
