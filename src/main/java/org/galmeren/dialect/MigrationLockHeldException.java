package org.galmeren.dialect;

import java.sql.SQLException;

/** Thrown when another migration holds the migration lock. */
public class MigrationLockHeldException extends SQLException {

    /**
     * Kept constant so serialized instances stay readable across rebuilds of this class.
     */
    private static final long serialVersionUID = 1L;

    public MigrationLockHeldException(String message) {
        super(message);
    }
}
