/*
 * Loads the toolbar message bundle for Chinese or root and formats texts from it. setLocale swaps
 * the bundle and reports how each text changed.
 */
package soltenix.recorder.desktop;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/** Explicitly EN/ROOT or ZH bundle lifecycle. */
final class ToolbarMessages {
    private static final String BUNDLE =
            "soltenix.recorder.desktop.NativeToolbarMessages";

    private volatile ResourceBundle resources;
    private String language;

    ToolbarMessages(Locale locale) {
        setLocale(locale);
    }

    Map<String, String> setLocale(Locale locale) {
        Locale requested = locale != null ? locale : Locale.getDefault();
        // Any zh locale, such as zh-TW, selects Chinese, and all others use the root bundle. The
        // no-fallback control keeps the JVM default locale from being tried in between.
        Locale selected = "zh".equalsIgnoreCase(requested.getLanguage())
                ? Locale.CHINESE
                : Locale.ROOT;
        // An unchanged language returns an empty map. The first call always loads, because
        // language starts null.
        if (selected.toLanguageTag().equals(language)) {
            return Map.of();
        }

        ResourceBundle previous = resources;
        resources = ResourceBundle.getBundle(
                BUNDLE,
                selected,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
        language = selected.toLanguageTag();

        Map<String, String> changes = new HashMap<>();
        if (previous != null) {
            for (String key : previous.keySet()) {
                // Maps each key's old text to its new text. On the first load the map is empty.
                changes.put(previous.getString(key), resources.getString(key));
            }
        }
        return changes;
    }

    String text(String key, Object... arguments) {
        String pattern = resources.getString(key);
        // MessageFormat runs only when arguments are given, so patterns without arguments are
        // returned as stored, with quotes and braces untouched.
        return arguments == null || arguments.length == 0
                ? pattern
                : MessageFormat.format(pattern, arguments);
    }
}
