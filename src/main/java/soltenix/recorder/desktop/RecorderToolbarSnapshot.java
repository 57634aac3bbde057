/*
 * Builds a toolbar state snapshot from one Recorder health reply. It reads state, count, start
 * time, session and capture context from the recording block, and extension clients and the last
 * capture target from the top level. Missing objects are replaced by empty ones so every field
 * gets a default, and the constructor clamps counts and normalizes strings. Elapsed time is
 * computed on demand from the parsed start instant and a clock value supplied by the caller.
 */
package soltenix.recorder.desktop;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Typed, immutable view model for one Recorder lifecycle reply. */
final class RecorderToolbarSnapshot {

    /** Closed lifecycle states understood by the toolbar. */
    enum Mode {
        IDLE,
        RECORDING,
        PAUSED
    }

    private final Mode mode;
    private final int eventCount;
    private final Instant startedAt;
    private final String sessionId;
    private final String browserName;
    private final String captureMode;
    private final int extensionCount;
    private final String captureTargetLabel;
    private final JSONObject lastCaptureTarget;

    private RecorderToolbarSnapshot(
            Mode mode,
            int eventCount,
            Instant startedAt,
            String sessionId,
            String browserName,
            String captureMode,
            int extensionCount,
            String captureTargetLabel,
            JSONObject lastCaptureTarget) {
        this.mode = mode;
        // Counts are clamped at zero. A null or blank capture mode falls back to "browser";
        // otherwise it is trimmed and lowercased.
        this.eventCount = Math.max(0, eventCount);
        this.startedAt = startedAt;
        this.sessionId = sessionId != null ? sessionId.trim() : "";
        this.browserName = browserName;
        this.captureMode = captureMode != null && !captureMode.isBlank()
                ? captureMode.trim().toLowerCase(Locale.ROOT) : "browser";
        this.extensionCount = Math.max(0, extensionCount);
        this.captureTargetLabel = captureTargetLabel != null ? captureTargetLabel.trim() : "";
        this.lastCaptureTarget = lastCaptureTarget;
    }

    /** Converts a Recorder health reply into the toolbar-local immutable state. */
    static RecorderToolbarSnapshot fromHealth(JSONObject health) {
        JSONObject source = health != null ? health : new JSONObject();
        JSONObject recording = source.optJSONObject("recording");
        if (recording == null) {
            recording = new JSONObject();
        }
        String state = recording.optString("state", "idle");
        // Any state other than "paused" or "recording", including a missing one, counts as IDLE.
        Mode mode = "paused".equals(state)
                ? Mode.PAUSED
                : "recording".equals(state) ? Mode.RECORDING : Mode.IDLE;
        // A blank or unparseable start time becomes null, which makes elapsedSeconds return 0.
        Instant startedAt = parseInstant(recording.optString("startedAt", ""));
        JSONObject context = recording.optJSONObject("context");
        String browser = context != null ? context.optString("browserName", "") : "";
        String captureMode = context != null ? context.optString("captureMode", "browser") : "browser";
        JSONObject activeTarget = context != null ? context.optJSONObject("captureTarget") : null;
        String captureTargetLabel = activeTarget != null
                ? activeTarget.optString("label", "") : "";
        JSONObject lastCaptureTarget = source.optJSONObject("lastCaptureTarget");
        JSONArray clients = source.optJSONArray("extensionClients");
        int extensionCount = clients != null ? clients.length() : 0;
        // When the context names no browser and exactly one extension client is listed, that
        // client's browser name is used. With two or more clients the name stays blank.
        if (browser.isBlank() && extensionCount == 1) {
            JSONObject onlyClient = clients.optJSONObject(0);
            browser = onlyClient != null ? onlyClient.optString("browserName", "") : "";
        }
        return new RecorderToolbarSnapshot(
                mode,
                recording.optInt("eventCount", 0),
                startedAt,
                recording.optString("sessionId", ""),
                displayBrowserName(browser),
                captureMode,
                extensionCount,
                captureTargetLabel,
                lastCaptureTarget);
    }

    Mode mode() {
        return mode;
    }

    String captureTargetLabel() {
        return captureTargetLabel;
    }

    JSONObject lastCaptureTarget() {
        // Returns a fresh copy on every call, so callers can change it without affecting this
        // snapshot.
        return lastCaptureTarget != null ? new JSONObject(lastCaptureTarget.toString()) : null;
    }

    int eventCount() {
        return eventCount;
    }

    String sessionId() {
        return sessionId;
    }

    long elapsedSeconds(Instant now) {
        // A missing start, a missing clock, or a clock before the start gives 0. Otherwise whole
        // seconds are truncated, so 65.9 s elapsed gives 65.
        if (startedAt == null || now == null || now.isBefore(startedAt)) {
            return 0L;
        }
        return Math.max(0L, Duration.between(startedAt, now).getSeconds());
    }

    String browserName() {
        return browserName;
    }

    String captureMode() {
        return captureMode;
    }

    int extensionCount() {
        return extensionCount;
    }

    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Ignoring case, "edge" becomes "Microsoft Edge" and "chrome" or "chromium" become "Google
     * Chrome". Other names are returned trimmed in their original case, so "Firefox" stays
     * "Firefox".
     */
    private static String displayBrowserName(String value) {
        String normalized = value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
        if ("edge".equals(normalized)) {
            return "Microsoft Edge";
        }
        if ("chrome".equals(normalized) || "chromium".equals(normalized)) {
            return "Google Chrome";
        }
        return value != null ? value.trim() : "";
    }
}
