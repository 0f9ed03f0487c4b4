/*
 * Reports the running version from the package's manifest metadata, or a fixed word when no
 * manifest names one.
 */
package org.galmeren.cli;

/** Galmeren's version. */
final class Version {

    private Version() {
    }

    /** The version the jar's manifest names; "development" when run from the classes. */
    static String current() {
        String version = Version.class.getPackage().getImplementationVersion();
        return version != null ? version : "development";
    }
}
