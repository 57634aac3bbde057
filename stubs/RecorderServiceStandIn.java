/*
 * STAND-IN for the SolteNix recorder service, which this project does not contain. It serves the
 * HTTP/JSON API the desktop toolbar reaches at <url>/soltenix/recorder/v1/ and keeps real state
 * from what it is sent: sessions, events, saved flows and the language setting. No capture
 * happens here, so events are added through POST recordings/events.
 *
 * Run: java -cp target/dependency/json-20240303.jar stubs/RecorderServiceStandIn.java --port 8765
 *      [--browser chrome] (a connected browser client; none by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RecorderServiceStandIn {
    private static final String BASE = "/soltenix/recorder/v1/";

    private final JSONArray browserClients = new JSONArray();
    private final List<JSONObject> flows = new ArrayList<>();
    private String locale = "en";
    private String state = "idle";
    private String sessionId = "";
    private String startedAt = "";
    private JSONObject context = new JSONObject();
    private JSONObject lastCaptureTarget;
    private JSONArray events = new JSONArray();

    public static void main(String[] args) throws IOException {
        int port = 8765;
        RecorderServiceStandIn service = new RecorderServiceStandIn();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--browser".equals(args[i])) {
                service.browserClients.put(new JSONObject().put("browserName", args[i + 1]));
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("Recorder stand-in listening on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = new JSONObject(text.isBlank() ? "{}" : text);
        try {
            if (!path.startsWith(BASE)) {
                send(exchange, 200, "text/html", flowsPage());
                return;
            }
            String route = method + " " + path.substring(BASE.length());
            JSONObject answer = switch (route) {
                case "GET health" -> health();
                case "POST recordings/start" -> start(body.optJSONObject("context"));
                case "POST recordings/pause" -> move("recording", "paused");
                case "POST recordings/resume" -> move("paused", "recording");
                case "POST recordings/finish" -> finish(true);
                case "POST recordings/discard" -> finish(false);
                case "GET recordings/events" -> eventsAfter(exchange.getRequestURI().getQuery());
                case "POST recordings/events" -> addEvent(body);
                case "GET recording/capture-targets" -> catalog();
                case "POST recording/focus-target" -> focus(body.optJSONObject("captureTarget"));
                case "POST language" -> {
                    locale = body.optString("locale", locale);
                    yield new JSONObject().put("ok", true).put("effectiveLocale", locale);
                }
                default -> throw new Refusal(404, "NOT_FOUND", "No endpoint " + route);
            };
            send(exchange, 200, "application/json", answer.toString());
        } catch (Refusal refusal) {
            send(exchange, refusal.status, "application/json", new JSONObject()
                    .put("code", refusal.code).put("message", refusal.getMessage()).toString());
        }
    }

    private JSONObject health() {
        return new JSONObject()
                .put("ok", true)
                .put("product", "SolteNix Recorder")
                .put("language", new JSONObject().put("effectiveLocale", locale))
                .put("recording", new JSONObject()
                        .put("state", state)
                        .put("eventCount", events.length())
                        .put("startedAt", startedAt)
                        .put("sessionId", sessionId)
                        .put("context", context))
                .put("lastCaptureTarget", lastCaptureTarget == null ? JSONObject.NULL : lastCaptureTarget)
                .put("extensionClients", browserClients);
    }

    private JSONObject start(JSONObject requested) throws Refusal {
        if (!"idle".equals(state)) {
            throw new Refusal(409, "RECORDING_ACTIVE", "A recording is already running.");
        }
        JSONObject target = requested == null ? null : requested.optJSONObject("captureTarget");
        if (target != null) {
            lastCaptureTarget = checkTarget(target);
        }
        state = "recording";
        sessionId = UUID.randomUUID().toString();
        startedAt = Instant.now().toString();
        context = requested == null ? new JSONObject() : requested;
        events = new JSONArray();
        return new JSONObject().put("ok", true).put("sessionId", sessionId);
    }

    private JSONObject move(String from, String to) throws Refusal {
        if (!from.equals(state)) {
            throw new Refusal(409, "INVALID_STATE", "The recording is " + state + ", not " + from + ".");
        }
        state = to;
        return new JSONObject().put("ok", true).put("state", state);
    }

    private JSONObject finish(boolean keep) throws Refusal {
        if ("idle".equals(state)) {
            throw new Refusal(409, "NO_RECORDING", "No recording is running.");
        }
        JSONObject answer = new JSONObject().put("ok", true);
        if (keep) {
            JSONObject flow = new JSONObject()
                    .put("flowId", "flow-" + (flows.size() + 1))
                    .put("sessionId", sessionId)
                    .put("events", events);
            flows.add(flow);
            answer.put("flow", new JSONObject().put("flowId", flow.getString("flowId")));
        }
        state = "idle";
        sessionId = "";
        startedAt = "";
        context = new JSONObject();
        events = new JSONArray();
        return answer;
    }

    private JSONObject eventsAfter(String query) {
        int after = 0;
        if (query != null && query.startsWith("after=")) {
            after = Integer.parseInt(query.substring("after=".length()));
        }
        JSONArray newer = new JSONArray();
        for (int i = after; i < events.length(); i++) {
            newer.put(events.get(i));
        }
        return new JSONObject().put("events", newer);
    }

    private JSONObject addEvent(JSONObject event) throws Refusal {
        if (!"recording".equals(state)) {
            throw new Refusal(409, "NOT_RECORDING", "Events are taken only while recording.");
        }
        event.put("sequence", events.length() + 1).put("sessionId", sessionId);
        events.put(event);
        return new JSONObject().put("ok", true).put("sequence", events.length());
    }

    /** Answers ok for a known target; a stand-in cannot raise another program's window. */
    private JSONObject focus(JSONObject target) throws Refusal {
        checkTarget(target == null ? new JSONObject() : target);
        return new JSONObject().put("ok", true);
    }

    private JSONObject checkTarget(JSONObject target) throws Refusal {
        String id = target.optString("id", "");
        JSONObject catalog = catalog();
        List<Object> known = new ArrayList<>(catalog.getJSONArray("screens").toList());
        known.addAll(catalog.getJSONArray("applications").toList());
        known.add(catalog.getJSONObject("allScreens").toMap());
        for (Object entry : known) {
            if (id.equals(String.valueOf(((java.util.Map<?, ?>) entry).get("id")))) {
                return new JSONObject((java.util.Map<?, ?>) entry);
            }
        }
        throw new Refusal(409, "CAPTURE_TARGET_UNAVAILABLE", "Capture target " + id + " is not available.");
    }

    /** Builds the capture-target catalog from this machine's screens and processes. */
    private JSONObject catalog() {
        JSONArray screens = new JSONArray();
        Rectangle all = new Rectangle();
        if (!GraphicsEnvironment.isHeadless()) {
            GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            for (int i = 0; i < devices.length; i++) {
                GraphicsConfiguration configuration = devices[i].getDefaultConfiguration();
                Rectangle bounds = configuration.getBounds();
                all = all.union(bounds);
                screens.put(new JSONObject()
                        .put("kind", "screen")
                        .put("id", "screen-" + (i + 1))
                        .put("label", "Screen " + (i + 1))
                        .put("deviceName", devices[i].getIDstring())
                        .put("bounds", bounds(bounds))
                        .put("previewDataUrl", preview(bounds)));
            }
        }
        JSONArray applications = new JSONArray();
        ProcessHandle.allProcesses().forEach(process -> process.info().command().ifPresent(command -> {
            String name = command.substring(command.lastIndexOf('/') + 1);
            applications.put(new JSONObject()
                    .put("kind", "application")
                    .put("id", "process-" + process.pid())
                    .put("label", name)
                    .put("browser", name.matches("(?i).*(chrome|chromium|edge|firefox).*"))
                    .put("application", new JSONObject().put("processName", name)));
        }));
        return new JSONObject()
                .put("supported", true)
                .put("allScreens", new JSONObject()
                        .put("kind", "all_screens")
                        .put("id", "all-screens")
                        .put("singleScreen", screens.length() == 1)
                        .put("bounds", bounds(all))
                        .put("previewDataUrl", all.isEmpty() ? "" : preview(all)))
                .put("screens", screens)
                .put("applications", applications)
                .put("browserClients", browserClients);
    }

    private static JSONObject bounds(Rectangle bounds) {
        return new JSONObject().put("x", bounds.x).put("y", bounds.y)
                .put("width", bounds.width).put("height", bounds.height);
    }

    /** A small JPEG screenshot of the screen as a data URL, or "" where none can be taken. */
    private static String preview(Rectangle bounds) {
        try {
            BufferedImage shot = new Robot().createScreenCapture(bounds);
            BufferedImage small = new BufferedImage(240, Math.max(1, 240 * bounds.height / bounds.width),
                    BufferedImage.TYPE_INT_RGB);
            small.getGraphics().drawImage(shot.getScaledInstance(small.getWidth(), small.getHeight(),
                    Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", bytes);
            return "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception error) {
            return "";
        }
    }

    private String flowsPage() {
        StringBuilder page = new StringBuilder("<!doctype html><title>Recorder flows</title><h1>Flows</h1>");
        for (JSONObject flow : flows) {
            page.append("<h2 id=\"").append(flow.getString("flowId")).append("\">")
                    .append(flow.getString("flowId")).append("</h2><ol>");
            JSONArray steps = flow.getJSONArray("events");
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                page.append("<li>").append(escape(step.optString("type")) + " " + escape(step.optString("title")))
                        .append("</li>");
            }
            page.append("</ol>");
        }
        return page.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static final class Refusal extends Exception {
        private final int status;
        private final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
