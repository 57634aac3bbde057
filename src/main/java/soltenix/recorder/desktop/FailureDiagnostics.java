/*
 * Forwards failure descriptions and cause chaining to the same-named class in the plugin contract
 * package, so desktop classes can call it without qualifying that package.
 */
package soltenix.recorder.desktop;

/**
 * Delegates failure description and cause chaining to the plugin contract diagnostics.
 */
public final class FailureDiagnostics {

    private FailureDiagnostics() {
    }

    public static String describe(Throwable failure) {
        return soltenix.plugin.contract.FailureDiagnostics.describe(failure);
    }

    public static <T extends Throwable> T caused(T replacement, Throwable original) {
        return soltenix.plugin.contract.FailureDiagnostics.caused(replacement, original);
    }
}
