package com.talsarel.jukeanator_engine.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/**
 * Shared icon-button "pressed" treatment: a subtle inset shadow plus a slight
 * darken, so buttons look physically depressed.
 *
 * <p>Designed to compose with a gradient: call {@link #darken(Color[])} on the
 * gradient stops before painting, then paint the shadow on top of the freshly
 * filled button.</p>
 */
final class PressedEffect
{
   /** How much to darken each stop on press (0.1 = 10%). */
   static final float DARKEN = 0.10f;

   // Inset-shadow strengths (alpha, 0-255) painted at the top / sides / top edge line.
   private static final int INSET_TOP_ALPHA  = 110;
   private static final int INSET_SIDE_ALPHA = 50;
   private static final int INSET_EDGE_ALPHA = 90;

   private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

   private PressedEffect()
   {
   }

   /**
    * @param button the button to test
    * @return {@code true} when the button is being pressed right now
    */
   static boolean isPressed(AbstractButton button)
   {
      ButtonModel model = button.getModel();
      // Both flags are needed: a press dragged off the button stays pressed but is disarmed, and
      // is then drawn unpressed.
      return model.isArmed() && model.isPressed();
   }

   /**
    * @param c the original gradient-stop colour
    * @return a slightly darker variation of {@code c}, alpha preserved
    */
   static Color darken(Color c)
   {
      float f = 1f - DARKEN;
      // Each channel is scaled by 0.9; for example 200 becomes 180. Alpha is left unchanged.
      return new Color(Math.round(c.getRed() * f), Math.round(c.getGreen() * f),
                       Math.round(c.getBlue() * f), c.getAlpha());
   }

   /**
    * @param stops the original gradient stop colours
    * @return a new array with every stop {@link #darken(Color) darkened}
    */
   static Color[] darken(Color[] stops)
   {
      // A new array is returned, so the caller's stops are left untouched.
      Color[] out = new Color[stops.length];
      for (int i = 0; i < stops.length; i++)
         out[i] = darken(stops[i]);
      return out;
   }

   /**
    * Paint a translucent inset shadow along the top, left, and right edges of a
    * rounded rect — the "pushed in" look. Each gradient fades to transparent
    * towards the inside of the face.
    *
    * @param g2  graphics context
    * @param x   left edge (inclusive)
    * @param y   top edge (inclusive)
    * @param w   width in pixels
    * @param h   height in pixels
    * @param arc corner arc diameter
    */
   static void paintInsetShadow(Graphics2D g2, int x, int y, int w, int h, int arc)
   {
      Shape oldClip = g2.getClip();
      // The clip is intersected with the rounded face so the shadow fills never spill past the
      // corners.
      g2.clip(new RoundRectangle2D.Float(x, y, w, h, arc, arc));
      // Depth is a sixth of the height with a floor of 4; a 36px button gives depth 6 and side
      // depth 3.
      int depth     = Math.max(4, h / 6);
      int sideDepth = Math.max(2, depth / 2);

      // Top edge — strongest shadow, fades down.
      g2.setPaint(new GradientPaint(0, y, new Color(0, 0, 0, INSET_TOP_ALPHA),
                                    0, y + depth, TRANSPARENT));
      g2.fillRect(x, y, w, depth);

      // Left / right edges — horizontal falloff toward the centre.
      g2.setPaint(new GradientPaint(x, 0, new Color(0, 0, 0, INSET_SIDE_ALPHA),
                                    x + sideDepth, 0, TRANSPARENT));
      g2.fillRect(x, y, sideDepth, h);
      g2.setPaint(new GradientPaint(x + w, 0, new Color(0, 0, 0, INSET_SIDE_ALPHA),
                                    x + w - sideDepth, 0, TRANSPARENT));
      g2.fillRect(x + w - sideDepth, y, sideDepth, h);

      // Hard line just under the top edge sells the depression edge.
      g2.setColor(new Color(0, 0, 0, INSET_EDGE_ALPHA));
      g2.setStroke(new BasicStroke(1f));
      // The line is pulled in by half the arc at each end so it stays on the flat top and does not
      // run into the corners.
      g2.drawLine(x + arc / 2, y + 1, x + w - arc / 2 - 1, y + 1);

      // The original clip is restored, since clip() above only narrowed the shared context.
      g2.setClip(oldClip);
   }
}
