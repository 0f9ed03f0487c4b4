package org.galmeren.cli;

/** Stable codes of the mistakes a script may want to tell apart; --json prints them. */
enum ErrorCode {
    /** No environment is configured, or one has no URL. */
    NO_ENVIRONMENTS,
    /** The history holds generated migrations whose files are gone. */
    SNAPSHOT_AHEAD,
    /** An object's name holds a control character. */
    CONTROL_CHARACTER_IN_NAME,
    /** A schema file could not be read. */
    SCHEMA_FILE_FAILED
}
