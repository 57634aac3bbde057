/*
 * Runs RecorderNativeClient against an in-process HttpServer on a loopback port chosen by the
 * system. Its one handler logs each request and answers with whatever status and reply the test
 * last set. Each test assigns those two fields before a call, so the order of assignments and
 * calls decides what the client sees. The cases cover refused requests turning into
 * RecorderRequestException, readiness checks that answer false instead of throwing, the reported
 * locale reaching the next start, capture-mode normalization and the clamped event cursor.
 */
package soltenix.recorder.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecorderNativeClientTest {
    /**
     * Each entry reads "METHOD URI body"; tests split on the first two spaces to recover the body.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private RecorderNativeClient client;
    private int status = 200;
    private String reply = "{}";

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // An empty reply is sent with length -1, which HttpServer treats as no response body,
            // so a bare 503 can be simulated.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        client = new RecorderNativeClient("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void refusedRequestCarriesTheServiceCodeAndMessage() {
        status = 409;
        reply = "{code:'CAPTURE_TARGET_UNAVAILABLE', message:'The target is gone.'}";

        RecorderNativeClient.RecorderRequestException error = assertThrows(
                RecorderNativeClient.RecorderRequestException.class,
                () -> client.start(new JSONObject().put("id", "screen-9")));
        // A JSON error body is expected to supply both the exception's code and its message.
        assertEquals("CAPTURE_TARGET_UNAVAILABLE", error.code());
        assertEquals("The target is gone.", error.getMessage());

        status = 503;
        reply = "";
        error = assertThrows(RecorderNativeClient.RecorderRequestException.class, client::finish);
        // With no body the code is empty and the message is a fallback that names the HTTP status.
        assertEquals("", error.code());
        assertEquals("Recorder request failed with HTTP 503", error.getMessage());
        // recorderIsReady is expected to report false on a failed health call rather than throw.
        assertFalse(client.recorderIsReady());

        status = 404;
        // A non-JSON 404 page still gives false from recorderIsReady, while discard must surface
        // it as an IOException.
        reply = "<html><body>Not found</body></html>";
        assertFalse(client.recorderIsReady());
        assertThrows(IOException.class, client::discard);
    }

    @Test
    void healthAdoptsTheLocaleSentWithTheNextStart() throws IOException {
        reply = "{ok:true, product:'SolteNix Recorder', language:{effectiveLocale:'zh-CN'}}";
        assertTrue(client.recorderIsReady());
        // recorderIsReady and health are each expected to send one request, which makes start the
        // third entry, read below as requests.get(2).
        client.health();

        client.start(new JSONObject().put("id", "all-screens"));

        // split(" ", 3) stops after method and URI, so a body containing spaces stays whole.
        JSONObject context = new JSONObject(requests.get(2).split(" ", 3)[2]).getJSONObject("context");
        assertTrue(requests.get(2).startsWith("POST /soltenix/recorder/v1/recordings/start"));
        assertEquals("zh-CN", context.getString("locale"));
        assertEquals("all-screens", context.getJSONObject("captureTarget").getString("id"));
    }

    @Test
    void startModeIsNormalizedOrRefusedBeforeSending() throws IOException {
        // " Windows " is expected to be trimmed and lower-cased to "windows" before it is sent.
        client.start(" Windows ");
        assertEquals("windows", new JSONObject(requests.get(0).split(" ", 3)[2])
                .getJSONObject("context").getString("captureMode"));

        // An unsupported mode must throw before any HTTP call; the request count staying at 1
        // proves nothing was sent.
        assertThrows(IllegalArgumentException.class, () -> client.start("linux"));
        assertEquals(1, requests.size());
    }

    @Test
    void eventsAreReadAfterAClampedSequence() throws IOException {
        reply = "{events:[{sequence:1}]}";
        // A negative cursor of -5 is expected to be clamped and sent as after=0, checked on the
        // first logged request.
        assertEquals(1, client.activeEvents(-5).length());
        reply = "{}";
        // A reply without an events array is expected to give an empty array, not an error.
        assertEquals(0, client.activeEvents(3).length());

        assertTrue(requests.get(0).startsWith("GET /soltenix/recorder/v1/recordings/events?after=0"));
    }
}
