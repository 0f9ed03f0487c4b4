/*
 * Provides a database for throwaway work, described by url, user and password, and removes on
 * close whatever it started. start chooses by the setup's kind. A memory or file database just
 * gets a unique name filled into the URL. Any other kind is a Docker container, which container
 * launches, maps to a host port, waits on through waitUntilReady and then prepares with exec
 * commands. All Docker work goes through docker, which runs one command line and fails on a
 * non-zero exit. Close an instance after use, for example with try-with-resources, so that its
 * container or file folder is removed.
 */
package org.galmeren.verify;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.galmeren.dialect.ScratchSetup;
import org.galmeren.plugin.RuntimeJdbc;

/**
 * A database to try things on and throw away: one the user gives, which is left as it is, or one
 * started from a dialect's {@link ScratchSetup}: in memory, as a file, or in a Docker container,
 * which closing removes.
 */
public final class ScratchDatabase implements AutoCloseable {

    private final String url;
    private final String user;
    private final String password;
    /** The container to remove on close, or null. */
    private final String container;
    /** The folder of a file database, removed on close, or null. */
    private final Path folder;

    private ScratchDatabase(String url, String user, String password, String container, Path folder) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.container = container;
        this.folder = folder;
    }

    /** The user's own database; closing leaves it alone. */
    public static ScratchDatabase existing(String url, String user, String password) {
        return new ScratchDatabase(url, user, password, null, null);
    }

    /**
     * Starts a database from the setup: a new in-memory or file database, or a container of
     * {@code image} whose JDBC driver comes from {@code loader}.
     *
     * @throws IllegalStateException "Docker is not available..." when a container is needed and
     *     Docker doesn't answer
     */
    public static ScratchDatabase start(ScratchSetup setup, String image, ClassLoader loader) throws Exception {
        // The 32 hex digits of a random UUID make the name unique for each start; it fills the
        // URL's {name} for memory and file databases.
        String name = "galmeren_scratch_" + UUID.randomUUID().toString().replace("-", "");
        switch (setup.kind()) {
            case MEMORY:
                return new ScratchDatabase(setup.url(image).replace("{name}", name), setup.user(), setup.password(),
                        null, null);
            case FILE:
                // The file database lives under its own temporary folder, so close can delete
                // every file the engine created there.
                Path folder = Files.createTempDirectory("galmeren-scratch");
                return new ScratchDatabase(setup.url(image).replace("{name}", folder.resolve(name).toString()),
                        setup.user(), setup.password(), null, folder);
            // Every kind other than MEMORY and FILE runs in a container.
            default:
                return container(setup, image, loader);
        }
    }

    private static ScratchDatabase container(ScratchSetup setup, String image, ClassLoader loader) throws Exception {
        try {
            // This probe fails with IOException when docker can't be started or exits non-zero,
            // and that becomes the documented IllegalStateException before anything is started.
            docker("version", "--format", "{{.Server.Version}}");
        } catch (IOException e) {
            throw new IllegalStateException("Docker is not available: " + e.getMessage(), e);
        }
        // -d makes docker print the container id, --rm has Docker remove the container once it
        // stops, and -p with only the container port publishes it on a host port that Docker
        // chooses.
        List<String> run = new ArrayList<>(List.of("run", "-d", "--rm", "-p", String.valueOf(setup.port())));
        // Each environment entry goes in as its own -e argument.
        setup.environment().forEach(variable -> run.addAll(List.of("-e", variable)));
        run.add(image);
        run.addAll(setup.command());
        String id = docker(run.toArray(String[]::new));
        ScratchDatabase database = null;
        try {
            // "docker port" answers host:port, one line per address.
            String address = docker("port", id, String.valueOf(setup.port())).lines().findFirst().orElseThrow();
            // The host port is the part after the last colon, which also works for IPv6:
            // "[::]:49153" gives 49153. It fills the URL's {port}.
            String url = setup.url(image).replace("{port}", address.substring(address.lastIndexOf(':') + 1));
            database = new ScratchDatabase(url, setup.user(), setup.password(), id, null);
            waitUntilReady(database, setup.startupSeconds(), loader);
            for (String command : setup.prepareCommand(id, url)) {
                docker("exec", id, "sh", "-c", command);
            }
            return database;
        } catch (Exception e) {
            docker("rm", "-f", id);
            throw e;
        }
    }

    private static void waitUntilReady(ScratchDatabase database, int seconds, ClassLoader loader) throws Exception {
        // Connection attempts repeat every 500 ms. The deadline is checked only after a failed
        // attempt, so at least one attempt is always made; 30 seconds allow about 60 attempts.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            try (Connection connection = RuntimeJdbc.connect(loader, database.url, database.user, database.password)) {
                return;
            } catch (SQLException e) {
                if (System.nanoTime() > deadline) {
                    throw new IllegalStateException("The throwaway database did not start within " + seconds + "s: "
                            + e.getMessage(), e);
                }
                Thread.sleep(500);
            }
        }
    }

    /** Runs docker with the arguments and returns what it printed. */
    private static String docker(String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("docker"));
        command.addAll(List.of(arguments));
        // Error output is merged into the output, so a failure message carries docker's own
        // complaint.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a command that prints a lot can't block
        // on a full pipe while this thread waits for it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
        return output;
    }

    public String url() {
        return url;
    }

    public String user() {
        return user;
    }

    public String password() {
        return password;
    }

    @Override
    public void close() throws Exception {
        // A database made by existing has neither a container nor a folder, so closing it does
        // nothing.
        if (container != null) {
            docker("rm", "-f", container);
        }
        if (folder != null) {
            try (var files = Files.walk(folder)) {
                // Reverse order puts each path's children before the path itself, so files are
                // deleted before their folders and the top folder comes last.
                for (Path file : files.sorted(java.util.Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }
}
