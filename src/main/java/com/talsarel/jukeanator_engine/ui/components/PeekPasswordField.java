package com.talsarel.jukeanator_engine.ui.components;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.text.Element;
import javax.swing.text.PasswordView;
import javax.swing.text.View;

/**
 * A masked password field with a "press-and-hold to reveal" affordance.
 *
 * <p>The field pairs dot masking with a small clickable eye/eye-crossed glyph
 * at the right edge: press and hold it to reveal the typed characters, release
 * to re-mask.</p>
 *
 * <p>Re-masking on release is done with an app-wide {@link AWTEventListener}
 * that listens for a left-button {@code MOUSE_RELEASED} anywhere. Glyphs are
 * custom-painted: the eye outline is drawn in {@link ColorTheme#accentBlue}
 * when revealed, and in the foreground colour with a slash when concealed.</p>
 *
 * <p>Safety guards:</p>
 * <ul>
 *   <li>A {@link #MAX_REVEAL_MS}-millisecond safety-net timer re-masks the field
 *       unconditionally if the release handler is missed.</li>
 *   <li>{@link #removeNotify()} re-masks on component teardown.</li>
 * </ul>
 *
 * <p>{@link #setOnPeekPressed(Runnable)} lets a hosting dialog be notified when
 * the user presses the eye.</p>
 */
public class PeekPasswordField extends JPasswordField
{
   private static final long serialVersionUID = 1L;

   /** Longest time the field stays revealed, milliseconds (15 seconds). */
   public static final int MAX_REVEAL_MS = 15 * 1000;

   /** Eye glyph width-to-height ratio. */
   private static final double ICON_ASPECT = 1.15;

   /** Gap left of the glyph, as a fraction of the icon height. */
   private static final double ICON_GAP = 0.5;

   private static final char DOT_CHAR = '•';

   /** Dot diameter as a fraction of the echo character's advance. */
   private static final float DOT_FILL = 0.8f;

   /**
    * The timer is one-shot (repeats switched off in the constructor), so it fires once per reveal
    * and only ever re-masks.
    */
   private final Timer safetyTimer = new Timer(MAX_REVEAL_MS, e -> conceal());
   /**
    * Held in a field so the same listener instance is passed to both add and remove; a fresh
    * method reference each time would not match on removal.
    */
   private final transient AWTEventListener releaseWatcher = this::onAwtEvent;

   private transient Runnable onPeekPressed;
   private boolean peeking;
   private boolean releaseWatcherInstalled;
   /** Echo character in use before the reveal, restored on conceal. */
   private char maskChar;

   public PeekPasswordField()
   {
      this(0);
   }


   public PeekPasswordField(int columns)
   {
      super(columns);
      // Any non-zero echo char works here; the drawn glyph comes from DotPasswordView, which
      // paints a dot regardless of the char and only uses its advance width.
      setEchoChar(DOT_CHAR);
      safetyTimer.setRepeats(false);

      MouseAdapter peekMouse = new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent e)
         {
            if (SwingUtilities.isLeftMouseButton(e) && isOverIcon(e.getX()))
               onPress();
         }

         @Override
         public void mouseReleased(MouseEvent e)
         {
            // Any left release over the field re-masks, even one that started off the icon;
            // conceal is a no-op when not peeking.
            if (SwingUtilities.isLeftMouseButton(e))
               conceal();
         }

         @Override
         public void mouseMoved(MouseEvent e)
         {
            // The cursor becomes a hand over the glyph's hit column, a text caret elsewhere.
            setCursor(isOverIcon(e.getX()) ? KioskCursors.hand() : KioskCursors.text());
         }
      };
      addMouseListener(peekMouse);
      addMouseMotionListener(peekMouse);
   }


   /**
    * Sets a hook run when the peek icon is pressed.
    *
    * @param onPeekPressed run on mouse-press on the icon; pass {@code null}
    *                      to remove the hook
    */
   public void setOnPeekPressed(Runnable onPeekPressed)
   {
      this.onPeekPressed = onPeekPressed;
   }


   /**
    * Report whether the field is currently revealing its content.
    */
   public boolean isRevealed()
   {
      return peeking;
   }


   /**
    * Re-mask the field immediately. Idempotent — safe to call repeatedly.
    */
   public void conceal()
   {
      // Stopping the timer and removing the watcher happen even when not peeking, so a stray
      // install can never leak.
      safetyTimer.stop();
      uninstallReleaseWatcher();
      if (peeking)
      {
         peeking = false;
         // Restores the echo char saved at reveal time, so a caller-set echo char survives a peek.
         setEchoChar(maskChar);
         repaint();
      }
   }


   @Override
   public void removeNotify()
   {
      // Re-mask so a reveal does not outlive the field's removal from its parent.
      conceal();
      // conceal runs before super so the listener is removed while the component is still
      // attached.
      super.removeNotify();
   }


   /**
    * Mouse-press on the icon: notify the hook, install the release watcher,
    * then reveal and (re)start the safety timer.
    */
   private void onPress()
   {
      // The hook runs before the reveal, on every press, including presses while already revealed.
      if (onPeekPressed != null)
         onPeekPressed.run();
      // The app-wide watcher catches a release that lands outside this field, which the
      // component's own mouseReleased would never see.
      installReleaseWatcher();
      if (!peeking)
      {
         // Saved only on the first press of a reveal; saving again while revealed would capture 0
         // and leave the field unmasked on conceal.
         maskChar = getEchoChar();
         peeking = true;
         setEchoChar((char) 0); // null echo char — Swing's "show actual text"
         repaint();
      }
      // restart, not start: each new press gives a full fresh MAX_REVEAL_MS window.
      safetyTimer.restart();
   }


   private void onAwtEvent(AWTEvent event)
   {
      // The watcher is registered for all mouse events, so anything but a left-button release is
      // ignored.
      if (event.getID() == MouseEvent.MOUSE_RELEASED
            && event instanceof MouseEvent me
            && SwingUtilities.isLeftMouseButton(me))
         conceal();
   }


   private void installReleaseWatcher()
   {
      if (!releaseWatcherInstalled)
      {
         Toolkit.getDefaultToolkit().addAWTEventListener(releaseWatcher, AWTEvent.MOUSE_EVENT_MASK);
         releaseWatcherInstalled = true;
      }
   }


   private void uninstallReleaseWatcher()
   {
      if (releaseWatcherInstalled)
      {
         Toolkit.getDefaultToolkit().removeAWTEventListener(releaseWatcher);
         releaseWatcherInstalled = false;
      }
   }


   @Override
   public void updateUI()
   {
      // The UI is replaced on every look-and-feel change so the custom dot view is never lost.
      setUI(new BasicPasswordFieldUI()
      {
         @Override
         public View create(Element elem)
         {
            return new DotPasswordView(elem);
         }
      });
   }


   // ---------------------------------------------------------------------
   // Layout / insets — the eye glyph sits in an extra right inset.
   // ---------------------------------------------------------------------

   private int iconHeight()
   {
      return getFontMetrics(getFont()).getHeight();
   }


   private int iconWidth()
   {
      return (int) Math.round(iconHeight() * ICON_ASPECT);
   }


   private int iconGap()
   {
      return (int) Math.round(iconHeight() * ICON_GAP);
   }


   private int iconInset()
   {
      // During construction the font may still be null; the inset is then 0 and no glyph space is
      // reserved.
      return (getFont() == null) ? 0 : iconGap() + iconWidth();
   }


   @Override
   public Insets getInsets()
   {
      Insets in = super.getInsets();
      // Widening the right inset keeps text and caret out of the glyph area. Example: a font
      // height of 20 gives gap 10 plus width 23, so 33 extra pixels.
      return new Insets(in.top, in.left, in.bottom, in.right + iconInset());
   }


   @Override
   public Insets getInsets(Insets insets)
   {
      // This overload mutates and returns the passed or fresh Insets, matching the Swing contract.
      Insets in = super.getInsets(insets);
      in.right += iconInset();
      return in;
   }


   /** The drawn rectangle of the peek glyph in the right inset. */
   private Rectangle iconBounds()
   {
      int h = iconHeight();
      int w = iconWidth();
      // super.getInsets() is the border alone; calling this.getInsets() would already include the
      // glyph space and push the glyph leftwards.
      Insets borderInsets = super.getInsets();
      return new Rectangle(getWidth() - borderInsets.right - w, (getHeight() - h) / 2, w, h);
   }


   /**
    * Hit-test column: the eye glyph widened half a gap to its left, so a
    * click just beside the glyph still lands on the icon.
    */
   private boolean isOverIcon(int x)
   {
      // Only x is tested: the whole height to the right of the threshold counts, reaching the
      // field's right edge.
      return getFont() != null && x >= iconBounds().x - iconGap() / 2;
   }


   @Override
   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      // A copy is used so the hints and stroke set here never leak to the caller's graphics.
      Graphics2D g2 = (Graphics2D) g.create();
      try
      {
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
         paintEye(g2, iconBounds());
      }
      finally
      {
         g2.dispose();
      }
   }


   /**
    * Paint the eye/eye-crossed glyph as a stroked outline: an almond eye-shape
    * (closed quadratic path), an inner circle for the pupil, and a slash overlay
    * when concealed. Stroke weight scales with the icon size. The colour is
    * accent blue when revealed, the foreground colour otherwise.
    */
   private void paintEye(Graphics2D g2, Rectangle r)
   {
      double h = r.height;
      // Stroke is 9% of the height with a 1.5px floor; a 20px icon gives 1.8px. Half of it is
      // padded inside the box so round caps are not clipped.
      float stroke = (float) Math.max(1.5, h * 0.09);
      double pad = stroke / 2.0;

      // Eye shape: two halves of an almond, anchored to the icon's bounding box.
      double left = r.x + pad;
      double right = r.x + r.width - pad;
      double cx = r.x + r.width / 2.0;
      double cy = r.y + h / 2.0;
      // The control point sits 0.62h from the centre line; a quadratic apex reaches half that, so
      // the almond spans about 0.62h tall.
      double ctrl = h * 0.62;
      Color color = peeking ? ColorTheme.get().accentBlue : getForeground();

      BasicStroke pen = new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      g2.setStroke(pen);
      g2.setColor(color);

      Path2D eye = new Path2D.Double();
      eye.moveTo(left, cy);
      eye.quadTo(cx, cy - ctrl, right, cy);
      eye.quadTo(cx, cy + ctrl, left, cy);
      eye.closePath();
      g2.draw(eye);

      double iris = h * 0.19;
      g2.draw(new Ellipse2D.Double(cx - iris, cy - iris, iris * 2, iris * 2));

      if (!peeking)
      {
         // Concealed: lay a diagonal slash. The slash uses the field's own
         // background as a knockout stroke first so it visually passes
         // "over" the eye rather than crossing it again.
         double inset = r.width * 0.12;
         Line2D slash = new Line2D.Double(
               r.x + inset, r.y + pad,
               r.x + r.width - inset, r.y + h - pad);
         g2.setColor(getBackground());
         // The knockout is 2.6 times the pen width with butt caps, wider than the slash, to leave
         // a background gap on each side of it.
         g2.setStroke(new BasicStroke(stroke * 2.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
         g2.draw(slash);
         g2.setColor(color);
         g2.setStroke(pen);
         g2.draw(slash);
      }
   }

   /** Draws each masked character as a filled, anti-aliased dot. */
   private static final class DotPasswordView extends PasswordView
   {
      DotPasswordView(Element elem)
      {
         super(elem);
      }


      @Override
      protected float drawEchoCharacter(Graphics2D g, float x, float y, char c)
      {
         FontMetrics fm = g.getFontMetrics();
         float advance = fm.charWidth(c);
         // Example: a 10px advance gives an 8px dot, centred in the advance cell so spacing
         // matches the font.
         float d = advance * DOT_FILL;
         float cx = x + advance / 2f;
         // Centres the dot vertically around the text body above the baseline y.
         float cy = y - (fm.getAscent() - fm.getDescent()) / 2f;
         Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g.fill(new Ellipse2D.Float(cx - d / 2f, cy - d / 2f, d, d));
         // The previous hint is put back because the graphics context is shared with the rest of
         // the text painting.
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
         // Returning x plus the advance keeps caret and selection positions consistent with the
         // font metrics.
         return x + advance;
      }
   }
}
