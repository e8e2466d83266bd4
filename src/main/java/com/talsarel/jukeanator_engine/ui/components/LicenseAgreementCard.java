/*
 * Shows the license agreement as HTML in a scrolling pane on a rounded card, with I Accept and
 * Decline buttons and a line for error messages below. The constructor works out whether the
 * commercial section applies, and that flag picks the header text and is passed to the save. After
 * the card is built, a queued task either scrolls to the element whose id is "commercial" or moves
 * the caret to the start. Accept saves through SwingSecurityUtil.runAsync and posts every UI
 * change back with invokeLater. The saving flag blocks a second accept, and any decline, while a
 * save is pending or after it succeeds.
 */
package com.talsarel.jukeanator_engine.ui.components;

import com.talsarel.jukeanator_engine.domain.license.model.LicenseAgreement;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseService;
import com.talsarel.jukeanator_engine.ui.security.SwingSecurityUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requires the licensee to read and accept the license agreement: the general
 * agreement ({@link Mode#GENERAL}) or the commercial use acknowledgement
 * ({@link Mode#COMMERCIAL}).
 */
@SuppressWarnings("serial")
public class LicenseAgreementCard extends JPanel
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(LicenseAgreementCard.class);

    /** Which portion of the agreement is being acknowledged. */
    public enum Mode
    {
        /** Sections 1–2 — the general License Agreement. */
        GENERAL,
        /** Section 3 — the Commercial Use acknowledgement. */
        COMMERCIAL
    }

    private final LicenseService licenseService;
    private final Mode mode;
    /**
     * In COMMERCIAL mode this is always true; in GENERAL mode it is true only if the current
     * licensed tier is commercial.
     */
    private final boolean commercialLicensed;
    private final Runnable onAccepted;
    private final Runnable onDeclined;

    private JEditorPane textPane;
    private JLabel messageLabel;
    private JButton acceptButton;
    /**
     * Only read and written on the event thread. It is cleared only when a save fails, so after a
     * successful save the buttons stay inert.
     */
    private boolean saving;

    public LicenseAgreementCard(LicenseService licenseService,
                                Mode mode,
                                Runnable onAccepted,
                                Runnable onDeclined)
    {
        this.licenseService = licenseService;
        this.mode = mode;
        // The constructor calls getStatus(), so licenseService must not be null even in COMMERCIAL
        // mode, where the result is not needed.
        this.commercialLicensed = (mode == Mode.COMMERCIAL) ||
                licenseService.getStatus().licensedTier().isCommercial();
        this.onAccepted = onAccepted;
        this.onDeclined = onDeclined;

        setOpaque(false);
        setLayout(new GridBagLayout());

        var c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // The weights let the card take all free space, and these insets keep a 30 px top and
        // bottom and a 60 px side margin around it.
        c.insets = new Insets(30, 60, 30, 60);
        add(buildPanel(), c);
    }

    private JPanel buildPanel()
    {
        JPanel panel = new JPanel(new BorderLayout(0, 12))
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                // Painting goes to a copy of the Graphics, so the antialias hint and colour don't
                // carry over to the children painted later; dispose releases the copy.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(ColorTheme.get().accentBlue);
                // The outline is inset by 1 px and shrunk by 3 px so the stroke stays inside the
                // bounds and is not clipped at the right and bottom edges.
                g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 16, 16);
                g2.dispose();
            }
        };
        panel.setBackground(ColorTheme.get().bgOverlayCard);
        panel.setOpaque(true);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 28, 20, 28));

        // ──── Header ────
        JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
        header.setOpaque(false);

        JLabel title = new JLabel(mode == Mode.COMMERCIAL ? "Commercial License Acknowledgement"
                                                          : "License Agreement",
                                  SwingConstants.CENTER);
        title.setForeground(ColorTheme.get().loginTitleColor);
        title.setFont(new Font("SansSerif", Font.BOLD, 26));
        header.add(title);

        // Wrapping the text in html lets the label break the long explanation over several lines
        // instead of widening the header.
        JLabel info = new JLabel("<html><div style='text-align:center'>" + explanation() + "</div></html>",
                                 SwingConstants.CENTER);
        info.setForeground(ColorTheme.get().textSecondary);
        info.setFont(new Font("SansSerif", Font.PLAIN, 16));
        header.add(info);
        panel.add(header, BorderLayout.NORTH);

        // ──── The agreement text (scrollable) ────
        textPane = new JEditorPane();
        textPane.setName("LicenseAgreementCard.text");
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        // The pane never takes keyboard focus.
        textPane.setFocusable(false);
        // Use the component's font and colours for text without explicit styling.
        textPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        textPane.setFont(new Font("SansSerif", Font.PLAIN, 16));
        textPane.setBackground(Color.WHITE);
        textPane.setForeground(Color.BLACK);
        textPane.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        // If loading throws a RuntimeException, the error is logged and a short notice is shown
        // instead. Accept and Decline still work, so the card does not block use.
        String html;
        try
        {
            html = LicenseAgreement.loadHtml();
        }
        catch (RuntimeException ex)
        {
            log.error("Could not load the license agreement", ex);
            html = "<html><body><p>The license agreement could not be loaded. "
                    + "It is available at https://www.vendor.example/license_agreement.html</p></body></html>";
        }
        textPane.setText(html);
        JScrollPane scroll = new JScrollPane(textPane,
                                             JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createLineBorder(ColorTheme.get().accentBlue));
        // Each wheel notch or arrow click moves 24 px rather than the default small step.
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        ScrollBars.apply(scroll, ColorTheme.get().accentBlue);
        scroll.setPreferredSize(new Dimension(700, 340));
        panel.add(scroll, BorderLayout.CENTER);

        // ──── Validation message ────
        messageLabel = new JLabel(" ", SwingConstants.CENTER);
        messageLabel.setName("LicenseAgreementCard.messageLabel");
        messageLabel.setForeground(ColorTheme.get().loginError);
        messageLabel.setFont(new Font("SansSerif", Font.BOLD, 14));

        // ──── Buttons ────
        acceptButton = actionButton("I Accept", this::accept);
        acceptButton.setName("LicenseAgreementCard.acceptButton");
        JButton declineButton = actionButton("Decline", this::decline);
        declineButton.setName("LicenseAgreementCard.declineButton");

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 0));
        buttons.setOpaque(false);
        buttons.add(acceptButton);
        buttons.add(declineButton);

        JPanel south = new JPanel(new BorderLayout(0, 8));
        south.setOpaque(false);
        south.add(messageLabel, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);

        // Deferred to a later event because scrolling needs the pane to be laid out; if it has no
        // layout yet, modelToView2D can return null and nothing moves.
        if (mode == Mode.COMMERCIAL)
        {
            SwingUtilities.invokeLater(() -> scrollToId(textPane, "commercial"));
        }
        else
        {
            // Putting the caret at offset 0 keeps the view at the start of the agreement after
            // setText.
            SwingUtilities.invokeLater(() -> textPane.setCaretPosition(0));
        }

        return panel;
    }

    /**
     * Scrolls the pane so the HTML element with the given id is at the top of
     * the viewport, without moving the caret.
     */
    private static void scrollToId(JEditorPane pane, String id)
    {
        // Only an HTMLDocument carries element ID attributes; any other document leaves the view
        // unchanged.
        if (!(pane.getDocument() instanceof HTMLDocument doc)) return;
        var it = new ElementIterator(doc);
        // The iterator walks every element depth first, and the first element with the matching id
        // is used. If none matches, the loop ends without scrolling.
        for (Element e = it.next(); e != null; e = it.next())
        {
            if (id.equals(e.getAttributes().getAttribute(HTML.Attribute.ID)))
            {
                try
                {
                    Rectangle2D r = pane.modelToView2D(e.getStartOffset());
                    if (r != null)
                    {
                        Rectangle target = r.getBounds();
                        // Making the target as tall as the viewport makes scrollRectToVisible put
                        // the element at the top. For example, with a 340 px view and the element
                        // at y 2000, the view's top moves to 2000, if enough text lies below.
                        target.height = pane.getVisibleRect().height;
                        pane.scrollRectToVisible(target);
                    }
                }
                catch (BadLocationException ignored)
                {
                }
                return;
            }
        }
    }

    private String explanation()
    {
        // Three texts: COMMERCIAL mode asks for Section 3 before payment devices are enabled,
        // GENERAL mode under a commercial tier points to Section 3, and any other case covers
        // Sections 1 and 2 only.
        if (mode == Mode.COMMERCIAL)
        {
            return "A Commercial license is active. Before the bill acceptor and card reader are "
                    + "enabled, please read and accept Section 3 (Commercial Use): you, "
                    + "not Example Vendor, Inc., are responsible for obtaining all "
                    + "public performance licenses for the music played.";
        }
        if (commercialLicensed)
        {
            return "Please read the agreement, including Section 3 (Commercial Use): you, "
                    + "not Example Vendor, Inc., are responsible for obtaining all "
                    + "public performance licenses for the music played.";
        }
        return "Please read and accept the license agreement to use JukeANator. Sections 1 and 2 "
                + "apply to home / non-commercial use.";
    }

    private JButton actionButton(String text, Runnable action)
    {
        JButton button = new JButton(text)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g)
            {
                // The background is painted on a copy; the label is then painted on the original
                // Graphics through the superclass paint.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Nav-button style background...
                ButtonFactory.paintNavButtonBackground(g2, this, getModel().isRollover());
                g2.dispose();
                // ...then the label, shifted.
                ButtonFactory.paintLabelShifted(g, this, super::paintComponent);
            }
        };
        button.setFont(new Font("SansSerif", Font.BOLD, 18));
        button.setForeground(ColorTheme.get().textPrimary);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        // Never focusable: activated by pointer only.
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        button.setOpaque(false);
        button.setPreferredSize(new Dimension(160, 52));
        button.setCursor(KioskCursors.hand());
        button.addActionListener(e -> action.run());
        return button;
    }

    private void accept()
    {
        // A second click while the save is pending, or after it has succeeded, does nothing.
        if (saving) return;
        saving = true;
        acceptButton.setEnabled(false);
        SwingSecurityUtil.runAsync(() ->
        {
            try
            {
                // The flag saved is the one fixed in the constructor, so a GENERAL acceptance
                // under a commercial tier also records the commercial section.
                licenseService.acceptAgreement(commercialLicensed);
                // On success, saving stays true and the button stays disabled, so onAccepted runs
                // at most once.
                SwingUtilities.invokeLater(() ->
                {
                    log.info("License agreement accepted ({} mode, commercial section {})",
                              mode, commercialLicensed ? "included" : "not applicable");
                    onAccepted.run();
                });
            }
            catch (RuntimeException ex)
            {
                log.warn("Could not save the license agreement acceptance", ex);
                SwingUtilities.invokeLater(() ->
                {
                    // On failure the card is reset so the user can try again, with the exception
                    // message shown in the error label, which reads "null" if the exception has no
                    // message.
                    saving = false;
                    acceptButton.setEnabled(true);
                    messageLabel.setText("Could not save: " + ex.getMessage());
                });
            }
        });
    }

    private void decline()
    {
        // Ignored while a save is running, so onDeclined never fires after an accept is under way.
        if (saving) return;
        log.info("License agreement declined ({} mode)", mode);
        onDeclined.run();
    }
}
