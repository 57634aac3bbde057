/*
 * Shows an always-on-top, borderless Swing toolbar that follows a recorder server and drives it. A
 * single-thread scheduled executor polls `client.health()` every 250 ms, fetches new live events,
 * and hands copies to the event dispatch thread, where `applySnapshot` rebuilds the header, status
 * strip and event list. A local state machine (NORMAL, PICKING, ARMED) lets the target picker and
 * the three-second start countdown take over the header; while that state is not NORMAL, polls
 * only refresh the error line. Start, finish and discard commands run on the same polling thread.
 * They are guarded by the `busy` flag, which also suspends polls until the command's `finally`
 * clears it and polls once. `show` must build the toolbar on the EDT and make it visible before
 * polling starts, and `close` stops both workers and disposes the window.
 */
package soltenix.recorder.desktop;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances exist only through `show`. Work is split across three threads: the polling executor
 * owns `liveEvents` and the session cursor, the target worker loads catalogs and focuses targets,
 * and the EDT owns every component, `picker`, `armedTarget` and the countdown fields.
 */
public final class RecorderNativeToolbar implements AutoCloseable {
    private static final String CARD_IDLE = "idle";
    private static final String CARD_ACTIVE = "active";
    private static final String CARD_PICKER = "picker";
    private static final int PICKER_HEIGHT = 462;
    private static final int TOOLBAR_WIDTH = 730;
    private static final int COUNTDOWN_SECONDS = 3;
    /**
     * Also fixes the `TargetChip` size. With two 116-pixel action buttons and two 8-pixel struts,
     * the header host is 176 + 232 + 16 = 424 pixels wide.
     */
    private static final int CHIP_WIDTH = 176;
    // Fixed width shared by the header action buttons.
    private static final int ACTION_WIDTH = 116;
    // Exact action host width: target chip + two action buttons + the two
    // fixed gaps, so every header layout occupies the same space.
    private static final int HEADER_ACTIONS_WIDTH = CHIP_WIDTH + ACTION_WIDTH * 2 + 16;
    /**
     * Window heights in pixels passed to `resizeWindow`. `COLLAPSED_HEIGHT` shows only the header,
     * and `SurfacePanel` also uses it to place the header divider at y = 69.
     */
    private static final int COLLAPSED_HEIGHT = 82;
    private static final int MIN_EXPANDED_HEIGHT = 344;
    private static final int MAX_EXPANDED_HEIGHT = 570;
    private static final int EVENT_ROW_HEIGHT = 68;
    /**
     * `refresh` trims `liveEvents` from the front, so once more than 100 events arrive the oldest
     * are dropped and only the newest 100 can be rendered.
     */
    private static final int MAX_LIVE_EVENTS = 100;
    private int requestedHeight = COLLAPSED_HEIGHT;

    /**
     * Local aliases for the shared theme so the painting code below stays short.
     */
    private static final Color INK = ToolbarTheme.INK;
    private static final Color INK_SOFT = ToolbarTheme.INK_SOFT;
    private static final Color MUTED = ToolbarTheme.MUTED;
    private static final Color LINE = ToolbarTheme.LINE;
    private static final Color ACCENT = ToolbarTheme.ACCENT;
    private static final Color RECORDING = ToolbarTheme.RECORDING;
    private static final Color PAUSED = ToolbarTheme.PAUSED;
    private static final Font UI_FONT = ToolbarTheme.UI_FONT;

    /**
     * Always ends in "/" after normalization, so `openPage` can append fragments such as "#/"
     * directly.
     */
    private final String recorderUrl;
    private final RecorderNativeClient client;
    private final ToolbarMessages messages;
    private final Consumer<URI> pageLauncher;
    private final Runnable exitAction;
    private final String fallbackCaptureMode;
    /**
     * Its single daemon thread runs the 250 ms poll, every recorder command, page launches and the
     * countdown ticks. All of these are therefore serialized, and `liveEvents`, `liveSessionId`
     * and `liveAfterSequence` are only touched on this thread.
     */
    private final ScheduledExecutorService executor;
    // Separate worker for loading and focusing capture targets, so polling
    // and the countdown are not held up by it.
    private final ExecutorService targetExecutor;
    /**
     * Set by `compareAndSet` in `runCommand` and `beginArmedRecording`, so a second click while a
     * command runs is dropped. While it is set, `refresh` and `applySnapshot` return early, so a
     * poll cannot repaint over a command in flight.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final JFrame window;
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = transparentPanel();
    private final JPanel pickerHost = transparentPanel();
    private final JPanel headerActionHost = transparentPanel();
    private final JPanel connectionPill = new StatusPill();
    private final JPanel errorPanel = new AlertPanel();
    private final JLabel errorLabel = label("", 11, Font.BOLD, new Color(165, 49, 61));
    private final JLabel connectionDot = label("●", 10, Font.BOLD, new Color(181, 190, 204));
    private final JLabel connectionText = label("", 11, Font.BOLD, MUTED);
    private final JLabel activeStatus = label("", 14, Font.BOLD, RECORDING);
    private final JLabel activeMeta = label("", 12, Font.PLAIN, MUTED);
    private final JLabel eventCount = label("", 13, Font.BOLD, ACCENT);
    private final JLabel activeHint = label("", 10, Font.PLAIN, MUTED);
    private final JPanel activeFeed = transparentPanel();
    private final JPanel activeFeedHeader = transparentPanel();
    private final JPanel eventRows = transparentPanel();
    private final JScrollPane eventScroll;
    private final ToolbarTheme.ActionButton startButton;
    private final ToolbarTheme.ActionButton recentButton;
    private final ToolbarTheme.ActionButton viewAllButton;
    private final ToolbarTheme.ActionButton finishButton;
    private final ToolbarTheme.ActionButton discardButton;
    private final ToolbarTheme.ActionButton exitButton;
    // Countdown mode. These replace Start / Recent while the countdown runs.
    private final ToolbarTheme.ActionButton startNowButton;
    private final ToolbarTheme.ActionButton cancelPickButton;
    private final TargetChip targetChip;
    /**
     * Written by the polling thread and by `refreshAfterCommand`, and read on the EDT by
     * `exitRecorder` and `runCommand`. It starts from a snapshot parsed from an empty object, so
     * it is never null before the first poll.
     */
    private volatile RecorderToolbarSnapshot snapshot =
            RecorderToolbarSnapshot.fromHealth(new JSONObject());
    /**
     * NORMAL lets each poll drive the header and cards. PICKING and ARMED hand the header to the
     * picker or countdown until `applyChosenTarget`, `cancelTargeting` or `beginArmedRecording`
     * set it back.
     */
    private volatile LocalState localState = LocalState.NORMAL;
    // What the next recording will capture; null means all screens. Set by a
    // local choice or whenever the server reports a different target.
    private volatile RecorderCaptureTarget rememberedTarget;
    /**
     * Set to true when the user picks a target, and reset to false when `refresh` adopts a new
     * server target.
     */
    private volatile boolean chosenLocally;
    // Exact wire object last delivered by the server. Raw comparison keeps a
    // local choice alive until the server reports a genuinely different target.
    private volatile String lastServerTarget;
    /**
     * The open picker, or null. `closePicker` clears it before disposing, so nested or repeated
     * close calls find null and return.
     */
    private RecorderTargetPanel picker;
    // The exact target captured when the countdown was armed, so the recording
    // that starts later uses the target that was actually chosen.
    private RecorderCaptureTarget armedTarget;
    /**
     * Seconds left in the countdown: set to 3 by `armRecording`, decremented once per tick, and
     * shown in the Start Now label.
     */
    private int countdownRemaining;
    /**
     * Name of the header layout currently mounted. It starts empty, so the first
     * `configureHeaderFor...` call always builds the header.
     */
    private String headerLayout = "";
    /**
     * Latest capture-target catalog, written on the target worker by `prefetchCaptureTargets` and
     * `loadCaptureTargets` and read on the EDT. It stays null until a load succeeds.
     */
    private volatile JSONObject cachedCaptureTargets;
    /**
     * Repeating countdown task on `executor`, or null when no countdown is running.
     */
    private ScheduledFuture<?> countdownTask;
    private final List<RecorderToolbarEvent> liveEvents = new ArrayList<>();
    private volatile boolean closed;
    /**
     * Together with `errorMessage`, this decides whether the alert is shown. A successful command
     * clears both; otherwise the message hides once the clock passes this time.
     */
    private volatile long errorUntilEpochMs;
    private volatile String errorMessage;
    /**
     * Identifies the session that `liveEvents` belongs to; it is empty while idle.
     */
    private String liveSessionId = "";
    /**
     * Highest event sequence accepted so far. It is sent as the cursor on each `activeEvents`
     * fetch, and reset to 0 whenever the session changes or the server count falls behind it.
     */
    private int liveAfterSequence;
    /**
     * Screen point of the left-button press and window location at that moment; both are null
     * outside a drag.
     */
    private Point dragAnchor;
    private Point windowAnchor;
    // After the user drags, the toolbar stays where they put it instead of
    // snapping back to the default corner on every resize.
    private boolean userMoved;

    /**
     * Builds every component but starts no threads' work, so nothing polls until `show` calls
     * `startPolling`. An unknown capture mode raises `IllegalArgumentException` and a null
     * collaborator raises `NullPointerException` before any Swing object is created.
     */
    private RecorderNativeToolbar(
            String recorderUrl,
            RecorderNativeClient client,
            ToolbarMessages messages,
            Consumer<URI> pageLauncher,
            Runnable exitAction,
            String fallbackCaptureMode) {
        this.recorderUrl = normalizeRecorderUrl(recorderUrl);
        this.client = Objects.requireNonNull(client, "client");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.pageLauncher = Objects.requireNonNull(pageLauncher, "pageLauncher");
        this.exitAction = Objects.requireNonNull(exitAction, "exitAction");
        this.fallbackCaptureMode = normalizeCaptureMode(fallbackCaptureMode);
        // Both workers use daemon threads, so they do not keep the JVM alive after the window goes
        // away.
        this.executor = Executors.newSingleThreadScheduledExecutor(
                daemonThreadFactory("soltenix-recorder-panel"));
        this.targetExecutor = Executors.newSingleThreadExecutor(
                daemonThreadFactory("soltenix-recorder-target"));

        // `messages` is assigned above, and it must be, because `button()` reads it to label each
        // action.
        targetChip = new TargetChip();
        startButton = button("action.start", Glyph.RECORD, ToolbarTheme.ButtonKind.PRIMARY,
                ACTION_WIDTH, event -> startRecording());
        recentButton = button("action.recent", Glyph.HISTORY, ToolbarTheme.ButtonKind.SECONDARY,
                ACTION_WIDTH, event -> openPage("#/"));
        viewAllButton = button("action.viewAll", Glyph.CHEVRON, ToolbarTheme.ButtonKind.LINK,
                ACTION_WIDTH, event -> openPage("#/studio"));
        finishButton = button("action.finish", Glyph.STOP, ToolbarTheme.ButtonKind.PRIMARY,
                ACTION_WIDTH, event -> finishRecording());
        discardButton = button("action.discard", Glyph.CLOSE, ToolbarTheme.ButtonKind.DANGER,
                ACTION_WIDTH, event -> discardRecording());
        // The exit button is icon-only at 42 pixels wide. Its caption is cleared below, while its
        // tooltip and accessible name keep the text, and `translateComponents` later updates those
        // two on a language change.
        exitButton = button("action.exit", Glyph.CLOSE, ToolbarTheme.ButtonKind.LINK, 42,
                event -> exitRecorder());
        startNowButton = button("action.startNow", Glyph.RECORD, ToolbarTheme.ButtonKind.PRIMARY,
                ACTION_WIDTH, event -> beginArmedRecording());
        cancelPickButton = button("action.cancel", Glyph.CLOSE, ToolbarTheme.ButtonKind.SECONDARY,
                ACTION_WIDTH, event -> cancelTargeting());
        // The chip toggles the picker; during a countdown it does nothing.
        targetChip.addActionListener(event -> {
            // Clicking the chip while the picker is open closes it. During a countdown (ARMED),
            // neither branch matches, so the click is ignored.
            if (localState == LocalState.PICKING) {
                cancelTargeting();
            } else if (localState == LocalState.NORMAL) {
                openPicker(null);
            }
        });
        exitButton.setText("");
        exitButton.setToolTipText(messages.text("action.exit"));
        exitButton.getAccessibleContext().setAccessibleName(messages.text("action.exit"));

        // A vertical box of event rows inside the scroll pane. Horizontal scrolling is off, so
        // rows are laid out to the viewport width.
        eventRows.setLayout(new BoxLayout(eventRows, BoxLayout.Y_AXIS));
        eventRows.setBorder(new EmptyBorder(2, 2, 8, 4));
        eventScroll = new JScrollPane(eventRows);
        eventScroll.setOpaque(false);
        eventScroll.getViewport().setOpaque(false);
        eventScroll.setBorder(BorderFactory.createEmptyBorder());
        eventScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        eventScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        JScrollBar vertical = eventScroll.getVerticalScrollBar();
        // Each wheel or arrow step moves 28 pixels, and the bar is drawn 7 pixels wide.
        vertical.setUnitIncrement(28);
        vertical.setPreferredSize(new Dimension(7, 0));

        // The idle card is an empty panel and the picker card is filled on demand. When collapsed,
        // the whole deck is hidden and the header carries the controls.
        cards.setLayout(cardLayout);
        cards.add(buildIdleCard(), CARD_IDLE);
        cards.add(buildActiveCard(), CARD_ACTIVE);
        pickerHost.setLayout(new BorderLayout());
        cards.add(pickerHost, CARD_PICKER);

        // The frame is undecorated, so the header drag handler is the only way to move it.
        // `DO_NOTHING_ON_CLOSE` leaves shutdown to the exit button and `close()`.
        // `setAutoRequestFocus(false)` keeps the toolbar from taking focus when shown.
        window = new JFrame("SolteNix Recorder");
        window.setName("SolteNix Recorder");
        window.setIconImage(BrandIcon.image());
        window.setUndecorated(true);
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.setAlwaysOnTop(true);
        window.setFocusableWindowState(true);
        window.setAutoRequestFocus(false);
        try {
            // A fully transparent background lets `ShadowPanel`'s soft shadow show around the
            // rounded surface. Swing throws `UnsupportedOperationException` when per-pixel
            // translucency is unavailable.
            window.setBackground(new Color(0, 0, 0, 0));
        } catch (UnsupportedOperationException unsupportedTranslucency) {
            // Without translucency support, fall back to an opaque background.
            Logger.getLogger("RecorderNativeToolbar").log(Level.FINE,
                    "Failure: {0}", FailureDiagnostics.describe(unsupportedTranslucency));
            window.setBackground(new Color(243, 246, 251));
        }
        JComponent content = buildWindow();
        window.setContentPane(content);
        // Escape undoes the current targeting state anywhere in this panel.
        InputMap escape = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // `WHEN_IN_FOCUSED_WINDOW` makes Escape work whichever child holds focus, including the
        // picker's search field.
        escape.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelTargeting");
        content.getActionMap().put("cancelTargeting", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // In NORMAL there is nothing to undo, so Escape is ignored.
                if (localState != LocalState.NORMAL) {
                    cancelTargeting();
                }
            }
        });
        // Initial collapsed size at the default top-right position.
        resizeWindow(TOOLBAR_WIDTH, COLLAPSED_HEIGHT);
    }

    /** Starts the toolbar: the recorder URL, then the optional capture mode (browser|windows|mixed). */
    public static void main(String[] args) {
        show(args[0], args.length > 1 ? args[1] : null);
    }

    /**
     * Convenience overload whose exit action ends the JVM with status 0.
     */
    public static RecorderNativeToolbar show(String recorderUrl, String fallbackCaptureMode) {
        return show(recorderUrl, fallbackCaptureMode, () -> System.exit(0));
    }

    public static RecorderNativeToolbar show(
            String recorderUrl,
            String fallbackCaptureMode,
            Runnable exitAction) {
        // Returns null in a headless environment, so callers must handle a null toolbar.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        // A one-slot array carries the instance out of the lambda. `invokeAndWait` blocks until it
        // is built; a constructor failure reaches the catch below wrapped by Swing and is rethrown
        // as `IllegalStateException`.
        final RecorderNativeToolbar[] result = new RecorderNativeToolbar[1];
        Runnable create = () -> {
            RecorderNativeToolbar panel = new RecorderNativeToolbar(
                    recorderUrl,
                    new RecorderNativeClient(recorderUrl),
                    new ToolbarMessages(Locale.getDefault()),
                    RecorderNativeToolbar::browse,
                    exitAction,
                    fallbackCaptureMode);
            // The window is made visible before polling starts, so the first poll's
            // `applySnapshot` updates a live window. Always-on-top is applied again after showing.
            panel.window.setVisible(true);
            panel.window.setAlwaysOnTop(true);
            panel.startPolling();
            result[0] = panel;
        };
        try {
            // `invokeAndWait` cannot be called on the EDT itself, so when already there the
            // builder runs inline.
            if (SwingUtilities.isEventDispatchThread()) {
                create.run();
            } else {
                SwingUtilities.invokeAndWait(create);
            }
            return result[0];
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to create the Recorder panel", exception);
        }
    }

    /**
     * Can be called from any thread. It restores an iconified window and raises it, and does
     * nothing once `close` has run.
     */
    public void bringToFront() {
        SwingUtilities.invokeLater(() -> {
            if (!closed) {
                window.setVisible(true);
                window.setState(Frame.NORMAL);
                window.toFront();
            }
        });
    }

    /**
     * The root's 10-pixel empty border is the margin in which `ShadowPanel` paints the shadow; the
     * rounded surface sits inside it. Drag support is installed last because it walks the header's
     * children as they exist now.
     */
    private JComponent buildWindow() {
        JPanel root = new ShadowPanel();
        root.setLayout(new BorderLayout());
        root.setBorder(new EmptyBorder(10, 10, 10, 10));
        JPanel surface = new SurfacePanel();
        surface.setLayout(new BorderLayout());

        JComponent header = buildHeader();
        surface.add(header, BorderLayout.NORTH);

        JPanel body = transparentPanel();
        body.setLayout(new BorderLayout());
        errorPanel.setLayout(new BorderLayout());
        errorPanel.setBorder(new EmptyBorder(9, 12, 9, 12));
        errorPanel.add(errorLabel, BorderLayout.CENTER);
        errorPanel.setVisible(false);
        // The error alert sits above the card deck, so showing it pushes the cards down rather
        // than covering them.
        body.add(errorPanel, BorderLayout.NORTH);
        body.add(cards, BorderLayout.CENTER);
        surface.add(body, BorderLayout.CENTER);
        root.add(surface, BorderLayout.CENTER);
        installDragSupport(header);
        return root;
    }

    /**
     * BorderLayout with an 8-pixel gap: brand on the west, the action host in the center, and the
     * connection pill plus exit button on the east.
     */
    private JComponent buildHeader() {
        JPanel header = transparentPanel();
        header.setLayout(new BorderLayout(8, 0));
        header.setBorder(new EmptyBorder(9, 16, 9, 16));

        // Logo and brand name form one item, fixed at the left.
        JPanel brand = transparentPanel();
        brand.setLayout(new BoxLayout(brand, BoxLayout.X_AXIS));
        JLabel logo = new JLabel(new BrandIcon());
        brand.add(logo);
        brand.add(Box.createHorizontalStrut(10));
        JPanel copy = transparentPanel();
        copy.setLayout(new BoxLayout(copy, BoxLayout.Y_AXIS));
        JLabel name = label(messages.text("brand.name"), 15, Font.BOLD, INK);
        name.setAlignmentX(Component.LEFT_ALIGNMENT);
        copy.add(name);
        brand.add(copy);
        brand.setAlignmentY(Component.CENTER_ALIGNMENT);
        // Pinning the minimum to the preferred size keeps the brand from being squeezed when the
        // center claims width; the right group below gets the same treatment.
        brand.setMinimumSize(brand.getPreferredSize());
        header.add(brand, BorderLayout.WEST);

        // Glue on both sides centers the action host in the remaining width.
        headerActionHost.setLayout(new BoxLayout(headerActionHost, BoxLayout.X_AXIS));
        headerActionHost.setAlignmentY(Component.CENTER_ALIGNMENT);
        JPanel actions = transparentPanel();
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.add(Box.createHorizontalGlue());
        actions.add(headerActionHost);
        actions.add(Box.createHorizontalGlue());
        header.add(actions, BorderLayout.CENTER);

        JPanel right = transparentPanel();
        right.setLayout(new BoxLayout(right, BoxLayout.X_AXIS));
        connectionPill.setLayout(new BoxLayout(connectionPill, BoxLayout.X_AXIS));
        connectionPill.setBorder(new EmptyBorder(7, 10, 7, 10));
        connectionPill.add(connectionDot);
        connectionPill.add(Box.createHorizontalStrut(6));
        connectionPill.add(connectionText);
        // Hidden initially; `applySnapshot` sets its visibility on each poll.
        connectionPill.setVisible(false);
        right.add(connectionPill);
        right.add(Box.createHorizontalStrut(6));
        right.add(exitButton);
        right.setAlignmentY(Component.CENTER_ALIGNMENT);
        right.setMinimumSize(right.getPreferredSize());
        header.add(right, BorderLayout.EAST);
        return header;
    }

    /**
     * Deliberately empty: in idle the header carries all controls and the deck itself is hidden.
     */
    private JComponent buildIdleCard() {
        JPanel card = transparentPanel();
        card.setLayout(new BorderLayout());
        return card;
    }

    /**
     * Status strip (dot, state, target and duration, step count) at the top, with the scrolling
     * event feed below it.
     */
    private JComponent buildActiveCard() {
        JPanel card = transparentPanel();
        card.setLayout(new BorderLayout());
        card.setBorder(new EmptyBorder(0, 16, 12, 16));

        JPanel status = new StatusStrip();
        status.setLayout(new BorderLayout());
        status.setBorder(new EmptyBorder(10, 12, 10, 12));
        JPanel statusCopy = transparentPanel();
        statusCopy.setLayout(new BoxLayout(statusCopy, BoxLayout.X_AXIS));
        JLabel recordingDot = label("●", 14, Font.BOLD, RECORDING);
        // Center the dot and the status labels vertically in the row.
        recordingDot.setAlignmentY(Component.CENTER_ALIGNMENT);
        activeStatus.setAlignmentY(Component.CENTER_ALIGNMENT);
        activeMeta.setAlignmentY(Component.CENTER_ALIGNMENT);
        statusCopy.add(recordingDot);
        statusCopy.add(Box.createHorizontalStrut(8));
        statusCopy.add(activeStatus);
        statusCopy.add(Box.createHorizontalStrut(16));
        statusCopy.add(new VerticalDivider());
        statusCopy.add(Box.createHorizontalStrut(16));
        statusCopy.add(activeMeta);
        status.add(statusCopy, BorderLayout.WEST);
        eventCount.setHorizontalAlignment(SwingConstants.RIGHT);
        status.add(eventCount, BorderLayout.EAST);
        card.add(status, BorderLayout.NORTH);

        activeFeed.setLayout(new BorderLayout());
        activeFeed.setBorder(new EmptyBorder(14, 0, 0, 0));
        activeFeedHeader.setLayout(new BorderLayout());
        JLabel title = label(messages.text("panel.events"), 15, Font.BOLD, INK);
        title.setBorder(new EmptyBorder(0, 2, 0, 0));
        activeFeedHeader.add(title, BorderLayout.WEST);
        // Opens the full list in Studio, styled as a link.
        activeFeedHeader.add(viewAllButton, BorderLayout.EAST);
        activeFeed.add(activeFeedHeader, BorderLayout.NORTH);
        activeFeed.add(eventScroll, BorderLayout.CENTER);
        card.add(activeFeed, BorderLayout.CENTER);
        // Starts with the placeholder row so the scroll pane has content before the first events
        // arrive.
        renderEventRows(new ArrayList<>());
        return card;
    }

    /**
     * The first poll runs at once, then each next poll starts 250 ms after the previous one ends,
     * so a slow health call delays polls instead of stacking them.
     */
    private void startPolling() {
        executor.scheduleWithFixedDelay(this::refresh, 0L, 250L, TimeUnit.MILLISECONDS);
        prefetchCaptureTargets();
    }

    // Warm the picker's target list in the background; a failure is only logged.
    private void prefetchCaptureTargets() {
        // Runs on the target worker. On failure, `cachedCaptureTargets` keeps its previous value,
        // possibly null.
        targetExecutor.execute(() -> {
            try {
                cachedCaptureTargets = client.captureTargets();
            } catch (Exception exception) {
                Logger.getLogger("RecorderNativeToolbar").log(Level.FINE,
                        "Failure: {0}", FailureDiagnostics.describe(exception));
            }
        });
    }

    /**
     * Runs on the polling thread, either scheduled or from a command's `finally`. It reads health,
     * syncs the session cursor, and gathers new events and the server target on this thread, then
     * hands copies to the EDT. Any exception, such as an unreachable server, shows the offline
     * error and leaves the previous snapshot in place.
     */
    private void refresh() {
        if (closed || busy.get()) {
            return;
        }
        try {
            JSONObject health = client.health();
            JSONObject languageEvidence = health.optJSONObject("language");
            // With no "language" object, the locale stays unchanged because an empty string skips
            // the switch below. An object without "effectiveLocale" falls back to "en".
            String effectiveLocale = languageEvidence == null ? ""
                    : languageEvidence.optString("effectiveLocale", "en");
            RecorderToolbarSnapshot next = RecorderToolbarSnapshot.fromHealth(health);
            // The cursor is reset before fetching, so a new session is read from sequence 0
            // instead of past the old one.
            boolean eventsReset = synchronizeSession(next);
            List<RecorderToolbarEvent> additions = new ArrayList<>();
            if (next.mode() != RecorderToolbarSnapshot.Mode.IDLE) {
                JSONArray fetched = client.activeEvents(liveAfterSequence);
                // Seeded with the sequences already held, so an event returned again is not
                // duplicated and a sequence of 0 or less is never accepted. For example, with held
                // [1,2] and fetched [2,3], only 3 is added and the cursor becomes 3.
                Set<Integer> accepted = new HashSet<>();
                for (RecorderToolbarEvent existing : liveEvents) {
                    accepted.add(existing.sequence());
                }
                for (int index = 0; index < fetched.length(); index++) {
                    JSONObject data = fetched.optJSONObject(index);
                    if (data == null) {
                        continue;
                    }
                    RecorderToolbarEvent event = RecorderToolbarEvent.fromJson(data);
                    if (event.sequence() > 0 && accepted.add(event.sequence())) {
                        liveEvents.add(event);
                        additions.add(event);
                        liveAfterSequence = Math.max(liveAfterSequence, event.sequence());
                    }
                }
                // The cursor is not lowered here, so trimmed events are never fetched again.
                while (liveEvents.size() > MAX_LIVE_EVENTS) {
                    liveEvents.remove(0);
                }
            }
            // Published before the EDT hop, so `exitRecorder` and `runCommand` see the newest
            // mode.
            snapshot = next;

            // Adopt the server's target only when its raw wire object changes.
            // Compare the exact JSON rather than any projected display field so
            // this sync cannot silently discard a local choice.
            JSONObject serverTarget = next.lastCaptureTarget();
            // A null target compares as "". `lastServerTarget` starts null, so the first
            // successful poll always takes this branch.
            String serverTargetRaw = serverTarget == null ? "" : serverTarget.toString();
            if (!serverTargetRaw.equals(lastServerTarget)) {
                lastServerTarget = serverTargetRaw;
                chosenLocally = false;
                rememberedTarget = RecorderCaptureTarget.fromJson(serverTarget);
            }

            // A copy for the EDT, because `liveEvents` keeps changing on this thread.
            List<RecorderToolbarEvent> eventSnapshot = new ArrayList<>(liveEvents);
            SwingUtilities.invokeLater(() -> {
                Map<String, String> updatedLabels = Map.of();
                if (!effectiveLocale.isEmpty()) {
                    // `setLocale` returns a map from old label text to new text. A non-empty map
                    // means the language changed, and every label, button, tooltip and accessible
                    // name in this window and its owned windows is rewritten.
                    updatedLabels = messages.setLocale(Locale.forLanguageTag(effectiveLocale));
                    if (!updatedLabels.isEmpty()) {
                        translateComponents(window, updatedLabels);
                        for (Window ownedWindow : window.getOwnedWindows()) {
                            translateComponents(ownedWindow, updatedLabels);
                        }
                        // Header buttons that are not mounted now are translated here, once.
                        for (Component action : List.of(startButton, recentButton, viewAllButton,
                                finishButton, discardButton, startNowButton, cancelPickButton)) {
                            if (!SwingUtilities.isDescendingFrom(action, window)) {
                                translateComponents(action, updatedLabels);
                            }
                        }
                    }
                }
                // Rows are rebuilt only when the list was reset, grew, or was relabelled, which
                // avoids recreating up to 100 rows every 250 ms.
                applySnapshot(next, eventSnapshot,
                        eventsReset || !additions.isEmpty() || !updatedLabels.isEmpty());
            });
        } catch (Exception exception) {
            Logger.getLogger("RecorderNativeToolbar").log(Level.WARNING,
                    "Failure: {0}", FailureDiagnostics.describe(exception));
            showError(messages.text("error.offline"));
            SwingUtilities.invokeLater(() -> showConnection(false));
        }
    }

    /** The pill shows only while the service cannot be reached. */
    private void showConnection(boolean connected) {
        connectionDot.setForeground(connected ? new Color(35, 171, 116) : new Color(207, 147, 43));
        connectionText.setText(messages.text(connected ? "connection.ready" : "connection.waiting"));
        connectionPill.setVisible(!connected);
    }

    /**
     * Returns true when the rendered rows must be rebuilt. Idle clears everything but reports a
     * change only if something was held, and a different session id always starts a fresh list.
     */
    private boolean synchronizeSession(RecorderToolbarSnapshot next) {
        String nextSessionId = next.sessionId();
        if (next.mode() == RecorderToolbarSnapshot.Mode.IDLE) {
            boolean reset = !liveEvents.isEmpty() || !liveSessionId.isEmpty();
            liveEvents.clear();
            liveAfterSequence = 0;
            liveSessionId = "";
            return reset;
        }
        if (!nextSessionId.equals(liveSessionId)) {
            liveEvents.clear();
            liveAfterSequence = 0;
            liveSessionId = nextSessionId;
            return true;
        }
        // The server's event count fell behind the cursor, so start over.
        if (next.eventCount() < liveAfterSequence) {
            // For example, if the cursor is 12 but the server now counts 5 events, the held list
            // is discarded and fetched again from 0.
            liveEvents.clear();
            liveAfterSequence = 0;
            return true;
        }
        return false;
    }

    /**
     * Recursive over the whole component tree. Only text that exactly matches a key in the map
     * changes, so formatted strings such as the step count keep their value until the next poll
     * sets them.
     */
    private static void translateComponents(Component component, Map<String, String> replacements) {
        if (component instanceof JLabel label) {
            label.setText(replacements.getOrDefault(label.getText(), label.getText()));
        } else if (component instanceof AbstractButton button) {
            button.setText(replacements.getOrDefault(button.getText(), button.getText()));
        }
        if (component instanceof JComponent child) {
            String toolTip = child.getToolTipText();
            if (toolTip != null) {
                child.setToolTipText(replacements.getOrDefault(toolTip, toolTip));
            }
            if (child.getAccessibleContext() != null) {
                String accessibleName = child.getAccessibleContext().getAccessibleName();
                if (accessibleName != null) {
                    child.getAccessibleContext().setAccessibleName(
                            replacements.getOrDefault(accessibleName, accessibleName));
                }
            }
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                translateComponents(child, replacements);
            }
        }
    }

    /**
     * Runs on the EDT after a poll. `busy` is checked again because a command may have started
     * between the poll and this task.
     */
    private void applySnapshot(
            RecorderToolbarSnapshot next,
            List<RecorderToolbarEvent> eventSnapshot,
            boolean labelsChanged) {
        if (closed || busy.get()) {
            return;
        }
        showConnection(true);

        // The error line is still refreshed here so a message expires during picking or countdown.
        if (localState != LocalState.NORMAL) {
            // The picker and countdown own their own presentation; a poll only
            // keeps the error line current.
            updateErrorVisibility();
            return;
        }
        // The chip is refreshed on every normal poll, so a target adopted from the server shows
        // within one poll.
        targetChip.showTarget(effectiveTarget());

        boolean paused = next.mode() == RecorderToolbarSnapshot.Mode.PAUSED;
        // For example, 3,725 elapsed seconds format as "01:02:05" and 65 as "01:05".
        long elapsedSeconds = next.elapsedSeconds(Instant.now());
        String duration = formatDuration(elapsedSeconds);
        activeStatus.setForeground(paused ? PAUSED : RECORDING);
        activeStatus.setText(messages.text(paused ? "status.paused" : "status.recording"));
        String captureTarget = captureTargetName(next);
        activeMeta.setText(captureTarget + "   ·   " + duration);
        // Hint key chosen in order: any events gives the detail text, a paused empty session gives
        // the empty text, and otherwise the awaiting text.
        activeHint.setText(messages.text(
                next.eventCount() > 0 ? "panel.events.detail"
                        : paused ? "panel.empty" : "panel.awaiting"));
        eventCount.setText(next.eventCount() == 1
                ? messages.text("steps.one")
                : messages.text("steps.many", next.eventCount()));
        updateErrorVisibility();
        // Re-enables everything after a command, then limits exit to idle; `exitRecorder` checks
        // the same rule again.
        setButtonsEnabled(true);
        exitButton.setEnabled(next.mode() == RecorderToolbarSnapshot.Mode.IDLE);
        if (labelsChanged) {
            renderEventRows(eventSnapshot);
        }
        boolean showEvents = !eventSnapshot.isEmpty();
        activeFeed.setVisible(showEvents);
        viewAllButton.setVisible(showEvents);
        // Idle collapses to the header with idle controls. Recording shows the active card only
        // when events exist and grows the window by event count.
        if (next.mode() == RecorderToolbarSnapshot.Mode.IDLE) {
            configureHeaderForIdle();
            cards.setVisible(false);
            cardLayout.show(cards, CARD_IDLE);
            resizeWindow(TOOLBAR_WIDTH, COLLAPSED_HEIGHT);
        } else {
            configureHeaderForRecording();
            cards.setVisible(showEvents);
            cardLayout.show(cards, CARD_ACTIVE);
            resizeWindow(TOOLBAR_WIDTH,
                    showEvents ? expandedHeight(eventSnapshot.size()) : COLLAPSED_HEIGHT);
        }
    }

    /**
     * Shows between 1 and 6 rows: two fixed allowances summing to 206, plus 68 per row and 6 per
     * gap, clamped to 344..570. For example, 1 event gives 274, raised to 344; 3 give 422; 6 or
     * more give 644, capped at 570.
     */
    private static int expandedHeight(int eventCount) {
        int visibleRows = Math.min(Math.max(eventCount, 1), 6);
        int desired = 124 + 82 + visibleRows * EVENT_ROW_HEIGHT
                + Math.max(0, visibleRows - 1) * 6;
        return Math.max(MIN_EXPANDED_HEIGHT, Math.min(MAX_EXPANDED_HEIGHT, desired));
    }

    /**
     * Rebuilds every row from scratch; the last row is marked latest, with 6-pixel struts between
     * rows. Scrolling to the bottom is deferred so it runs after the layout has updated the bar's
     * maximum.
     */
    private void renderEventRows(List<RecorderToolbarEvent> events) {
        eventRows.removeAll();
        if (events.isEmpty()) {
            JPanel empty = transparentPanel();
            empty.setLayout(new BorderLayout());
            empty.setBorder(new EmptyBorder(58, 18, 58, 18));
            JLabel text = label(messages.text("panel.empty"), 11, Font.PLAIN, MUTED);
            text.setHorizontalAlignment(SwingConstants.CENTER);
            empty.add(text, BorderLayout.CENTER);
            eventRows.add(empty);
        } else {
            for (int index = 0; index < events.size(); index++) {
                RecorderToolbarEvent event = events.get(index);
                eventRows.add(new EventRow(
                        event,
                        index == events.size() - 1,
                        eventTitle(event),
                        eventContext(event),
                        evidenceText(event),
                        messages));
                if (index < events.size() - 1) {
                    eventRows.add(Box.createVerticalStrut(6));
                }
            }
        }
        eventRows.revalidate();
        eventRows.repaint();
        SwingUtilities.invokeLater(() -> {
            JScrollBar bar = eventScroll.getVerticalScrollBar();
            bar.setValue(bar.getMaximum());
        });
    }

    /**
     * A blank target name falls back to a generic noun: button for clicks and submits, window for
     * desktop events, page otherwise. The switch then fills the message for the event kind, and
     * kinds without a case use the generic template with the subject.
     */
    private String eventTitle(RecorderToolbarEvent event) {
        String target = event.targetName();
        if (target.isBlank()) {
            target = event.kind() == RecorderToolbarEvent.Kind.CLICK
                    || event.kind() == RecorderToolbarEvent.Kind.SUBMIT
                    ? messages.text("event.target.button")
                    : event.isWindows()
                    ? messages.text("event.target.window")
                    : messages.text("event.target.page");
        }
        String subject = eventSubject(event);
        String key = event.key().isBlank()
                ? messages.text("event.target.key")
                : event.key();
        return switch (event.kind()) {
            case OPEN -> messages.text("event.page", subject);
            case NAVIGATE -> messages.text("event.navigate", subject);
            case FILL -> messages.text("event.fill", target);
            case SELECT -> messages.text("event.select", target);
            case UPLOAD -> messages.text("event.upload", target);
            case KEY -> messages.text("event.key", key);
            case CLICK -> messages.text("event.click", target);
            case SCROLL -> messages.text("event.scroll");
            case DRAG -> messages.text("event.drag", target);
            case SUBMIT -> messages.text("event.submit", target);
            case TAB_OPEN -> messages.text("event.tabOpen");
            case TAB_SWITCH -> messages.text("event.tabSwitch", subject);
            case TAB_CLOSE -> messages.text("event.tabClose");
            default -> messages.text("event.other", subject);
        };
    }

    /**
     * Subject for page-level titles: the application name for desktop events, otherwise the page
     * name, each with a generic fallback when blank.
     */
    private String eventSubject(RecorderToolbarEvent event) {
        if (event.isWindows()) {
            return event.applicationName().isBlank()
                    ? messages.text("event.page.windows")
                    : event.applicationName();
        }
        return event.pageName().isBlank()
                ? messages.text("event.page.browser")
                : event.pageName();
    }

    /**
     * The text is blank otherwise, and `EventRow` omits the chip for blank evidence.
     */
    private String evidenceText(RecorderToolbarEvent event) {
        // Only a failed screenshot gets an evidence label.
        if (event.screenshotFailed()) {
            return messages.text("evidence.failed");
        }
        return "";
    }

    /**
     * Like `eventSubject`, except a named application is wrapped in the "windowsApp" template
     * instead of being shown alone.
     */
    private String eventContext(RecorderToolbarEvent event) {
        if (event.isWindows()) {
            return event.applicationName().isBlank()
                    ? messages.text("event.page.windows")
                    : messages.text("event.page.windowsApp", event.applicationName());
        }
        return event.pageName().isBlank()
                ? messages.text("event.page.browser")
                : event.pageName();
    }

    // -----------------------------------------------------------------
    // Target selection and the start countdown.
    // -----------------------------------------------------------------

    /** Starts the countdown for the effective target, closing the picker if it is open. */
    private void startRecording() {
        // The target is read before closing the picker. An ARMED state returns early, so Start
        // during a countdown does not restart it.
        RecorderCaptureTarget target = effectiveTarget();
        if (localState == LocalState.PICKING) {
            closePicker();
            localState = LocalState.NORMAL;
        }
        if (localState != LocalState.NORMAL) {
            return;
        }
        armRecording(target);
    }

    /**
     * Always works on the EDT, and may be called from the polling thread after a start failure.
     * Any pending countdown is cancelled first. The picker receives the cached catalog for an
     * immediate list, a loader for fresh data, the current target to preselect, an optional
     * warning, and the choose and cancel callbacks.
     */
    private void openPicker(String warning) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> openPicker(warning));
            return;
        }
        if (closed || localState == LocalState.PICKING) {
            return;
        }
        cancelCountdown();
        localState = LocalState.PICKING;
        armedTarget = null;
        configureHeaderForPicking();
        picker = RecorderTargetPanel.open(messages, targetExecutor,
                this::loadCaptureTargets, cachedCaptureTargets, effectiveTarget(), warning,
                this::applyChosenTarget, this::cancelTargeting);
        pickerHost.removeAll();
        pickerHost.add(picker.view(), BorderLayout.CENTER);
        cards.setVisible(true);
        cardLayout.show(cards, CARD_PICKER);
        resizeWindow(TOOLBAR_WIDTH, PICKER_HEIGHT);
        pickerHost.revalidate();
        pickerHost.repaint();
        // Focus is requested after the picker is mounted and laid out, so typing goes straight to
        // the search field.
        picker.focusSearch();
    }

    /** The target the next recording will use, never null: absent means all screens. */
    private RecorderCaptureTarget effectiveTarget() {
        // Reads the volatile field once, so a poll replacing it mid-call cannot yield null.
        RecorderCaptureTarget chosen = rememberedTarget;
        return chosen != null ? chosen : allScreensTarget();
    }

    /**
     * Prefers the catalog's own all-screens entry. Without a catalog, or without such an entry, it
     * builds a minimal one with kind "all_screens".
     */
    private RecorderCaptureTarget allScreensTarget() {
        JSONObject cached = cachedCaptureTargets;
        RecorderCaptureTarget fromCatalog = cached == null ? null : RecorderCaptureTarget.allScreens(cached);
        return fromCatalog != null ? fromCatalog
                : RecorderCaptureTarget.fromJson(new JSONObject()
                        .put("kind", "all_screens")
                        .put("id", "all-screens"));
    }

    /** Runs on the picker's worker thread. Refreshes the prefetch cache too. */
    private JSONObject loadCaptureTargets() {
        // `IOException` is wrapped because the picker's loader cannot throw checked exceptions;
        // unchecked failures pass through unchanged.
        try {
            JSONObject catalog = client.captureTargets();
            cachedCaptureTargets = catalog;
            return catalog;
        } catch (IOException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    /**
     * Re-dispatches to the EDT when called from the picker's worker. A null choice is ignored and
     * leaves the picker open. Closing the picker collapses the deck, and the idle header is then
     * mounted in place of the picking one.
     */
    private void applyChosenTarget(RecorderCaptureTarget chosen) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> applyChosenTarget(chosen));
            return;
        }
        if (closed || chosen == null) {
            return;
        }
        closePicker();
        localState = LocalState.NORMAL;
        rememberedTarget = chosen;
        chosenLocally = true;
        configureHeaderForIdle();
        // Show the choice immediately rather than on the next health poll.
        targetChip.showTarget(chosen);
    }

    /**
     * Lets `runCommand` accept client methods that throw checked exceptions, such as
     * `client::finish`.
     */
    @FunctionalInterface
    private interface CheckedCommand {
        JSONObject run() throws Exception;
    }

    /**
     * Enters ARMED for the given target on the EDT. The focus request goes to the target worker,
     * and the countdown ticks from the polling executor. With 3 seconds: after 1 s the label shows
     * 2, after 2 s it shows 1, and after 3 s the recording begins.
     */
    private void armRecording(RecorderCaptureTarget target) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> armRecording(target));
            return;
        }
        if (closed || target == null) {
            return;
        }
        closePicker();
        armedTarget = target;
        localState = LocalState.ARMED;
        countdownRemaining = COUNTDOWN_SECONDS;
        // A countdown is cancellable, so the rest of the toolbar stays live.
        setButtonsEnabled(true);
        // The armed header shows Start Now with the remaining seconds and Cancel beside the active
        // chip.
        configureHeaderForArmed();
        // Ask the recorder to focus the target while the countdown runs; a
        // failure is only logged.
        JSONObject startPayload = target.toStartPayload(messages);
        targetExecutor.execute(() -> {
            try {
                client.focusTarget(startPayload);
            } catch (Exception exception) {
                Logger.getLogger("RecorderNativeToolbar").log(Level.FINE,
                        "Failure: {0}", FailureDiagnostics.describe(exception));
            }
        });
        // Each tick hops to the EDT, so `countdownRemaining` and `localState` are only changed
        // there.
        countdownTask = executor.scheduleWithFixedDelay(
                () -> SwingUtilities.invokeLater(this::tickCountdown),
                1000L, 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The state guard drops ticks already queued on the EDT when the countdown was cancelled or
     * Start Now was pressed.
     */
    private void tickCountdown() {
        if (localState != LocalState.ARMED) {
            return;
        }
        countdownRemaining--;
        if (countdownRemaining <= 0) {
            beginArmedRecording();
        } else {
            updateArmedHeader();
        }
    }

    // Runs on the EDT. Start Now and a lapsed countdown both converge here,
    // so they share one guarded dispatch path.
    private void beginArmedRecording() {
        // State is returned to NORMAL before the `busy` check. If another command holds `busy`,
        // the countdown is dropped without starting.
        if (localState != LocalState.ARMED || armedTarget == null) {
            return;
        }
        cancelCountdown();
        RecorderCaptureTarget target = armedTarget;
        armedTarget = null;
        localState = LocalState.NORMAL;
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        setButtonsEnabled(false);
        configureHeaderForIdle();
        JSONObject startPayload = target.toStartPayload(messages);
        // On the polling thread, a successful start clears the error and reloads the snapshot. A
        // "CAPTURE_TARGET_UNAVAILABLE" response reopens the picker with a warning instead of
        // showing an error, and the `finally` still clears `busy` and polls.
        executor.execute(() -> {
            try {
                client.start(startPayload);
                errorUntilEpochMs = 0L;
                errorMessage = null;
                refreshAfterCommand();
            } catch (RecorderNativeClient.RecorderRequestException exception) {
                Logger.getLogger("RecorderNativeToolbar").log(Level.WARNING,
                        "Failure: {0}", FailureDiagnostics.describe(exception));
                if ("CAPTURE_TARGET_UNAVAILABLE".equals(exception.code())) {
                    openPicker(messages.text("target.unavailable"));
                    return;
                }
                showError(friendlyMessage(exception));
            } catch (Exception exception) {
                Logger.getLogger("RecorderNativeToolbar").log(Level.WARNING,
                        "Failure: {0}", FailureDiagnostics.describe(exception));
                showError(friendlyMessage(exception));
            } finally {
                busy.set(false);
                refresh();
            }
        });
    }

    /**
     * Called after finish and discard so the next picker opens with a fresh target list.
     */
    private void refreshCaptureTargetCache() {
        prefetchCaptureTargets();
    }

    /**
     * Re-dispatches to the EDT. Each step is a no-op when nothing is pending, so it can end the
     * picker, the countdown, or neither, and always returns to the idle header.
     */
    private void cancelTargeting() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::cancelTargeting);
            return;
        }
        cancelCountdown();
        closePicker();
        armedTarget = null;
        localState = LocalState.NORMAL;
        setButtonsEnabled(true);
        configureHeaderForIdle();
    }

    /**
     * `cancel(false)` does not interrupt a tick already running; any tick it has posted to the EDT
     * is ignored by `tickCountdown`'s state check.
     */
    private void cancelCountdown() {
        ScheduledFuture<?> pending = countdownTask;
        countdownTask = null;
        if (pending != null) {
            pending.cancel(false);
        }
    }

    /**
     * Collapses to the idle card at header height. Callers that need another view, such as the
     * recording card, get it from their own code or from the next poll.
     */
    private void closePicker() {
        RecorderTargetPanel toClose = picker;
        picker = null;
        if (toClose == null) {
            return;
        }
        toClose.dispose();
        pickerHost.removeAll();
        pickerHost.revalidate();
        pickerHost.repaint();
        cards.setVisible(false);
        cardLayout.show(cards, CARD_IDLE);
        resizeWindow(TOOLBAR_WIDTH, COLLAPSED_HEIGHT);
    }

    /**
     * Prefers the server's label cut to 22 characters, then generic names for the windows and
     * mixed modes, then the browser name, then a generic browser label.
     */
    private String captureTargetName(RecorderToolbarSnapshot next) {
        String derivedTarget = next.captureTargetLabel();
        if (!derivedTarget.isBlank()) {
            return ToolbarTheme.ellipsize(derivedTarget, 22);
        }
        if ("windows".equals(next.captureMode())) {
            return messages.text("target.windows");
        }
        if ("mixed".equals(next.captureMode())) {
            return messages.text("target.mixed");
        }
        return next.browserName().isBlank() ? messages.text("target.browser")
            : next.browserName();
    }

    /**
     * The completion callback runs on the polling thread. When the result names a flow, that
     * flow's page is opened; the open is queued behind the current task on the same executor.
     */
    private void finishRecording() {
        runCommand(messages.text("working.finish"), client::finish, result -> {
            JSONObject flow = result.optJSONObject("flow");
            String flowId = flow == null ? "" : flow.optString("flowId", "");
            refreshAfterCommand();
            refreshCaptureTargetCache();
            if (!flowId.isBlank()) {
                openPage("#/flows/" + flowId);
            }
        });
    }

    /**
     * Same path as finish, but without opening a page.
     */
    private void discardRecording() {
        runCommand(messages.text("action.discard"), client::discard, result -> {
            refreshAfterCommand();
            refreshCaptureTargetCache();
        });
    }

    /**
     * Ignored while a recording is active or a command runs. `close` runs before the exit action,
     * so the workers are stopped first.
     */
    private void exitRecorder() {
        if (snapshot.mode() != RecorderToolbarSnapshot.Mode.IDLE || busy.get()) {
            return;
        }
        close();
        exitAction.run();
    }

    /**
     * Only one command runs at a time; a call while `busy` is set returns without effect. Controls
     * are disabled on the EDT, and the command runs on the polling thread, so it never overlaps a
     * poll. `finally` clears `busy` and polls once, so the UI follows the result without waiting
     * 250 ms.
     */
    private void runCommand(
            String working,
            CheckedCommand command,
            Consumer<JSONObject> completed) {
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            setButtonsEnabled(false);
            if (snapshot.mode() == RecorderToolbarSnapshot.Mode.IDLE) {
                configureHeaderForIdle();
            } else {
                configureHeaderForRecording();
            }
        });
        executor.execute(() -> {
            try {
                JSONObject result = command.run();
                errorUntilEpochMs = 0L;
                errorMessage = null;
                completed.accept(result);
            } catch (Exception exception) {
                Logger.getLogger("RecorderNativeToolbar").log(Level.WARNING,
                        "Failure: {0}", FailureDiagnostics.describe(exception));
                showError(friendlyMessage(exception));
            } finally {
                busy.set(false);
                refresh();
            }
        });
    }

    /**
     * Updates only the snapshot, not the components; the poll in the caller's `finally` redraws
     * them.
     */
    private void refreshAfterCommand() {
        try {
            snapshot = RecorderToolbarSnapshot.fromHealth(client.health());
        } catch (Exception refreshError) {
            Logger.getLogger("RecorderNativeToolbar").log(Level.FINE,
                    "Failure: {0}", FailureDiagnostics.describe(refreshError));
            // The regular poller surfaces an offline backend without creating a
            // second error stream here.
        }
    }

    /**
     * Can be called from any thread. The volatile fields are set first, so polls already see the
     * message; each message stays visible for 9 seconds from this call.
     */
    private void showError(String message) {
        errorMessage = message;
        errorUntilEpochMs = System.currentTimeMillis() + 9_000L;
        SwingUtilities.invokeLater(() -> {
            errorLabel.setText("!  " + message);
            errorLabel.setToolTipText(message);
            updateErrorVisibility();
        });
    }

    /**
     * Polls call this, so an expired message disappears on the first poll after its 9 seconds.
     */
    private void updateErrorVisibility() {
        boolean visible = errorMessage != null && System.currentTimeMillis() < errorUntilEpochMs;
        if (errorPanel.isVisible() != visible) {
            errorPanel.setVisible(visible);
            resizeWindow(TOOLBAR_WIDTH, requestedHeight);
        }
        if (visible) {
            errorLabel.setText("!  " + errorMessage);
        }
        errorPanel.revalidate();
    }

    /**
     * Covers the chip and the six header and feed buttons. Start Now and Cancel are not included,
     * so a countdown can always be ended.
     */
    private void setButtonsEnabled(boolean enabled) {
        targetChip.setEnabled(enabled);
        startButton.setEnabled(enabled);
        recentButton.setEnabled(enabled);
        viewAllButton.setEnabled(enabled);
        finishButton.setEnabled(enabled);
        discardButton.setEnabled(enabled);
        exitButton.setEnabled(enabled);
    }

    /**
     * For example, a base ending in "/" plus "#/flows/" and an id. A malformed result throws from
     * `URI.create` on the caller's thread; a launch failure on the executor shows an error
     * instead.
     */
    private void openPage(String fragment) {
        URI uri = URI.create(recorderUrl + fragment);
        executor.execute(() -> {
            try {
                pageLauncher.accept(uri);
            } catch (RuntimeException exception) {
                Logger.getLogger("RecorderNativeToolbar").log(Level.WARNING,
                        "Failure: {0}", FailureDiagnostics.describe(exception));
                showError(messages.text("error.openPage"));
            }
        });
    }

    /**
     * Width is capped at the desktop width minus 28, but the cap is never below 360: on a
     * 600-pixel desktop, 730 becomes 572. Height uses a floor of 210, so on a 400-pixel desktop
     * 462 becomes 372.
     */
    private void resizeWindow(int width, int height) {
        requestedHeight = height;
        // The error alert sits below the header, so the window grows by its height.
        height += errorPanel.isVisible() ? errorPanel.getPreferredSize().height : 0;
        Rectangle desktop = virtualDesktopBounds();
        int clampedWidth = Math.min(width, Math.max(360, desktop.width - 28));
        int clampedHeight = Math.min(height, Math.max(210, desktop.height - 28));
        if (userMoved && window.getWidth() > 0) {
            // Keep the user's position, clamped so the panel stays on the desktop.
            Point current = window.getLocation();
            // Clamping against the union of all screens lets a window dragged onto a second
            // monitor stay there as it grows.
            int x = Math.max(desktop.x,
                    Math.min(current.x, desktop.x + desktop.width - clampedWidth));
            int y = Math.max(desktop.y,
                    Math.min(current.y, desktop.y + desktop.height - clampedHeight));
            applyBounds(x, y, clampedWidth, clampedHeight);
            return;
        }
        // Default position: top-right corner of the usable screen area.
        Rectangle usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // For example, usable bounds of 1920 by 1040 at the origin place a 730-wide window at x =
        // 1920 - 730 - 18 = 1172, y = 18.
        int x = usable.x + usable.width - clampedWidth - 18;
        int y = usable.y + 18;
        applyBounds(x, y, clampedWidth, clampedHeight);
    }

    private void applyBounds(int x, int y, int width, int height) {
        // Only touch the window when its size or location actually changes.
        if (window.getWidth() != width || window.getHeight() != height) {
            // Polls call this every 250 ms, so unchanged bounds cause no Swing calls.
            window.setSize(width, height);
        }
        Point current = window.getLocation();
        if (current.x != x || current.y != y) {
            window.setLocation(x, y);
        }
    }

    // Union of every display's bounds, in the virtual-desktop coordinate space
    // that Window.setLocation uses.
    static Rectangle virtualDesktopBounds() {
        // Package-visible and static. With no screen devices, it falls back to the main maximum
        // window bounds.
        Rectangle union = null;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getScreenDevices()) {
            Rectangle bounds = device.getDefaultConfiguration().getBounds();
            union = union == null ? bounds : union.union(bounds);
        }
        return union != null ? union
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    /**
     * Added to the header and each non-button descendant, so buttons keep their click behavior.
     * Components added to the action host later get no drag listeners.
     */
    private void installDragSupport(Component component) {
        if (!(component instanceof AbstractButton)) {
            MouseAdapter drag = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    if (SwingUtilities.isLeftMouseButton(event)) {
                        // Screen coordinates are used because the window moves under the pointer,
                        // which would skew component-relative positions.
                        dragAnchor = event.getLocationOnScreen();
                        windowAnchor = window.getLocation();
                    }
                }

                @Override
                public void mouseDragged(MouseEvent event) {
                    if (dragAnchor == null || windowAnchor == null) {
                        return;
                    }
                    Point current = event.getLocationOnScreen();
                    // For example, a press at (500,40) with the window at (1172,18) followed by a
                    // drag to (450,60) moves the window to (1122,38).
                    window.setLocation(
                            windowAnchor.x + current.x - dragAnchor.x,
                            windowAnchor.y + current.y - dragAnchor.y);
                    // A deliberate drag is the user claiming the position, so
                    // later structural resizes must keep this anchor.
                    userMoved = true;
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    dragAnchor = null;
                    windowAnchor = null;
                }
            };
            component.addMouseListener(drag);
            component.addMouseMotionListener(drag);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                installDragSupport(child);
            }
        }
    }

    /**
     * Can be called from any thread. `closed` is set first so queued polls and EDT updates return
     * early. `shutdownNow` interrupts running work, and the picker and window are disposed on the
     * EDT.
     */
    @Override
    public void close() {
        closed = true;
        cancelCountdown();
        SwingUtilities.invokeLater(this::closePicker);
        targetExecutor.shutdownNow();
        executor.shutdownNow();
        SwingUtilities.invokeLater(window::dispose);
    }

    /**
     * NORMAL follows the server, PICKING shows the target picker, and ARMED runs the start
     * countdown.
     */
    private enum LocalState { NORMAL, PICKING, ARMED }

    /**
     * Header chip that shows the next capture target and opens the picker.
     */
    private final class TargetChip extends JButton {
        /**
         * True while the picker or countdown owns the header; it switches to accent colors.
         */
        private boolean active;

        private TargetChip() {
            setFont(UI_FONT.deriveFont(Font.BOLD, 12f));
            setForeground(INK);
            // Readable text gets the left of the chip; the caret owns the right.
            setHorizontalAlignment(SwingConstants.LEFT);
            setIconTextGap(8);
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(new EmptyBorder(0, 12, 0, 24));
            showTarget(null);
        }

        private void setActive(boolean active) {
            if (this.active != active) {
                this.active = active;
                repaint();
            }
        }

        /**
         * A null target shows the choose prompt. The text is cut to 12 characters, and the early
         * return skips redundant text updates from each poll.
         */
        private void showTarget(RecorderCaptureTarget target) {
            String full = target != null ? target.displayLabel(messages) : messages.text("target.choose");
            String text = ToolbarTheme.ellipsize(full, 12);
            // The tooltip always carries the untruncated label, even when the cut text is the same.
            setToolTipText(target != null ? full : messages.text("target.choose.hint"));
            if (text.equals(getText())) {
                return;
            }
            setText(text);
        }

        /**
         * The chip has a fixed 176 by 40 size; minimum and maximum return the same value so
         * BoxLayout never stretches it.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(CHIP_WIDTH, ToolbarTheme.CONTROL_HEIGHT);
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        /**
         * Fill color precedence: active, then disabled, then rollover, then normal. The superclass
         * then draws only the text because its content area is not filled, and the caret is drawn
         * on top.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D painter = (Graphics2D) graphics.create();
            try {
                antialias(painter);
                painter.setColor(active ? ToolbarTheme.ACCENT_SOFT
                        : !isEnabled() ? new Color(246, 247, 250)
                        : getModel().isRollover() ? new Color(235, 239, 247)
                        : new Color(247, 249, 252));
                painter.fillRoundRect(0, 0, getWidth(), getHeight(), 9, 9);
                painter.setColor(active ? ToolbarTheme.ACCENT : new Color(218, 224, 235));
                painter.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 9, 9);
            } finally {
                painter.dispose();
            }
            super.paintComponent(graphics);
            paintCaret(graphics);
        }

        // Small downward caret drawn by hand at the chip's right edge.
        private void paintCaret(Graphics graphics) {
            // The caret is 8 pixels wide and 5 tall, centered 16 pixels from the right edge; the
            // 24-pixel right border keeps text clear of it.
            Graphics2D painter = (Graphics2D) graphics.create();
            try {
                antialias(painter);
                painter.setColor(active ? ToolbarTheme.ACCENT : MUTED);
                int centerX = getWidth() - 16;
                int centerY = getHeight() / 2 - 1;
                int[] x = {centerX - 4, centerX + 4, centerX};
                int[] y = {centerY - 2, centerY - 2, centerY + 3};
                painter.fillPolygon(x, y, 3);
            } finally {
                painter.dispose();
            }
        }
    }

    /**
     * Builds a themed button with a 16-pixel icon that is tinted by the button's foreground color.
     */
    private ToolbarTheme.ActionButton button(
            String key,
            Glyph glyph,
            ToolbarTheme.ButtonKind kind,
            int width,
            ActionListener listener) {
        ToolbarTheme.ActionButton button = new ToolbarTheme.ActionButton(
                messages.text(key), new GeneratedIcon(iconFor(glyph), 16), kind, width);
        button.addActionListener(listener);
        return button;
    }

    private static JPanel transparentPanel() {
        return ToolbarTheme.transparentPanel();
    }

    private static JLabel label(String text, int points, int style, Color color) {
        return ToolbarTheme.label(text, points, style, color);
    }

    /**
     * `String.valueOf` turns any value into text before the trailing "/" is ensured.
     */
    private static String normalizeRecorderUrl(String value) {
        String normalized = String.valueOf(value);
        return normalized.endsWith("/") ? normalized : normalized + "/";
    }

    /**
     * Null means "browser". Other input is trimmed and lower-cased, so " Windows " becomes
     * "windows"; anything outside the three modes throws.
     */
    private static String normalizeCaptureMode(String value) {
        String mode = value == null ? "browser" : value.trim().toLowerCase(Locale.ROOT);
        if (!"browser".equals(mode) && !"windows".equals(mode) && !"mixed".equals(mode)) {
            throw new IllegalArgumentException("Capture mode must be browser, windows, or mixed");
        }
        return mode;
    }

    /**
     * Negative input is treated as 0. Hours appear only when non-zero and are not wrapped, so
     * 90,000 seconds gives "25:00:00".
     */
    private static String formatDuration(long seconds) {
        long safe = Math.max(0L, seconds);
        long hours = safe / 3_600L;
        long minutes = (safe % 3_600L) / 60L;
        long remainingSeconds = safe % 60L;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
        }
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    /**
     * Uses the exception's own message, or a generic English text when it is null or blank.
     */
    private static String friendlyMessage(Throwable exception) {
        String message = exception == null ? null : exception.getMessage();
        return message == null || message.isBlank()
                ? "Recorder action failed"
                : message;
    }

    /**
     * Failures are rethrown unchecked, so `openPage`'s `RuntimeException` handler catches them.
     */
    private static void browse(URI uri) {
        if (!Desktop.isDesktopSupported()) {
            throw new IllegalStateException("Desktop browsing is unavailable");
        }
        try {
            Desktop.getDesktop().browse(uri);
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to open Recorder", exception);
        }
    }

    /**
     * One named daemon thread per executor.
     */
    private static ThreadFactory daemonThreadFactory(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Abstract icon names for buttons; `iconFor` maps them to image assets, and glyphs without a
     * case use the generic image.
     */
    private enum Glyph {
        RECORD, HISTORY, CHEVRON, PAUSE, PLAY, STOP, CLOSE, SPARKLE, CLICK, SCROLL, TYPE, NAVIGATE, TAB,
        KEY, UPLOAD
    }

    /**
     * One PNG resource per constant, loaded on first use and cached. `synchronized` guards the
     * lazy load. A missing or unreadable resource throws `IllegalStateException` at paint time,
     * and the next call tries again because the field stays null.
     */
    private enum GeneratedAsset {
        RECORD("record"), FINISH("finish"), DISCARD("discard"), HISTORY("history"),
        CLOSE("close"), DETAILS("details"), CLICK("click"), TYPE("type"),
        SELECT("select"), KEY("key"), NAVIGATE("navigate"), SCROLL("scroll"),
        UPLOAD("upload"), SUBMIT("submit"), TAB("tab"), GENERIC("generic");
        private final String resource;
        private BufferedImage image;

        GeneratedAsset(String name) {
            this.resource = "/soltenix/recorder/desktop/icons/" + name + ".png";
        }

        private synchronized BufferedImage image() {
            if (image == null) {
                try (InputStream input = RecorderNativeToolbar.class.getResourceAsStream(resource)) {
                    if (input == null) {
                        throw new IllegalStateException("Missing Recorder icon: " + resource);
                    }
                    image = ImageIO.read(input);
                    if (image == null) {
                        throw new IllegalStateException("Unsupported Recorder icon: " + resource);
                    }
                } catch (IOException exception) {
                    throw new IllegalStateException("Unable to load Recorder icon: " + resource, exception);
                }
            }
            return image;
        }
    }

    /**
     * STOP draws the finish image, and CLOSE draws the discard image, which the exit and cancel
     * buttons therefore share.
     */
    private static GeneratedAsset iconFor(Glyph glyph) {
        return switch (glyph) {
            case RECORD -> GeneratedAsset.RECORD;
            case STOP -> GeneratedAsset.FINISH;
            case HISTORY -> GeneratedAsset.HISTORY;
            case CLOSE -> GeneratedAsset.DISCARD;
            case CHEVRON -> GeneratedAsset.DETAILS;
            case CLICK -> GeneratedAsset.CLICK;
            case TYPE -> GeneratedAsset.TYPE;
            case NAVIGATE -> GeneratedAsset.NAVIGATE;
            case SCROLL -> GeneratedAsset.SCROLL;
            case TAB -> GeneratedAsset.TAB;
            case KEY -> GeneratedAsset.KEY;
            case UPLOAD -> GeneratedAsset.UPLOAD;
            default -> GeneratedAsset.GENERIC;
        };
    }

    /**
     * Paints eight translucent rounded layers, from inset 9 down to 2, each shifted 2 pixels down.
     * Alpha grows from 6 at inset 9 to 20 at inset 2, and the layers overlap, so the shadow
     * darkens towards the surface.
     */
    private static final class ShadowPanel extends JPanel {
        private ShadowPanel() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D painter = (Graphics2D) graphics.create();
            try {
                antialias(painter);
                for (int spread = 9; spread >= 2; spread--) {
                    painter.setColor(new Color(17, 28, 48, 4 + (10 - spread) * 2));
                    painter.fillRoundRect(spread, spread + 2,
                            getWidth() - spread * 2, getHeight() - spread * 2, 26, 26);
                }
            } finally {
                painter.dispose();
            }
            super.paintComponent(graphics);
        }
    }

    /**
     * Layout children paint over the fill, so only the margins and the divider stay visible.
     */
    private static final class SurfacePanel extends JPanel {
        private SurfacePanel() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D painter = (Graphics2D) graphics.create();
            try {
                antialias(painter);
                // Rounded light surface with a hairline border and the header divider.
                RoundRectangle2D shape = new RoundRectangle2D.Float(0.5f, 0.5f,
                        getWidth() - 1.0f, getHeight() - 1.0f, 22, 22);
                painter.setColor(new Color(250, 251, 253));
                painter.fill(shape);
                painter.setColor(new Color(207, 215, 226));
                painter.setStroke(new BasicStroke(1f));
                painter.draw(shape);
                painter.setColor(LINE);
                // The divider sits at y = 82 - 13 = 69, just under the header in surface
                // coordinates.
                painter.drawLine(16, COLLAPSED_HEIGHT - 13, getWidth() - 16, COLLAPSED_HEIGHT - 13);
            } finally {
                painter.dispose();
            }
            super.paintComponent(graphics);
        }
    }

    /**
     * Pale red fill and border with a 12-pixel radius for the error line.
     */
    private static final class AlertPanel extends ToolbarTheme.RoundedPanel {
        private AlertPanel() {
            super(new Color(255, 239, 241), new Color(248, 205, 211), 12);
        }
    }

    /**
     * Rounded pill holding the connection dot and text.
     */
    private static final class StatusPill extends ToolbarTheme.RoundedPanel {
        private StatusPill() {
            super(new Color(244, 247, 251), new Color(225, 231, 240), 18);
        }
    }

    /**
     * Passes null for the border color, unlike the other rounded panels here.
     */
    private static final class StatusStrip extends ToolbarTheme.RoundedPanel {
        private StatusStrip() {
            super(new Color(246, 248, 251), null, 8);
        }
    }

    /**
     * A 1-pixel line, 22 high, between the recording state and the target and duration.
     */
    private static final class VerticalDivider extends JComponent {
        private VerticalDivider() {
            setPreferredSize(new Dimension(1, 22));
            setMaximumSize(new Dimension(1, 22));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            graphics.setColor(LINE);
            graphics.drawLine(0, 2, 0, getHeight() - 3);
        }
    }

    /**
     * The latest row gets a tinted fill and the accent rail, with different left padding. The
     * maximum height is fixed at 68, so the vertical BoxLayout never stretches rows beyond
     * `EVENT_ROW_HEIGHT`.
     */
    private static final class EventRow extends ToolbarTheme.RoundedPanel {
        private EventRow(RecorderToolbarEvent event, boolean latest,
                         String title, String page,
                         String evidence, ToolbarMessages messages) {
            super(latest ? new Color(246, 248, 255) : new Color(253, 253, 254), LINE, 8);
            setLayout(new BorderLayout(10, 0));
            setBorder(new EmptyBorder(8, latest ? 8 : 11, 8, 10));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, EVENT_ROW_HEIGHT));
            setPreferredSize(new Dimension(384, EVENT_ROW_HEIGHT));

            JPanel iconWrap = new ToolbarTheme.RoundedPanel(appIconFill(event), null, 7);
            iconWrap.setLayout(new BorderLayout());
            iconWrap.setPreferredSize(new Dimension(36, 36));
            // The label's foreground is set next, and `GeneratedIcon` paints the art in that
            // color.
            JLabel icon = new JLabel(new GeneratedIcon(iconFor(event.kind()), 20));
            icon.setHorizontalAlignment(SwingConstants.CENTER);
            icon.setForeground(iconColor(event.kind(), latest));
            iconWrap.add(icon, BorderLayout.CENTER);

            JPanel left = transparentPanel();
            left.setLayout(new BoxLayout(left, BoxLayout.X_AXIS));
            if (latest) {
                left.add(new AccentRail());
                left.add(Box.createHorizontalStrut(5));
            }
            JLabel sequence = label(String.valueOf(event.sequence()), 11, Font.BOLD, MUTED);
            sequence.setPreferredSize(new Dimension(22, 36));
            sequence.setHorizontalAlignment(SwingConstants.CENTER);
            left.add(sequence);
            left.add(Box.createHorizontalStrut(8));
            left.add(iconWrap);
            add(left, BorderLayout.WEST);

            JPanel copy = transparentPanel();
            copy.setLayout(new BoxLayout(copy, BoxLayout.Y_AXIS));
            JLabel heading = label(title, 13, Font.BOLD, INK);
            JLabel detail = label(page, 11, Font.PLAIN, MUTED);
            JPanel detailLine = transparentPanel();
            detailLine.setLayout(new BoxLayout(detailLine, BoxLayout.X_AXIS));
            // Starts at the detail label's height and grows if the evidence chip is taller.
            int detailLineHeight = detail.getPreferredSize().height;
            // Both lines share the same X alignment so BoxLayout left-aligns them.
            heading.setAlignmentX(Component.LEFT_ALIGNMENT);
            detailLine.setAlignmentX(Component.LEFT_ALIGNMENT);
            detailLine.add(detail);
            if (!evidence.isBlank()) {
                JLabel evidenceChip = pillLabel(evidence, evidenceColor(event), evidenceFill(event));
                detailLine.add(Box.createHorizontalStrut(8));
                detailLine.add(evidenceChip);
                detailLineHeight = Math.max(
                        detailLineHeight, evidenceChip.getPreferredSize().height);
            }
            detailLine.add(Box.createHorizontalGlue());
            // Cap the line's height at its tallest child so it does not stretch vertically.
            detailLine.setMaximumSize(new Dimension(Integer.MAX_VALUE, detailLineHeight));
            copy.add(Box.createVerticalGlue());
            copy.add(heading);
            copy.add(Box.createVerticalStrut(4));
            copy.add(detailLine);
            copy.add(Box.createVerticalGlue());
            add(copy, BorderLayout.CENTER);
        }

        /**
         * Case-insensitive substring tests on the application name pick two special tints; other
         * desktop events and browser events each get their own default.
         */
        private static Color appIconFill(RecorderToolbarEvent event) {
            String application = event.applicationName().toLowerCase(Locale.ROOT);
            if (application.contains("calculator")) {
                return new Color(232, 239, 244);
            }
            if (application.contains("explorer")) {
                return new Color(255, 242, 203);
            }
            if (event.isWindows()) {
                return new Color(237, 241, 247);
            }
            return new Color(234, 241, 255);
        }

        /**
         * Clicks and submits use the accent color only on the latest row.
         */
        private static Color iconColor(RecorderToolbarEvent.Kind kind, boolean latest) {
            return switch (kind) {
                case OPEN, NAVIGATE -> new Color(106, 76, 213);
                case FILL, SELECT -> new Color(24, 145, 101);
                case UPLOAD -> new Color(199, 77, 133);
                case KEY -> new Color(166, 115, 24);
                case CLICK, SUBMIT -> latest ? ACCENT : new Color(49, 97, 214);
                case SCROLL -> new Color(82, 96, 122);
                case TAB_OPEN, TAB_SWITCH, TAB_CLOSE -> new Color(17, 145, 160);
                default -> INK_SOFT;
            };
        }

        /**
         * Screenshot present takes precedence over failure; neither gives a neutral grey.
         * `evidenceFill` follows the same order.
         */
        private static Color evidenceColor(RecorderToolbarEvent event) {
            if (event.hasScreenshot()) {
                return new Color(29, 131, 88);
            }
            return event.screenshotFailed()
                    ? new Color(184, 63, 78)
                    : new Color(98, 110, 132);
        }

        private static Color evidenceFill(RecorderToolbarEvent event) {
            if (event.hasScreenshot()) {
                return new Color(234, 248, 241);
            }
            return event.screenshotFailed()
                    ? new Color(255, 239, 241)
                    : new Color(242, 245, 250);
        }

        /**
         * Event kinds share art where they share meaning: open and navigate, and the three tab
         * kinds.
         */
        private static GeneratedAsset iconFor(RecorderToolbarEvent.Kind kind) {
            return switch (kind) {
                case OPEN, NAVIGATE -> GeneratedAsset.NAVIGATE;
                case FILL -> GeneratedAsset.TYPE;
                case SELECT -> GeneratedAsset.SELECT;
                case UPLOAD -> GeneratedAsset.UPLOAD;
                case KEY -> GeneratedAsset.KEY;
                case CLICK -> GeneratedAsset.CLICK;
                case SCROLL -> GeneratedAsset.SCROLL;
                case SUBMIT -> GeneratedAsset.SUBMIT;
                case TAB_OPEN, TAB_SWITCH, TAB_CLOSE -> GeneratedAsset.TAB;
                default -> GeneratedAsset.GENERIC;
            };
        }
    }

    /**
     * A 3 by 52 accent bar marking the latest event row.
     */
    private static final class AccentRail extends JComponent {
        private AccentRail() {
            setPreferredSize(new Dimension(3, 52));
            setMaximumSize(new Dimension(3, 52));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            graphics.setColor(ACCENT);
            graphics.fillRoundRect(0, 0, 3, getHeight(), 3, 3);
        }
    }

    private static JLabel pillLabel(String text, Color foreground, Color fill) {
        return ToolbarTheme.pillLabel(text, foreground, fill);
    }

    /**
     * Does nothing when the idle layout is already mounted, so polls do not rebuild the header.
     * Idle and picking mount the same children and differ only in the chip's active state.
     */
    private void configureHeaderForIdle() {
        if (!mountHeaderLayout("idle")) {
            return;
        }
        headerActionHost.removeAll();
        targetChip.setActive(false);
        headerActionHost.add(targetChip);
        headerActionHost.add(Box.createHorizontalStrut(8));
        headerActionHost.add(startButton);
        headerActionHost.add(Box.createHorizontalStrut(8));
        headerActionHost.add(recentButton);
        lockHeaderActionsToPreferredSize();
        headerActionHost.revalidate();
        headerActionHost.repaint();
    }

    private void configureHeaderForPicking() {
        if (!mountHeaderLayout("picking")) {
            return;
        }
        headerActionHost.removeAll();
        targetChip.setActive(true);
        headerActionHost.add(targetChip);
        headerActionHost.add(Box.createHorizontalStrut(8));
        headerActionHost.add(startButton);
        headerActionHost.add(Box.createHorizontalStrut(8));
        headerActionHost.add(recentButton);
        lockHeaderActionsToPreferredSize();
        headerActionHost.revalidate();
        headerActionHost.repaint();
    }

    /**
     * When already armed, only the countdown label changes, so each tick avoids a rebuild.
     */
    private void configureHeaderForArmed() {
        if (!mountHeaderLayout("armed")) {
            updateArmedHeader();
            return;
        }
        headerActionHost.removeAll();
        targetChip.setActive(true);
        headerActionHost.add(targetChip);
        headerActionHost.add(Box.createHorizontalStrut(8));
        headerActionHost.add(startNowButton);
        headerActionHost.add(Box.createHorizontalStrut(8));
        headerActionHost.add(cancelPickButton);
        updateArmedHeader();
        lockHeaderActionsToPreferredSize();
        headerActionHost.revalidate();
        headerActionHost.repaint();
    }

    private void updateArmedHeader() {
        startNowButton.setText(messages.text("action.startNow", countdownRemaining));
    }

    /**
     * Recording replaces the chip with finish and discard; recent stays in the third slot.
     */
    private void configureHeaderForRecording() {
        if (!mountHeaderLayout("recording")) {
            return;
        }
        headerActionHost.removeAll();
        headerActionHost.add(finishButton);
        headerActionHost.add(Box.createHorizontalStrut(8));
        headerActionHost.add(discardButton);
        headerActionHost.add(Box.createHorizontalStrut(8));
        headerActionHost.add(recentButton);
        lockHeaderActionsToPreferredSize();
        headerActionHost.revalidate();
        headerActionHost.repaint();
    }

    /**
     * Returns true only when the layout changes, which tells the caller to rebuild the host's
     * children.
     */
    private boolean mountHeaderLayout(String layout) {
        if (layout.equals(headerLayout)) {
            return false;
        }
        headerLayout = layout;
        return true;
    }

    private void lockHeaderActionsToPreferredSize() {
        // Trailing glue plus a fixed host width keeps the actions in the same
        // place in every header layout.
        headerActionHost.add(Box.createHorizontalGlue());
        // The height comes from the children just added, and the width is always 424, so switching
        // layouts never moves the brand or the right group.
        Dimension fixed = new Dimension(HEADER_ACTIONS_WIDTH, headerActionHost.getPreferredSize().height);
        headerActionHost.setMinimumSize(fixed);
        headerActionHost.setPreferredSize(fixed);
        headerActionHost.setMaximumSize(fixed);
    }

    /**
     * The image loads when the class initializes. If that load fails, the first use raises an
     * initialization error instead of drawing.
     */
    private static final class BrandIcon implements Icon {
        private static final String RESOURCE = "/soltenix/recorder/desktop/soltenix-touch-icon.png";
        private static final BufferedImage IMAGE = loadImage();

        private static Image image() {
            return IMAGE;
        }

        @Override
        public int getIconWidth() {
            return 38;
        }

        @Override
        public int getIconHeight() {
            return 38;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D painter = (Graphics2D) graphics.create();
            try {
                antialias(painter);
                painter.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // The source image is scaled to 38 by 38 pixels with bicubic interpolation.
                painter.drawImage(IMAGE, x, y, 38, 38, null);
            } finally {
                painter.dispose();
            }
        }

        private static BufferedImage loadImage() {
            try (InputStream input = RecorderNativeToolbar.class.getResourceAsStream(RESOURCE)) {
                if (input == null) {
                    throw new IllegalStateException("Missing SolteNix brand icon: " + RESOURCE);
                }
                BufferedImage image = ImageIO.read(input);
                if (image == null) {
                    throw new IllegalStateException("Unsupported SolteNix brand icon: " + RESOURCE);
                }
                return image;
            } catch (IOException exception) {
                throw new IllegalStateException("Unable to load SolteNix brand icon: " + RESOURCE, exception);
            }
        }
    }

    /**
     * Paints a monochrome version of the asset in the host component's foreground color.
     */
    private static final class GeneratedIcon implements Icon {
        private final GeneratedAsset asset;
        private final int size;

        private GeneratedIcon(GeneratedAsset asset, int size) {
            this.asset = asset;
            this.size = size;
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // A fresh ARGB buffer is drawn on each paint. The `SrcIn` fill keeps the art's alpha
            // and replaces its color with the foreground, so a row's label color recolors its
            // icon.
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D painter = image.createGraphics();
            try {
                antialias(painter);
                painter.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                painter.drawImage(asset.image(), 0, 0, size, size, null);
                painter.setComposite(AlphaComposite.SrcIn);
                painter.setColor(component.getForeground());
                painter.fillRect(0, 0, size, size);
            } finally {
                painter.dispose();
            }
            graphics.drawImage(image, x, y, null);
        }
    }

    /**
     * Delegates to the shared theme so every painter here uses the same rendering hints.
     */
    private static void antialias(Graphics2D painter) {
        ToolbarTheme.antialias(painter);
    }
}
