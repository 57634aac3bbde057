/*
 * Sends each toolbar command as one JSON HTTP exchange against the v1 API base resolved from the
 * given URL. Every call method funnels into request. request applies a fixed 1.5 s connect timeout
 * and a per-call read timeout, parses the JSON reply, and turns any non-2xx status into a
 * RecorderRequestException carrying the server's code. The locale learned from health() is kept in
 * a volatile field and sent in later start requests. Calling health() first therefore makes
 * recordings start in the Recorder's resolved language.
 */
package soltenix.recorder.desktop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short-timeout client for the Recorder API used by the native desktop toolbar.
 */
public final class RecorderNativeClient {
    private static final int CONNECT_TIMEOUT_MS = 1_500;
    private static final int CONTROL_TIMEOUT_MS = 15_000;
    /**
     * Finishing may take up to three minutes to answer, far longer than the 15 s allowed for other
     * control calls.
     */
    private static final int FINISH_TIMEOUT_MS = 180_000;
    /**
     * The capture target catalog gets 25 s, between the control and finish limits.
     */
    private static final int CAPTURE_TARGETS_TIMEOUT_MS = 25_000;

    private final URI apiBase;
    private volatile String locale = Locale.getDefault().toLanguageTag();

    public RecorderNativeClient(String recorderUrl) {
        URI recorder = URI.create(recorderUrl);
        this.apiBase = recorder.resolve("/soltenix/recorder/v1/");
    }

    /** Loads the current lifecycle snapshot and adopts the resolved Recorder locale. */
    JSONObject health() throws IOException {
        JSONObject value = request("GET", "health", null, CONTROL_TIMEOUT_MS);
        JSONObject language = value.optJSONObject("language");
        if (language != null) {
            // Keeps the previous locale when the reply has no effectiveLocale.
            locale = language.optString("effectiveLocale", locale);
        }
        return value;
    }

    /** Checks whether the Recorder is reachable and identifies itself. */
    public boolean recorderIsReady() {
        try {
            // Uses a 1 s read timeout. Any IOException, including a RecorderRequestException for a
            // non-2xx reply, is logged at FINE and reported as not ready.
            JSONObject value = request("GET", "health", null, 1_000);
            return value.optBoolean("ok", false)
                    && "SolteNix Recorder".equals(value.optString("product", ""));
        } catch (IOException error) {
            Logger.getLogger("RecorderNativeClient")
                    .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(error));
            return false;
        }
    }

    /** Reads Recorder events after the given sequence. */
    JSONArray activeEvents(int afterSequence) throws IOException {
        // Negative sequences are clamped, so -5 requests after=0. A reply without an events array
        // yields an empty array.
        JSONObject result = request(
                "GET",
                "recordings/events?after=" + Math.max(0, afterSequence),
                null,
                CONTROL_TIMEOUT_MS);
        JSONArray events = result.optJSONArray("events");
        return events != null ? events : new JSONArray();
    }

    JSONObject start() throws IOException {
        return start("browser");
    }

    /** Starts a recording with an explicit capture mode. */
    JSONObject start(String captureMode) throws IOException {
        // Null means browser; other values are trimmed and lowercased, so " Windows " becomes
        // "windows". Anything outside the three modes throws IllegalArgumentException before any
        // request is sent.
        String normalizedMode =
                captureMode != null ? captureMode.trim().toLowerCase(Locale.ROOT) : "browser";
        if (!"browser".equals(normalizedMode)
                && !"windows".equals(normalizedMode)
                && !"mixed".equals(normalizedMode)) {
            throw new IllegalArgumentException("Capture mode must be browser, windows, or mixed");
        }
        JSONObject context = new JSONObject()
                .put("source", "native-toolbar")
                .put("captureMode", normalizedMode)
                .put("locale", locale)
                .put("startedAt", Instant.now().toString());
        return request(
                "POST",
                "recordings/start",
                new JSONObject().put("context", context),
                CONTROL_TIMEOUT_MS);
    }

    /** Starts a recording with the target selected in the native toolbar catalog. */
    JSONObject start(JSONObject captureTarget) throws IOException {
        // Unlike the mode overload, this context carries no captureMode. A null target is left out
        // rather than sent as null.
        JSONObject context = new JSONObject()
                .put("source", "native-toolbar")
                .put("locale", locale)
                .put("startedAt", Instant.now().toString());
        if (captureTarget != null) {
            context.put("captureTarget", captureTarget);
        }
        return request(
                "POST",
                "recordings/start",
                new JSONObject().put("context", context),
                CONTROL_TIMEOUT_MS);
    }

    JSONObject captureTargets() throws IOException {
        return request(
                "GET",
                "recording/capture-targets",
                null,
                CAPTURE_TARGETS_TIMEOUT_MS);
    }

    /** Asks the Recorder to focus the given capture target. */
    JSONObject focusTarget(JSONObject captureTarget) throws IOException {
        return request(
                "POST",
                "recording/focus-target",
                new JSONObject().put("captureTarget", captureTarget),
                CONTROL_TIMEOUT_MS);
    }

    JSONObject pause() throws IOException {
        // Posts an empty JSON object so the POST still carries a body and a Content-Type header.
        return request("POST", "recordings/pause", new JSONObject(), CONTROL_TIMEOUT_MS);
    }

    JSONObject resume() throws IOException {
        return request("POST", "recordings/resume", new JSONObject(), CONTROL_TIMEOUT_MS);
    }

    JSONObject finish() throws IOException {
        return request("POST", "recordings/finish", new JSONObject(), FINISH_TIMEOUT_MS);
    }

    JSONObject discard() throws IOException {
        return request("POST", "recordings/discard", new JSONObject(), CONTROL_TIMEOUT_MS);
    }

    private JSONObject request(
            String method,
            String relativePath,
            JSONObject body,
            int readTimeoutMs) throws IOException {
        HttpURLConnection connection = null;
        try {
            URI endpoint = apiBase.resolve(relativePath);
            // Proxy.NO_PROXY connects directly to the Recorder and ignores any system-wide proxy
            // settings.
            connection = (HttpURLConnection) endpoint.toURL()
                    .openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-SolteNix-Recorder-Client", "native-toolbar");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // The fixed length must be set before getOutputStream. The body must also be
                // written before getResponseCode, which is what sends the request.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.getOutputStream().write(bytes);
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which can be null and then reads as
            // an empty reply. A blank reply becomes an empty JSON object.
            String response = readResponse(
                    status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            JSONObject payload = response.isBlank() ? new JSONObject() : new JSONObject(response);
            // Any status outside 200 to 299, including redirects, raises RecorderRequestException
            // with the reply's code and message. For example, a 503 with an empty body gives
            // "Recorder request failed with HTTP 503" and code "".
            if (status < 200 || status >= 300) {
                throw new RecorderRequestException(
                        payload.optString("code", ""),
                        payload.optString(
                        "message",
                        "Recorder request failed with HTTP " + status));
            }
            return payload;
        } catch (IllegalArgumentException | JSONException error) {
            // An IllegalArgumentException from URL building or the connection, or a JSONException
            // from a reply that is not JSON, is rewrapped, so callers only need to handle
            // IOException.
            throw new IOException("Recorder returned an invalid response", error);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection after each exchange.
                connection.disconnect();
            }
        }
    }

    /** Carries the Recorder error code alongside the failure message. */
    static final class RecorderRequestException extends IOException {
        private final String code;

        RecorderRequestException(String code, String message) {
            super(message);
            // A null code is stored as "", so code() never returns null.
            this.code = code != null ? code : "";
        }

        String code() {
            return code;
        }
    }

    private static String readResponse(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        // Closes the stream passed in and collects every byte up to end of stream before decoding
        // them as UTF-8.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8);
        }
    }
}
