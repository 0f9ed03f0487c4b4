/*
 * Checks that RuntimeJdbc.connect loads the driver through the class loader it is given. It also
 * checks that sanitizeUrl masks passwords in each JDBC URL form, including inside the error raised
 * when no driver takes a URL.
 */
package org.galmeren.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class RuntimeJdbcTest {

    @Test
    void connectsThroughTheProjectsLoaderAndPrintsNoPassword() throws Exception {
        // A loader of its own that Galmeren's class path doesn't share: the driver must come from it.
        URL driver = org.hsqldb.jdbc.JDBCDriver.class.getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, the HSQLDB driver can only come from this jar URL,
        // so the assertion below proves connect used this loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {driver}, ClassLoader.getPlatformClassLoader());
                Connection connection = RuntimeJdbc.connect(loader, "jdbc:hsqldb:mem:runtime", "SA", "")) {
            assertSame(loader, connection.getClass().getClassLoader());
        }
        // The password may itself hold an @: in "app:s3cr@t@db" the host starts after the last @,
        // giving "app:***@db". The sslpassword parameter is masked too, while user stays as it is.
        assertEquals("jdbc:postgresql://app:***@db:5432/shop?ssl=true&sslpassword=***&user=app",
                RuntimeJdbc.sanitizeUrl("jdbc:postgresql://app:s3cr@t@db:5432/shop?ssl=true&sslpassword=k&user=app"));
        // In the semicolon form only the password value up to the next semicolon is replaced.
        assertEquals("jdbc:derby:memory:x;user=app;password=***;create=true",
                RuntimeJdbc.sanitizeUrl("jdbc:derby:memory:x;user=app;password=s3cret;create=true"));
        assertEquals("jdbc:mysql://db:3306/shop", RuntimeJdbc.sanitizeUrl("jdbc:mysql://db:3306/shop"));
        // No driver accepts the jdbc:nothing scheme, so connect fails before any user or password
        // is needed.
        SQLException failure = assertThrows(SQLException.class, () -> RuntimeJdbc.connect(
                getClass().getClassLoader(), "jdbc:nothing://app:s3cret@db/shop", null, null));
        assertEquals("No JDBC driver on the class path takes jdbc:nothing://app:***@db/shop: add the database's "
                + "driver to the project's dependencies.", failure.getMessage());
        // The raw password must not survive anywhere in the message, not only at the masked spot.
        assertFalse(failure.getMessage().contains("s3cret"));
    }
}
