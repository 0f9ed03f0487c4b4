package org.galmeren.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reading a classpath folder whose URL connection hands back a virtual folder object.
 *
 * <p>The folder's methods are called by reflection, so no virtual file system library is needed
 * at compile time.
 */
public final class VirtualFolder {

    private VirtualFolder() {}

    /**
     * Every file beneath a classpath folder, with its path relative to the folder.
     *
     * <p>It does not throw: when the folder cannot be listed, the failure is logged at debug level
     * and the entries found so far are returned.
     */
    public static List<Entry> list(URL url) {
        // A failure part way through still returns the entries gathered before it.
        var entries = new ArrayList<Entry>();
        try {
            // The connection's content is the folder object itself.
            var folder = url.openConnection().getContent();

            var children = folder.getClass().getMethod("getChildrenRecursively");
            // getMethod matches parameter types exactly. If the method is declared with another
            // parameter type, lookup fails and the list comes back empty.
            var relative = folder.getClass().getMethod("getPathNameRelativeTo", folder.getClass());

            for (var child : (Collection<?>) children.invoke(folder)) {
                // Comparing with Boolean.TRUE treats a null or non-boolean answer as "not a file",
                // so folders are skipped.
                if (!Boolean.TRUE.equals(child.getClass().getMethod("isFile").invoke(child))) {
                    continue;
                }

                // Backslashes become forward slashes, so paths read the same on every platform.
                String path = String.valueOf(relative.invoke(child, folder)).replace('\\', '/');
                var openStream = child.getClass().getMethod("openStream");

                entries.add(
                        new Entry(
                                path,
                                () -> {
                                    try {
                                        return (InputStream) openStream.invoke(child);
                                    } catch (ReflectiveOperationException cause) {
                                        // A reflective failure surfaces as an IOException naming
                                        // the file and folder. An error thrown by openStream
                                        // itself arrives as an InvocationTargetException.
                                        throw new IOException(
                                                "Could not read " + path + " in " + url, cause);
                                    }
                                }));
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException cause) {
            Log.debug("Could not list {}: {}", url, cause.toString());
        }
        return entries;
    }

    /** A file under the folder, with its name relative to it. */
    public record Entry(String path, Opener opener) {}

    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }
}
