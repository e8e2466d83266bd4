/*
 * Paints Swing scroll bars for touch use through the BasicScrollBarUI hooks that Swing calls while
 * installing and painting a bar. installDefaults sets the bar's thickness and background. The two
 * button factories supply square ChevronButton arrows of that same thickness. paintTrack and
 * paintThumb draw a dark track outlined in the colour given at construction and a rounded thumb in
 * that colour, which brightens while the pointer is over it.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A wide, touch-friendly scroll bar: a dark track framed in the given colour, a rounded thumb in
 * that colour and {@link ChevronButton} arrows.
 */
public class TouchScrollBarUI extends BasicScrollBarUI {

    /** Width of a vertical bar (height of a horizontal one), in pixels. */
    private static final int SIZE = 48;
    /**
     * Arc width and height passed to fillRoundRect for the thumb's corners.
     */
    private static final int ARC = 10;

    /**
     * Used for both the track outline and the thumb fill.
     */
    private final Color frameColor;

    public TouchScrollBarUI(Color frameColor) {
        this.frameColor = frameColor;
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // Set after super.installDefaults, which fills scrollBarWidth from the look-and-feel
        // defaults; setting it first would be overwritten.
        scrollBarWidth = SIZE;
        // The chevrons are drawn without a background of their own.
        scrollbar.setBackground(ColorTheme.get().bgFieldDark);
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        // Each arrow is a SIZE by SIZE square, so it matches the bar's thickness.
        return ChevronButton.create(orientation == SwingConstants.NORTH || orientation == SwingConstants.WEST,
                new Dimension(SIZE, SIZE));
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return ChevronButton.create(orientation == SwingConstants.NORTH || orientation == SwingConstants.WEST,
                new Dimension(SIZE, SIZE));
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        g.setColor(ColorTheme.get().bgFieldDark);
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
        g.setColor(frameColor);
        // One pixel less in each direction so the right and bottom edges of the outline fall
        // inside trackBounds.
        g.drawRect(trackBounds.x, trackBounds.y, trackBounds.width - 1, trackBounds.height - 1);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // With no room for a thumb or a disabled bar only the track shows.
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
            return;
        }
        // Works on a copy so the antialiasing hint and colour do not stay on the Graphics Swing
        // passes in; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(isThumbRollover() ? frameColor.brighter() : frameColor);
        // Inset 4 px on every side: a 48 by 200 thumb bounds gives a 40 by 192 rounded rectangle,
        // leaving the track's frame visible around it.
        g2.fillRoundRect(thumbBounds.x + 4, thumbBounds.y + 4, thumbBounds.width - 8, thumbBounds.height - 8, ARC, ARC);
        g2.dispose();
    }
}
