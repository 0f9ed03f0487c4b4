/*
 * Reads and writes the project's schema snapshot file and the metadata stored beside the model in
 * it. save puts the optional naming and server members ahead of the JSON that Json.write produces
 * for the model and dialect. The single-member readers pull one root string back out without
 * loading the model. packaged tells the build which snapshot to copy into the artifact.
 */
package org.galmeren.diff;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galmeren.model.SchemaModel;
import org.galmeren.util.Json;

/**
 * The schema snapshot: the model the migrations so far lead to, kept as JSON in the project's
 * {@code .galmeren} folder together with the dialect it was made for, the naming strategy the
 * entities were read with and the server version.
 */
public final class SnapshotStore {

    /** Where {@link #packaged} puts the project's snapshot in the build output. */
    private static final String PACKAGED = "META-INF/galmeren/snapshot.json";

    private SnapshotStore() {
    }

    /** The snapshot file of the project in {@code projectDirectory}. */
    public static Path projectSnapshot(Path projectDirectory) {
        return projectDirectory.resolve(".galmeren").resolve("snapshot.json");
    }

    /** The model the snapshot holds. */
    public static SchemaModel load(Path snapshot) throws IOException {
        return Json.parse(Files.readString(snapshot, StandardCharsets.UTF_8));
    }

    /** Writes {@code model} with its dialect, naming strategy and server version, each of which may be null. */
    public static void save(Path snapshot, SchemaModel model, String dialect, String naming, String server)
            throws IOException {
        // The head holds only the optional members. Each one ends with a comma because the model's
        // members follow.
        StringBuilder head = new StringBuilder("{\n");
        if (naming != null) {
            head.append("  \"naming\": ").append(Json.q(naming)).append(",\n");
        }
        if (server != null) {
            head.append("  \"server\": ").append(Json.q(server)).append(",\n");
        }
        // The head opens the root object in place of the model's own brace and line break. An
        // empty model without a dialect is "{}", after which the head's last comma goes.
        String json = Json.write(model, dialect);
        // The head replaces the first two characters of the model JSON. If that JSON doesn't start
        // with a brace and a line break, a bare "}\n" closes the object instead. The replace then
        // drops the comma the head left before that closing brace.
        json = (head + (json.startsWith("{\n") ? json.substring(2) : "}\n")).replace(",\n}", "\n}");
        // A bare file name has no parent, so there is no folder to create.
        if (snapshot.getParent() != null) {
            Files.createDirectories(snapshot.getParent());
        }
        Files.writeString(snapshot, json, StandardCharsets.UTF_8);
    }

    /** The dialect the snapshot was made for, or null. */
    public static String dialect(Path snapshot) throws IOException {
        return member(snapshot, "dialect");
    }

    /** The naming strategy the snapshot records, or null, also when there is no snapshot. */
    public static String naming(Path snapshot) throws IOException {
        return member(snapshot, "naming");
    }

    /** The server version the snapshot records, or null. */
    public static String server(Path snapshot) throws IOException {
        return member(snapshot, "server");
    }

    private static String member(Path snapshot, String key) throws IOException {
        // A missing file gives null rather than an IOException, so callers can ask before any
        // snapshot exists.
        return Files.isRegularFile(snapshot) ? Json.rootString(Files.readString(snapshot, StandardCharsets.UTF_8), key) : null;
    }

    /**
     * The snapshots to package into the project's artifact, by the path they take in the build
     * output; empty while the project has none.
     */
    public static Map<String, Path> packaged(Path projectDirectory) {
        Map<String, Path> snapshots = new LinkedHashMap<>();
        Path snapshot = projectSnapshot(projectDirectory);
        if (Files.isRegularFile(snapshot)) {
            // The key is the fixed path inside the build output; the value is the file to copy
            // there.
            snapshots.put(PACKAGED, snapshot);
        }
        return snapshots;
    }
}
