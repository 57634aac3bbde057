/*
 * Drives the real toolbar window against a scripted recorder service: an HttpServer whose handle
 * method builds each reply from the fields state, locale, startedAt, sessionId, context, browsers,
 * events, refusal and flows. Tests change those fields while holding this object's monitor, the
 * lock handle and record also take. They then poll with await until the window reaches the
 * expected state, reading private widgets by reflection through field. open builds the toolbar
 * through its private constructor with a URI launcher that records or throws and an exit callback
 * that sets exited, then starts polling. Clicks and widget reads run on the Swing event thread
 * through edt.
 */
package soltenix.recorder.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the toolbar window (under Xvfb where there is no display) against a small recorder. */
class RecorderNativeToolbarTest {
    /**
     * Returned for every capture-targets request: the all-screens entry, one screen and one
     * application labelled Notes, which the picker test looks for.
     */
    private static final String CATALOG = "{supported:true,"
            + "allScreens:{kind:'all_screens',id:'all-screens',singleScreen:false},"
            + "screens:[{kind:'screen',id:'screen-1',label:'Left screen'}],"
            + "applications:[{kind:'application',id:'process-7',label:'Notes',"
            + "application:{processName:'notes'}}],browserClients:[]}";

    /**
     * Both lists are appended to on the server's or the event thread and read from the test
     * thread, hence CopyOnWriteArrayList.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<URI> opened = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private RecorderNativeToolbar toolbar;
    /**
     * exited is set by the exit callback and launcherFails is read inside the launcher, both off
     * the test thread, so both are volatile.
     */
    private volatile boolean exited;
    private volatile boolean launcherFails;
    /**
     * The scripted service fields from here down are guarded by this object's monitor: handle and
     * record are synchronized, and tests wrap their changes in synchronized (this).
     */
    private String state = "idle";
    private String locale = "en";
    private String startedAt = "";
    private String sessionId = "";
    private JSONObject context = new JSONObject();
    private JSONArray browsers = new JSONArray();
    private JSONArray events = new JSONArray();
    /**
     * When non-null, both start and finish answer 409 with this value as code and "<value>
     * refused." as message.
     */
    private String refusal;
    /**
     * Counts successful finishes, giving flow ids flow-1, flow-2 and so on.
     */
    private int flows;

    @AfterEach
    void stop() {
        // Either may still be null if a test failed before open or serve ran.
        if (toolbar != null) {
            toolbar.close();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void waitsForAnUnreachableServiceAtTheTopRightAndConnectsWhenItComesUp() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port that is free at that moment, so the
        // toolbar first polls a port with nothing listening.
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        open(port);
        JFrame window = (JFrame) field("window");
        await(() -> visible("connectionPill") && text("errorLabel").contains("not reachable"));
        assertEquals("Waiting for recorder", text("connectionText"));
        assertTrue(window.isUndecorated() && window.isAlwaysOnTop());
        assertEquals("SolteNix Recorder", window.getTitle());
        Rectangle usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The window is expected 18 pixels in from the right and top edges of the usable screen
        // area.
        assertEquals(usable.x + usable.width - 18, window.getX() + window.getWidth());
        assertEquals(usable.y + 18, window.getY());

        // Starting the service on that same port later must be picked up by polling alone, with no
        // restart of the toolbar.
        serve(port);
        await(() -> !visible("connectionPill") && showing("startButton"));
    }

    @Test
    void showsTheStateStepCountElapsedTimeTargetAndBrowser() throws Exception {
        record(new JSONObject().put("captureTarget", new JSONObject().put("label", "Left screen")),
                click(1, "Sign in"));
        // startedAt is moved 65 seconds back so the elapsed time reads about 01:05; the regex
        // accepts 01:00 to 01:09 to absorb polling delay.
        synchronized (this) {
            startedAt = Instant.now().minusSeconds(65).toString();
        }
        connect();
        await(() -> text("eventCount").equals("1 step"));
        assertEquals("Recording", text("activeStatus"));
        // The meta line is expected to join the target label and the elapsed time with three
        // spaces, a middle dot and three spaces.
        assertTrue(text("activeMeta").matches("Left screen   ·   01:0\\d"), text("activeMeta"));
        assertTrue(showing("finishButton") && !enabled("exitButton"));

        // Clearing the context removes the target label, so the meta line is expected to name the
        // connected browser instead, as "Google Chrome".
        synchronized (this) {
            state = "paused";
            context = new JSONObject();
            browsers = new JSONArray().put(new JSONObject().put("browserName", "Chrome"));
            events.put(click(2, "Save"));
        }
        await(() -> text("eventCount").equals("2 steps"));
        assertEquals("Paused", text("activeStatus"));
        assertTrue(text("activeMeta").startsWith("Google Chrome   ·   "), text("activeMeta"));
    }

    @Test
    void pickerListsTheCatalogChoosesACardAndClosesOnEscape() throws Exception {
        connect();
        await(() -> showing("startButton"));
        press("targetChip");
        // labelIn matches only showing components, so this waits until the picker is really on
        // screen.
        await(() -> labelIn("pickerHost", "Whole screen") != null);
        edt(() -> {
            buttonIn("pickerHost", "Applications").doClick();
            return null;
        });
        await(() -> labelIn("pickerHost", "Notes") != null);
        // Sends a full press, release and click at a point inside the Notes title, converted to
        // window coordinates and dispatched to the window, so the card reacts as to a real mouse
        // click.
        edt(() -> {
            Component title = labelIn("pickerHost", "Notes");
            Window window = SwingUtilities.getWindowAncestor(title);
            Point at = SwingUtilities.convertPoint(title, 5, 5, window);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                window.dispatchEvent(new MouseEvent(window, id, System.currentTimeMillis(),
                        id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                        at.x, at.y, 1, false, MouseEvent.BUTTON1));
            }
            return null;
        });
        // Choosing a card is expected to close the picker, setting its field to null, and copy the
        // card's label onto the target chip.
        await(() -> field("picker") == null && "Notes".equals(((AbstractButton) field("targetChip")).getText()));

        press("targetChip");
        await(() -> field("picker") != null);
        edt(() -> {
            // Escape is triggered by looking up the action bound to it in the content pane's
            // WHEN_IN_FOCUSED_WINDOW map and invoking it, which needs no real keyboard focus.
            JComponent content = (JComponent) ((JFrame) field("window")).getContentPane();
            Object action = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            content.getActionMap().get(action).actionPerformed(null);
            return null;
        });
        await(() -> field("picker") == null && showing("startButton"));
    }

    @Test
    void countdownFocusesTheTargetThenStartsItAndCancelStopsIt() throws Exception {
        connect();
        await(() -> showing("startButton"));
        press("startButton");
        await(() -> showing("startNowButton"));
        // The countdown is expected to begin at three.
        assertEquals("Start (3)", ((AbstractButton) field("startNowButton")).getText());
        press("cancelPickButton");
        await(() -> showing("startButton"));

        // Not cancelling this time lets the countdown run out; the toolbar is then expected to
        // send a focus-target request naming all-screens and start recording that same target.
        press("startButton");
        await(() -> request("POST /soltenix/recorder/v1/recording/focus-target") != null);
        assertTrue(request("POST /soltenix/recorder/v1/recording/focus-target").contains("all-screens"));
        await(() -> showing("finishButton"));
        String start = request("POST /soltenix/recorder/v1/recordings/start");
        assertTrue(start.contains("\"id\":\"all-screens\""), start);
    }

    @Test
    void startNowWithAnUnavailableTargetReopensThePickerWithTheWarning() throws Exception {
        synchronized (this) {
            refusal = "CAPTURE_TARGET_UNAVAILABLE";
        }
        connect();
        await(() -> showing("startButton"));
        press("startButton");
        await(() -> showing("startNowButton"));
        press("startNowButton");
        // A refused start is expected to reopen the picker with the warning inside it, and the
        // general error panel to stay hidden.
        await(() -> labelIn("pickerHost",
                "The chosen target is no longer available. Choose another one.") != null);
        assertFalse(visible("errorPanel"));
    }

    @Test
    void liveStepsPaintAsRowsThatGrowTheWindowAndViewAllOpensStudio() throws Exception {
        // Three events cover a click, a fill whose screenshot failed, and a Windows key press in
        // Notepad, each expected to produce its own row text.
        record(new JSONObject(), click(1, "Sign in"),
                new JSONObject().put("sequence", 2).put("type", "fill").put("screenshotStatus", "failed")
                        .put("url", "https://example.com/login").put("target", new JSONObject().put("label", "Email")),
                new JSONObject().put("sequence", 3).put("type", "key").put("key", "Enter")
                        .put("platform", "windows").put("app", new JSONObject().put("processName", "Notepad")));
        connect();
        await(() -> labelIn("eventRows", "Pressed Enter") != null);
        for (String text : List.of("Clicked Sign in", "Typed in Email", "Screenshot failed", "Application: Notepad")) {
            assertTrue(labelIn("eventRows", text) != null, text);
        }
        assertEquals("3 steps", text("eventCount"));
        // With three rows the window is expected to grow to at least 422 pixels tall.
        await(() -> ((JFrame) field("window")).getHeight() >= 422);
        // Painting the content pane into an offscreen image runs the row painting code; any
        // exception fails the test through edt.
        edt(() -> {
            JFrame window = (JFrame) field("window");
            BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
            window.getContentPane().paint(image.getGraphics());
            return null;
        });

        press("viewAllButton");
        // View all is expected to pass the service URL's studio route to the launcher.
        await(() -> opened.stream().anyMatch(uri -> uri.toString().endsWith("/#/studio")));
    }

    @Test
    void finishOpensTheSavedFlowAndDiscardDropsTheRecording() throws Exception {
        record(new JSONObject(), click(1, "Sign in"));
        connect();
        await(() -> showing("finishButton"));
        press("finishButton");
        await(() -> opened.stream().anyMatch(uri -> uri.toString().endsWith("/#/flows/flow-1")));
        await(() -> showing("startButton"));
        // A second capture-targets request is expected once the toolbar is idle again, that is,
        // the catalog is fetched afresh.
        await(() -> requests.stream().filter(line -> line.contains("capture-targets")).count() >= 2);

        // Calling record directly simulates a recording started elsewhere, which the toolbar must
        // notice by polling.
        record(new JSONObject(), click(1, "Sign in"));
        await(() -> showing("discardButton"));
        press("discardButton");
        await(() -> showing("startButton"));
        assertTrue(request("POST /soltenix/recorder/v1/recordings/discard") != null);
        // Discard creates no flow, so the counter stays at the one from the finish above.
        assertEquals(1, flows);
    }

    @Test
    void recentOpensTheHomePageOrShowsTheOpenPageError() throws Exception {
        connect();
        await(() -> showing("recentButton"));
        press("recentButton");
        await(() -> opened.stream().anyMatch(uri -> uri.toString().endsWith("/#/")));

        // With the launcher throwing, the press is expected to show the open-page error, prefixed
        // by "!  ".
        launcherFails = true;
        press("recentButton");
        await(() -> visible("errorPanel") && text("errorLabel").equals("!  The page could not be opened."));
    }

    @Test
    void everyVisibleTextFollowsTheServiceLanguage() throws Exception {
        record(new JSONObject(), click(1, "Sign in"));
        connect();
        await(() -> text("activeStatus").equals("Recording"));
        // Changing only the locale in the health reply is expected to relabel the recording view
        // without restarting it.
        synchronized (this) {
            locale = "zh-CN";
        }
        await(() -> text("activeStatus").equals("录制中"));
        assertEquals("完成", ((AbstractButton) field("finishButton")).getText());
        assertEquals("最近", ((AbstractButton) field("recentButton")).getText());

        synchronized (this) {
            locale = "en";
        }
        await(() -> ((AbstractButton) field("finishButton")).getText().equals("Finish"));
        assertEquals("Recording", text("activeStatus"));

        // Switching to idle and Chinese together checks that the idle view and connection text
        // follow the locale as well.
        synchronized (this) {
            locale = "zh-CN";
            state = "idle";
        }
        await(() -> showing("startButton") && text("connectionText").equals("已连接"));
        assertEquals("开始", ((AbstractButton) field("startButton")).getText());
        synchronized (this) {
            locale = "en";
        }
        await(() -> ((AbstractButton) field("startButton")).getText().equals("Start"));
        // A fresh recording after switching back must also show English labels on its controls.
        record(new JSONObject());
        await(() -> showing("finishButton"));
        assertEquals("Finish", ((AbstractButton) field("finishButton")).getText());
        assertEquals("Discard", ((AbstractButton) field("discardButton")).getText());
    }

    @Test
    void aRefusedCommandShowsTheServiceMessage() throws Exception {
        record(new JSONObject(), click(1, "Sign in"));
        // Here the refusal hits finish: the 409 message becomes the error text and the recording
        // controls stay in place.
        synchronized (this) {
            refusal = "NO_DISK";
        }
        connect();
        await(() -> showing("finishButton"));
        press("finishButton");
        await(() -> visible("errorPanel") && text("errorLabel").equals("!  NO_DISK refused."));
        assertTrue(showing("finishButton"));
    }

    @Test
    void dragMovesTheWindowAndExitWorksOnlyWhenIdle() throws Exception {
        record(new JSONObject(), click(1, "Sign in"));
        connect();
        await(() -> showing("finishButton"));
        edt(() -> {
            JFrame window = (JFrame) field("window");
            Component brand = labelIn("window", "SolteNix Recorder");
            int x = window.getX();
            int y = window.getY();
            // The press is at screen point (500, 40) and the drag ends at (450, 60), so the window
            // must move by the same delta, 50 left and 20 down.
            brand.dispatchEvent(mouse(brand, MouseEvent.MOUSE_PRESSED, 500, 40));
            brand.dispatchEvent(mouse(brand, MouseEvent.MOUSE_DRAGGED, 450, 60));
            brand.dispatchEvent(mouse(brand, MouseEvent.MOUSE_RELEASED, 450, 60));
            assertEquals(x - 50, window.getX());
            assertEquals(y + 20, window.getY());
            // exitRecorder is called by reflection because the exit button is disabled while
            // recording; exited staying false shows the call is ignored then.
            Method exit = RecorderNativeToolbar.class.getDeclaredMethod("exitRecorder");
            exit.setAccessible(true);
            exit.invoke(toolbar);
            return null;
        });
        assertFalse(exited);

        synchronized (this) {
            state = "idle";
        }
        await(() -> enabled("exitButton"));
        press("exitButton");
        // Once idle, exit is expected to run the callback and dispose of the window.
        await(() -> exited && !((JFrame) field("window")).isDisplayable());
    }

    /**
     * Builds a left-button event whose component coordinates are fixed at (1, 1), so only the
     * given screen coordinates vary between the drag's events.
     */
    private static MouseEvent mouse(Component source, int id, int screenX, int screenY) {
        return new MouseEvent(source, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                1, 1, screenX, screenY, 1, false, MouseEvent.BUTTON1);
    }

    /**
     * Builds a click event on a labelled target at the example login page, with the given sequence
     * number.
     */
    private static JSONObject click(int sequence, String label) {
        return new JSONObject().put("sequence", sequence).put("type", "click")
                .put("url", "https://example.com/login").put("target", new JSONObject().put("label", label));
    }

    /**
     * Puts the service into recording with a new session id, a start time of now, the given
     * context and exactly the given events; all fields change under one lock, so handle never sees
     * them half set.
     */
    private synchronized void record(JSONObject recordingContext, JSONObject... recorded) {
        state = "recording";
        sessionId = "session-" + System.nanoTime();
        startedAt = Instant.now().toString();
        context = recordingContext;
        events = new JSONArray(List.of(recorded));
    }

    /**
     * Serves on a port the system picks and opens the toolbar against it.
     */
    private void connect() throws Exception {
        open(serve(0));
    }

    /**
     * The private constructor takes the service URL, a client, messages, a URI launcher, an exit
     * callback and a final string, passed as null here.
     */
    private void open(int port) throws Exception {
        Constructor<RecorderNativeToolbar> create = RecorderNativeToolbar.class.getDeclaredConstructor(
                String.class, RecorderNativeClient.class, ToolbarMessages.class, Consumer.class,
                Runnable.class, String.class);
        create.setAccessible(true);
        String url = "http://localhost:" + port + "/";
        // Throwing when launcherFails is set simulates a page that cannot be opened.
        Consumer<URI> launcher = uri -> {
            if (launcherFails) {
                throw new IllegalStateException("No browser");
            }
            opened.add(uri);
        };
        // Construction, showing the window and startPolling all run on the event thread, as Swing
        // requires.
        edt(() -> {
            toolbar = create.newInstance(url, new RecorderNativeClient(url),
                    new ToolbarMessages(Locale.ENGLISH), launcher, (Runnable) () -> exited = true, null);
            ((JFrame) field("window")).setVisible(true);
            Method startPolling = RecorderNativeToolbar.class.getDeclaredMethod("startPolling");
            startPolling.setAccessible(true);
            startPolling.invoke(toolbar);
            return null;
        });
    }

    /**
     * Binds loopback on the given port, 0 meaning any, and returns the port actually bound.
     */
    private int serve(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Routes on method and path only, so query strings such as ?after= are ignored; routes it does
     * not know answer 200 with {ok:true}.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        requests.add(route + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        JSONObject reply = new JSONObject().put("ok", true);
        // Removing the API prefix turns "GET /soltenix/recorder/v1/health" into "GET health".
        switch (route.replace("/soltenix/recorder/v1/", "")) {
            // eventCount is always the length of the events array, so the toolbar's count and its
            // event list agree.
            case "GET health" -> reply.put("language", new JSONObject().put("effectiveLocale", locale))
                    .put("extensionClients", browsers)
                    .put("recording", new JSONObject().put("state", state).put("eventCount", events.length())
                            .put("sessionId", sessionId).put("startedAt", startedAt).put("context", context));
            case "GET recordings/events" -> reply.put("events", events);
            case "GET recording/capture-targets" -> reply = new JSONObject(CATALOG);
            // One case serves both start and finish, so a set refusal applies to either.
            case "POST recordings/start", "POST recordings/finish" -> {
                if (refusal != null) {
                    status = 409;
                    reply = new JSONObject().put("code", refusal).put("message", refusal + " refused.");
                } else if (route.endsWith("start")) {
                    // A successful start begins an empty recording with no context.
                    record(new JSONObject());
                } else {
                    state = "idle";
                    // Pre-increment makes the first finished flow flow-1.
                    reply.put("flow", new JSONObject().put("flowId", "flow-" + ++flows));
                }
            }
            // Discard only returns to idle; it neither counts a flow nor clears the events.
            case "POST recordings/discard" -> state = "idle";
            default -> { }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * Returns the first logged request with the prefix, or null, so a repeated request is checked
     * through its first occurrence.
     */
    private String request(String prefix) {
        return requests.stream().filter(line -> line.startsWith(prefix)).findFirst().orElse(null);
    }

    /**
     * A misspelt name throws NoSuchFieldException, which fails the calling test.
     */
    private Object field(String name) throws Exception {
        Field field = RecorderNativeToolbar.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(toolbar);
    }

    private void press(String button) throws Exception {
        edt(() -> {
            ((AbstractButton) field(button)).doClick();
            return null;
        });
    }

    /**
     * Each of these readers casts the field and reads Swing state on the event thread through edt.
     */
    private String text(String label) throws Exception {
        return edt(() -> ((JLabel) field(label)).getText());
    }

    private boolean visible(String component) throws Exception {
        return edt(() -> ((Component) field(component)).isVisible());
    }

    private boolean showing(String component) throws Exception {
        return edt(() -> ((Component) field(component)).isShowing());
    }

    private boolean enabled(String component) throws Exception {
        return edt(() -> ((Component) field(component)).isEnabled());
    }

    private JLabel labelIn(String container, String text) throws Exception {
        return edt(() -> find((Container) field(container), JLabel.class, text));
    }

    /**
     * Unlike labelIn this does not switch threads, so it is called only from inside edt.
     */
    private AbstractButton buttonIn(String container, String text) throws Exception {
        return find((Container) field(container), AbstractButton.class, text);
    }

    /**
     * Breadth-first search of the component tree for the first showing component of the type whose
     * text matches; returns null if none.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        List<Component> pending = new ArrayList<>(List.of(container.getComponents()));
        while (!pending.isEmpty()) {
            Component next = pending.remove(0);
            // Only JLabel and AbstractButton types are supported: any other type would be cast to
            // AbstractButton and fail.
            if (type.isInstance(next) && next.isShowing()
                    && text.equals(next instanceof JLabel label ? label.getText() : ((AbstractButton) next).getText())) {
                return type.cast(next);
            }
            if (next instanceof Container inner) {
                pending.addAll(List.of(inner.getComponents()));
            }
        }
        return null;
    }

    /**
     * Runs the work directly when already on the event thread, since invokeAndWait may not be
     * called from it; otherwise waits and rethrows the work's exception.
     */
    private static <T> T edt(Callable<T> work) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return work.call();
        }
        // One-element arrays carry the result and failure out of the lambda, because captured
        // locals must be effectively final.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = work.call();
            } catch (Exception exception) {
                failure[0] = exception;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        // The cast is unchecked; a wrong type parameter surfaces only where the caller uses the
        // value.
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * A boolean check that may throw checked exceptions, which the reflective helpers do.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 50 ms for up to 8 seconds; an exception from the check ends the wait at once and
     * fails the test.
     */
    private static void await(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 8_000L;
        while (!check.holds()) {
            if (System.currentTimeMillis() > deadline) {
                fail("The toolbar did not reach the expected state");
            }
            Thread.sleep(50L);
        }
    }
}
