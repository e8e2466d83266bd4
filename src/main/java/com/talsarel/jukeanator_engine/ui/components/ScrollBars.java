package com.talsarel.jukeanator_engine.ui.components;

import java.awt.Color;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * One place to give every scroll pane a touch-friendly scrollbar.
 * <p>
 * When enabled, {@link #apply} installs a {@link TouchScrollBarUI} on the given
 * scroll bars; otherwise the scroll bars are left unchanged.
 */
public final class ScrollBars {

	/**
	 * Whether touch-friendly scrollbars are in use.
	 */
	private static volatile boolean useBigScrollBars = true;

	private ScrollBars() {
	}

	/**
	 * Set whether touch-friendly scrollbars are in use.
	 *
	 * @param useBig true to install touch scrollbars, false to leave scroll bars unchanged
	 */
	public static void setUseBigScrollBars(boolean useBig) {
		// Only scroll bars styled after this call are affected; bars that already have a
		// TouchScrollBarUI keep it.
		useBigScrollBars = useBig;
	}

	/**
	 * @return whether touch-friendly scrollbars are in use
	 */
	public static boolean isUseBigScrollBars() {
		return useBigScrollBars;
	}

	/**
	 * Apply the current touch-scrollbar mode to both of the given scroll pane's scroll bars.
	 *
	 * @param scrollPane the scroll pane whose scroll bars to style
	 */
	public static void apply(JScrollPane scrollPane) {
		apply(scrollPane.getVerticalScrollBar());
		apply(scrollPane.getHorizontalScrollBar());
	}

	/**
	 * Apply the current touch-scrollbar mode to both of the given scroll pane's scroll bars,
	 * using a specific frame color.
	 *
	 * @param scrollPane the scroll pane whose scroll bars to style
	 * @param frameColor the color of the scroll bar frame lines
	 */
	public static void apply(JScrollPane scrollPane, Color frameColor) {
		apply(scrollPane.getVerticalScrollBar(), frameColor);
		apply(scrollPane.getHorizontalScrollBar(), frameColor);
	}

	/**
	 * Apply the current touch-scrollbar mode to one scroll bar.
	 *
	 * @param bar the scroll bar to style
	 */
	public static void apply(JScrollBar bar) {
		apply(bar, ColorTheme.get().legacyPanelBorder);
	}

	/**
	 * Apply the current touch-scrollbar mode to one scroll bar, using a specific frame color.
	 *
	 * @param bar        the scroll bar to style
	 * @param frameColor the color of the scroll bar frame lines
	 */
	public static void apply(JScrollBar bar, Color frameColor) {
		// When disabled, the bar is left alone; no UI reset is done, so turning the mode off does
		// not undo an earlier install.
		if (useBigScrollBars) {
			bar.setUI(new TouchScrollBarUI(frameColor));
		}
	}
}
