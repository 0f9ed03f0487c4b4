/*
 * An unchecked exception for a mistake in the user's request, carrying an optional stable
 * ErrorCode and an optional hint alongside the message. The two-argument constructor delegates
 * with a null code.
 */
package org.galmeren.cli;

/** A mistake in what the user asked for: the message says what, the hint how to do it right. */
final class UsageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode code;
    private final String hint;

    UsageException(String message, String hint) {
        this(null, message, hint);
    }

    UsageException(ErrorCode code, String message, String hint) {
        super(message);
        this.code = code;
        this.hint = hint;
    }

    /** The stable code of the mistake, or null. */
    ErrorCode code() {
        return code;
    }

    /** How to do it right, or null. */
    String hint() {
        return hint;
    }
}
