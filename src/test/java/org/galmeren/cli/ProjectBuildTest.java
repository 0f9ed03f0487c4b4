/*
 * Checks ProjectBuild.classpath against a real Maven project in a temporary directory, whose mvnw
 * logs each run to runs.txt before handing over to mvn. The first call builds with Maven and
 * returns target/classes followed by the dependency jar. After a source edit, a second call puts
 * the state directory's classes first and keeps the jar. A third call, with its last flag false,
 * returns the first call's list. Over all three calls, Maven runs only twice.
 */
package org.galmeren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectBuildTest {

    /**
     * Declares one dependency, so the built classpath is exactly the classes directory plus a
     * single jar.
     */
    private static final String POM = """
            <project xmlns="http://maven.apache.org/POM/4.0.0">
              <modelVersion>4.0.0</modelVersion>
              <groupId>t</groupId><artifactId>t</artifactId><version>1</version>
              <properties><project.build.sourceEncoding>UTF-8</project.build.sourceEncoding></properties>
              <dependencies><dependency>
                <groupId>org.hsqldb</groupId><artifactId>hsqldb</artifactId><version>2.7.4</version>
              </dependency></dependencies>
              <build><plugins><plugin>
                <artifactId>maven-compiler-plugin</artifactId><version>3.14.1</version>
                <configuration><release>17</release></configuration>
              </plugin></plugins></build>
            </project>
            """;

    @Test
    void mavenBuildsOnceThenQuickCompileTakesTheChange(@TempDir Path root) throws Exception {
        Files.writeString(root.resolve("pom.xml"), POM);
        // The project's wrapper runs Maven and counts the runs.
        Path wrapper = Files.writeString(root.resolve("mvnw"), "#!/bin/sh\necho run >> runs.txt\nexec mvn \"$@\"\n");
        // setExecutable returns false when the permission can't be set, so a wrapper that can't
        // run fails the test here.
        assertTrue(wrapper.toFile().setExecutable(true));
        Path source = root.resolve("src/main/java/p/A.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package p; class A {}");
        Path state = root.resolve(".galmeren");

        // The first call leaves real class files under target/classes and lists the hsqldb jar
        // second.
        List<Path> built = ProjectBuild.classpath(root, state, true, true);
        assertEquals(2, built.size());
        assertEquals(root.resolve("target/classes"), built.get(0));
        assertTrue(Files.isRegularFile(root.resolve("target/classes/p/A.class")));
        assertTrue(built.get(1).endsWith("hsqldb-2.7.4.jar"));

        Files.writeString(source, "package p; class A { int changed; }");
        // After the edit only the classes entry changes, to the state directory's classes, while
        // the jar entry is the same as before.
        assertEquals(List.of(state.resolve("classes"), built.get(1)), ProjectBuild.classpath(root, state, true, true));
        // ISO-8859-1 maps every byte to one char, so the class file's bytes can be searched for
        // the new field name without decoding errors.
        String copy = new String(Files.readAllBytes(state.resolve("classes/p/A.class")), StandardCharsets.ISO_8859_1);
        assertTrue(copy.contains("changed"));

        // With the last flag false the call returns exactly the first call's list, target/classes
        // included.
        assertEquals(built, ProjectBuild.classpath(root, state, true, false));
        // the dependencies and the compile of the first call; none since
        assertEquals(2, Files.readAllLines(root.resolve("runs.txt")).size());
    }
}
