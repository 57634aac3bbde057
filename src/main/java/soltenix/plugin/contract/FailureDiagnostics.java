/*
 * Describes failures for the log in one line and chains a replacement failure to its original.
 */
package soltenix.plugin.contract;

/**
 * Failure description and cause chaining shared by the plugin contract's callers.
 */
public final class FailureDiagnostics {

    private FailureDiagnostics() {
    }

    /**
     * Returns the failure's type and message followed by each cause's type and message, for
     * example {@code IOException: closed; caused by EOFException: end}.
     */
    public static String describe(Throwable failure) {
        if (failure == null) {
            return "no failure";
        }
        StringBuilder text = new StringBuilder();
        Throwable current = failure;
        // The depth bound stops a cause chain that loops back on itself.
        for (int depth = 0; current != null && depth < 16; depth++) {
            if (depth > 0) {
                text.append("; caused by ");
            }
            text.append(current.getClass().getSimpleName());
            if (current.getMessage() != null && !current.getMessage().isBlank()) {
                text.append(": ").append(current.getMessage().strip().replaceAll("\\s+", " "));
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return text.toString();
    }

    /** Makes original the cause of replacement and returns replacement. */
    public static <T extends Throwable> T caused(T replacement, Throwable original) {
        replacement.initCause(original);
        return replacement;
    }
}
