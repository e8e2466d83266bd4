/*
 * Paints an AbstractButton as a keyboard key in one static call. It reads its colors from
 * ColorTheme and the press state from PressedEffect. Layers are drawn back to front on a copy of
 * the graphics context: shadow, side band, gradient face, edge lines, an inset shadow when
 * pressed, the centred label, and an optional ring. When the key is pressed, the shadow shrinks
 * from 4 to 1 px and everything is drawn 2 px lower, so the key seems to sink.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;

/**
 * Paints a button as a 3-D keyboard key: a bottom shadow, a side band, a sloped top face with a
 * three-stop vertical gradient, and a brighter top-edge highlight.
 */
final class Key3D
{
    private static final int ARC            = 7;
    private static final int SHADOW_H       = 4;
    private static final int PRESSED_SHADOW_H = 1;
    private static final int PRESS_DROP     = 2;

    private Key3D()
    {
    }

    static void paint( final Graphics g, final AbstractButton button, final boolean highlighted )
    {
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
                              RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

        final ColorTheme theme = ColorTheme.get();
        final int w = button.getWidth();
        final int h = button.getHeight();
        final boolean pressed = PressedEffect.isPressed( button );
        // Worked example for a 40 px tall button: at rest shadowH is 4 and visH is 36; when
        // pressed, shadowH is 1 and visH is 39.
        final int shadowH = pressed ? PRESSED_SHADOW_H : SHADOW_H;
        final int visH = h - shadowH;

        // This shift applies to every later drawing call, including the text and the highlight
        // ring.
        g2.translate( 0, pressed ? PRESS_DROP : 0 );

        /* Resting shadow */
        g2.setColor( theme.keyShadow );
        // The shadow starts shadowH px down and is visH tall, so it reaches the bottom edge; the
        // face drawn later covers its upper part.
        g2.fillRoundRect( 1, shadowH, w - 2, visH, ARC, ARC );

        /* Side band visible as the slope wraps toward the front (bottom ~25% of the visible height) */
        final int shelfH = Math.round( visH * 0.25f );
        final int faceH = visH - shelfH;
        g2.setColor( theme.keyShelf );
        // The extra 3 px here, and on the face below, makes each layer run under the next, so
        // rounded bottom corners leave no gap between bands.
        g2.fillRoundRect( 1, faceH, w - 2, shelfH + 3, ARC, ARC );

        /* Top face with sloped gradient */
        Color[] face = new Color[] {
                theme.keyFaceTop, theme.keyFaceMid, theme.keyFaceBottom };
        if ( pressed )
        {
            face = PressedEffect.darken( face );
        }
        // The gradient spans only the face height and passes its middle color at 55 percent. When
        // pressed, the three stops come from PressedEffect.darken.
        g2.setPaint( new LinearGradientPaint( 0, 0, 0, faceH,
                new float[] {0.0f, 0.55f, 1.0f }, face ) );
        g2.fillRoundRect( 1, 0, w - 2, faceH + 3, ARC, ARC );

        /* Top-edge highlight */
        if ( !pressed )
        {
            g2.setColor( theme.keyHighlight );
            g2.setStroke( new BasicStroke( 1.2f ) );
            g2.drawLine( ARC, 1, w - ARC - 1, 1 );
        }

        /* Side strokes (left + right) */
        g2.setColor( theme.keySide );
        g2.setStroke( new BasicStroke( 1f ) );
        g2.drawLine( 1, 2, 1, faceH - 2 );
        g2.drawLine( w - 2, 2, w - 2, faceH - 2 );

        if ( pressed )
        {
            PressedEffect.paintInsetShadow( g2, 1, 0, w - 2, visH, ARC );
        }

        /* Text centered in the face area, vertically centered. */
        final String text = button.getText();
        g2.setFont( button.getFont() );
        final FontMetrics fm = g2.getFontMetrics();
        g2.setColor( theme.textPrimary );
        // The text is centred in the face, not the whole key. With faceH 27, a font height of 16
        // and an ascent of 12, the baseline is (27-16)/2 + 12 = 17.
        g2.drawString( text,
                (w - fm.stringWidth( text )) / 2,
                (faceH - fm.getHeight()) / 2 + fm.getAscent() );

        /* Highlight: a blue ring around the whole key. */
        if ( highlighted )
        {
            g2.setColor( theme.accentBlue );
            g2.setStroke( new BasicStroke( 2f ) );
            // The ring uses the full height h, but it is still shifted by the press drop drawn
            // earlier.
            g2.drawRoundRect( 1, 1, w - 3, h - 3, ARC, ARC );
        }

        // The copy is disposed only on a normal return; nothing here catches exceptions.
        g2.dispose();
    }

}
