/*
 * Scans the project's Java sources for files that declare an entity and narrows their package
 * names down to the longest prefix of whole dot-separated segments that they all share.
 */
package org.galmeren.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The package a project keeps its entities in, found from its sources. */
public final class ProjectPackage {

    /** An entity of JPA or Micronaut Data, or a Spring Data JDBC aggregate with its own @Id. */
    private static final Pattern ENTITY = Pattern.compile("(?m)^\\s*@(Entity|MappedEntity)\\b"
            + "|import\\s+org\\.springframework\\.data\\.(annotation\\.Id|relational\\.core\\.mapping\\.Table)\\s*;");

    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");

    private ProjectPackage() {
    }

    /**
     * The deepest package that holds every entity source under {@code src/main/java}, e.g.
     * com.example for com.example.orders.Order and com.example.billing.Invoice; null when no
     * source declares an entity.
     */
    public static String entityPackage(Path projectDirectory) throws IOException {
        Path sources = projectDirectory.resolve("src/main/java");
        if (!Files.isDirectory(sources)) {
            return null;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(sources)) {
            // Files are sorted so the scan runs in a fixed order, though the common prefix itself
            // doesn't depend on that order.
            files = walk.filter(file -> file.toString().endsWith(".java")).sorted().toList();
        }
        String common = null;
        for (Path file : files) {
            String text = Files.readString(file);
            Matcher declared = PACKAGE.matcher(text);
            // A file counts only if it both matches ENTITY and declares a package, so entities in
            // the default package are skipped; the first package line found is the one taken.
            if (ENTITY.matcher(text).find() && declared.find()) {
                common = common == null ? declared.group(1) : shared(common, declared.group(1));
            }
        }
        return common;
    }

    /** The packages both names lie in; empty for none. */
    private static String shared(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        // Compares whole segments, not characters: com.example.orders and com.example.billing
        // share two segments and give com.example, while com.ex and com.example share none past
        // com. When even the first segments differ the result is empty, and an empty common never
        // matches again, so the method then returns an empty string rather than null.
        int same = 0;
        while (same < left.length && same < right.length && left[same].equals(right[same])) {
            same++;
        }
        return String.join(".", List.of(left).subList(0, same));
    }
}
