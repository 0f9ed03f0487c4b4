package org.galmeren.cli;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.galmeren.util.Log;

/**
 * Compiles the application's Java sources into a copy of its classes in the state folder, so that
 * the build tool need not run for every change. Whenever the copy could differ from what the build
 * tool would produce, it gives up and the build tool runs instead.
 */
final class QuickCompile {

    /** The compiled copy, in the state folder. */
    static final String CLASSES_DIRECTORY = "classes";

    /** The class-folder fingerprint and the sources recorded at the last build. */
    static final String SOURCES_FILE = "sources.txt";

    /** The source stamp and class-folder fingerprint of the copy in {@link #CLASSES_DIRECTORY}. */
    static final String STAMP_FILE = "classes.stamp";

    // Where a copy is compiled before it replaces the one in CLASSES_DIRECTORY.
    static final String TEMPORARY_DIRECTORY = "classes.tmp";

    /**
     * This line holds the class-folder fingerprint. Every other line in the sources file reads
     * "time<TAB>path".
     */
    private static final String OUTPUT_PREFIX = "# output ";
    private static final String JAVA_SOURCES = "src/main/java/";

    // Service files that register an annotation processor or a compiler plugin.
    private static final List<String> COMPILER_SERVICES = List.of(
            "META-INF/services/javax.annotation.processing.Processor",
            "META-INF/services/com.sun.source.util.Plugin");

    // Words in a build file that suggest an annotation processor or a compiler plugin.
    private static final List<String> PROCESSOR_HINTS = List.of(
            "annotationprocessor", "<processor", "lombok", "kapt", "-processor", "-xplugin");

    private static final List<String> BUILD_FILES = List.of("pom.xml", "build.gradle", "build.gradle.kts");

    /** The class-folder fingerprint and the sources with their times, as recorded at the last build. */
    private record Recorded(String output, Map<String, Long> sources) {
    }

    private final Path root;
    private final Path state;

    QuickCompile(Path root, Path state) {
        this.root = root;
        this.state = state;
    }

    /** The folder each tool compiles to, by convention. */
    static String outputDirectory(ProjectBuild.Tool tool) {
        return tool == ProjectBuild.Tool.GRADLE ? "build/classes/java/main" : "target/classes";
    }

    /** Records what the build tool compiled, and drops the copy made before it. */
    void recordBuild(ProjectBuild.Tool tool, Map<String, Long> sources) throws IOException {
        try {
            // The copy is deleted only through a state folder that is a real directory directly in
            // the root. A failed delete is only logged.
            if (isPlainStateFolder(root, state)) {
                deleteTree(state.resolve(CLASSES_DIRECTORY));
            }
        } catch (IOException | UncheckedIOException e) {
            Log.debug("Could not delete " + state.resolve(CLASSES_DIRECTORY) + ": " + e.getMessage());
        }
        // Without the stamp, classes() never reuses a copy left behind, even if the delete above
        // failed.
        Files.deleteIfExists(state.resolve(STAMP_FILE));
        StringBuilder text = new StringBuilder();
        // This is taken right after the build tool ran. unsafe() compares it to the current
        // fingerprint to detect any later change to the class folder.
        text.append(OUTPUT_PREFIX).append(fingerprint(root.resolve(outputDirectory(tool)))).append('\n');
        // This is the format readSources parses: the time, a tab, then the path.
        sources.forEach((file, time) -> text.append(time).append('\t').append(file).append('\n'));
        Files.writeString(state.resolve(SOURCES_FILE), text, StandardCharsets.UTF_8);
    }

    /**
     * An up-to-date compiled copy of the application's classes, or {@code null} when the build tool
     * has to run instead.
     */
    Path classes(ProjectBuild.Tool tool, Map<String, Long> sources, String sourceStamp, List<Path> dependencies) {
        Path classes = state.resolve(CLASSES_DIRECTORY);
        Path temporary = state.resolve(TEMPORARY_DIRECTORY);
        try {
            Path output = root.resolve(outputDirectory(tool));
            String outputPrint = fingerprint(output);
            // the copy is only valid for these sources and this state of the class folder
            String copyStamp = sourceStamp + " " + outputPrint;
            Path stamp = state.resolve(STAMP_FILE);
            // The stamp is trimmed, so a trailing line break does not matter.
            if (Files.isDirectory(classes) && Files.isRegularFile(stamp)
                    && Files.readString(stamp).trim().equals(copyStamp)) {
                return classes;
            }
            // These checks run only when the copy is stale.
            String reason = unsafe(sources, dependencies, outputPrint);
            if (reason != null) {
                Log.debug("Running the build tool: " + reason + ".");
                return null;
            }
            // classes built for a newer Java than this one cannot be compiled against here
            Integer release = releaseOf(output);
            // Null means there is no class file, it is not a class file, or it predates Java 8.
            if (release == null || release > Runtime.version().feature()) {
                Log.debug("Running the build tool: the classes need a newer Java than this one.");
                return null;
            }

            // Compile into a fresh folder, and replace the copy only once that succeeded.
            deleteTree(temporary);
            // Resources come from the build output, so the copy can stand in for the whole class
            // folder.
            copyResources(output, temporary);
            List<Path> javaFiles = sources.keySet().stream()
                    .filter(file -> file.startsWith(JAVA_SOURCES) && file.endsWith(".java"))
                    .map(root::resolve)
                    .toList();
            // With no Java sources, the copy holds only resources. missingClass then rejects it if
            // the output has top-level classes.
            if (!javaFiles.isEmpty() && !run(javaFiles, temporary, output, dependencies, release)) {
                deleteTree(temporary);
                return null;
            }
            // A class in the build output that the copy lacks has no source here.
            String missing = missingClass(output, temporary);
            if (missing != null) {
                Log.debug("Running the build tool: " + missing + " has no Java source here.");
                deleteTree(temporary);
                return null;
            }
            // The stamp goes before the copy is replaced. An interrupted swap then leaves no
            // stamp, and a half-replaced copy is never reused.
            Files.deleteIfExists(stamp);
            deleteTree(classes);
            // Both folders sit in the state folder. If the move cannot be atomic it throws, and
            // the build tool runs.
            Files.move(temporary, classes, StandardCopyOption.ATOMIC_MOVE);
            // The stamp is written last, once the copy is complete.
            Files.writeString(stamp, copyStamp);
            return classes;
        } catch (IOException | UncheckedIOException e) {
            Log.debug("Running the build tool: " + e.getMessage());
            try {
                deleteTree(temporary);
            } catch (IOException | UncheckedIOException cleanupFailure) {
                // the copy is not used either way
            }
            return null;
        }
    }

    /**
     * Why a compiled copy can't be trusted, or {@code null} when it can. {@code output} is the
     * current fingerprint of the class folder.
     */
    private String unsafe(Map<String, Long> sources, List<Path> dependencies, String output) throws IOException {
        Recorded built = readSources();
        // An empty fingerprint means the class folder was missing or had no files at the last
        // build.
        if (built == null || built.output.isEmpty()) {
            return "no record of the last build";
        }
        // Classes of a deleted source would stay in the class folder.
        if (!sources.keySet().containsAll(built.sources.keySet())) {
            return "a source file was deleted";
        }

        // Only Java sources can be compiled here.
        for (String file : sources.keySet()) {
            if (file.startsWith(JAVA_SOURCES) && file.endsWith(".java")) {
                continue;
            }
            return file + " is not a Java source";
        }

        // Null when the running Java ships without javac.
        if (ToolProvider.getSystemJavaCompiler() == null) {
            return "this Java has no compiler (a JRE)";
        }

        // The class folder must still be the one the last build wrote.
        if (!output.equals(built.output)) {
            return "the class folder changed since the last build";
        }

        // Annotation processors are not run here.
        for (String file : BUILD_FILES) {
            Path build = root.resolve(file);
            if (!Files.isRegularFile(build)) {
                continue;
            }
            // The match ignores case, and a hint anywhere in the file counts, including inside a
            // comment.
            String text = Files.readString(build, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            for (String hint : PROCESSOR_HINTS) {
                if (text.contains(hint)) {
                    return file + " sets up an annotation processor";
                }
            }
        }
        for (Path dependency : dependencies) {
            if (hasProcessor(dependency)) {
                return dependency.getFileName() + " has an annotation processor";
            }
        }
        return null;
    }

    private static boolean hasProcessor(Path dependency) {
        if (Files.isDirectory(dependency)) {
            // A folder dependency is checked for the service files directly.
            return COMPILER_SERVICES.stream().anyMatch(service -> Files.exists(dependency.resolve(service)));
        }
        if (!Files.isRegularFile(dependency)) {
            return false;
        }
        try (ZipFile jar = new ZipFile(dependency.toFile())) {
            return COMPILER_SERVICES.stream().anyMatch(service -> jar.getEntry(service) != null);
        } catch (IOException e) {
            return true; // an unreadable jar is assumed to have one
        }
    }

    private boolean run(List<Path> javaFiles, Path classes, Path output, List<Path> dependencies, int release)
            throws IOException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // the project's other class folders, then its dependencies
        List<String> classpath = new ArrayList<>();
        // The build output is left off the classpath, so the sources resolve against each other
        // rather than their previous class files.
        for (String directory : ProjectContext.CLASS_DIRECTORIES) {
            Path path = root.resolve(directory);
            if (Files.isDirectory(path) && !path.equals(output)) {
                classpath.add(path.toString());
            }
        }
        dependencies.stream()
                .filter(dependency -> Files.exists(dependency))
                .map(Path::toString)
                .forEach(classpath::add);

        List<String> options = new ArrayList<>(List.of(
                "-d", classes.toString(),
                "-classpath", String.join(File.pathSeparator, classpath),
                "-encoding", "UTF-8",
                // no annotation processing, and no classes beyond the given sources
                "-proc:none", "-implicit:none",
                // keep parameter names
                "-parameters",
                "-nowarn"));
        // compile for the release the existing classes were built for
        if (release < Runtime.version().feature()) {
            options.add("--release");
            options.add(Integer.toString(release));
        }

        StringWriter log = new StringWriter();
        try {
            try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
                // no processors are loaded from the classpath
                files.setLocationFromPaths(StandardLocation.ANNOTATION_PROCESSOR_PATH, List.of());
                Iterable<? extends JavaFileObject> units = files.getJavaFileObjectsFromPaths(javaFiles);
                // Diagnostics go to the log writer, because no listener is given.
                boolean compiled = compiler.getTask(log, files, null, options, null, units).call();
                if (!compiled) {
                    // the first line of what the compiler said
                    Log.debug("Running the build tool, the Java compiler said: "
                            + log.toString().lines().findFirst().orElse("(nothing)"));
                }
                return compiled;
            }
        } catch (RuntimeException e) {
            // the compiler can throw instead of reporting an error
            Log.debug("Running the build tool: the Java compiler failed: " + e);
            return false;
        }
    }

    /**
     * The Java release, as {@code --release} takes it, that the classes in {@code output} were
     * compiled for, read from the first class file found. {@code null} when there is none, it is
     * not a class file, or it predates Java 8.
     */
    private static Integer releaseOf(Path output) throws IOException {
        Path sample;
        try (Stream<Path> walk = Files.walk(output)) {
            // Only one class file is read, the first in walk order. The others are assumed to
            // share its release.
            sample = walk.filter(path -> path.toString().endsWith(".class")).findFirst().orElse(null);
        }
        if (sample == null) {
            return null;
        }
        try (DataInputStream data = new DataInputStream(Files.newInputStream(sample))) {
            if (data.readInt() != 0xCAFEBABE) {
                return null;
            }
            data.readUnsignedShort(); // the minor version
            int major = data.readUnsignedShort();
            // major version 52 is Java 8
            return major < 52 ? null : major - 44;
        }
    }

    /** The first top-level class in {@code output} that {@code copy} lacks, or {@code null}. */
    private static String missingClass(Path output, Path copy) throws IOException {
        Set<String> compiled = new HashSet<>(classFiles(copy));
        for (String file : classFiles(output)) {
            // nested and anonymous classes are skipped
            if (!file.contains("$") && !compiled.contains(file)) {
                return file;
            }
        }
        return null;
    }

    private static List<String> classFiles(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(path -> path.toString().endsWith(".class"))
                    .map(path -> folder.relativize(path).toString().replace(File.separatorChar, '/'))
                    .toList();
        }
    }

    private Recorded readSources() throws IOException {
        Path file = state.resolve(SOURCES_FILE);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String output = null;
        Map<String, Long> sources = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith(OUTPUT_PREFIX)) {
                output = line.substring(OUTPUT_PREFIX.length()).trim();
                continue;
            }
            int tab = line.indexOf('\t');
            // Lines without a tab, or with nothing before it, are skipped. The path is everything
            // after the first tab.
            if (tab <= 0) {
                continue;
            }
            try {
                sources.put(line.substring(tab + 1), Long.parseLong(line.substring(0, tab)));
            } catch (NumberFormatException e) {
                // A single time that is not a number discards the whole record.
                return null; // a broken record counts as none
            }
        }
        // A file without the fingerprint line counts as no record.
        return output == null ? null : new Recorded(output, sources);
    }

    /**
     * A digest of the paths, sizes and modification times of the files in {@code folder}; empty
     * when the folder is missing or holds no files.
     */
    private static String fingerprint(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return "";
        }
        MessageDigest digest = ProjectBuild.sha256();
        boolean empty = true;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Sorting makes the digest independent of walk order.
            for (Path path : walk.filter(Files::isRegularFile).sorted().toList()) {
                empty = false;
                digest.update(folder.relativize(path).toString().getBytes(StandardCharsets.UTF_8));
                digest.update((Files.size(path) + "/" + Files.getLastModifiedTime(path).toMillis())
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        // A missing folder and an empty one both give "".
        return empty ? "" : HexFormat.of().formatHex(digest.digest());
    }

    private static void copyResources(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        // Everything but class files, which the compiler writes.
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path entry : walk.toList()) {
                // The relative path is resolved as a string, so the two trees may be on different
                // file systems.
                Path target = to.resolve(from.relativize(entry).toString());
                if (Files.isDirectory(entry)) {
                    Files.createDirectories(target);
                } else if (!entry.toString().endsWith(".class")) {
                    Files.copy(entry, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Deletes {@code folder} and everything in it without following links: a link is deleted
     * itself, never what it points to.
     *
     * @param folder the tree to delete; a missing one is fine
     */
    static void deleteTree(Path folder) throws IOException {
        BasicFileAttributes start;
        try {
            // Reading without following links means a link at this path is seen as the link
            // itself.
            start = Files.readAttributes(folder, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            return;
        }
        // A plain file, a link or a special entry is deleted on its own, without walking anything.
        if (!start.isDirectory() || isLink(start)) {
            Files.delete(folder);
            return;
        }
        Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
                    throws IOException {
                // The start is already known to be a real directory, so only entries below it can
                // be links.
                if (!directory.equals(folder) && isLink(attributes)) {
                    // delete the link, not what it points to
                    Files.delete(directory);
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                // A directory that could not be read stops the delete with that failure.
                if (failure != null) {
                    throw failure;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Symbolic links and other special entries, which are deleted rather than walked. */
    private static boolean isLink(BasicFileAttributes attributes) {
        return attributes.isSymbolicLink() || attributes.isOther();
    }

    /**
     * Whether {@code state} is a real directory, not a link, that sits directly in the project
     * root.
     *
     * @param root  the project
     * @param state the state folder; a missing one is not plain
     */
    static boolean isPlainStateFolder(Path root, Path state) {
        try {
            BasicFileAttributes attributes =
                    Files.readAttributes(state, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Real paths resolve links on both sides. A state folder reached through a link, or
            // not directly in the root, fails. A missing state folder throws and gives false.
            return attributes.isDirectory() && !isLink(attributes)
                    && state.toRealPath().equals(root.toRealPath().resolve(state.getFileName()));
        } catch (IOException ignored) {
            return false;
        }
    }
}
