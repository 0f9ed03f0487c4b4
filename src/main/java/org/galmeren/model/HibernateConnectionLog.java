package org.galmeren.model;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Raises the "org.hibernate" logger to WARNING while held and restores its
 * previous level when the last holder releases it.
 *
 * <p>The holders are counted so that concurrent users on the same JVM do
 * not restore the level under each other.
 */
final class HibernateConnectionLog {

    private static final Logger LOG = Logger.getLogger("org.hibernate");

    private static int holders;
    private static boolean changed;
    private static Level previous;

    private HibernateConnectionLog() {
    }

    static synchronized void hold() {
        // Only the first holder saves and raises the level; a null level, inherited from the
        // parent, counts as below WARNING.
        if (holders++ == 0) {
            previous = LOG.getLevel();
            changed = previous == null || previous.intValue() < Level.WARNING.intValue();
            if (changed) {
                LOG.setLevel(Level.WARNING);
            }
        }
    }

    static synchronized void release() {
        // Restored only if hold raised it; restoring null returns to the inherited level.
        if (--holders == 0 && changed) {
            LOG.setLevel(previous);
        }
    }
}
