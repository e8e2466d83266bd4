package com.talsarel.jukeanator_engine.ui.components;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes a physical keyboard into a dialog whose text components may not hold
 * Swing focus.
 *
 * <p>A lightweight {@link KeyEventDispatcher} captures keys app-wide <em>only</em>
 * while all of these hold: the owner is actually <em>on screen</em>, routing is
 * enabled, and the owner's own window is the currently focused window. Keys for
 * which the pass-through predicate matches are left to normal dispatch.</p>
 *
 * <p>Captured keystrokes are delivered to a {@link Target}, so each screen can
 * decide where typed text lands.</p>
 */
final class PhysicalKeyboardInput implements KeyEventDispatcher
{
   private static final Logger log = LoggerFactory.getLogger(PhysicalKeyboardInput.class);

   private final JComponent owner;
   private final BooleanSupplier enabled;
   private final Target target;
   private final Predicate<KeyEvent> passThrough;
   private boolean installed;

   /** Where a routed keystroke lands. */
   interface Target
   {
      /** Append {@code s} to the active target. */
      void type(String s);

      /** Remove one unit from the active target. */
      void backspace();

      /** Commit the current input. */
      void enter();

      /** Move to another field; {@code delta} is -1 for previous, 1 for next. Ignored by default. */
      default void moveField(int delta)
      {
      }
   }

   /**
    * @param owner   a component inside the dialog, used to scope capture to that
    *                dialog's window and to require the dialog be on screen
    * @param enabled whether routing should capture right now
    * @param target  where captured keystrokes are delivered
    */
   PhysicalKeyboardInput(JComponent owner, BooleanSupplier enabled, Target target)
   {
      this(owner, enabled, target, e -> false);
   }

   /**
    * @param owner       a component inside the dialog, used to scope capture to that
    *                    dialog's window and to require the dialog be on screen
    * @param enabled     whether routing should capture right now
    * @param target      where captured keystrokes are delivered
    * @param passThrough keys for which this returns {@code true} are not captured
    */
   PhysicalKeyboardInput(JComponent owner, BooleanSupplier enabled, Target target, Predicate<KeyEvent> passThrough)
   {
      this.owner = owner;
      this.enabled = enabled;
      this.target = target;
      this.passThrough = passThrough;
   }

   /** Register the dispatcher. Idempotent. */
   void install()
   {
      if (!installed)
      {
         KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
         installed = true;
      }
   }

   /** Remove the dispatcher. Idempotent. */
   void uninstall()
   {
      if (installed)
      {
         KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
         installed = false;
      }
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent e)
   {
      // A hidden dialog must not keep capturing, even if it was never uninstalled.
      if (!owner.isShowing() || !enabled.getAsBoolean())
         return false;
      // Capture is scoped to the owner's window, so another focused window of the app types
      // normally.
      Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
      if (focused == null || focused != SwingUtilities.getWindowAncestor(owner))
         return false;
      // Pass-through is checked before consuming; those keys reach the focused component
      // untouched.
      if (passThrough.test(e))
         return false;
      if (e.getID() == KeyEvent.KEY_PRESSED)
      {
         switch (e.getKeyCode())
         {
            // Only KEY_PRESSED carries these key codes; the matching KEY_TYPED for Backspace or
            // Enter is a control character and is filtered below.
            case KeyEvent.VK_BACK_SPACE -> target.backspace();
            case KeyEvent.VK_TAB -> target.moveField(e.isShiftDown() ? -1 : 1);
            case KeyEvent.VK_ENTER -> target.enter();
            case KeyEvent.VK_UP -> target.moveField(-1);
            case KeyEvent.VK_DOWN -> target.moveField(1);
            case KeyEvent.VK_V ->
            {
               // Ctrl+V pastes; requiring NOT-Alt keeps Ctrl+Alt+V (an AltGr chord
               // on some layouts) typeable instead of pasting.
               if (e.isControlDown() && !e.isAltDown())
                  paste();
            }
            case KeyEvent.VK_INSERT ->
            {
               // Shift+Insert pastes.
               if (e.isShiftDown())
                  paste();
            }
            default ->
            {
            }
         }
      }
      else if (e.getID() == KeyEvent.KEY_TYPED)
      {
         char c = e.getKeyChar();
         // Control characters come from Backspace, Enter, Tab or Ctrl chords already handled on
         // press, so they are dropped here to avoid typing them twice.
         if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c))
            target.type(String.valueOf(c));
      }
      // Consume so the focused component does not also receive the key.
      e.consume();
      return true;
   }

   /** Type the clipboard's text, trimmed and with control characters stripped. */
   private void paste()
   {
      try
      {
         Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
         if (data instanceof String text)
         {
            StringBuilder clean = new StringBuilder();
            // Trim runs before filtering, so inner newlines and tabs are removed rather than
            // turned into spaces.
            text.trim().codePoints().filter(cp -> !Character.isISOControl(cp)).forEach(clean::appendCodePoint);
            target.type(clean.toString());
         }
      }
      catch (Exception ex)
      {
         // An empty clipboard or a non-text content ends here and is logged only at debug level;
         // nothing is typed.
         log.debug("Clipboard paste failed", ex);
      }
   }
}
