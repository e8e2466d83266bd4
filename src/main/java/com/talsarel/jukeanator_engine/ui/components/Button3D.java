/*
 * Paints the raised, rounded "3D" look shared by several buttons and keeps its geometry in one
 * place. A caller first runs configure once, which turns off the look-and-feel painting and
 * records hover in a client property. Each paint pass then calls createGraphics, then paintBody to
 * draw the shadow, shelf, face, rails and border, and then draws its own label, often with
 * drawCentered. The caller disposes of the graphics at the end. Press state comes from
 * PressedEffect, and hover comes from the client property that configure sets and isHovered reads.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Low-level painting helpers shared by the raised "3D" buttons in the jukebox UI.
 * Centralizing here keeps the geometry constants and paint recipe in one place so the
 * buttons stay visually consistent; each caller still chooses its own border color and
 * paints its own label.
 */
final class Button3D {

    /** Text shown when a button's action isn't available. */
    static final String NOT_AVAILABLE_TEXT = "NOT AVAILABLE";

    /** Corner radius. */
    static final int ARC = 12;

    /** Height reserved below the body for the drop shadow. */
    private static final int SHADOW_H = 5;

    /** Vertical drop of the face when pressed. */
    private static final int PRESS_DROP = 3;

    /** Client property flagging a raised 3D button as currently hovered. */
    private static final String HOVER_PROPERTY = "jukeanator.button3dHovered";

    private Button3D() { }

    /** Geometry of a painted raised button (computed by {@link #paintBody}). */
    record Face(int width, int visH, int faceH) { }

    /**
     * Configures a raised 3D button: disables the default look and feel painting, sets the
     * preferred size and hand cursor, and tracks hover through a client property that is
     * set on mouse enter (when enabled) and cleared on mouse exit.
     *
     * @param button        the button to enhance
     * @param preferredSize fixed preferred size
     */
    static void configure(AbstractButton button, Dimension preferredSize) {
        // With the content area, border, focus ring and background all switched off, the button
        // shows only what the caller's paintComponent draws through paintBody.
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
        button.setPreferredSize(preferredSize);
        button.setCursor(KioskCursors.hand());
        // Hover lives in a client property rather than a field, so this shared listener and the
        // static paint code can both reach it through the button alone.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // The flag is set only while enabled, but exit always clears it, so a button
                // disabled while hovered still loses the flag when the mouse leaves.
                if (button.isEnabled()) {
                    button.putClientProperty(HOVER_PROPERTY, Boolean.TRUE);
                    button.repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.putClientProperty(HOVER_PROPERTY, null);
                button.repaint();
            }

        });
    }

    /**
     * Begins a raised-button paint pass: creates a copy of {@code g} with antialiasing and
     * text antialiasing enabled.
     *
     * @param g the graphics from {@code paintComponent}
     * @return the graphics to draw with (caller must {@code dispose()})
     */
    static Graphics2D createGraphics(Graphics g) {
        // Working on a copy means the hints, and the translate done later in paintBody, never
        // reach the Graphics that Swing passes in. That is why the caller has to dispose of the
        // returned object.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g2;
    }

    /**
     * Draws {@code text} horizontally centered within a face of the given width at the
     * given baseline.
     *
     * @param g2       graphics with the desired font and color set
     * @param text     the text to draw
     * @param faceW    the button body (face) width
     * @param baseline the text baseline y
     */
    static void drawCentered(Graphics2D g2, String text, int faceW, int baseline) {
        FontMetrics fm = g2.getFontMetrics();
        // Integer centring: a 60-pixel-wide text on a 200-pixel face starts at x = 70. A text
        // wider than the face gets a negative x and is clipped on both sides.
        g2.drawString(text, (faceW - fm.stringWidth(text)) / 2, baseline);
    }

    /**
     * Paints the raised gradient body of the button: a soft drop shadow, a bottom shelf,
     * the rounded top face with a top highlight and side rails, and — when pressed — a
     * recessed inner shadow. Press feedback is active whenever
     * {@link PressedEffect#isPressed} and the button is not in the warning variant. The
     * graphics stay translated by the press drop, so a label painted afterwards moves with
     * the face. The caller is responsible for painting its own label.
     *
     * @param g2          graphics from {@link #createGraphics}
     * @param button      the button being painted (supplies bounds and press state)
     * @param warn        true to paint the warning variant; press and hover feedback are
     *                    not applied when warn
     * @param accentColor the border color (brightened on hover, darkened when pressed); in
     *                    the warning variant this is ignored in favor of the warn border
     * @return the body dimensions and face height for label placement
     */
    static Face paintBody(Graphics2D g2, AbstractButton button, boolean warn,
            Color accentColor) {
        ColorTheme theme = ColorTheme.get();
        // Warn turns off both press and hover, and hover is also off while pressed, so at most one
        // of the warn, pressed, hover and idle looks applies.
        final boolean pressed = !warn && PressedEffect.isPressed(button);
        final boolean hovered = !warn && !pressed && isHovered(button);
        final int w = button.getWidth();
        // SHADOW_H is kept below the body. For a 62-pixel-high button, visH = 57, shelfH =
        // round(12.54) = 13 and faceH = 44.
        final int visH = button.getHeight() - SHADOW_H;
        final int shelfH = Math.round(visH * 0.22f);
        final int faceH = visH - shelfH;
        final int drop = pressed ? PRESS_DROP : 0;

        // Move the whole body (shelf, face, border, inset) down while pressed; the shadow
        // is offset back so it stays in place.
        g2.translate(0, drop);

        // Soft drop shadow signals depth.
        g2.setColor(theme.btn3dShadow);
        // The y offset subtracts the drop that the translate added, so the shadow stays at screen
        // y 5 both at rest and when pressed (pressed: 5 - 3 + 3).
        g2.fillRoundRect(2, SHADOW_H - drop, w - 4, visH, ARC, ARC);

        // Bottom shelf gives solid mass beneath the face.
        g2.setColor(warn ? theme.btn3dWarnShelf : theme.btn3dShelf);
        // The shelf is painted before the face so the face covers its upper part and only the
        // lower band shows as the shelf.
        g2.fillRoundRect(1, faceH, w - 2, shelfH + ARC / 2, ARC, ARC);

        // Rounded top face with a vertical gradient.
        final Color[] face;
        // The order of the checks fixes precedence: warn, then pressed, then hover, then idle.
        if (warn) {
            face = new Color[] {theme.btn3dWarnTop, theme.btn3dWarnMid,
                    theme.btn3dWarnBottom};
        } else if (pressed) {
            face = PressedEffect.darken(idleFace(theme));
        } else if (hovered) {
            face = new Color[] {theme.btn3dHoverTop, theme.btn3dHoverMid,
                    theme.btn3dHoverBottom};
        } else {
            face = idleFace(theme);
        }
        // The gradient runs from y 0 down to faceH, with one stop for each of the three colors.
        // Every face array must hold exactly three colors to match the three fractions.
        g2.setPaint(new LinearGradientPaint(0, 0, 0, faceH,
                new float[] {0f, 0.5f, 1f}, face));
        // The face extends ARC/2 below faceH so its rounded bottom corners fall onto the shelf
        // instead of leaving notches where the two meet.
        g2.fillRoundRect(1, 0, w - 2, faceH + ARC / 2, ARC, ARC);

        // Top highlight "specular" (suppressed while pressed).
        if (!pressed) {
            g2.setColor(warn ? theme.btn3dWarnSpecular : theme.btn3dHighlight);
            g2.setStroke(new BasicStroke(1.2f));
            // The highlight is inset by ARC at both ends so it stays on the straight part of the
            // top edge. For w = 200 it runs from x 12 to x 187.
            g2.drawLine(ARC, 1, w - ARC - 1, 1);
        }

        // Side rails for a dimensional edge, ending above the shelf.
        g2.setColor(warn ? theme.btn3dWarnSide : theme.btn3dSide);
        g2.setStroke(new BasicStroke(1f));
        // The rails stop 3 pixels short of the top and of faceH so they stay clear of the rounded
        // corners and the shelf.
        g2.drawLine(1, 3, 1, faceH - 3);
        g2.drawLine(w - 2, 3, w - 2, faceH - 3);

        // Recessed inner shadow while pressed.
        if (pressed) {
            // The inset shadow covers the full visible height (face and shelf), so the whole body
            // reads as pushed in.
            PressedEffect.paintInsetShadow(g2, 1, 0, w - 2, visH, ARC);
        }

        // Accent / warning border, brightened on hover, darkened when pressed.
        if (warn) {
            g2.setColor(theme.btn3dWarnBorder);
        } else if (pressed) {
            g2.setColor(PressedEffect.darken(accentColor));
        } else {
            g2.setColor(hovered ? accentColor.brighter() : accentColor);
        }
        g2.setStroke(new BasicStroke(2f));
        // The border is drawn last, over the face, rails and inset shadow. Its w - 3 by visH - 2
        // box keeps the 2-pixel stroke inside the body.
        g2.drawRoundRect(1, 1, w - 3, visH - 2, ARC, ARC);

        // These values are in the translated space, so labels placed with them on the same g2
        // shift down with the pressed face.
        return new Face(w, visH, faceH);
    }

    /** The idle (non-hover, non-press) face gradient stops. */
    private static Color[] idleFace(ColorTheme theme) {
        return new Color[] {theme.btn3dFaceTop, theme.btn3dFaceMid, theme.btn3dFaceBottom};
    }

    /** True when the button is enabled and flagged hovered by {@link #configure}. */
    private static boolean isHovered(AbstractButton button) {
        // Boolean.TRUE.equals treats the null left by mouse exit as not hovered, and the enabled
        // check hides hover on a button disabled while the pointer is over it.
        return button.isEnabled() && Boolean.TRUE.equals(
                button.getClientProperty(HOVER_PROPERTY));
    }

}
