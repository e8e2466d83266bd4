package com.talsarel.jukeanator_engine.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.util.function.Consumer;

import javax.swing.AbstractButton;

/**
 * Painting shared by the screens' navigation buttons: a rounded gradient face with an accent
 * outline, and a label that sinks with the face while the button is pressed.
 */
final class ButtonFactory {

    private static final int ARC = 12;

    /** How far the label moves down while the button is pressed. */
    private static final int PRESS_DROP = 2;

    private ButtonFactory() {
    }

    /**
     * Paints the background of a navigation button: the idle or hover face, darkened with an inset
     * shadow while pressed, and an accent outline (a muted one while disabled).
     */
    static void paintNavButtonBackground(Graphics2D g2, AbstractButton button, boolean hovered) {
        ColorTheme theme = ColorTheme.get();
        final int w = button.getWidth();
        final int h = button.getHeight();
        final boolean pressed = PressedEffect.isPressed(button);

        Color[] face = hovered && button.isEnabled()
                ? new Color[] {theme.btn3dHoverTop, theme.btn3dHoverMid, theme.btn3dHoverBottom}
                : new Color[] {theme.btn3dFaceTop, theme.btn3dFaceMid, theme.btn3dFaceBottom};
        if (pressed) {
            face = PressedEffect.darken(face);
        }
        g2.setPaint(new LinearGradientPaint(0, 0, 0, h, new float[] {0f, 0.5f, 1f}, face));
        g2.fillRoundRect(1, 1, w - 2, h - 2, ARC, ARC);
        if (pressed) {
            PressedEffect.paintInsetShadow(g2, 1, 1, w - 2, h - 2, ARC);
        }

        g2.setColor(button.isEnabled() ? theme.accentBlue : theme.trackNavDisabledTint);
        g2.setStroke(new BasicStroke(2f));
        g2.drawRoundRect(1, 1, w - 3, h - 3, ARC, ARC);
    }

    /**
     * Paints the label through {@code painter} (the button's own paintComponent), moved down while
     * the button is pressed.
     */
    static void paintLabelShifted(Graphics g, AbstractButton button, Consumer<Graphics> painter) {
        if (!PressedEffect.isPressed(button)) {
            painter.accept(g);
            return;
        }
        Graphics shifted = g.create();
        shifted.translate(0, PRESS_DROP);
        painter.accept(shifted);
        shifted.dispose();
    }
}
