/*
 * Lists the files under classpath folders through every URL the class loader returns for them,
 * whatever the protocol, and reads the .sql ones into migrations. entries gives each file a path
 * relative to the folder with '/' separators and an opener that reads it only when called. load
 * and MigrationLoader.javaMigrations then filter those entries by path.
 */
package org.galmeren.runner;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.galmeren.util.VirtualFolder;

/**
 * The SQL scripts in classpath folders, whether a folder is a directory ({@code file:}), lies in
 * a jar ({@code jar:}) or in an application server's virtual file system ({@code vfs:}).
 */
public final class ClasspathMigrations {

    private ClasspathMigrations() {}

    /**
     * The {@code .sql} scripts under each location ({@code classpath:db/migration} or a bare
     * {@code db/migration}), each under its file name; the {@code rollback/} folder is left out.
     */
    public static List<Migration> load(ClassLoader loader, List<String> locations) throws IOException {
        List<Migration> migrations = new ArrayList<>();
        for (String location : locations) {
            // classpath:/db/migration/ becomes db/migration, because ClassLoader resource names
            // take no leading slash; a trailing one is stripped too.
            String folder = location.replace("classpath:", "").replaceAll("^/+", "").replaceAll("/+$", "");
            for (VirtualFolder.Entry entry : entries(loader, folder)) {
                // Only a rollback folder directly under the location is left out; one deeper, such
                // as v2/rollback/, is kept.
                if (entry.path().endsWith(".sql") && !entry.path().startsWith("rollback/")) {
                    try (InputStream in = entry.opener().open()) {
                        // The migration takes the bare file name, so scripts in subfolders are
                        // flattened and the same name in two places gives two migrations; order
                        // follows the locations, then the loader's URLs, then each listing.
                        String name = entry.path().substring(entry.path().lastIndexOf('/') + 1);
                        migrations.add(Migration.ofSql(name, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            }
        }
        return migrations;
    }

    /** Every file beneath the classpath folder, in each place the loader finds it. */
    public static List<VirtualFolder.Entry> entries(ClassLoader loader, String folder) throws IOException {
        List<VirtualFolder.Entry> entries = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(folder))) {
            switch (url.getProtocol()) {
                case "file" -> {
                    Path root;
                    try {
                        // Converted through the URI so escaped characters in the URL, such as %20,
                        // become the real path.
                        root = Path.of(url.toURI());
                    } catch (URISyntaxException e) {
                        throw new IOException("Can't read " + url, e);
                    }
                    try (Stream<Path> files = Files.walk(root)) {
                        // Sorted for a stable order, with backslashes turned into '/' so Windows
                        // paths match the callers' '/'-based checks.
                        files.filter(Files::isRegularFile).sorted().forEach(file -> entries.add(new VirtualFolder.Entry(
                                root.relativize(file).toString().replace('\\', '/'), () -> Files.newInputStream(file))));
                    }
                }
                case "jar" -> {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // Without caching, getJarFile hands out a JarFile that isn't shared, so the
                    // try block can close it without affecting other users of the same jar.
                    connection.setUseCaches(false);
                    // The trailing '/' keeps db/migration from also matching the entries of
                    // db/migration2.
                    String prefix = connection.getEntryName() + "/";
                    URL jar = connection.getJarFileURL();
                    try (JarFile file = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(file.entries())) {
                            if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                                String name = entry.getName();
                                // The JarFile is closed once it has been listed, so each opener
                                // builds a fresh jar: URL to its entry and reads from that.
                                entries.add(new VirtualFolder.Entry(name.substring(prefix.length()),
                                        () -> new URL("jar:" + jar + "!/" + name).openStream()));
                            }
                        }
                    }
                }
                // Any other protocol, vfs: among them, is handed to VirtualFolder.list.
                default -> entries.addAll(VirtualFolder.list(url));
            }
        }
        return entries;
    }
}
