/*
 * Holds static helpers that decide whether a mouse event counts as a tap.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Shared rules for classifying raw mouse/touch input.
 */
public final class TouchInput {
    private TouchInput() {
    }

    /**
     * True for a left-button event whose point lies inside the event
     * component's bounds.
     */
    public static boolean isTap(MouseEvent e) {
        Component source = e.getComponent();
        // getPoint is already in the source's own coordinates, which contains expects.
        return SwingUtilities.isLeftMouseButton(e) && source != null && source.contains(e.getPoint());
    }
}
