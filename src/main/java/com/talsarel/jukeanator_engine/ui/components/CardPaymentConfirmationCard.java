/*
 * Shows a full-screen, dimmed overlay that confirms a card charge and the credits it bought, then
 * closes. Closing can be triggered in three ways: a one-shot Swing timer that the owner starts
 * through onShown, a mouse release on the card, and the OK button. All three go through dismiss. A
 * dismissed flag there makes sure the onDismiss callback runs at most once. The centred message
 * panel paints its own rounded background and border, and the OK button is drawn with the Button3D
 * helpers.
 */
package com.talsarel.jukeanator_engine.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Full-screen overlay shown after a completed card payment. It confirms the charge and
 * tells the user how many credits they were just awarded. It auto-dismisses after a few
 * seconds; an explicit "OK" button (or a tap anywhere on the card) dismisses it sooner.
 */
public class CardPaymentConfirmationCard extends JPanel {

	private static final long serialVersionUID = 1L;

	/** How long the confirmation stays on screen before auto-dismissing. */
	static final int AUTO_DISMISS_MS = 5000;

	/** Corner radius of the message panel. */
	private static final int ARC = 20;

	/**
	 * Runs exactly once, on the first call to dismiss, whichever trigger causes it.
	 */
	private final Runnable onDismiss;
	/**
	 * Single-shot timer. It is created here but does nothing until onShown starts it.
	 */
	private final Timer dismissTimer;
	/**
	 * Set on the first dismiss so that later timer ticks, taps or OK presses do nothing.
	 */
	private boolean dismissed = false;


	/**
	 * Construct a new confirmation card.
	 *
	 * @param dollars       the dollar amount charged to the card (for the confirmation text)
	 * @param creditsAdded  the number of credits awarded for that charge
	 * @param onDismiss     callback fired when the user taps OK or the card auto-dismisses
	 */
	public CardPaymentConfirmationCard(int dollars, int creditsAdded, Runnable onDismiss) {
		this.onDismiss = onDismiss;
		// A javax.swing.Timer action runs on the event dispatch thread, so dismiss runs there as
		// well and needs no locking against the mouse and button handlers.
		this.dismissTimer = new Timer(AUTO_DISMISS_MS, e -> dismiss());
		this.dismissTimer.setRepeats(false);

		// Being non-opaque makes Swing paint whatever lies beneath first, so the translucent
		// backdrop dims it rather than hiding it. GridBagLayout with one child keeps the message
		// panel centred.
		setOpaque(false);
		setLayout(new GridBagLayout());

		add(buildMessagePanel(dollars, creditsAdded));

		// A tap anywhere on the card also dismisses it.
		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseReleased(java.awt.event.MouseEvent e) {
				// A release over the card's own surface closes it. The OK button handles its own
				// clicks through its action listener.
				dismiss();
			}
		});
	}

	/**
	 * Inform the card that it is now visible so the auto-dismiss timer can start.
	 */
	public void onShown() {
		// Restart begins a fresh 5000 ms countdown, even if the timer was already running. If this
		// is called after dismissal, the timer later fires into the dismissed guard and does
		// nothing.
		dismissTimer.restart();
	}

	/**
	 * Stop the auto-dismiss timer and invoke the dismissal callback. Safe to call more than
	 * once.
	 */
	public void dismiss() {
		// All three triggers can arrive close together, for example a tap just as the timer fires.
		// Without this guard onDismiss could run twice.
		if (dismissed) {
			return;
		}
		dismissed = true;
		// Stops the timer when the user closes the card first, so it does not fire later.
		dismissTimer.stop();
		onDismiss.run();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Semi-transparent dark backdrop so the content behind is dimmed but still visible.
		Graphics2D g2 = (Graphics2D) g.create();
		// Alpha 160 out of 255 dims the content underneath but leaves it visible.
		g2.setColor(new Color(0, 0, 0, 160));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
		// The superclass is painted after the backdrop. Because the card is non-opaque, that call
		// does not fill over the dimming.
		super.paintComponent(g);
	}

	private JPanel buildMessagePanel(final int dollars, final int creditsAdded) {
		final ColorTheme theme = ColorTheme.get();

		JPanel panel = new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(theme.bgOverlayCard);
				// The fill stops one pixel short of each edge, and the 3-pixel border is drawn on
				// a path inset by one, so the rounded corners stay inside the panel's bounds.
				g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
				// Green border reads as a positive confirmation.
				g2.setColor(theme.accentGreen);
				g2.setStroke(new BasicStroke(3));
				g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, ARC, ARC);
				g2.dispose();
				super.paintComponent(g);
			}
		};
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(30, 60, 30, 60));

		// Headline — large, green, centered: an unambiguous "it worked".
		JLabel headline = centeredLabel("THANK YOU!", 40, theme.accentGreen);

		// Confirmation of the charge — the whole dollar amount with a trailing ".00".
		JLabel charged = centeredLabel(
				String.format("$%d.00 CHARGED TO YOUR CARD", dollars), 26, theme.textPrimary);
		charged.setName("CardPaymentConfirmationCard.chargedLabel");

		// Credits awarded, in the gold accent.
		String creditWord = (creditsAdded == 1) ? "CREDIT" : "CREDITS";
		JLabel credits = centeredLabel(creditsAdded + " " + creditWord + " ADDED", 34,
				theme.accentGold);
		credits.setName("CardPaymentConfirmationCard.creditsLabel");

		JLabel hint = centeredLabel("Pick your songs!", 20, theme.textSecondary);

		JButton okButton = createOkButton();
		okButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		panel.add(headline);
		panel.add(Box.createVerticalStrut(16));
		panel.add(charged);
		panel.add(Box.createVerticalStrut(10));
		panel.add(credits);
		panel.add(Box.createVerticalStrut(10));
		panel.add(hint);
		panel.add(Box.createVerticalStrut(24));
		panel.add(okButton);

		return panel;
	}

	/** Builds a horizontally-centered bold label of the given size and color. */
	private static JLabel centeredLabel(String text, int fontSize, Color color) {
		JLabel label = new JLabel(text, SwingConstants.CENTER);
		label.setFont(new Font("SansSerif", Font.BOLD, fontSize));
		label.setForeground(color);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		return label;
	}

	/** Builds the 3D raised OK button, using the queue cancel button font size. */
	private JButton createOkButton() {
		final JButton btn = new JButton() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = Button3D.createGraphics(g);
				Button3D.Face face = Button3D.paintBody(g2, this, false,
						ColorTheme.get().accentBlue);

				g2.setFont(new Font("SansSerif", Font.BOLD,
						LayoutTheme.get().fontSizeQueueCancelBtn));
				FontMetrics fm = g2.getFontMetrics();
				g2.setColor(ColorTheme.get().textPrimary);
				Button3D.drawCentered(g2, "OK", face.width(),
						(face.faceH() - fm.getHeight()) / 2 + fm.getAscent());
				g2.dispose();
			}
		};
		Button3D.configure(btn, new Dimension(200, 62));
		// The maximum is set to the preferred 200 by 62 so the vertical BoxLayout does not stretch
		// the button wider than that.
		btn.setMaximumSize(btn.getPreferredSize());
		btn.setName("CardPaymentConfirmationCard.okButton");
		// Clicking OK goes through the same guarded dismiss, which also stops the auto-dismiss
		// timer.
		btn.addActionListener(e -> dismiss());
		return btn;
	}

}
