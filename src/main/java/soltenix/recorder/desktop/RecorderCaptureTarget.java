/*
 * Wraps one capture target entry from the Recorder's target catalog and derives toolbar text,
 * start payloads and a preview image from it. Instances are built only through the static
 * factories, which keep a private JSON copy and reject entries without a kind. Label and behavior
 * text come from the ToolbarMessages bundle. The browser case also depends on the list of
 * connected browsers that the caller passes in. The preview is decoded lazily once and then served
 * from two volatile fields.
 */
package soltenix.recorder.desktop;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecorderCaptureTarget {
    private static final String DATA_URL_PREFIX = "data:image/jpeg;base64,";

    private final JSONObject source;
    /**
     * Both fields cache the result of preview(). A null image with previewDecoded true means
     * decoding already ran and either failed or found no preview.
     */
    private volatile Image decodedPreview;
    private volatile boolean previewDecoded;

    private RecorderCaptureTarget(JSONObject source) {
        this.source = source;
    }

    static RecorderCaptureTarget fromJson(JSONObject value) {
        // An entry that is null or has a missing or blank kind yields null, which fromJsonArray
        // filters out. The string round trip gives the instance its own copy, so later edits to
        // the caller's object do not reach it.
        if (value == null || value.optString("kind", "").isBlank()) {
            return null;
        }
        return new RecorderCaptureTarget(new JSONObject(value.toString()));
    }

    static RecorderCaptureTarget allScreens(JSONObject catalog) {
        if (catalog == null) {
            return null;
        }
        JSONObject source = catalog.optJSONObject("allScreens");
        if (source == null) {
            return null;
        }
        JSONArray screens = catalog.optJSONArray("screens");
        // singleScreen is true when the catalog has no screens array or lists at most one screen.
        // For example, with one monitor, displayLabel shows "target.wholeScreen" instead of
        // "target.allScreens".
        JSONObject marked = new JSONObject(source.toString()).put(
                "singleScreen",
                screens == null || screens.length() <= 1);
        return fromJson(marked);
    }

    static List<RecorderCaptureTarget> fromJsonArray(JSONArray values) {
        List<RecorderCaptureTarget> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        for (int index = 0; index < values.length(); index += 1) {
            RecorderCaptureTarget target = fromJson(values.optJSONObject(index));
            if (target != null) {
                result.add(target);
            }
        }
        return result;
    }

    String kind() {
        return source.optString("kind", "all_screens");
    }

    String id() {
        return source.optString("id", "");
    }

    boolean isApplication() {
        return "application".equals(kind());
    }

    boolean isBrowser() {
        return source.optBoolean("browser", false);
    }

    String processName() {
        JSONObject application = source.optJSONObject("application");
        return application != null ? application.optString("processName", "") : "";
    }

    Rectangle bounds() {
        JSONObject bounds = source.optJSONObject("bounds");
        if (bounds == null) {
            return null;
        }
        return new Rectangle(
                bounds.optInt("x"),
                bounds.optInt("y"),
                bounds.optInt("width"),
                bounds.optInt("height"));
    }

    String displayLabel(ToolbarMessages messages) {
        String kind = kind();
        if ("all_screens".equals(kind)) {
            return messages.text(source.optBoolean("singleScreen", false)
                    ? "target.wholeScreen"
                    : "target.allScreens");
        }
        if ("screen".equals(kind)) {
            // Keeps only the trailing digits of the id, so "screen-2" becomes "2". An id with no
            // trailing digits does not match and is shown unchanged.
            String number = id().replaceAll("^.*?(\\d+)$", "$1");
            return messages.text("target.screenNumber", number);
        }
        String label = source.optString("label", "").trim();
        return label.isEmpty() ? messages.text("target.unnamed") : label;
    }

    String behavior(ToolbarMessages messages, List<String> connectedBrowsers) {
        // Browser applications are tested before plain applications, because both share the
        // application kind.
        if (isApplication() && isBrowser()) {
            return hasConnectedBrowser(connectedBrowsers)
                    ? messages.text("target.behavior.browser")
                    : messages.text("target.behavior.browserDegraded");
        }
        if (isApplication()) {
            return messages.text("target.behavior.application");
        }
        if ("screen".equals(kind())) {
            Rectangle bounds = bounds();
            return bounds == null
                    ? messages.text("target.behavior.screen")
                    : messages.text("target.behavior.screenSized", bounds.width, bounds.height);
        }
        // Anything that is neither an application nor a single screen, including all_screens,
        // falls through to the whole-screen or all-screens text.
        return messages.text(source.optBoolean("singleScreen", false)
                ? "target.behavior.wholeScreen"
                : "target.behavior.allScreens");
    }

    boolean isDegradedBrowser(List<String> connectedBrowsers) {
        return isApplication() && isBrowser() && !hasConnectedBrowser(connectedBrowsers);
    }

    private boolean hasConnectedBrowser(List<String> connectedBrowsers) {
        if (connectedBrowsers == null || connectedBrowsers.isEmpty()) {
            return false;
        }
        // Maps the process name to one browser family by substring: "msedge.exe" gives "edge",
        // "firefox.exe" gives "firefox", and any other name falls back to "chrome". A
        // case-insensitive match with any connected name counts. A null or empty list counts as no
        // connection, so browser targets then get the degraded text.
        String process = processName().toLowerCase(Locale.ROOT);
        String expected = process.contains("edge")
                ? "edge"
                : process.contains("firefox") ? "firefox" : "chrome";
        for (String browser : connectedBrowsers) {
            if (expected.equalsIgnoreCase(browser)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the base64 JPEG data URL on the first call and caches the result. That result is
     * null for a missing, malformed or unreadable preview. ImageIO.read also yields null when no
     * reader recognizes the bytes.
     */
    Image preview() {
        if (previewDecoded) {
            return decodedPreview;
        }

        String dataUrl = source.optString("previewDataUrl", "");
        Image decoded = null;
        if (dataUrl.startsWith(DATA_URL_PREFIX)) {
            try {
                byte[] bytes = Base64.getDecoder().decode(
                        dataUrl.substring(DATA_URL_PREFIX.length()));
                decoded = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException | IllegalArgumentException error) {
                Logger.getLogger("RecorderCaptureTarget")
                        .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(error));
            }
        }
        // The image is stored before the flag. A thread that sees previewDecoded as true through
        // the volatile read therefore also sees the image.
        decodedPreview = decoded;
        previewDecoded = true;
        return decoded;
    }

    /**
     * Returns the cached image without decoding, or null if preview() has not run yet.
     */
    Image decodedPreview() {
        return previewDecoded ? decodedPreview : null;
    }

    /**
     * Only checks the prefix, so it can be true while preview() still returns null for bad data.
     */
    boolean hasPreview() {
        return source.optString("previewDataUrl", "").startsWith(DATA_URL_PREFIX);
    }

    /**
     * The label sent is the localized display label rather than the raw catalog label, so it
     * follows the current ToolbarMessages language.
     */
    JSONObject toStartPayload(ToolbarMessages messages) {
        JSONObject payload = new JSONObject()
                .put("kind", kind())
                .put("id", id())
                .put("label", displayLabel(messages));
        copyIfPresent(payload, "bounds");
        copyIfPresent(payload, "deviceName");
        copyIfPresent(payload, "application");
        copyIfPresent(payload, "selector");
        if (isBrowser()) {
            payload.put("browser", true);
        }
        return payload;
    }

    private void copyIfPresent(JSONObject payload, String key) {
        Object value = source.opt(key);
        // Skips absent keys and explicit JSON nulls, so the payload never carries a null-valued
        // entry for these keys.
        if (value != null && value != JSONObject.NULL) {
            payload.put(key, value);
        }
    }
}
