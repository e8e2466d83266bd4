package com.talsarel.jukeanator_engine.ui;

import com.talsarel.jukeanator_engine.config.AppProperties;
import com.talsarel.jukeanator_engine.config.NotMasterModeCondition;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseService;
import com.talsarel.jukeanator_engine.domain.songlibrary.service.SongLibraryService;
import com.talsarel.jukeanator_engine.domain.songlibrary.service.utils.AdminPasswordAuthenticator;
import com.talsarel.jukeanator_engine.domain.user.service.KioskCreditMath;
import com.talsarel.jukeanator_engine.ui.components.CardPaymentConfirmationCard;
import com.talsarel.jukeanator_engine.ui.components.ForcePasswordChangeCard;
import com.talsarel.jukeanator_engine.ui.components.KioskCursors;
import com.talsarel.jukeanator_engine.ui.components.LicenseAgreementCard;
import com.talsarel.jukeanator_engine.ui.components.LicenseDetailPromptCard;
import com.talsarel.jukeanator_engine.ui.components.RegistrationCard;
import com.talsarel.jukeanator_engine.ui.components.ScrollBars;
import com.talsarel.jukeanator_engine.ui.components.TouchIndicatorOverlay;
import com.talsarel.jukeanator_engine.ui.config.JukeANatorUserInterfaceProperties;
import com.talsarel.jukeanator_engine.ui.model.CardPulseBurstTracker;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;

/**
 * The kiosk's main window. Once the program is ready it opens full screen on the Swing event
 * thread and runs the start-up screens in turn, each one only when it applies: the license
 * agreement, registration, the agreement's commercial section, the customer and location names a
 * registered license lacks, and the change of a default admin password. Declining the agreement ends
 * the program. Once those screens are done, while card processing is on and the license grants the
 * card reader, each keystroke of the card reader key is one dollar charged; a burst of them is
 * confirmed by an overlay.
 */
@org.springframework.stereotype.Component
@Conditional(NotMasterModeCondition.class)
public class KioskWindow {

    private static final Logger log = LoggerFactory.getLogger(KioskWindow.class);

    private static final String ADMIN_ACCOUNT = "admin";
    /** The password of an admin account that has none of its own (ForcePasswordChangeCard refuses it). */
    private static final String DEFAULT_ADMIN_PASSWORD = "PASSWORD";
    /** A card charge is complete when its keystrokes have been quiet this long. */
    private static final int CARD_QUIET_PERIOD_MS = 1000;

    private final ConfigurableApplicationContext context;
    private final LicenseService licenseService;
    private final SongLibraryService songLibraryService;
    private final JukeANatorUserInterfaceProperties ui;
    private final AppProperties appProperties;

    private JFrame frame;
    private CardPulseBurstTracker cardBursts;
    private final KeyEventDispatcher cardReader = this::cardReaderKey;

    public KioskWindow(ConfigurableApplicationContext context, LicenseService licenseService,
                       SongLibraryService songLibraryService, JukeANatorUserInterfaceProperties ui,
                       AppProperties appProperties) {
        this.context = context;
        this.licenseService = licenseService;
        this.songLibraryService = songLibraryService;
        this.ui = ui;
        this.appProperties = appProperties;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void open() {
        SwingUtilities.invokeLater(this::build);
    }

    @PreDestroy
    public void close() {
        SwingUtilities.invokeLater(() -> {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(cardReader);
            if (frame != null) {
                frame.dispose();
            }
        });
    }

    private void build() {
        // The pointer setting must be in place before any card asks KioskCursors for a cursor.
        KioskCursors.setHidden(ui.isHideMousePointer());
        ScrollBars.setUseBigScrollBars(ui.isUseBigScrollbars());

        frame = new JFrame("JukeANator");
        frame.setUndecorated(true);
        frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
        frame.getContentPane().setBackground(Color.BLACK);
        frame.setAlwaysOnTop(ui.isAlwaysOnTop());
        if (ui.isTouchIndicator()) {
            TouchIndicatorOverlay.install(frame, ui.getTouchIndicatorDiameter(), ui.getTouchIndicatorCenterOpacity());
        }
        cardBursts = new CardPulseBurstTracker(CARD_QUIET_PERIOD_MS, this::showCardPayment);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(cardReader);
        frame.setVisible(true);

        agreement();
    }

    // ----- The start-up screens, in order -----

    private void agreement() {
        if (licenseService.isAgreementAccepted()) {
            registration();
            return;
        }
        show(new LicenseAgreementCard(licenseService, LicenseAgreementCard.Mode.GENERAL,
                this::registration, this::exit));
    }

    private void registration() {
        if (!licenseService.getStatus().registrationNeeded()) {
            commercialAgreement();
            return;
        }
        show(new RegistrationCard(licenseService, licenseService.getCustomerEmail(),
                licenseService.getLocationName(), this::commercialAgreement));
    }

    private void commercialAgreement() {
        if (!licenseService.getStatus().licensedTier().isCommercial() || licenseService.isCommercialAgreementAccepted()) {
            customerName();
            return;
        }
        // Declining only the commercial section leaves the payment devices off.
        show(new LicenseAgreementCard(licenseService, LicenseAgreementCard.Mode.COMMERCIAL,
                this::customerName, this::customerName));
    }

    private void customerName() {
        if (licenseService.getStatus().isTrial() || licenseService.getCustomerName() != null) {
            locationName();
            return;
        }
        show(new LicenseDetailPromptCard(licenseService, LicenseDetailPromptCard.Detail.CUSTOMER_NAME,
                this::locationName));
    }

    private void locationName() {
        if (licenseService.getStatus().isTrial() || licenseService.getLocationName() != null) {
            adminPassword();
            return;
        }
        show(new LicenseDetailPromptCard(licenseService, LicenseDetailPromptCard.Detail.LOCATION_NAME,
                this::adminPassword));
    }

    private void adminPassword() {
        if (!isDefaultAdminPassword()) {
            show(null);
            return;
        }
        show(new ForcePasswordChangeCard(songLibraryService, ADMIN_ACCOUNT, () -> show(null), () -> show(null)));
    }

    /** The admin account has no password file yet, or its file still holds the default password. */
    private boolean isDefaultAdminPassword() {
        Path dataDir = Path.of(appProperties.getDataDir());
        try {
            return !Files.exists(dataDir.resolve(ADMIN_ACCOUNT + AdminPasswordAuthenticator.SHA_SUFFIX))
                    && !Files.exists(dataDir.resolve(ADMIN_ACCOUNT + AdminPasswordAuthenticator.LEGACY_MD5_SUFFIX))
                    || AdminPasswordAuthenticator.authenticate(dataDir, ADMIN_ACCOUNT, DEFAULT_ADMIN_PASSWORD);
        } catch (IOException e) {
            log.warn("Could not read the admin password", e);
            return false;
        }
    }

    /** Replaces the screen in the window; null leaves it empty. */
    private void show(Component card) {
        frame.getContentPane().removeAll();
        if (card != null) {
            frame.getContentPane().add(card);
        }
        KioskCursors.applyTree(frame);
        frame.getContentPane().revalidate();
        frame.getContentPane().repaint();
    }

    private void exit() {
        frame.dispose();
        // Closing the program waits for the window's own thread, so it runs on another one.
        new Thread(() -> System.exit(SpringApplication.exit(context)), "kiosk-exit").start();
    }

    // ----- The card reader -----

    private boolean cardReaderKey(KeyEvent e) {
        if (e.getID() != KeyEvent.KEY_TYPED
                || !Character.valueOf(e.getKeyChar()).equals(ui.getIncrementCreditsCreditCardReaderKey())
                || !ui.isEnableCreditCardProcessing() || frame.getContentPane().getComponentCount() > 0
                || !licenseService.isCommercialModeEnabled() || !licenseService.getFeatures().cardReader()) {
            return false;
        }
        // The credits of this dollar are what the charge so far is worth with it, less what it
        // was worth without it, so the burst adds up to the credits of its whole amount.
        int dollars = cardBursts.getPendingDollars() + 1;
        cardBursts.recordPulse(cardCredits(dollars) - cardCredits(dollars - 1));
        return true;
    }

    private int cardCredits(int dollars) {
        return KioskCreditMath.creditCardCreditsFor(dollars, ui.getCreditsPerDollar(), ui.getFiveDollarBonusCredits(),
                ui.getTenDollarBonusCredits(), ui.getCreditCardCostMultiplier());
    }

    private void showCardPayment(int dollars, int credits) {
        log.info("Card charge of ${}: {} credits", dollars, credits);
        JLayeredPane layers = frame.getLayeredPane();
        CardPaymentConfirmationCard[] card = new CardPaymentConfirmationCard[1];
        card[0] = new CardPaymentConfirmationCard(dollars, credits, () -> {
            layers.remove(card[0]);
            layers.repaint();
        });
        card[0].setBounds(0, 0, layers.getWidth(), layers.getHeight());
        layers.add(card[0], JLayeredPane.MODAL_LAYER);
        card[0].onShown();
    }
}
