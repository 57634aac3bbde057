/*
 * Shows a Swing picker for choosing a screen or application window from a JSON catalog that is
 * fetched off the UI thread. open builds the panel and renders any cached catalog at once. It then
 * runs the supplier on the executor and passes the result, or the failure, back to the event
 * thread with invokeLater. render rebuilds the screens and applications lists, keeps the selection
 * by id, and redraws the card grid. The tabs, the search filter and the refresh button redraw the
 * grid from those lists, and a click on a card commits it. The closed flag, set by confirm, cancel
 * or dispose, turns later render and failure callbacks into no-ops.
 */
package soltenix.recorder.desktop;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecorderTargetPanel {
    /**
     * TargetCard and SkeletonCard both use this card size, so the loading placeholders take the
     * same space as the real cards.
     */
    private static final int CARD_WIDTH = 206;
    private static final int CARD_HEIGHT = 164;
    private static final int PREVIEW_HEIGHT = 96;
    private static final int COLUMNS = 3;
    private final JComponent view;
    private final ToolbarMessages messages;
    private final Consumer<RecorderCaptureTarget> onConfirm;
    private final Runnable onCancel;
    private final JPanel body = ToolbarTheme.transparentPanel();
    private final SearchField searchField;
    private final RefreshButton refreshButton;
    private final JPanel grid = ToolbarTheme.transparentPanel();
    private final TabButton screensTab;
    private final TabButton applicationsTab;
    private final JPanel searchRow = ToolbarTheme.transparentPanel();
    /**
     * open sets executor and catalogSupplier after construction; refreshCatalog and PreviewTile
     * check them for null before use.
     */
    private Executor executor;
    private Supplier<JSONObject> catalogSupplier;
    /**
     * Blocks overlapping refreshes. endRefresh clears it on both the success path and the failure
     * path.
     */
    private boolean refreshing;
    /**
     * render replaces screens, applications and connectedBrowsers wholesale; renderGrid and
     * TargetCard only read them.
     */
    private List<RecorderCaptureTarget> screens = new ArrayList<>();
    private List<RecorderCaptureTarget> applications = new ArrayList<>();
    private List<String> connectedBrowsers = new ArrayList<>();
    /**
     * Holds the current choice. render matches it by id against each new catalog, so it points at
     * the fresh instance.
     */
    private RecorderCaptureTarget selected;
    private JScrollPane scrollPane;
    /**
     * Holds the fingerprint of the last catalog that render actually rebuilt from. An equal
     * fingerprint makes render return early.
     */
    private String renderedCatalog = "";
    /**
     * Set once from the selection's kind while nothing is selected yet; after that it changes only
     * through tab clicks in showTab.
     */
    private boolean showingApplications;
    private boolean closed;

    /**
     * executor and catalog are used unconditionally, so neither may be null. A non-null cached
     * catalog is rendered synchronously on the caller's thread. The fresh fetch arrives later, and
     * render skips it when its fingerprint matches the cached one.
     */
    static RecorderTargetPanel open(ToolbarMessages messages, Executor executor, Supplier<JSONObject> catalog, JSONObject cached, RecorderCaptureTarget preselected, String notice, Consumer<RecorderCaptureTarget> onConfirm, Runnable onCancel) {
        RecorderTargetPanel panel = new RecorderTargetPanel(messages, notice, onConfirm, onCancel);
        panel.executor = executor;
        panel.catalogSupplier = catalog;
        if (cached != null) {
            panel.render(cached, preselected);
        }
        // Only RuntimeException from the supplier is caught; it is logged and shown as the failure
        // message instead of the grid.
        executor.execute(() -> {
            try {
                JSONObject value = catalog.get();
                // Swing components are only touched on the event thread, so the fetched catalog is
                // handed over with invokeLater.
                SwingUtilities.invokeLater(() -> {
                    panel.render(value, preselected);
                });
            } catch (RuntimeException error) {
                Logger.getLogger("RecorderTargetPanel").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(error));
                SwingUtilities.invokeLater(() -> {
                    panel.renderFailure(error);
                });
            }
        });
        return panel;
    }

    /**
     * Creates the tab, search and refresh widgets first, because buildView and buildHeader wire
     * listeners onto them and place them in the layout.
     */
    private RecorderTargetPanel(ToolbarMessages messages, String notice, Consumer<RecorderCaptureTarget> onConfirm, Runnable onCancel) {
        this.messages = messages;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.searchField = new SearchField(messages.text("target.search"));
        this.refreshButton = new RefreshButton(messages.text("action.refresh"));
        this.screensTab = new TabButton(messages.text("target.tab.screens"));
        this.applicationsTab = new TabButton(messages.text("target.tab.applications"));
        this.view = buildView(notice);
    }

    JComponent view() {
        return this.view;
    }

    /**
     * The body starts with the skeleton loading view. render replaces it with the scroll pane, and
     * showMessage replaces it with a text label.
     */
    private JComponent buildView(String notice) {
        JPanel root = ToolbarTheme.transparentPanel();
        root.setLayout(new BorderLayout());
        root.add(buildHeader(notice), BorderLayout.NORTH);
        this.body.setLayout(new BorderLayout());
        this.body.add(loadingView(), BorderLayout.CENTER);
        this.body.setBorder(new EmptyBorder(0, 16, 14, 16));
        root.add(this.body, BorderLayout.CENTER);
        return root;
    }

    /**
     * The warning banner appears only for a non-blank notice. Below it sit the tabs, the search
     * row that stays hidden until needed, and the refresh button pushed to the right.
     */
    private JComponent buildHeader(String notice) {
        JPanel header = ToolbarTheme.transparentPanel();
        // The banner and the controls stack vertically.
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBorder(new EmptyBorder(14, 16, 10, 16));
        if (notice != null && !notice.isBlank()) {
            JPanel banner = new ToolbarTheme.RoundedPanel(ToolbarTheme.WARNING_SOFT, new Color(240, 224, 184), 10);
            banner.setLayout(new BorderLayout());
            banner.setBorder(new EmptyBorder(8, 10, 8, 10));
            JLabel message = ToolbarTheme.label(notice, 11, Font.BOLD, ToolbarTheme.WARNING);
            banner.add(message, BorderLayout.CENTER);
            // Left-aligns the banner within the vertical box, matching the controls row.
            banner.setAlignmentX(Component.LEFT_ALIGNMENT);
            banner.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            header.add(banner);
            header.add(Box.createVerticalStrut(12));
        }
        JPanel controls = ToolbarTheme.transparentPanel();
        // The tabs, search row and refresh button line up horizontally.
        controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
        controls.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.screensTab.addActionListener(ignored -> {
            showTab(false);
        });
        this.applicationsTab.addActionListener(ignored -> {
            showTab(true);
        });
        controls.add(this.screensTab);
        controls.add(Box.createHorizontalStrut(6));
        controls.add(this.applicationsTab);
        controls.add(Box.createHorizontalStrut(14));
        this.searchField.setFont(ToolbarTheme.UI_FONT.deriveFont(12.0f));
        // Left inset leaves room for the magnifier glyph
        this.searchField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ToolbarTheme.LINE), new EmptyBorder(6, 28, 6, 9)));
        // Each insert, removal or attribute change in the search text redraws the grid, so
        // filtering is live as the user types.
        this.searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                renderGrid();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                renderGrid();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                renderGrid();
            }
        });
        this.searchRow.setLayout(new BorderLayout());
        this.searchRow.add(this.searchField, BorderLayout.CENTER);
        this.searchRow.setMaximumSize(new Dimension(240, 32));
        this.searchRow.setPreferredSize(new Dimension(240, 32));
        // showTab shows the search row only while the applications tab is active.
        this.searchRow.setVisible(false);
        controls.add(this.searchRow);
        // The glue takes up the spare width, so the refresh button sits at the right edge.
        controls.add(Box.createHorizontalGlue());
        this.refreshButton.addActionListener(ignored -> {
            refreshCatalog();
        });
        controls.add(this.refreshButton);
        header.add(controls);
        return header;
    }

    /**
     * Builds two rows of three skeleton cards. Each row's maximum height is 174, which is
     * CARD_HEIGHT plus the 10 px gap.
     */
    private JComponent loadingView() {
        JPanel panel = ToolbarTheme.transparentPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(0, 0, 0, 0));
        for (int row = 0; row < 2; row++) {
            JPanel line = ToolbarTheme.transparentPanel();
            line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
            line.setAlignmentX(Component.LEFT_ALIGNMENT);
            line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 174));
            for (int column = 0; column < COLUMNS; column++) {
                line.add(new SkeletonCard());
                line.add(Box.createHorizontalStrut(10));
            }
            panel.add(line);
            panel.add(Box.createVerticalStrut(10));
        }
        JPanel host = ToolbarTheme.transparentPanel();
        host.setLayout(new BorderLayout());
        // Placing the rows at North keeps them at their preferred height at the top, instead of
        // letting BorderLayout stretch them.
        host.add(panel, BorderLayout.NORTH);
        return host;
    }

    /**
     * Does nothing while a refresh is running, after the panel has closed, or before open has
     * supplied the executor and the supplier. The button stays disabled until endRefresh.
     */
    private void refreshCatalog() {
        if (this.refreshing || this.closed || this.catalogSupplier == null || this.executor == null) {
            return;
        }
        this.refreshing = true;
        this.refreshButton.setEnabled(false);
        this.executor.execute(() -> {
            try {
                JSONObject value = this.catalogSupplier.get();
                SwingUtilities.invokeLater(() -> {
                    this.renderedCatalog = "";
                    // Passes the current selection as the preselection; render prefers
                    // this.selected anyway whenever it is non-null.
                    render(value, this.selected);
                    // Runs after render even when render returned early because the panel had
                    // closed, so the refresh state is always reset.
                    endRefresh();
                });
            } catch (RuntimeException error) {
                Logger.getLogger("RecorderTargetPanel").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(error));
                SwingUtilities.invokeLater(() -> {
                    renderFailure(error);
                    endRefresh();
                });
            }
        });
    }

    private void endRefresh() {
        this.refreshing = false;
        this.refreshButton.setEnabled(true);
    }

    /**
     * Steps run in this order: skip if closed; show the unsupported message when the catalog is
     * null or lacks supported=true; skip if the fingerprint is unchanged; rebuild the lists;
     * restore the selection; create the scroll pane if needed; redraw through showTab.
     */
    private void render(JSONObject catalog, RecorderCaptureTarget preselected) {
        if (this.closed) {
            return;
        }
        if (catalog == null || !catalog.optBoolean("supported", false)) {
            renderUnsupported();
            return;
        }
        // Skip re-rendering when the catalog contents are unchanged
        String fingerprint = catalogFingerprint(catalog);
        if (fingerprint.equals(this.renderedCatalog)) {
            return;
        }
        this.renderedCatalog = fingerprint;
        this.screens = new ArrayList<>();
        // The all-screens entry, when allScreens returns one, goes first. Individual monitors are
        // added only when there are at least two. So one monitor gives [allScreens], and two
        // monitors give [allScreens, m1, m2].
        RecorderCaptureTarget allScreens = RecorderCaptureTarget.allScreens(catalog);
        if (allScreens != null) {
            this.screens.add(allScreens);
        }
        List<RecorderCaptureTarget> monitors = RecorderCaptureTarget.fromJsonArray(catalog.optJSONArray("screens"));
        if (monitors.size() > 1) {
            this.screens.addAll(monitors);
        }
        this.applications = RecorderCaptureTarget.fromJsonArray(catalog.optJSONArray("applications"));
        this.connectedBrowsers = readBrowsers(catalog.optJSONArray("browserClients"));
        // The live selection wins over the caller's preselection. Either one is looked up by id in
        // the new lists, so a target that is no longer listed drops out.
        RecorderCaptureTarget preferred = this.selected != null ? this.selected : preselected;
        // This is true whenever no selection exists yet, not only on the very first call. While it
        // holds, the tab is chosen from the selection's kind.
        boolean firstRender = this.selected == null;
        this.selected = matching(preferred);
        // When nothing matches, the first screen entry becomes the selection, which is the
        // all-screens entry when present. The selection stays null only if the screens list is
        // empty.
        if (this.selected == null && !this.screens.isEmpty()) {
            this.selected = this.screens.get(0);
        }
        if (firstRender) {
            this.showingApplications = this.selected != null && this.selected.isApplication();
        }
        // showMessage sets scrollPane to null, so a later successful render rebuilds the scroll
        // pane and replaces the message or the loading view.
        if (this.scrollPane == null) {
            this.body.removeAll();
            this.scrollPane = new JScrollPane(gridHost());
            this.scrollPane.setOpaque(false);
            this.scrollPane.getViewport().setOpaque(false);
            this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
            // The grid only scrolls vertically.
            this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            JScrollBar vertical = this.scrollPane.getVerticalScrollBar();
            vertical.setUnitIncrement(24);
            vertical.setPreferredSize(new Dimension(8, 0));
            this.body.add(this.scrollPane, BorderLayout.CENTER);
            this.body.revalidate();
            this.body.repaint();
        }
        // Always redraws the grid, even when the tab does not change, because the lists behind it
        // were just replaced.
        showTab(this.showingApplications);
        if (firstRender && this.showingApplications) {
            // showTab has already asked for focus directly. This second request is queued, so it
            // runs after the events already pending.
            SwingUtilities.invokeLater(this.searchField::requestFocusInWindow);
        }
    }

    /**
     * Builds a string of id:label:browser:bounds| for allScreens, then each screen, then each
     * application, followed by each browser name and "|". For example, a screen {id:"s1",
     * label:"Main"} with no bounds adds "s1:Main:false:|". Other target fields do not count, and
     * reordering the targets changes the result.
     */
    private static String catalogFingerprint(JSONObject catalog) {
        StringBuilder builder = new StringBuilder();
        appendFingerprint(builder, catalog.optJSONObject("allScreens"));
        for (String key : new String[]{"screens", "applications"}) {
            JSONArray array = catalog.optJSONArray(key);
            if (array != null) {
                for (int index = 0; index < array.length(); index++) {
                    appendFingerprint(builder, array.optJSONObject(index));
                }
            }
        }
        JSONArray browsers = catalog.optJSONArray("browserClients");
        if (browsers != null) {
            for (int index = 0; index < browsers.length(); index++) {
                JSONObject client = browsers.optJSONObject(index);
                // A client that is not an object still adds "|", so a change in the number of
                // clients alone changes the fingerprint.
                builder.append(client != null ? client.optString("browserName", "") : "").append('|');
            }
        }
        return builder.toString();
    }

    private static void appendFingerprint(StringBuilder builder, JSONObject target) {
        if (target == null) {
            return;
        }
        JSONObject bounds = target.optJSONObject("bounds");
        builder.append(target.optString("id", "")).append(':').append(target.optString("label", "")).append(':').append(target.optBoolean("browser", false)).append(':').append(bounds != null ? bounds.toString() : "").append('|');
    }

    private void renderUnsupported() {
        showMessage(this.messages.text("target.unsupported"));
    }

    /**
     * Called through invokeLater, so the panel may have closed since the fetch began.
     */
    private void renderFailure(RuntimeException error) {
        if (this.closed) {
            return;
        }
        showMessage(this.messages.text("target.failed"));
    }

    /**
     * Drops the scroll pane and shows a centred muted label in its place. The lists, the selection
     * and renderedCatalog are left as they were.
     */
    private void showMessage(String text) {
        this.scrollPane = null;
        this.body.removeAll();
        JLabel label = ToolbarTheme.label(text, 12, Font.PLAIN, ToolbarTheme.MUTED);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        this.body.add(label, BorderLayout.CENTER);
        this.body.revalidate();
        this.body.repaint();
    }

    /**
     * this.grid is the same panel every time. Adding it to a new host moves it there, and North
     * keeps its rows at the top.
     */
    private JComponent gridHost() {
        JPanel host = ToolbarTheme.transparentPanel();
        host.setLayout(new BorderLayout());
        this.grid.setLayout(new BoxLayout(this.grid, BoxLayout.Y_AXIS));
        host.add(this.grid, BorderLayout.NORTH);
        return host;
    }

    /**
     * Updates both tab buttons, shows the search row only for applications, and revalidates the
     * controls row (its parent) so the row's width is laid out again. Then it redraws the grid for
     * the chosen tab.
     */
    private void showTab(boolean applicationsTabSelected) {
        this.showingApplications = applicationsTabSelected;
        this.screensTab.setTabSelected(!applicationsTabSelected);
        this.applicationsTab.setTabSelected(applicationsTabSelected);
        this.searchRow.setVisible(applicationsTabSelected);
        this.searchRow.getParent().revalidate();
        renderGrid();
        if (applicationsTabSelected) {
            this.searchField.requestFocusInWindow();
        }
    }

    /**
     * Fills rows of three cards, starting a new row whenever index % 3 == 0. Seven targets give
     * rows of 3, 3 and 1. Each card and each row is followed by a 10 px gap. An empty list shows
     * the target.empty message instead.
     */
    private void renderGrid() {
        this.grid.removeAll();
        List<RecorderCaptureTarget> visible = visibleTargets();
        if (visible.isEmpty()) {
            JPanel empty = ToolbarTheme.transparentPanel();
            empty.setLayout(new BorderLayout());
            empty.setBorder(new EmptyBorder(48, 0, 48, 0));
            JLabel text = ToolbarTheme.label(this.messages.text("target.empty"), 11, Font.PLAIN, ToolbarTheme.MUTED);
            text.setHorizontalAlignment(SwingConstants.CENTER);
            empty.add(text, BorderLayout.CENTER);
            this.grid.add(empty);
        } else {
            JPanel row = null;
            for (int index = 0; index < visible.size(); index++) {
                if (index % COLUMNS == 0) {
                    row = ToolbarTheme.transparentPanel();
                    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
                    row.setAlignmentX(Component.LEFT_ALIGNMENT);
                    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 174));
                    this.grid.add(row);
                    this.grid.add(Box.createVerticalStrut(10));
                }
                RecorderCaptureTarget target = visible.get(index);
                row.add(new TargetCard(target, isChosen(target)));
                row.add(Box.createHorizontalStrut(10));
            }
        }
        this.grid.revalidate();
        this.grid.repaint();
    }

    /**
     * The screens tab ignores the search text. On the applications tab, the trimmed query is
     * lowercased with Locale.ROOT and matched as a substring of each display label. The query "
     * Mail " becomes "mail" and matches "Mail Client". With no query, the list itself is returned,
     * and callers only read it.
     */
    private List<RecorderCaptureTarget> visibleTargets() {
        if (!this.showingApplications) {
            return this.screens;
        }
        String query = this.searchField.getText().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return this.applications;
        }
        List<RecorderCaptureTarget> matches = new ArrayList<>();
        for (RecorderCaptureTarget target : this.applications) {
            if (target.displayLabel(this.messages).toLowerCase(Locale.ROOT).contains(query)) {
                matches.add(target);
            }
        }
        return matches;
    }

    /**
     * The degraded-browser warning takes priority. Otherwise only targets of kind "screen" that
     * have bounds get a size line, for example "1920 × 1080". Every other target gets an empty
     * string, which TargetCard leaves out.
     */
    private String cardSubtitle(RecorderCaptureTarget target, boolean degraded) {
        if (degraded) {
            return this.messages.text("target.behavior.browserDegraded");
        }
        if (!"screen".equals(target.kind())) {
            return "";
        }
        Rectangle bounds = target.bounds();
        return bounds == null ? "" : bounds.width + " × " + bounds.height;
    }

    /**
     * Compares by id rather than by identity, because cards are rebuilt from new instances after
     * each render.
     */
    private boolean isChosen(RecorderCaptureTarget target) {
        return this.selected != null && this.selected.id().equals(target.id());
    }

    /**
     * A single click commits the choice. The grid is redrawn to highlight the card, and then
     * confirm closes the panel and reports the target.
     */
    private void choose(RecorderCaptureTarget target) {
        this.selected = target;
        renderGrid();
        confirm();
    }

    /**
     * Searches screens before applications and returns the instance from the current lists, or
     * null when the id is absent or no preselection is given.
     */
    private RecorderCaptureTarget matching(RecorderCaptureTarget preselected) {
        if (preselected == null) {
            return null;
        }
        for (RecorderCaptureTarget candidate : this.screens) {
            if (candidate.id().equals(preselected.id())) {
                return candidate;
            }
        }
        for (RecorderCaptureTarget candidate : this.applications) {
            if (candidate.id().equals(preselected.id())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Skips entries that are not objects and entries with a blank browserName, so the result may
     * be shorter than the array.
     */
    private static List<String> readBrowsers(JSONArray browsers) {
        List<String> result = new ArrayList<>();
        if (browsers == null) {
            return result;
        }
        for (int index = 0; index < browsers.length(); index++) {
            JSONObject browser = browsers.optJSONObject(index);
            if (browser != null) {
                String name = browser.optString("browserName", "");
                if (!name.isBlank()) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * closed is set before the callback, so any render or failure already queued becomes a no-op.
     * Nothing happens when no target is selected.
     */
    private void confirm() {
        if (this.selected == null) {
            return;
        }
        RecorderCaptureTarget target = this.selected;
        this.closed = true;
        this.onConfirm.accept(target);
    }

    void cancel() {
        this.closed = true;
        this.onCancel.run();
    }

    /**
     * Marks the panel closed without calling either callback, so pending background results are
     * ignored.
     */
    void dispose() {
        this.closed = true;
    }

    /**
     * Only on the applications tab, where the search field is visible. The request is queued
     * rather than made at once.
     */
    void focusSearch() {
        if (this.showingApplications) {
            SwingUtilities.invokeLater(this.searchField::requestFocusInWindow);
        }
    }

    /**
     * Draws a target's preview image letterboxed inside the tile, or a placeholder glyph while
     * there is no image.
     */
    private final class PreviewTile extends JComponent {
        private final RecorderCaptureTarget target;

        /**
         * The 190×96 size is CARD_WIDTH 206 minus the card's 8 px inset on each side, by
         * PREVIEW_HEIGHT.
         */
        private PreviewTile(RecorderCaptureTarget target) {
            this.target = target;
            setPreferredSize(new Dimension(190, PREVIEW_HEIGHT));
            // Decode the preview off the UI thread, then repaint
            if (target.decodedPreview() == null && target.hasPreview() && executor != null) {
                // preview() runs on the executor. A repaint is then queued, and paintComponent
                // draws whatever decodedPreview() returns at that time.
                executor.execute(() -> {
                    target.preview();
                    SwingUtilities.invokeLater(this::repaint);
                });
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D copy = (Graphics2D) graphics.create();
            try {
                ToolbarTheme.antialias(copy);
                copy.setColor(new Color(238, 242, 248));
                copy.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                Image image = this.target.decodedPreview();
                // The placeholder glyph is centred horizontally, with its baseline 6 px below the
                // middle.
                if (image == null) {
                    copy.setColor(new Color(176, 186, 202));
                    copy.setFont(ToolbarTheme.UI_FONT.deriveFont(Font.BOLD, 18.0f));
                    String glyph = "▣";
                    int width = copy.getFontMetrics().stringWidth(glyph);
                    copy.drawString(glyph, (getWidth() - width) / 2, (getHeight() / 2) + 6);
                    return;
                }
                copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                int imageWidth = image.getWidth(null);
                int imageHeight = image.getHeight(null);
                // Image.getWidth(null) and getHeight(null) return -1 while the size is not known
                // yet, so only the background is drawn.
                if (imageWidth <= 0 || imageHeight <= 0) {
                    return;
                }
                // The smaller ratio keeps the image's aspect ratio. A 1920×1080 image in a 190×96
                // tile gets a scale of 96/1080 ≈ 0.0889, so it is drawn 171×96 at x = 9, y = 0.
                double scale = Math.min((double) getWidth() / imageWidth, (double) getHeight() / imageHeight);
                int drawWidth = (int) Math.round(imageWidth * scale);
                int drawHeight = (int) Math.round(imageHeight * scale);
                copy.drawImage(image, (getWidth() - drawWidth) / 2, (getHeight() - drawHeight) / 2, drawWidth, drawHeight, null);
            } finally {
                // The copy made by create() is disposed, so the hints and colours set here do not
                // leak into the caller's Graphics.
                copy.dispose();
            }
        }
    }

    private final class TargetCard extends ToolbarTheme.RoundedPanel {
        private TargetCard(RecorderCaptureTarget target, boolean chosen) {
            // A chosen card gets the soft accent fill and an accent outline; the others are white
            // with the line colour.
            super(chosen ? ToolbarTheme.ACCENT_SOFT : Color.WHITE, chosen ? ToolbarTheme.ACCENT : ToolbarTheme.LINE, 12);
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(8, 8, 8, 8));
            setPreferredSize(new Dimension(CARD_WIDTH, CARD_HEIGHT));
            setMaximumSize(new Dimension(CARD_WIDTH, CARD_HEIGHT));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            add(new PreviewTile(target), BorderLayout.NORTH);
            JPanel copy = ToolbarTheme.transparentPanel();
            copy.setLayout(new BoxLayout(copy, BoxLayout.Y_AXIS));
            copy.setBorder(new EmptyBorder(8, 2, 0, 2));
            // The title is shortened by ellipsize with a limit of 20; the full label stays
            // available in the card's tooltip, so a click on the title still reaches the card.
            JLabel title = ToolbarTheme.label(ToolbarTheme.ellipsize(target.displayLabel(messages), 20), 12, Font.BOLD, ToolbarTheme.INK);
            setToolTipText(target.displayLabel(messages));
            title.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Checked against the connected browser names from the most recent render.
            boolean degraded = target.isDegradedBrowser(connectedBrowsers);
            String subtitle = cardSubtitle(target, degraded);
            copy.add(title);
            if (!subtitle.isEmpty()) {
                JLabel detail = ToolbarTheme.label(ToolbarTheme.ellipsize(subtitle, 26), 10, Font.PLAIN, degraded ? ToolbarTheme.WARNING : ToolbarTheme.MUTED);
                detail.setAlignmentX(Component.LEFT_ALIGNMENT);
                copy.add(Box.createVerticalStrut(3));
                copy.add(detail);
            }
            add(copy, BorderLayout.CENTER);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    choose(target);
                }
            });
        }
    }

    /**
     * The placeholder shown while loading: a card-sized panel with a grey preview block and a
     * short title bar.
     */
    private static final class SkeletonCard extends ToolbarTheme.RoundedPanel {
        private SkeletonCard() {
            super(new Color(250, 251, 253), ToolbarTheme.LINE, 12);
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(8, 8, 8, 8));
            setPreferredSize(new Dimension(CARD_WIDTH, CARD_HEIGHT));
            setMaximumSize(new Dimension(CARD_WIDTH, CARD_HEIGHT));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D copy = (Graphics2D) graphics.create();
            try {
                ToolbarTheme.antialias(copy);
                copy.setColor(new Color(238, 242, 248));
                copy.fillRoundRect(8, 8, 174, PREVIEW_HEIGHT, 8, 8);
                copy.fillRoundRect(10, 120, 96, 11, 5, 5);
            } finally {
                copy.dispose();
            }
        }
    }

    /**
     * Its own selected flag, not the button model's selection, drives both the fill and the text
     * colour.
     */
    private static final class TabButton extends JButton {
        private boolean selected;

        private TabButton(String text) {
            super(text);
            setFont(ToolbarTheme.UI_FONT.deriveFont(Font.BOLD, 12.0f));
            setForeground(ToolbarTheme.INK);
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        private void setTabSelected(boolean value) {
            this.selected = value;
            setForeground(value ? Color.WHITE : ToolbarTheme.INK);
            repaint();
        }

        /**
         * The preferred, minimum and maximum sizes are all 92×32, so BoxLayout never stretches or
         * shrinks the tab.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(92, 32);
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D copy = (Graphics2D) graphics.create();
            try {
                ToolbarTheme.antialias(copy);
                // Accent fill when selected, a darker grey on hover, and a light grey otherwise.
                // Only unselected tabs get an outline.
                copy.setColor(this.selected ? ToolbarTheme.ACCENT : getModel().isRollover() ? new Color(235, 239, 247) : new Color(247, 249, 252));
                copy.fillRoundRect(0, 0, getWidth(), getHeight(), 9, 9);
                if (!this.selected) {
                    copy.setColor(new Color(218, 224, 235));
                    copy.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 9, 9);
                }
            } finally {
                copy.dispose();
            }
            // The label text is painted after the custom background; the content-area fill is off,
            // so super paints no background of its own.
            super.paintComponent(graphics);
        }
    }

    /**
     * A text field that paints a magnifier and, while it is empty, a grey placeholder over its
     * normal content.
     */
    private static final class SearchField extends JTextField {
        private final String placeholder;

        private SearchField(String placeholder) {
            this.placeholder = placeholder;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D copy = (Graphics2D) graphics.create();
            try {
                ToolbarTheme.antialias(copy);
                paintMagnifier(copy);
                if (getText().isEmpty()) {
                    copy.setFont(getFont());
                    copy.setColor(new Color(154, 164, 180));
                    int baseline = (getHeight() / 2) + (copy.getFontMetrics().getAscent() / 2) - 1;
                    // The placeholder starts at the left inset, the 28 px set in buildHeader plus
                    // the line border, where typed text begins. For a 32 px field with an ascent
                    // of 12, the baseline is 16 + 6 - 1 = 21.
                    copy.drawString(this.placeholder, getInsets().left, baseline);
                }
            } finally {
                copy.dispose();
            }
        }

        private void paintMagnifier(Graphics2D copy) {
            copy.setColor(new Color(154, 164, 180));
            copy.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int centerY = getHeight() / 2;
            // An 8 px circle at x 9–17 with a short handle ending at x 19, all inside the field's
            // left inset.
            copy.drawOval(9, centerY - 6, 8, 8);
            copy.drawLine(16, centerY + 2, 19, centerY + 5);
        }
    }

    /**
     * An icon-only button, so its tooltip also serves as the accessible name. Its size is fixed at
     * 32×32.
     */
    private static final class RefreshButton extends JButton {
        private RefreshButton(String tooltip) {
            setToolTipText(tooltip);
            getAccessibleContext().setAccessibleName(tooltip);
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(32, 32);
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D copy = (Graphics2D) graphics.create();
            try {
                ToolbarTheme.antialias(copy);
                // The hover fill appears only while enabled. While a refresh disables the button,
                // the icon is drawn in a paler grey.
                if (getModel().isRollover() && isEnabled()) {
                    copy.setColor(new Color(235, 239, 247));
                    copy.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                }
                copy.setColor(isEnabled() ? ToolbarTheme.MUTED : new Color(190, 198, 212));
                copy.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Circular arrow: an open arc with an arrowhead at its end
                int size = 14;
                int x = (getWidth() - size) / 2;
                int y = (getHeight() - size) / 2;
                // In a 32×32 button the 14 px circle is placed at (9, 9), and the arrow's tip
                // lands at (23, 13), 3 px above the circle's centre on its right edge.
                copy.drawArc(x, y, size, size, 55, 265);
                int tipX = x + size;
                int tipY = y + size / 2 - 3;
                copy.drawLine(tipX, tipY, tipX - 4, tipY - 1);
                copy.drawLine(tipX, tipY, tipX + 1, tipY - 5);
            } finally {
                copy.dispose();
            }
        }
    }
}
