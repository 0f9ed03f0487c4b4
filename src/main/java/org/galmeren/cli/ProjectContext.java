/*
 * Holds the folders the supported build tools compile main classes into, for use when no build
 * tool is run.
 */
package org.galmeren.cli;

import java.util.List;

/** Where the project's build tools leave its compiled classes. */
final class ProjectContext {

    /**
     * The project-relative folders that the supported build tools compile the main classes to:
     * Maven's, then Gradle's.
     */
    static final List<String> CLASS_DIRECTORIES = List.of("target/classes", "build/classes/java/main");

    private ProjectContext() {
    }
}
