/*
 * Draws a soft white glow under each left-button press anywhere inside the frame, acting as a
 * see-through glass pane. A global AWT listener sends mouse events to onMouseEvent: a press shows
 * the glow at full strength, a drag moves it, and a release starts a Swing timer that fades it out
 * over time. The fields center, pressed and alpha hold the shared state. A null center means
 * nothing is drawn, and repaints cover only the circle's bounding box.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class TouchIndicatorOverlay extends JComponent {
    private static final long serialVersionUID = 1L;

    private static final int PAD = 1; // spare pixel around the diameter when repainting

    /**
     * These are paired index by index with GLOW_STRENGTHS, so the glow is strongest at the centre
     * and fully transparent at the rim.
     */
    private static final float[] GLOW_FRACTIONS = { 0.0f, 0.35f, 0.65f, 0.88f, 1.0f };
    private static final float[] GLOW_STRENGTHS = { 1.0f, 0.9f, 0.6f, 0.2f, 0.0f };

    /**
     * The fade lasts 300 ms, with ticks about every 16 ms.
     */
    private static final long FADE_NANOS = 300_000_000L;
    private static final int FRAME_MILLIS = 16;

    private final JFrame frame;
    private final Timer fadeTimer;
    private final int diameter;
    private final float centerOpacity;

    private Point center; // in overlay coords
    private boolean pressed;
    private boolean suppressed;
    private float alpha; // 1 → 0 during fade-out
    private long fadeStartNanos;

    private TouchIndicatorOverlay(JFrame frame, int diameter, int centerOpacityPercent) {
        this.frame = frame;
        // The minimum of 2 keeps the radius diameter / 2 at 1 or more.
        this.diameter = Math.max(2, diameter);
        // The percentage is clamped to 0..100, so 150 gives 1.0 and 40 gives 0.4.
        this.centerOpacity = Math.min(100, Math.max(0, centerOpacityPercent)) / 100f;
        setOpaque(false);
        this.fadeTimer = new Timer(FRAME_MILLIS, e -> stepFade());
        // Coalescing merges ticks that back up into a single stepFade call.
        this.fadeTimer.setCoalesce(true);
    }

    /** Installs the overlay as the frame's glass pane and starts tracking touches. Call once. */
    public static TouchIndicatorOverlay install(JFrame frame, int diameter, int centerOpacityPercent) {
        TouchIndicatorOverlay overlay = new TouchIndicatorOverlay(frame, diameter, centerOpacityPercent);
        frame.setGlassPane(overlay);
        overlay.setVisible(true);
        // This listener receives mouse events from every component in the application, so
        // onMouseEvent must filter out events from outside this frame.
        Toolkit.getDefaultToolkit().addAWTEventListener(
                event -> {
                    if (event instanceof MouseEvent mouseEvent) {
                        overlay.onMouseEvent(mouseEvent);
                    }
                },
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        return overlay;
    }

    /** Cancels any in-progress drawing and ignores touches until re-enabled. */
    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
        if (suppressed) {
            fadeTimer.stop();
            pressed = false;
            // The repaint must come before center is cleared, because repaintCircle needs center
            // to find the area to erase.
            repaintCircle();
            center = null;
        }
    }

    /**
     * No part of the overlay is interactive: clicks fall through to whatever is
     * underneath.
     */
    @Override
    public boolean contains(int x, int y) {
        return false;
    }

    private void onMouseEvent(MouseEvent e) {
        if (suppressed) {
            return;
        }
        Component source = e.getComponent();
        if (source == null || source == this || !SwingUtilities.isLeftMouseButton(e)
                || !SwingUtilities.isDescendingFrom(source, frame)) {
            return; // not a left-button event from within the frame
        }
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED -> {
                // Stopping the fade means a press during a fade-out restarts the glow at full
                // alpha.
                fadeTimer.stop();
                pressed = true;
                alpha = 1f;
                // The point is converted from the source component's local coordinates to this
                // overlay's coordinates.
                moveTo(SwingUtilities.convertPoint(source, e.getPoint(), this));
            }
            case MouseEvent.MOUSE_DRAGGED -> {
                // A drag only moves the glow after a press was accepted, so a press made while
                // suppressed never shows one.
                if (pressed) {
                    moveTo(SwingUtilities.convertPoint(source, e.getPoint(), this));
                }
            }
            case MouseEvent.MOUSE_RELEASED -> {
                if (pressed) {
                    pressed = false;
                    fadeStartNanos = System.nanoTime();
                    fadeTimer.start();
                }
            }
            default -> {
                // ignore
            }
        }
    }

    private void moveTo(Point p) {
        // Repainting the old box and then the new one erases the previous circle before the moved
        // one is drawn.
        repaintCircle();
        center = p;
        repaintCircle();
    }

    private void stepFade() {
        // For example, 150 ms after release t is 0.5 and alpha is 0.5; from 300 ms on, alpha stays
        // at 0.
        float t = (System.nanoTime() - fadeStartNanos) / (float) FADE_NANOS;
        alpha = Math.max(0f, 1f - t);
        repaintCircle();
        if (alpha <= 0f) {
            fadeTimer.stop();
            // Clearing center after the last repaint makes paintComponent draw nothing.
            center = null;
        }
    }

    private void repaintCircle() {
        if (center != null) {
            // For example, a diameter of 40 gives r = 21, so a 42x42 box is repainted.
            int r = diameter / 2 + PAD;
            repaint(center.x - r, center.y - r, 2 * r, 2 * r);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (center == null || alpha <= 0f) {
            return;
        }
        // Working on a copy keeps the hint and paint changes off the caller's Graphics; the
        // finally block releases it.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int x = center.x - diameter / 2;
            int y = center.y - diameter / 2;
            Color[] colors = new Color[GLOW_FRACTIONS.length];
            for (int i = 0; i < colors.length; i++) {
                // For example, centerOpacity 0.8, strength 0.6 and alpha 0.5 give round(61.2) =
                // 61.
                int a = Math.round(255f * centerOpacity * GLOW_STRENGTHS[i] * alpha);
                colors[i] = new Color(255, 255, 255, a);
            }
            g2.setPaint(new RadialGradientPaint(center.x, center.y, diameter / 2f, GLOW_FRACTIONS, colors));
            g2.fillOval(x, y, diameter, diameter);
        } finally {
            g2.dispose();
        }
    }
}
