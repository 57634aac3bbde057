/*
 * Turns one raw Recorder event JSON into a small immutable summary for the toolbar. fromJson picks
 * the first usable target name and page name from several fields and maps the event type string to
 * a Kind. The constructor then collapses whitespace and shortens each text to a fixed width.
 * Missing or null input never fails: each field falls back to an empty string, zero or Kind.OTHER.
 */
package soltenix.recorder.desktop;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Immutable presentation summary derived from one Recorder event. */
final class RecorderToolbarEvent {
    /**
     * Several raw type strings share a kind, and kindOf maps unknown types to OTHER.
     */
    enum Kind {
        OPEN,
        NAVIGATE,
        FILL,
        SELECT,
        UPLOAD,
        KEY,
        CLICK,
        SCROLL,
        DRAG,
        SUBMIT,
        TAB_OPEN,
        TAB_SWITCH,
        TAB_CLOSE,
        OTHER
    }

    private final int sequence;
    private final Kind kind;
    private final String targetName;
    private final String pageName;
    private final String platform;
    private final String applicationName;
    private final String key;
    private final String screenshotStatus;

    private RecorderToolbarEvent(
            int sequence,
            Kind kind,
            String targetName,
            String pageName,
            String platform,
            String applicationName,
            String key,
            String screenshotStatus) {
        // Negative sequences become 0 and a null kind becomes OTHER. The screenshot status is
        // normalized but not shortened, so hasScreenshot and screenshotFailed compare exact
        // lowercase words.
        this.sequence = Math.max(0, sequence);
        this.kind = kind != null ? kind : Kind.OTHER;
        this.targetName = compact(targetName, 54);
        this.pageName = compact(pageName, 48);
        // Platform is lowercased after shortening, so isWindows can compare it against "windows"
        // directly.
        this.platform = compact(platform, 16).toLowerCase(Locale.ROOT);
        this.applicationName = compact(applicationName, 36);
        this.key = compact(key, 24);
        this.screenshotStatus = screenshotStatus != null
                ? screenshotStatus.trim().toLowerCase(Locale.ROOT) : "";
    }

    static RecorderToolbarEvent fromJson(JSONObject event) {
        JSONObject source = event != null ? event : new JSONObject();
        JSONObject target = source.optJSONObject("target");
        if (target == null) {
            target = new JSONObject();
        }
        JSONObject attributes = target.optJSONObject("attributes");
        if (attributes == null) {
            attributes = new JSONObject();
        }
        // The name is the first non-blank value among accessible name, label, placeholder
        // attribute and name, in that order, and it is trimmed.
        String targetName = firstNonEmpty(
                target.optString("accessibleName", ""),
                target.optString("label", ""),
                attributes.optString("placeholder", ""),
                target.optString("name", ""));
        String pageName = firstNonEmpty(
                source.optString("title", ""),
                pageNameFromUrl(source.optString("url", "")));
        // The event's own app process name takes priority over the target's process name.
        JSONObject app = source.optJSONObject("app");
        if (app == null) {
            app = new JSONObject();
        }
        return new RecorderToolbarEvent(
                source.optInt("sequence", 0),
                kindOf(source.optString("type", "")),
                targetName,
                pageName,
                source.optString("platform", ""),
                firstNonEmpty(
                        app.optString("processName", ""),
                        target.optString("processName", "")),
                source.optString("key", ""),
                source.optString("screenshotStatus", ""));
    }

    int sequence() {
        return sequence;
    }

    Kind kind() {
        return kind;
    }

    String targetName() {
        return targetName;
    }

    String pageName() {
        return pageName;
    }

    boolean isWindows() {
        return "windows".equals(platform);
    }

    String applicationName() {
        return applicationName;
    }

    String key() {
        return key;
    }

    boolean hasScreenshot() {
        return "captured".equals(screenshotStatus);
    }

    boolean screenshotFailed() {
        return "failed".equals(screenshotStatus);
    }

    /**
     * Matching is case-insensitive after trimming, so " Tab.Activated " gives TAB_SWITCH and
     * "page" gives OPEN.
     */
    private static Kind kindOf(String value) {
        String type = value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
        switch (type) {
            case "page":
                return Kind.OPEN;
            case "navigation":
            case "navigate":
                return Kind.NAVIGATE;
            case "input":
            case "fill":
                return Kind.FILL;
            case "change":
            case "select":
                return Kind.SELECT;
            case "upload":
                return Kind.UPLOAD;
            case "key":
                return Kind.KEY;
            case "click":
                return Kind.CLICK;
            case "scroll":
                return Kind.SCROLL;
            case "drag":
                return Kind.DRAG;
            case "submit":
                return Kind.SUBMIT;
            case "tab.created":
            case "tab.create":
                return Kind.TAB_OPEN;
            case "tab.activated":
            case "tab.switch":
                return Kind.TAB_SWITCH;
            case "tab.closed":
            case "tab.close":
                return Kind.TAB_CLOSE;
            default:
                return Kind.OTHER;
        }
    }

    private static String pageNameFromUrl(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            // URLs without a host, such as "about:blank", are returned unchanged, as are strings
            // that URI.create rejects.
            return uri.getHost() != null ? uri.getHost() : value;
        } catch (IllegalArgumentException error) {
            Logger.getLogger("RecorderToolbarEvent")
                    .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(error));
            return value;
        }
    }

    /**
     * Returns the first non-blank value, trimmed, or "" when none qualifies.
     */
    private static String firstNonEmpty(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) {
                    return value.trim();
                }
            }
        }
        return "";
    }

    /**
     * Collapses whitespace runs to single spaces, then truncates to maximum minus one characters
     * plus an ellipsis, so the result is at most maximum long. For example, a 60-character name
     * with maximum 54 becomes 53 characters plus "…". Math.max keeps at least one character.
     */
    private static String compact(String value, int maximum) {
        String normalized = value != null ? value.replaceAll("\\s+", " ").trim() : "";
        if (normalized.length() <= maximum) {
            return normalized;
        }
        return normalized.substring(0, Math.max(1, maximum - 1)) + "\u2026";
    }
}
