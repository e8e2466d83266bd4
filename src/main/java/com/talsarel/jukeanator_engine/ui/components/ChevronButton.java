/*
 * Builds a flat paging button that draws an up or down chevron as two round-capped line segments.
 * There is no background at rest. A hover or pressed background is added, and the chevron drops a
 * little when pressed. Hover is tracked in a client property that the mouse listener sets and
 * clears and the paint code reads. Press state comes from PressedEffect.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Vector-drawn up/down chevron button used for paging controls. Renders a thick,
 * round-capped chevron stroke instead of a font glyph, with hover and press background
 * states.
 */
final class ChevronButton {

    private static final int ARC = 8;
    private static final int PRESS_DROP = 2;
    private static final String HOVER_PROPERTY = "jukeanator.chevronHovered";

    private ChevronButton() {
    }

    /**
     * Creates a chevron button.
     *
     * @param up  true for an upward chevron (page-up), false for downward (page-down)
     * @param size preferred size
     *
     * @return the configured button
     */
    static JButton create(boolean up, Dimension size) {
        final JButton btn = new JButton() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                // Drawing on a copy keeps the rendering hints and stroke changes away from the
                // shared Graphics, which is released with dispose at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                        RenderingHints.VALUE_STROKE_PURE);

                ColorTheme theme = ColorTheme.get();
                final int w = getWidth();
                final int h = getHeight();
                final boolean enabled = isEnabled();
                // Neither press nor hover is shown while disabled. Hover is also suppressed while
                // pressed, so only one background applies at a time.
                final boolean pressed = enabled && PressedEffect.isPressed(this);
                final boolean hovered = enabled && !pressed
                        && Boolean.TRUE.equals(getClientProperty(HOVER_PROPERTY));

                // With neither state, nothing is filled and the button stays transparent, because
                // its content area and opacity are turned off below.
                if (pressed) {
                    g2.setColor(theme.chevronPressedBg);
                    g2.fillRoundRect(0, 0, w, h, ARC, ARC);
                    PressedEffect.paintInsetShadow(g2, 0, 0, w, h, ARC);
                } else if (hovered) {
                    g2.setColor(theme.chevronHoverBg);
                    g2.fillRoundRect(0, 0, w, h, ARC, ARC);
                }

                // Chevron stroke — primary text color when enabled, the disabled track
                // navigation tint otherwise.
                g2.setColor(enabled ? theme.textPrimary : theme.trackNavDisabledTint);
                g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND));
                // The chevron spans the middle of the button. For a 50 by 50 button, leftX = 16,
                // rightX = 34, centerX = 25 and paddingY = 17, which gives topY = 17 and bottomY =
                // 33.
                int leftX = Math.round(w * 0.32f);
                int rightX = w - leftX;
                int centerX = w / 2;
                int paddingY = Math.round(h * 0.34f);
                // Pressing moves both ends down by 2, so the same chevron is drawn 2 pixels lower
                // (19 and 35 in the example above).
                int drop = pressed ? PRESS_DROP : 0;
                int topY = paddingY + drop;
                int bottomY = (h - paddingY) + drop;

                // The up chevron has its apex at topY with both arms reaching down to bottomY. The
                // down chevron mirrors it with the apex at bottomY.
                if (up) {
                    g2.drawLine(leftX, bottomY, centerX, topY);
                    g2.drawLine(centerX, topY, rightX, bottomY);
                } else {
                    g2.drawLine(leftX, topY, centerX, bottomY);
                    g2.drawLine(centerX, bottomY, rightX, topY);
                }
                g2.dispose();
            }
        };
        // With the look-and-feel painting turned off, everything visible comes from the
        // paintComponent above.
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setPreferredSize(size);
        btn.setCursor(KioskCursors.hand());

        // Hover: latch a client property that the paint code reads.
        btn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Unlike Button3D, the flag is set even when the button is disabled. The paint
                // code ignores it in that case because its hover test also requires enabled.
                btn.putClientProperty(HOVER_PROPERTY, Boolean.TRUE);
                btn.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Removing the property brings the paint code's Boolean.TRUE check back to not
                // hovered.
                btn.putClientProperty(HOVER_PROPERTY, null);
                btn.repaint();
            }
        });
        return btn;
    }

}
