/*
 * Checks that Log fills {} placeholders in order and escapes control characters in arguments. It
 * also checks that debug lines reach System.err only while the galmeren.debug property is true, by
 * capturing that stream.
 */
package org.galmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LogTest {

    @Test
    void messagesFillTheirPlaceholdersAndDebugIsHiddenUnlessAskedFor() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes every line land in the buffer before it is read.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Log.debug("hidden {}", 1);
            Log.warn("{} of {}: {}", 2, "t", "\u001b[31mred\n");
            System.setProperty("galmeren.debug", "true");
            // A placeholder without a matching argument stays as a literal {}.
            Log.debug("shown {} {}", 3);
        } finally {
            // Restored in finally, so later tests see the real stream and no debug flag even if a
            // call fails.
            System.clearProperty("galmeren.debug");
            System.setErr(err);
        }
        // Line separators are normalised, so the expectation holds on any platform.
        assertEquals("warning: 2 of t: \\u001b[31mred\n\ndebug: shown 3 {}\n",
                captured.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));
    }
}
