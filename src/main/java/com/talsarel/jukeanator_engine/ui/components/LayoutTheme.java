package com.talsarel.jukeanator_engine.ui.components;

/**
 * The sizes the kiosk screens share. One shared instance, read through {@link #get()}.
 */
public final class LayoutTheme {

    private static final LayoutTheme INSTANCE = new LayoutTheme();

    /** Font size of the queue's Cancel button, also used by the card payment OK button. */
    public final int fontSizeQueueCancelBtn = 22;

    private LayoutTheme() {
    }

    public static LayoutTheme get() {
        return INSTANCE;
    }
}
