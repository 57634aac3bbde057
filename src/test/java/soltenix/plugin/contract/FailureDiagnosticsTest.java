/*
 * Checks the one-line failure text and cause chaining. describe must join a failure and its cause
 * with "; caused by " and give a fixed text for null. caused must hand back the replacement it was
 * given.
 */
package soltenix.plugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class FailureDiagnosticsTest {

    @Test
    void describeNamesTheFailureAndItsCause() {
        IOException failure = new IOException("closed", new EOFException("end"));

        assertEquals("IOException: closed; caused by EOFException: end",
                FailureDiagnostics.describe(failure));
        assertEquals("no failure", FailureDiagnostics.describe(null));
    }

    @Test
    void causedReturnsTheReplacementWithTheOriginalAsCause() {
        EOFException original = new EOFException("end");
        IOException replacement = new IOException("wrapped");

        assertSame(replacement, FailureDiagnostics.caused(replacement, original));
        // assertSame, not assertEquals, proves the cause is the very EOFException passed in.
        assertSame(original, replacement.getCause());
    }
}
