/*
 * Opens a JDBC connection by trying each Driver that the given class loader registers as a
 * service, then DriverManager, and masks passwords in URLs before they appear in error messages.
 */
package org.galmeren.plugin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.regex.Pattern;

/**
 * JDBC connections through the project's own class path. Galmeren may run where its class loader
 * doesn't see the project's driver (inside Maven's plugin realm, for one), and DriverManager only
 * hands out drivers its caller's loader sees; so the driver is looked up among those the given
 * loader offers.
 */
public final class RuntimeJdbc {

    /** The password in {@code //user:password@host}; group 1 is what comes before it. */
    private static final Pattern USER_INFO = Pattern.compile("(//[^/?;:@]*):[^/?;]*@");

    /** A password parameter, as in {@code ?password=...}, {@code &sslpassword=...} or {@code ;password=...}. */
    private static final Pattern PASSWORD_PARAMETER = Pattern.compile("(?i)([?&;](?:[\\w.-]*password|pwd)=)[^&;]*");

    private RuntimeJdbc() {
    }

    /**
     * A connection to {@code url} through the driver that {@code loader} offers for it, else
     * through DriverManager. {@code user} and {@code password} may be null when the URL carries
     * them.
     *
     * @throws SQLException when connecting fails, or when no driver takes the URL; the message
     *     names the URL as {@link #sanitizeUrl} prints it
     */
    public static Connection connect(ClassLoader loader, String url, String user, String password)
            throws SQLException {
        // A null user or password is left out of the properties, so the driver takes the
        // credentials from the URL instead.
        Properties properties = new Properties();
        if (user != null) {
            properties.setProperty("user", user);
        }
        if (password != null) {
            properties.setProperty("password", password);
        }
        // The first driver that accepts the URL is used, in ServiceLoader's order, and its
        // connection is returned as is.
        for (Driver driver : ServiceLoader.load(Driver.class, loader)) {
            if (driver.acceptsURL(url)) {
                return driver.connect(url, properties);
            }
        }
        // Reached only when no driver of the loader took the URL; on failure the SQL state 08001
        // marks a connection the client could not establish.
        Driver driver;
        try {
            driver = DriverManager.getDriver(url);
        } catch (SQLException e) {
            // DriverManager's own message would print the URL as it is, password and all.
            throw new SQLException("No JDBC driver on the class path takes " + sanitizeUrl(url)
                    + ": add the database's driver to the project's dependencies.", "08001");
        }
        return driver.connect(url, properties);
    }

    /**
     * The URL safe to print: the password of {@code user:password@} and the values of password
     * parameters are masked, e.g. {@code jdbc:postgresql://app:***@db/shop?sslpassword=***}.
     */
    public static String sanitizeUrl(String url) {
        if (url == null) {
            return null;
        }
        // The user part stops at the first ':' and no '/' may lie between it and '@', so a host
        // and port such as //db:5432/shop are left alone, and only the first user info is masked;
        // for //app:secret@db, group 1 is //app and the result is //app:***@db.
        String masked = USER_INFO.matcher(url).replaceFirst("$1:***@");
        // Case-insensitive, so Password= and PWD= are masked too, and the value runs up to the
        // next & or ;, e.g. ?sslpassword=x&ssl=true becomes ?sslpassword=***&ssl=true.
        return PASSWORD_PARAMETER.matcher(masked).replaceAll("$1***");
    }
}
