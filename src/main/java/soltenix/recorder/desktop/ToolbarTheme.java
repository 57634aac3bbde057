/*
 * Shared styling for a Swing toolbar: a fixed colour palette, a 12-point sans-serif base font and
 * a 40-pixel control height, plus factory helpers for labels and see-through panels and two
 * custom-painted components. RoundedPanel and ActionButton each paint a rounded background on a
 * copy of the Graphics, dispose it, then pass the original to the superclass so children, text and
 * icons land on top. Turning off Swing's own opacity and fill is what lets the painted rounded
 * shape show in place of a plain rectangle.
 */
package soltenix.recorder.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

final class ToolbarTheme {
    static final Color INK = new Color(20, 29, 44);
    static final Color INK_SOFT = new Color(44, 58, 79);
    static final Color MUTED = new Color(101, 116, 139);
    static final Color LINE = new Color(219, 225, 234);
    static final Color ACCENT = new Color(49, 82, 218);
    static final Color ACCENT_SOFT = new Color(239, 243, 255);
    static final Color RECORDING = new Color(225, 44, 65);
    static final Color PAUSED = new Color(205, 142, 37);
    static final Color PANEL = new Color(248, 250, 253);
    static final Color WARNING = new Color(166, 115, 24);
    static final Color WARNING_SOFT = new Color(255, 248, 230);
    static final Font UI_FONT = new Font("SansSerif", Font.PLAIN, 12);
    static final int CONTROL_HEIGHT = 40;

    private ToolbarTheme() {
    }

    static void antialias(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    }

    static JPanel transparentPanel() {
        JPanel panel = new JPanel();
        // A non-opaque panel lets whatever its parent painted, such as a RoundedPanel's fill, show
        // through.
        panel.setOpaque(false);
        return panel;
    }

    static JLabel label(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        // The int size widens to float, selecting deriveFont(int, float), so both style and point
        // size change while the family stays the same.
        label.setFont(UI_FONT.deriveFont(style, size));
        label.setForeground(color);
        return label;
    }

    static JLabel pillLabel(String text, Color ink, Color fill) {
        JLabel label = new JLabel(text);
        label.setFont(UI_FONT.deriveFont(Font.BOLD, 9.0f));
        label.setForeground(ink);
        label.setBorder(new EmptyBorder(3, 8, 3, 8));
        // A JLabel is transparent by default, so without this the fill colour would not be painted
        // behind the padded text.
        label.setOpaque(true);
        label.setBackground(fill);
        return label;
    }

    /**
     * Null becomes an empty string and the text is trimmed first. A limit of 1 or less returns the
     * whole trimmed text. For example, "Screen recording" with a limit of 8 keeps the first 7
     * characters, "Screen ", trims them to "Screen" and appends the ellipsis. The result therefore
     * never exceeds the limit but can fall short of it.
     */
    static String ellipsize(String value, int maximumCharacters) {
        String text = value == null ? "" : value.trim();
        if (maximumCharacters <= 1 || text.length() <= maximumCharacters) {
            return text;
        }
        return text.substring(0, maximumCharacters - 1).trim() + "\u2026";
    }

    enum ButtonKind { PRIMARY, DANGER, SECONDARY, LINK }

    static class RoundedPanel extends JPanel {
        private final Color fill;
        private final Color border;
        private final int radius;

        RoundedPanel(Color fill, Color border, int radius) {
            this.fill = fill;
            this.border = border;
            this.radius = radius;
            // Non-opaque, so Swing does not fill the square corners outside the rounded shape.
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Painting on a copy keeps the hints and colour from leaking into the superclass and
            // child painting, and the finally block disposes it even if drawing throws.
            Graphics2D copy = (Graphics2D) graphics.create();
            try {
                antialias(copy);
                copy.setColor(fill);
                copy.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
                if (border != null) {
                    copy.setColor(border);
                    // drawRoundRect strokes one pixel beyond the given size, so width and height
                    // are reduced by one to keep the outline inside the bounds.
                    copy.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
                }
            } finally {
                copy.dispose();
            }
            super.paintComponent(graphics);
        }
    }

    static final class ActionButton extends JButton {
        private final ButtonKind kind;
        private final int preferredWidth;

        ActionButton(String text, Icon icon, ButtonKind kind, int preferredWidth) {
            super(text, icon);
            this.kind = kind;
            this.preferredWidth = preferredWidth;
            setFont(UI_FONT.deriveFont(Font.BOLD, 13.0f));
            // White text is used only for the two kinds with solid coloured fills; the others use
            // dark ink.
            setForeground(kind == ButtonKind.PRIMARY || kind == ButtonKind.DANGER ? Color.WHITE : INK);
            setHorizontalAlignment(SwingConstants.CENTER);
            setIconTextGap(8);
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setMargin(new Insets(0, 10, 0, 10));
        }

        @Override
        public Dimension getPreferredSize() {
            // The text is not measured, so preferredWidth must fit the icon and label. Minimum and
            // maximum return this same size, so layouts neither stretch nor shrink the button.
            return new Dimension(preferredWidth, CONTROL_HEIGHT);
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
                antialias(copy);
                boolean hovered = getModel().isRollover();
                boolean pressed = getModel().isPressed();
                boolean enabled = isEnabled();
                Color fill;
                Color border;
                // State precedence is disabled, then pressed, then hovered, then resting.
                // SECONDARY and LINK react only to hover and look the same when disabled or
                // pressed.
                if (kind == ButtonKind.PRIMARY) {
                    fill = !enabled ? new Color(166, 173, 198)
                            : pressed ? new Color(44, 64, 181) : hovered ? new Color(76, 98, 233) : ACCENT;
                    border = fill;
                } else if (kind == ButtonKind.DANGER) {
                    fill = !enabled ? new Color(222, 164, 170)
                            : pressed ? new Color(177, 43, 57) : hovered ? new Color(231, 73, 87) : new Color(213, 57, 72);
                    border = fill;
                } else if (kind == ButtonKind.SECONDARY) {
                    fill = hovered ? new Color(235, 239, 247) : new Color(247, 249, 252);
                    border = new Color(218, 224, 235);
                } else {
                    // A LINK button is fully transparent at rest, so only its text shows until the
                    // pointer hovers.
                    fill = hovered ? new Color(236, 240, 247) : new Color(0, 0, 0, 0);
                    border = new Color(0, 0, 0, 0);
                }
                copy.setColor(fill);
                copy.fillRoundRect(0, 0, getWidth(), getHeight(), 9, 9);
                copy.setColor(border);
                copy.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 9, 9);
            } finally {
                copy.dispose();
            }
            super.paintComponent(graphics);
        }
    }
}
