/*
 * Checks that ClasspathMigrations.load finds SQL scripts in two places. One is a jar entry
 * listing; the other is a vfs: folder whose URL content is a tree object. Folder imitates that
 * tree: the loader gets it from the URL connection's getContent and walks its descendants. In both
 * cases the loader must drop copies under a rollback folder and files that are not .sql.
 */
package org.galmeren.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scripts in a jar and in an application server's virtual file system; public for the fake folder. */
public class ClasspathMigrationsTest {

    /** A virtual folder or file, with the methods a vfs: URL's content offers. */
    public static class Folder {
        /**
         * Absolute virtual path; relative names are cut from it.
         */
        private final String path;
        /**
         * Script body for a file, null for a folder.
         */
        private final String text;
        /**
         * All descendants as one flat list, not only direct children; leaves hold null.
         */
        private final List<Folder> children;

        Folder(String path, String text, List<Folder> children) {
            this.path = path;
            this.text = text;
            this.children = children;
        }

        /**
         * Returns the whole flat list given at construction, so nested files arrive without any
         * further descent.
         */
        public List<Folder> getChildrenRecursively() {
            return children;
        }

        /**
         * Cuts off the parent path and the slash after it: "/app/db/migration/sub/V2__b.sql"
         * against "/app/db/migration" gives "sub/V2__b.sql".
         */
        public String getPathNameRelativeTo(Folder parent) {
            return path.substring(parent.path.length() + 1);
        }

        public boolean isFile() {
            return text != null;
        }

        /**
         * Only meaningful for files, since a folder's text is null.
         */
        public InputStream openStream() {
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void scriptsComeFromJarsAndVirtualFoldersWithoutTheirRollbacks(@TempDir Path folder) throws Exception {
        Path jar = folder.resolve("migrations.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // With the folder entries, as Maven writes them.
            for (String name : List.of("db/", "db/migration/", "db/migration/V1__a.sql",
                    "db/migration/rollback/V1__a.sql", "db/migration/x.txt")) {
                // Folder entries get the same body as files; only the entry names matter to the
                // loader.
                out.putNextEntry(new JarEntry(name));
                out.write("SELECT 1".getBytes(StandardCharsets.UTF_8));
            }
        }
        // A null parent leaves the jar as the only place a resource can come from.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null)) {
            // The location takes the classpath: prefix with a leading and a trailing slash, and
            // only V1__a.sql survives: the rollback copy and x.txt are dropped.
            assertEquals("[V1__a.sql]", ClasspathMigrations.load(loader, List.of("classpath:/db/migration/")).toString());
        }

        Folder all = new Folder("/app/db/migration", null, List.of(new Folder("/app/db/migration/sub", null, null),
                new Folder("/app/db/migration/sub/V2__b.sql", "SELECT 2", null),
                new Folder("/app/db/migration/rollback/V2__b.sql", "SELECT 3", null)));
        // A handler of its own lets the vfs: scheme build without a registered protocol handler,
        // and its connection hands back the tree as content.
        URL url = new URL(null, "vfs:/app/db/migration", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public Object getContent() {
                        return all;
                    }
                };
            }
        });
        // Answers only for the exact name "db/migration", so the lookup must ask without a leading
        // or trailing slash.
        ClassLoader vfs = new ClassLoader(null) {
            @Override
            public Enumeration<URL> getResources(String name) {
                return Collections.enumeration(name.equals("db/migration") ? List.of(url) : List.of());
            }
        };
        List<Migration> found = ClasspathMigrations.load(vfs, List.of("db/migration"));
        // The script in the sub folder is found and reported by its file name alone, while the
        // rollback copy is skipped.
        assertEquals("[V2__b.sql]", found.toString());
        assertEquals("SELECT 2", found.get(0).sql());
    }
}
