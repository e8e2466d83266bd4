/*
 * Starts real kiosks against a master running on loopback and drives their Swing screens as a user
 * would, on the event thread. startMaster runs once for the class, and kiosk() builds each test's
 * arguments around the master's port and a fresh per-test folder. The helpers at the end form one
 * toolkit. onEdt runs each probe or action on the event thread; await polls probes until they give
 * a value; find walks component trees; click, type and tap press buttons, the on-screen keyboard
 * and fields. The decline test runs in a child JVM because declining the agreement ends the whole
 * process.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyCtlFiles;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseService;
import com.talsarel.jukeanator_engine.domain.songlibrary.service.utils.AdminPasswordAuthenticator;
import com.talsarel.jukeanator_engine.ui.components.CardPaymentConfirmationCard;
import com.talsarel.jukeanator_engine.ui.components.ForcePasswordChangeCard;
import com.talsarel.jukeanator_engine.ui.components.LicenseAgreementCard;
import com.talsarel.jukeanator_engine.ui.components.LicenseDetailPromptCard;
import com.talsarel.jukeanator_engine.ui.components.RegistrationCard;
import com.talsarel.jukeanator_engine.ui.components.TouchIndicatorOverlay;
import com.talsarel.jukeanator_engine.ui.components.TouchScrollBarUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The kiosk window's screens, driven through the program's own start against a master on loopback.
 */
class KioskWindowTest {

   @TempDir
   static Path masterDir;

   static ConfigurableApplicationContext master;

   @TempDir
   Path dir;

   @BeforeAll
   static void startMaster() {
      // One master serves every test; kiosk() reads its random port into each kiosk's master URL.
      master = JukeanatorEngineApplication.start("--app.mode=master", "--app.data-dir=" + masterDir.resolve("data"),
            "--app.config-file=" + masterDir.resolve("application.yml"), "--server.address=127.0.0.1", "--server.port=0");
   }

   @AfterAll
   static void stopMaster() {
      master.close();
   }

   @Test
   void trialStartRunsAgreementRegistrationAndPasswordChange() throws Exception {
      // Window settings checked right after the agreement appears: pointer hidden, normal scroll
      // bars, touch indicator, always on top, and card processing on.
      final String[] args = kiosk("--user-interface.hide-mouse-pointer=true", "--user-interface.use-big-scrollbars=false",
            "--user-interface.touch-indicator=true", "--user-interface.always-on-top=true",
            "--user-interface.enable-credit-card-processing=true");
      try (ConfigurableApplicationContext kiosk = JukeanatorEngineApplication.start(args)) {
         final LicenseAgreementCard agreement = await(LicenseAgreementCard.class);
         // The first editor pane in the agreement card holds its text, which is read on the event
         // thread like every other Swing access here.
         final JEditorPane text = find(agreement, JEditorPane.class, t -> true);
         final String body = onEdt(text::getText);
         assertThat(body).contains("Commercial Use");
         // The user-interface settings the window applies.
         final JFrame frame = frame();
         assertThat(frame.isAlwaysOnTop()).isTrue();
         assertThat(frame.getGlassPane()).isInstanceOf(TouchIndicatorOverlay.class);
         assertThat(frame.getCursor().getName()).startsWith("blank");
         // With big scrollbars turned off, the agreement's scroll bar keeps a UI other than
         // TouchScrollBarUI.
         assertThat(((JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, text)).getVerticalScrollBar()
               .getUI()).isNotInstanceOf(TouchScrollBarUI.class);

         click(agreement, "I Accept");
         final RegistrationCard registration = await(RegistrationCard.class);
         // Accepting records the agreement version in the external YAML.
         assertThat(dir.resolve("application.yml")).content().contains("agreement-accepted-version");
         final JLabel message = find(registration, JLabel.class, l -> "RegistrationCard.messageLabel".equals(l.getName()));

         // Both fields empty, so the kiosk answers with its prompt before contacting the master.
         click(registration, "Register");
         awaitText(message, "Please enter your registered email address and passcode.");
         // The on-screen keyboard types into the focused field, which starts as the email. Tapping
         // the passcode field moves typing there.
         type(registration, "nobody@bar.example");
         tap(find(registration, Component.class, c -> "RegistrationCard.passcodeField".equals(c.getName())));
         type(registration, "secret12");
         click(registration, "Register");
         // The master knows no such customer and refuses the credentials with this message.
         awaitText(message, "Incorrect credentials given for customer email: nobody@bar.example");

         // A license file of another computer is refused.
         final Path ctl = dir.resolve("JukeANator.CTL");
         // "not this computer" has 17 characters. It is cut to 16 so the key has the same 16-byte
         // length as the other key files in these tests.
         LegacyCtlFiles.writeLicenseKey(ctl, "not this computer".substring(0, 16).getBytes());
         click(registration, "Import File");
         // The file chooser opens inside the registration card's component tree, so it is searched
         // for there.
         final JFileChooser chooser = await(() -> find(registration, JFileChooser.class, c -> true));
         assertThat(onEdt(() -> chooser.getFileFilter().getDescription())).contains("*.ctl");
         onEdt(() -> {
            chooser.setSelectedFile(ctl.toFile());
            chooser.approveSelection();
            return null;
         });
         awaitText(message, "JukeANator.CTL was issued for a different computer.");

         // The card reader stays off while the kiosk is a trial.
         cardReaderKeys(frame, 1);
         Thread.sleep(1500);
         assertThat(onEdt(() -> find(frame, CardPaymentConfirmationCard.class, c -> true))).isNull();

         // Continuing as trial is expected to lead to the forced admin password change.
         click(registration, "Try");
         final ForcePasswordChangeCard password = await(ForcePasswordChangeCard.class);
         final JLabel error = find(password, JLabel.class, l -> "ForcePasswordChangeCard.errorLabel".equals(l.getName()));
         final Component confirm = find(password, Component.class,
               c -> "ForcePasswordChangeCard.confirmPasswordField".equals(c.getName()));
         final Component next = find(password, Component.class,
               c -> "ForcePasswordChangeCard.newPasswordField".equals(c.getName()));
         // The rules are checked in this order: exactly 8 characters, both entries equal, and not
         // the default "password".
         enterPassword(password, next, confirm, "abc", "abc");
         awaitText(error, "Password must be exactly 8 characters long.");
         enterPassword(password, next, confirm, "abcd1234", "abcd1235");
         awaitText(error, "Passwords do not match.");
         enterPassword(password, next, confirm, "password", "password");
         awaitText(error, "Choose a password other than the default.");
         enterPassword(password, next, confirm, "abcd1234", "abcd1234");
         // The card leaves the window once a valid password is accepted.
         await(() -> password.getParent() == null);
         final Path data = dir.resolve("data");
         assertThat(AdminPasswordAuthenticator.authenticate(data, "admin", "abcd1234")).isTrue();
         assertThat(AdminPasswordAuthenticator.authenticate(data, "admin", "PASSWORD")).isFalse();
         // Kept salted, not as the bare SHA-256 that earlier files hold and that still reads.
         assertThat(data.resolve("admin.sha")).content().doesNotContain(AdminPasswordAuthenticator.sha256Hex("abcd1234"));
         // Overwrites the salted file with the bare SHA-256 hex. Authentication still succeeds, so
         // both formats are read.
         Files.writeString(data.resolve("admin.sha"), AdminPasswordAuthenticator.sha256Hex("abcd1234"));
         assertThat(AdminPasswordAuthenticator.authenticate(data, "admin", "abcd1234")).isTrue();
      }

      // Accepted once, the agreement is not shown again; nor is the password change.
      try (ConfigurableApplicationContext kiosk = JukeanatorEngineApplication.start(args)) {
         final RegistrationCard registration = await(RegistrationCard.class);
         assertThat(onEdt(() -> find(frame(), LicenseAgreementCard.class, c -> true))).isNull();
         click(registration, "Try");
         await(() -> registration.getParent() == null);
         assertThat(onEdt(() -> find(frame(), ForcePasswordChangeCard.class, c -> true))).isNull();
      }
   }

   @Test
   void theLocationNamePromptSavesOnceAndHoldsSkipBackWhileSaving() throws Exception {
      try (ConfigurableApplicationContext kiosk = JukeanatorEngineApplication.start(kiosk())) {
         // Counts calls of the card's completion callback; the prompt is expected to call it
         // exactly once.
         final AtomicInteger done = new AtomicInteger();
         // The prompt card is built by hand in its own frame, on the event thread, with the
         // kiosk's LicenseService.
         final LicenseDetailPromptCard location = onEdt(() -> {
            final LicenseDetailPromptCard card = new LicenseDetailPromptCard(kiosk.getBean(LicenseService.class),
                  LicenseDetailPromptCard.Detail.LOCATION_NAME, done::incrementAndGet);
            final JFrame prompt = new JFrame();
            prompt.add(card);
            prompt.setSize(1024, 768);
            prompt.setVisible(true);
            return card;
         });
         click(location, "Save");
         awaitText(find(location, JLabel.class, l -> "LicenseDetailPromptCard.messageLabel".equals(l.getName())),
               "Please enter the location name.");
         type(location, "main bar");
         // Save and Skip run in one event-thread task, so Skip is pressed while the save is in
         // progress. After a further 500 ms the count must still be 1, and the name must be in the
         // YAML.
         onEdt(() -> {
            button(location, "Save").doClick();
            button(location, "Skip").doClick();
            return null;
         });
         await(() -> done.get() > 0);
         Thread.sleep(500);
         assertThat(done).hasValue(1);
         assertThat(dir.resolve("application.yml")).content().contains("location-name: main bar");
         onEdt(() -> {
            SwingUtilities.getWindowAncestor(location).dispose();
            return null;
         });
      }
   }

   @Test
   void thePasswordCardTakesTypedKeysAgainWhenShownAfterACancel() throws Exception {
      final JFrame window = onEdt(JFrame::new);
      final ForcePasswordChangeCard card = onEdt(() -> {
         final ForcePasswordChangeCard shown = new ForcePasswordChangeCard(null, "admin", () -> { }, () -> { });
         window.add(shown);
         window.setSize(1024, 768);
         window.setVisible(true);
         return shown;
      });
      // Waits for focus so the typed key dispatched below reaches the card.
      await(window::isFocused);
      click(card, "Cancel");
      final JPasswordField field = find(card, JPasswordField.class,
            c -> "ForcePasswordChangeCard.newPasswordField".equals(c.getName()));
      onEdt(() -> {
         // After a Cancel, onShown must route typed keys to the new-password field again: the
         // dispatched 'x' has to appear there.
         card.onShown();
         window.dispatchEvent(new KeyEvent(window, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
               KeyEvent.VK_UNDEFINED, 'x'));
         return null;
      });
      assertThat(onEdt(() -> new String(field.getPassword()))).isEqualTo("x");
      onEdt(() -> {
         window.dispose();
         return null;
      });
   }

   @Test
   void decliningTheAgreementEndsTheProgram() throws Exception {
      // Declining ends the program's process, so it runs in a child JVM with the same class path.
      // All arguments are joined by newlines into one argument that Decline splits again.
      final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Decline.class.getName(), String.join("\n", kiosk()))
            .redirectErrorStream(true).redirectOutput(dir.resolve("decline.log").toFile()).start();
      // An exit code of 0 within 120 seconds means the decline ended the program. Decline itself
      // exits with 3 if the program is still running after 60 seconds, and with 2 on an exception.
      assertThat(process.waitFor(120, TimeUnit.SECONDS)).isTrue();
      assertThat(process.exitValue()).isZero();
      // Declining must not record an agreement version; the YAML may not exist at all.
      assertThat(dir.resolve("application.yml")).satisfiesAnyOf(
            file -> assertThat(file).doesNotExist(),
            file -> assertThat(file).content().doesNotContain("agreement-accepted-version"));
   }

   /** Starts the kiosk, declines the agreement and waits for the program to end. */
   static class Decline {
      public static void main(final String[] args) {
         try {
            JukeanatorEngineApplication.start(args[0].split("\n"));
            click(await(LicenseAgreementCard.class), "Decline");
            Thread.sleep(60_000);
            System.exit(3);
         } catch (final Exception e) {
            e.printStackTrace();
            System.exit(2);
         }
      }
   }

   /**
    * Each kiosk uses this test's folder for data and YAML and the shared master's port, with any
    * extra arguments appended.
    */
   private String[] kiosk(final String... extra) {
      final String[] args = { "--app.data-dir=" + dir.resolve("data"), "--app.config-file=" + dir.resolve("application.yml"),
            "--server.address=127.0.0.1", "--server.port=0",
            "--app.master-instance-url=http://127.0.0.1:" + master.getEnvironment().getProperty("local.server.port") };
      final String[] all = Arrays.copyOf(args, args.length + extra.length);
      System.arraycopy(extra, 0, all, args.length, extra.length);
      return all;
   }

   // ----- Driving the window on the event thread -----

   static <T> T onEdt(final Callable<T> call) throws Exception {
      // Runs the call on the event thread and waits up to 20 seconds. An exception from the call
      // surfaces from get wrapped in an ExecutionException, and a hang ends in a TimeoutException.
      final FutureTask<T> task = new FutureTask<>(call);
      SwingUtilities.invokeLater(task);
      return task.get(20, TimeUnit.SECONDS);
   }

   /** Polls on the event thread until the probe gives a value other than null or false. */
   static <T> T await(final Callable<T> probe) throws Exception {
      // Polls every 50 ms for up to 40 seconds. Treating Boolean.FALSE like null lets probes
      // return either a component or a condition.
      final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(40);
      while (System.nanoTime() < end) {
         final T value = onEdt(probe);
         if (value != null && !Boolean.FALSE.equals(value)) {
            return value;
         }
         Thread.sleep(50);
      }
      return fail("Timed out waiting");
   }

   static <T extends Component> T await(final Class<T> type) throws Exception {
      // Matches only a component that is showing inside the kiosk window. Before that window
      // exists, the probe gives null and polling continues.
      return await(() -> frame() == null ? null : find(frame(), type, c -> c.isShowing()));
   }

   static void awaitGone(final Component component) throws Exception {
      await(() -> component.getParent() == null);
   }

   static void awaitText(final JLabel label, final String text) throws Exception {
      await(() -> label.getText().contains(text));
   }

   /** The kiosk window of the running program. */
   static JFrame frame() {
      // The kiosk window is the first displayable frame titled JukeANator. Frames of earlier,
      // closed kiosks are skipped once they are disposed.
      return (JFrame) Arrays.stream(Frame.getFrames())
            .filter(f -> f.isDisplayable() && "JukeANator".equals(f.getTitle())).findFirst().orElse(null);
   }

   /**
    * Depth-first search that checks the root itself first and then the children in order,
    * returning the first match or null.
    */
   static <T extends Component> T find(final Component root, final Class<T> type, final Predicate<T> test) {
      if (type.isInstance(root) && test.test(type.cast(root))) {
         return type.cast(root);
      }
      if (root instanceof Container container) {
         for (final Component child : container.getComponents()) {
            final T found = find(child, type, test);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   static JButton button(final Container root, final String text) {
      final JButton button = find(root, JButton.class, b -> text.equals(b.getText()));
      assertThat(button).as(text).isNotNull();
      return button;
   }

   static void click(final Container root, final String text) throws Exception {
      onEdt(() -> {
         button(root, text).doClick();
         return null;
      });
   }

   /** Types on the card's on-screen keyboard. */
   static void type(final Container card, final String text) throws Exception {
      // Each character presses the keyboard button labelled with it, and a space presses "Space".
      // Text can only use characters that have a button on the card.
      for (final char c : text.toCharArray()) {
         click(card, c == ' ' ? "Space" : String.valueOf(c));
      }
   }

   static void tap(final Component component) throws Exception {
      onEdt(() -> {
         // A single left-button release at the component's centre, with no press first: this is
         // the event the fields in these tests respond to.
         component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
               component.getWidth() / 2, component.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
         return null;
      });
   }

   /**
    * Taps each field, clears it, then types into it before pressing Submit. Clearing first keeps
    * an earlier attempt's text from mixing into the new one.
    */
   private static void enterPassword(final Container card, final Component next, final Component confirm,
                                     final String password, final String repeated) throws Exception {
      tap(next);
      click(card, "Clear");
      type(card, password);
      tap(confirm);
      click(card, "Clear");
      type(card, repeated);
      click(card, "Submit");
   }

   /** The card reader's keystrokes: one per dollar of the charge. */
   private static void cardReaderKeys(final JFrame frame, final int dollars) throws Exception {
      for (int i = 0; i < dollars; i++) {
         onEdt(() -> {
            // Each keystroke is a '2' typed into the kiosk window, which the settings test calls
            // the card reader key.
            frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                  KeyEvent.VK_UNDEFINED, '2'));
            return null;
         });
      }
   }
}
