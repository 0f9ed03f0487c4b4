package org.galmeren.cli;

/** The CLI's exit codes. */
final class ExitCode {

    /** Everything is in order. */
    static final int OK = 0;

    /** Something went wrong. */
    static final int ERROR = 1;

    /** Changes were found. */
    static final int CHANGES_DETECTED = 2;

    /**
     * Only constants here, so it is never instantiated.
     */
    private ExitCode() {
    }
}
