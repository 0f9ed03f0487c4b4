/*
 * Checks that ProjectPackage.entityPackage looks through the project's src/main/java sources that
 * carry entity annotations and returns the package they all share, which widens to a common parent
 * package as more entities appear.
 */
package org.galmeren.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectPackageTest {

    @Test
    void theEntityPackageHoldsEveryEntitySource(@TempDir Path project) throws Exception {
        // The sources are not written yet, so there is no entity to go by and the result is null.
        assertNull(ProjectPackage.entityPackage(project));
        write(project, "com/example/shop/model/Order.java", "package com.example.shop.model;\n\n@Entity\nclass Order {}");
        // Main carries no entity annotation, so it must not pull the answer up to com.example.
        write(project, "com/example/Main.java", "package com.example;\nclass Main {}");
        assertEquals("com.example.shop.model", ProjectPackage.entityPackage(project));
        write(project, "com/example/billing/Invoice.java", "package com.example.billing;\n"
                + "import org.springframework.data.annotation.Id;\nrecord Invoice(@Id long id) {}");
        // A Spring Data @Id on a record also marks an entity, and the longest package prefix
        // shared by com.example.shop.model and com.example.billing is com.example.
        assertEquals("com.example", ProjectPackage.entityPackage(project));
    }

    /**
     * Places a source in the Maven layout of the temporary project and creates its package folders
     * first.
     */
    private static void write(Path project, String file, String text) throws Exception {
        Path path = project.resolve("src/main/java").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
