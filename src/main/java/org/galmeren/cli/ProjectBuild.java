/*
 * Works out the project's class path for the commands. It finds the build tool from the build
 * files, then gets the dependency jars: from a cache in the state folder that is keyed by a digest
 * of the build files, or else by running Maven. The project's classes come from QuickCompile's
 * copy when it can give one, or else from a full compile by the build tool. run starts the
 * project's wrapper, or the tool found on the PATH, and raises a UsageException holding the tail
 * of the output when the build fails. The dependencies are fetched before the classes because
 * QuickCompile needs them.
 */
package org.galmeren.cli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.galmeren.util.Log;

/**
 * The project's class path as its build gives it: the dependencies' jars that the build tool names,
 * and the project's compiled classes, taken from {@link QuickCompile}'s copy when it has an
 * up-to-date one and from the build tool's own output otherwise.
 */
final class ProjectBuild {

    /** The build tools whose projects Galmeren can build. */
    enum Tool {
        MAVEN, GRADLE
    }

    /**
     * The dependencies' jars as the build tool last named them, in the state folder: the build-file
     * digest line, then one path a line.
     */
    private static final String DEPENDENCIES_FILE = "dependencies.txt";

    // Where Maven writes the class path before it is read into DEPENDENCIES_FILE.
    private static final String DEPENDENCIES_OUTPUT = "dependencies.tmp";

    /** This line holds the digest of the build files the dependencies were asked for. */
    private static final String BUILD_PREFIX = "# build ";

    /**
     * The order and the names feed buildFilesDigest. A file's name goes into the digest with its
     * content, so the same text moved from pom.xml into build.gradle still changes the digest.
     */
    private static final List<String> BUILD_FILES = List.of("pom.xml", "build.gradle", "build.gradle.kts");

    /** Every file under this folder is a source, as QuickCompile expects. */
    private static final String SOURCES = "src/main/java/";

    // Maven copies the resources into target/classes; Gradle keeps them apart.
    private static final String GRADLE_RESOURCES = "build/resources/main";

    // How many lines of a failed build's output the failure shows.
    private static final int TAIL_LINES = 20;

    /**
     * Picks the .cmd and .bat launchers in run, since Windows can't start the bare mvn or gradle
     * scripts.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    private ProjectBuild() {
    }

    /** A fresh SHA-256 digest. */
    static MessageDigest sha256() {
        // Each caller gets its own instance. A MessageDigest keeps state between update calls, so
        // sharing one would mix two digests together.
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }

    /**
     * The project's class path entries: its compiled classes first when {@code classes} is set,
     * then its dependencies' jars.
     *
     * @param root    the project folder
     * @param state   the state folder, where the dependencies and QuickCompile's copy are kept
     * @param classes whether the project's own classes are wanted too
     * @param build   whether the build tool may run; without it only what is already there is used
     */
    static List<Path> classpath(Path root, Path state, boolean classes, boolean build) throws Exception {
        // The project's own folders go in before the jars, so its classes are found first on the
        // class path.
        List<Path> entries = new ArrayList<>();
        Tool tool = tool(root);
        // Without a build file no dependencies are asked for. Any of Maven's or Gradle's class
        // folders that exist are used, in that order.
        if (tool == null) {
            // Nothing to build: only a class folder that is already there.
            if (classes) {
                ProjectContext.CLASS_DIRECTORIES.stream()
                        .map(root::resolve)
                        .filter(Files::isDirectory)
                        .forEach(entries::add);
            }
            return entries;
        }
        if (build) {
            // The folder is created only when building, because only then are the dependency cache
            // and QuickCompile's copy written. Without build, nothing is written.
            Files.createDirectories(state);
        }
        List<Path> dependencies = dependencies(root, state, tool, build);
        if (classes) {
            // The build tool's own output folder is the default. It stays in use without build,
            // and after a full build has run.
            Path output = root.resolve(QuickCompile.outputDirectory(tool));
            if (build) {
                Map<String, Long> sources = sources(root);
                QuickCompile quick = new QuickCompile(root, state);
                // The copy holds the resources of the output folder too, so it replaces it whole.
                Path copy = quick.classes(tool, sources, stamp(sources), dependencies);
                // A null copy means QuickCompile has no up-to-date copy. The tool then compiles
                // the whole project, and QuickCompile is told which sources that build saw.
                if (copy != null) {
                    output = copy;
                } else {
                    run(root, tool, tool == Tool.MAVEN
                            ? List.of("-q", "-DskipTests", "compile") : List.of("-q", "classes"));
                    quick.recordBuild(tool, sources);
                }
            }
            // The folder can be missing, for example without build on a project that was never
            // compiled. It is then left out and no error is raised.
            if (Files.isDirectory(output)) {
                entries.add(output);
            }
            Path resources = root.resolve(GRADLE_RESOURCES);
            // Gradle writes resources to their own folder, so it is added right after the classes.
            // Maven's resources already sit in the class folder.
            if (tool == Tool.GRADLE && Files.isDirectory(resources)) {
                entries.add(resources);
            }
        }
        entries.addAll(dependencies);
        return entries;
    }

    /** The project's build tool, or {@code null} when it has no build file. */
    private static Tool tool(Path root) {
        if (Files.isRegularFile(root.resolve("pom.xml"))) {
            return Tool.MAVEN;
        }
        if (Files.isRegularFile(root.resolve("build.gradle"))
                || Files.isRegularFile(root.resolve("build.gradle.kts"))) {
            return Tool.GRADLE;
        }
        return null;
    }

    /**
     * The dependencies' jars: the cached list while the build files are unchanged, else asked of
     * the build tool. Without {@code build}, the cached list whatever the build files say.
     */
    private static List<Path> dependencies(Path root, Path state, Tool tool, boolean build) throws Exception {
        Path cache = state.resolve(DEPENDENCIES_FILE);
        // No cache file gives null, which is kept apart from an empty one.
        List<String> cached = Files.isRegularFile(cache) ? Files.readAllLines(cache, StandardCharsets.UTF_8) : null;
        String digest = BUILD_PREFIX + buildFilesDigest(root);
        // With build, the cache is used only if its first line matches the current digest, for
        // example "# build " followed by the same hex. Without build, any cache is used even when
        // the build files have changed, and a missing cache gives no jars.
        if (!build || cached != null && !cached.isEmpty() && cached.get(0).equals(digest)) {
            // Blank lines and the digest line are dropped, so only jar paths remain.
            return cached == null ? List.of() : cached.stream()
                    .filter(line -> !line.isEmpty() && !line.startsWith(BUILD_PREFIX))
                    .map(Path::of)
                    .toList();
        }
        // Reached only when building with a missing or outdated cache. A cache that is still valid
        // lets Gradle projects through.
        if (tool == Tool.GRADLE) {
            // Gradle prints the dependencies' coordinates, but no task it has without a plugin
            // prints their files.
            throw new UsageException("Galmeren can't ask Gradle for the project's dependencies.",
                    "Pass the class path with --classpath, for example what a task printing"
                            + " sourceSets.main.runtimeClasspath.asPath shows.");
        }
        Path output = state.resolve(DEPENDENCIES_OUTPUT);
        // A file left by an earlier run is removed first, so that it can't be read as this run's
        // answer when Maven writes nothing.
        Files.deleteIfExists(output);
        run(root, tool, List.of("-q", "dependency:build-classpath", "-Dmdep.outputFile=" + output));
        // Maven writes no file, or an empty one, when there are no dependencies.
        String text = Files.isRegularFile(output) ? Files.readString(output, StandardCharsets.UTF_8).trim() : "";
        Files.deleteIfExists(output);
        // The text is split on the platform's path separator. Empty text splits into one blank
        // entry, which the filter drops, giving no jars.
        List<String> jars = Arrays.stream(text.split(File.pathSeparator)).filter(jar -> !jar.isBlank()).toList();
        List<String> lines = new ArrayList<>();
        lines.add(digest);
        lines.addAll(jars);
        // The digest is written as the first line, so the next call with unchanged build files
        // skips Maven.
        Files.write(cache, lines, StandardCharsets.UTF_8);
        return jars.stream().map(Path::of).toList();
    }

    /** A digest of the names and contents of the build files that are there. */
    private static String buildFilesDigest(Path root) throws IOException {
        MessageDigest digest = sha256();
        for (String file : BUILD_FILES) {
            Path path = root.resolve(file);
            if (Files.isRegularFile(path)) {
                // Missing build files add nothing. This method is reached only when tool found at
                // least one build file, so the digest always covers something.
                digest.update((file + "\n").getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(path));
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Every file under src/main/java/, as a project-relative path with '/' separators, and its
     * modification time. The resources come from the build output, as QuickCompile copies them.
     */
    private static Map<String, Long> sources(Path root) throws IOException {
        // The TreeMap keeps the paths sorted, so stamp hashes them in the same order whatever
        // order the walk returns them in.
        Map<String, Long> sources = new TreeMap<>();
        Path folder = root.resolve(SOURCES);
        if (!Files.isDirectory(folder)) {
            return sources;
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                // Keys are relative to the project root with '/' separators, for example
                // "src/main/java/a/B.java", so they are the same on Windows.
                sources.put(root.relativize(file).toString().replace(File.separatorChar, '/'),
                        Files.getLastModifiedTime(file).toMillis());
            }
        }
        return sources;
    }

    /** A digest of the sources and their times, in path order. */
    private static String stamp(Map<String, Long> sources) {
        MessageDigest digest = sha256();
        // Each file adds a line such as "42\tsrc/main/java/A.java\n". A changed time, or an added
        // or removed file, changes the stamp.
        sources.forEach((file, time) -> digest.update((time + "\t" + file + "\n").getBytes(StandardCharsets.UTF_8)));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Runs the build tool in the project folder. Its output goes to the debug log, or into the
     * failure when it fails.
     */
    private static void run(Path root, Tool tool, List<String> arguments) throws Exception {
        String name = tool == Tool.MAVEN ? "mvn" : "gradle";
        String wrapper = tool == Tool.MAVEN ? "mvnw" : "gradlew";
        // Maven's launchers end in .cmd and Gradle's in .bat, for both the wrapper and the tool
        // found on the PATH.
        if (WINDOWS) {
            name += tool == Tool.MAVEN ? ".cmd" : ".bat";
            wrapper += tool == Tool.MAVEN ? ".cmd" : ".bat";
        }
        // The project's wrapper pins the version the project builds with.
        Path executable = root.resolve(wrapper);
        String shown = "./" + wrapper;
        // The wrapper is used whenever it is a regular file. Only without one is the PATH
        // searched.
        if (!Files.isRegularFile(executable)) {
            executable = onPath(name);
            shown = name;
            if (executable == null) {
                throw new UsageException((tool == Tool.MAVEN ? "Maven" : "Gradle") + " was not found: there is no "
                        + name + " on the PATH and no " + wrapper + " in the project.",
                        "Install it, or pass the class path with --classpath.");
            }
        }
        List<String> command = new ArrayList<>();
        // An absolute path, so the command names the same file whatever the working folder is.
        command.add(executable.toAbsolutePath().toString());
        // Batch mode keeps Maven's output free of colours and progress.
        if (tool == Tool.MAVEN) {
            command.add("-B");
        }
        command.addAll(arguments);
        // shown is what the user sees in the log and in errors, for example "./mvnw -B -q
        // -DskipTests compile".
        shown += " " + String.join(" ", command.subList(1, command.size()));

        Log.debug("Running {}", shown);
        // Error output is merged into standard output, so a single stream carries everything and
        // one read gets all of it.
        Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
        // Closing the input gives end-of-input to a tool that asks a question, instead of letting
        // it wait forever.
        process.getOutputStream().close();
        String output;
        try (InputStream in = process.getInputStream()) {
            // Maven 3.8 prints colour resets even in batch mode.
            output = new String(in.readAllBytes(), Charset.defaultCharset()).replaceAll("\\e\\[[0-9;]*m", "");
        }
        // The output is read to its end before waiting. Otherwise a full pipe could stall the tool
        // and waitFor would never return.
        int exit = process.waitFor();
        if (exit != 0) {
            List<String> lines = output.lines().toList();
            String tail = String.join("\n", lines.subList(Math.max(0, lines.size() - TAIL_LINES), lines.size()));
            throw new UsageException("The build failed: " + shown + " exited with " + exit + "."
                    + (tail.isBlank() ? "" : "\n" + tail),
                    "Fix the build, or skip it with --no-build to use what was built before.");
        }
        // Output is logged only on success. On failure its tail is already in the exception.
        if (!output.isBlank()) {
            Log.debug("{} printed:\n{}", shown, output.stripTrailing());
        }
    }

    /** The executable of that name on the PATH, or {@code null}. */
    private static Path onPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        // PATH entries are tried in order, and empty entries are skipped. The first executable
        // regular file with that name wins.
        for (String folder : path.split(File.pathSeparator)) {
            if (folder.isEmpty()) {
                continue;
            }
            Path candidate = Path.of(folder, name);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
