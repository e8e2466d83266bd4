/*
 * Defines one shared, eagerly created instance whose public final fields hold every colour the
 * kiosk screens paint with. Painting code reads a field directly, as ButtonFactory does with the
 * face, hover and outline colours. java.awt.Color objects are immutable, and each field is final,
 * so the shared instance cannot be altered by a caller. The four-argument colours carry an alpha
 * value and blend over what is beneath them.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.Color;

/**
 * The colours of the kiosk screens: a dark background with blue, green and gold accents. One
 * shared instance, read through {@link #get()}.
 */
public final class ColorTheme {

    /**
     * Built when the class loads, so get never returns null and needs no locking.
     */
    private static final ColorTheme INSTANCE = new ColorTheme();

    // Accents
    public final Color accentBlue = new Color(0x2F, 0x8C, 0xFF);
    public final Color accentGreen = new Color(0x3D, 0xD6, 0x6B);
    public final Color accentGold = new Color(0xFF, 0xC8, 0x3D);

    // Backgrounds
    public final Color bgOverlayCard = new Color(0x16, 0x1C, 0x2A);
    public final Color bgFieldDark = new Color(0x0B, 0x0F, 0x18);

    // Text
    public final Color loginTitleColor = new Color(0xE8, 0xF0, 0xFF);
    public final Color loginError = new Color(0xFF, 0x5A, 0x5A);
    public final Color textPrimary = new Color(0xF2, 0xF4, 0xF8);
    public final Color textSecondary = new Color(0xA8, 0xB2, 0xC4);

    // Panels, scroll bars and chevrons
    public final Color legacyPanelBorder = new Color(0x5A, 0x64, 0x78);
    /**
     * ButtonFactory uses this as the outline of a disabled navigation button, in place of
     * accentBlue.
     */
    public final Color trackNavDisabledTint = new Color(0x4A, 0x52, 0x60);
    /**
     * Alpha 30 of 255 (about 12 percent white) for hover, against 55 (about 22 percent) for
     * pressed, so a press reads brighter than a hover.
     */
    public final Color chevronHoverBg = new Color(255, 255, 255, 30);
    public final Color chevronPressedBg = new Color(255, 255, 255, 55);

    // Raised 3D buttons
    public final Color btn3dShadow = new Color(0, 0, 0, 110);
    public final Color btn3dShelf = new Color(0x14, 0x24, 0x44);
    /**
     * Top, middle and bottom stops of the idle face; ButtonFactory spreads them down the button at
     * 0, 0.5 and 1 and darkens all three while pressed.
     */
    public final Color btn3dFaceTop = new Color(0x3A, 0x4A, 0x6A);
    public final Color btn3dFaceMid = new Color(0x2A, 0x38, 0x54);
    public final Color btn3dFaceBottom = new Color(0x20, 0x2C, 0x44);
    /**
     * Each hover stop is a step lighter than the matching face stop, for example 0x46 against 0x3A
     * in the red channel at the top.
     */
    public final Color btn3dHoverTop = new Color(0x46, 0x5A, 0x80);
    public final Color btn3dHoverMid = new Color(0x34, 0x46, 0x68);
    public final Color btn3dHoverBottom = new Color(0x28, 0x38, 0x56);
    public final Color btn3dHighlight = new Color(255, 255, 255, 70);
    public final Color btn3dSide = new Color(0, 0, 0, 60);
    /**
     * The warning set mirrors the normal button roles (shelf, face stops, highlight, side) in
     * reds, plus its own border colour.
     */
    public final Color btn3dWarnShelf = new Color(0x5A, 0x14, 0x14);
    public final Color btn3dWarnTop = new Color(0xB0, 0x3A, 0x3A);
    public final Color btn3dWarnMid = new Color(0x90, 0x2A, 0x2A);
    public final Color btn3dWarnBottom = new Color(0x74, 0x20, 0x20);
    public final Color btn3dWarnSpecular = new Color(255, 200, 200, 80);
    public final Color btn3dWarnSide = new Color(0x40, 0x0C, 0x0C);
    public final Color btn3dWarnBorder = new Color(0xFF, 0x6A, 0x6A);

    // Keyboard keys
    public final Color keyShadow = new Color(0, 0, 0, 120);
    public final Color keyShelf = new Color(0x1A, 0x20, 0x2C);
    public final Color keyFaceTop = new Color(0x4A, 0x52, 0x62);
    public final Color keyFaceMid = new Color(0x3A, 0x42, 0x50);
    public final Color keyFaceBottom = new Color(0x30, 0x36, 0x42);
    public final Color keyHighlight = new Color(255, 255, 255, 60);
    public final Color keySide = new Color(0, 0, 0, 70);

    /**
     * Private so no second instance can exist beside INSTANCE.
     */
    private ColorTheme() {
    }

    /**
     * Every caller gets the same object, so comparing fields by reference across screens holds.
     */
    public static ColorTheme get() {
        return INSTANCE;
    }
}
