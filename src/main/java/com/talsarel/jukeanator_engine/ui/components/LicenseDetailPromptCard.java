/*
 * Gathers one text value from two sources, an on-screen KeyboardPanel and a PhysicalKeyboardInput
 * hook, both feeding the same append and backspace methods that edit a shared StringBuilder and
 * refresh its label. Enter on the physical keyboard and the Save button both reach save, which
 * checks the trimmed text, sets a saving flag and calls LicenseService on a background task. It
 * then returns to the event thread either to finish or to re-enable Save and show the error. The
 * physical hook is installed in addNotify and uninstalled from removeNotify, dismiss and finish.
 */
package com.talsarel.jukeanator_engine.ui.components;

import com.talsarel.jukeanator_engine.domain.license.service.LicenseService;
import com.talsarel.jukeanator_engine.ui.security.SwingSecurityUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen prompt that collects a single registration detail (customer or
 * location name) on the on-screen keyboard, with input from an attached
 * physical keyboard accepted as well.
 *
 * "Save" hands the entered value to {@link LicenseService}; "Skip" closes the
 * card without saving. Either way {@code onDone} is run afterwards.
 */
public class LicenseDetailPromptCard extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(LicenseDetailPromptCard.class);

	/** Maximum number of characters accepted in the field. */
	private static final int MAX_LENGTH = 128;

	private final LicenseService licenseService;
	private final Detail detail;
	private final Runnable onDone;

	/** Which detail this instance collects; drives all of the on-screen copy. */
	public enum Detail {
		/**
		 * save passes this constant's text as the second argument of updateRegistrationDetails.
		 */
		CUSTOMER_NAME(
				"Customer Name",
				"NAME:",
				"The license server has no name for this customer. Please enter the "
						+ "business or owner name the jukebox is registered to.",
				"license.customer-name"),
		/**
		 * save passes this constant's text as the third argument of updateRegistrationDetails.
		 */
		LOCATION_NAME(
				"Location Name",
				"LOCATION:",
				"Please enter the name of the location where this jukebox is "
						+ "installed (for example, the bar or venue name).",
				"license.location-name");

		private final String title;
		private final String caption;
		private final String explanation;
		/**
		 * Used only in the success log message; the service call itself picks its argument slot
		 * from the enum constant.
		 */
		private final String property;

		Detail(String title, String caption, String explanation, String property) {
			this.title = title;
			this.caption = caption;
			this.explanation = explanation;
			this.property = property;
		}
	}

	/**
	 * Shared by both keyboards; append keeps it at MAX_LENGTH characters or fewer, and syncLabel
	 * mirrors it after every edit.
	 */
	private final StringBuilder value = new StringBuilder();
	private JLabel valueLabel;
	private JLabel messageLabel;
	private JButton saveButton;
	/**
	 * Set when a save is dispatched and cleared only on failure, so a second Save or Enter and any
	 * Skip are ignored while the call runs and after it succeeds.
	 */
	private boolean saving;
	private final PhysicalKeyboardInput physicalKeyboard;

	public LicenseDetailPromptCard(LicenseService licenseService, Detail detail, Runnable onDone) {
		this.licenseService = licenseService;
		this.detail = detail;
		this.onDone = onDone;

		setOpaque(false);
		setLayout(new BorderLayout());

		JPanel center = new JPanel(new GridBagLayout());
		center.setOpaque(false);
		center.add(buildFormPanel());
		add(center, BorderLayout.CENTER);

		add(new KeyboardPanel(new KeyboardPanel.KeyboardListener() {
			public void onCharacter(String ch) {
				append(ch);
			}

			public void onBackspace() {
				backspace();
			}

			public void onClear() {
				// Clear empties the buffer in place rather than going through backspace.
				value.setLength(0);
				syncLabel();
			}

			public void onSpace() {
				append(" ");
			}
		}), BorderLayout.SOUTH);

		// Physical keys reach the same edit methods as the on-screen keyboard, and Enter behaves
		// like pressing Save.
		physicalKeyboard = new PhysicalKeyboardInput(this, () -> true, new PhysicalKeyboardInput.Target() {
			public void type(String text) {
				append(text);
			}

			public void backspace() {
				// Qualified with the outer class because an unqualified backspace() here would
				// resolve to this Target method and call itself endlessly.
				LicenseDetailPromptCard.this.backspace();
			}

			public void enter() {
				save();
			}
		});
		// buildFormPanel has already created valueLabel, so this shows the placeholder space
		// before any input.
		syncLabel();
	}

	/**
	 * Releases this card's physical-keyboard hook without needing the
	 * containing hierarchy to remove it first.
	 */
	public void dismiss() {
		physicalKeyboard.uninstall();
	}

	/** Installs the physical-keyboard listener; pairs with {@link #removeNotify()}. */
	@Override
	public void addNotify() {
		super.addNotify();
		// Installed only after super.addNotify, once the card belongs to a displayable hierarchy.
		physicalKeyboard.install();
	}

	@Override
	public void removeNotify() {
		// The hook is removed before the component leaves the hierarchy so no key reaches a
		// detached card.
		physicalKeyboard.uninstall();
		super.removeNotify();
	}

	private JPanel buildFormPanel() {
		JPanel panel = new JPanel(new BorderLayout(0, 16)) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(ColorTheme.get().accentBlue);
				// The 1-pixel inset and the width and height minus 3 keep the antialiased stroke
				// inside the panel bounds.
				g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 16, 16);
				g2.dispose();
			}
		};
		panel.setBackground(ColorTheme.get().bgOverlayCard);
		panel.setOpaque(true);
		panel.setBorder(BorderFactory.createEmptyBorder(20, 32, 20, 32));
		// Works out to 875 by 374 pixels (700 × 1.25 and 340 × 1.1).
		panel.setPreferredSize(
				new Dimension(Math.round(700 * 1.25f),
						Math.round(340 * 1.1f)));

		JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
		header.setOpaque(false);

		JLabel title = new JLabel(detail.title, SwingConstants.CENTER);
		title.setForeground(ColorTheme.get().loginTitleColor);
		title.setFont(new Font("SansSerif", Font.BOLD, 26));
		header.add(title);

		// The HTML wrapper lets the long explanation wrap and centre; the text comes from the enum
		// constants.
		JLabel info = new JLabel(
				"<html><div style='text-align:center'>" + detail.explanation + "</div></html>",
				SwingConstants.CENTER);
		info.setForeground(ColorTheme.get().textSecondary);
		info.setFont(new Font("SansSerif", Font.PLAIN, 16));
		header.add(info);
		panel.add(header, BorderLayout.NORTH);

		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);

		JLabel caption = new JLabel(detail.caption);
		caption.setForeground(ColorTheme.get().textSecondary);
		caption.setFont(new Font("SansSerif", Font.BOLD, 16));
		caption.setPreferredSize(new Dimension(140, 48));
		caption.setHorizontalAlignment(SwingConstants.RIGHT);
		row.add(caption, BorderLayout.WEST);

		valueLabel = new JLabel(" ");
		valueLabel.setName("LicenseDetailPromptCard.field");
		valueLabel.setFont(new Font("SansSerif", Font.PLAIN, 22));
		valueLabel.setForeground(ColorTheme.get().textPrimary);
		valueLabel.setBackground(ColorTheme.get().bgFieldDark);
		valueLabel.setOpaque(true);
		valueLabel.setPreferredSize(new Dimension(100, 48));
		valueLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(2, 1, 1, 1, ColorTheme.get().accentBlue),
				BorderFactory.createEmptyBorder(8, 12, 8, 12)));
		row.add(valueLabel, BorderLayout.CENTER);

		/* The GridBagLayout wrapper keeps the row at its own preferred width
		 * instead of stretching it to the panel edge. */
		JPanel fieldWrap = new JPanel(new GridBagLayout());
		fieldWrap.setOpaque(false);
		// 770 by 48 pixels (700 × 1.1); the 48 matches the caption and field heights.
		row.setPreferredSize(new Dimension(Math.round(700 * 1.1f), 48));
		fieldWrap.add(row);
		panel.add(fieldWrap, BorderLayout.CENTER);

		messageLabel = new JLabel(" ", SwingConstants.CENTER);
		messageLabel.setName("LicenseDetailPromptCard.messageLabel");
		messageLabel.setForeground(ColorTheme.get().loginError);
		messageLabel.setFont(new Font("SansSerif", Font.BOLD, 14));

		saveButton = actionButton("Save", this::save);
		saveButton.setName("LicenseDetailPromptCard.saveButton");
		// Skip does nothing while saving is true, so a Skip cannot close the card while a save is
		// still running.
		JButton skipButton = actionButton("Skip", () -> { if (!saving) finish("skipped"); });
		skipButton.setName("LicenseDetailPromptCard.skipButton");

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 0));
		buttons.setOpaque(false);
		buttons.add(saveButton);
		buttons.add(skipButton);

		JPanel south = new JPanel(new BorderLayout(0, 8));
		south.setOpaque(false);
		south.add(messageLabel, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.CENTER);
		panel.add(south, BorderLayout.SOUTH);

		return panel;
	}

	private JButton actionButton(String text, Runnable action) {
		JButton button = new JButton(text) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// The background is drawn on a disposable copy of the graphics, and the label is
				// drawn afterwards through paintLabelShifted with the default painting. This is
				// needed because content-area filling is turned off below.
				ButtonFactory.paintNavButtonBackground(g2, this, getModel().isRollover());
				g2.dispose();
				ButtonFactory.paintLabelShifted(g, this, super::paintComponent);
			}
		};
		button.setFont(new Font("SansSerif", Font.BOLD, 18));
		button.setForeground(ColorTheme.get().textPrimary);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setFocusable(false);
		button.setRolloverEnabled(true);
		button.setOpaque(false);
		button.setPreferredSize(new Dimension(160, 52));
		button.setCursor(KioskCursors.hand());
		button.addActionListener(e -> action.run());
		return button;
	}

	private void save() {
		// Trimming makes whitespace-only input count as empty: "   " yields "Please enter the
		// customer name." for CUSTOMER_NAME.
		String text = value.toString().trim();
		if (saving) {
			return;
		}
		if (text.isEmpty()) {
			showError("Please enter the " + detail.title.toLowerCase() + ".");
			return;
		}

		saving = true;
		saveButton.setEnabled(false);
		// The service call runs off the event thread, and each outcome is posted back with
		// invokeLater because Swing state and the saving flag are only touched there.
		SwingSecurityUtil.runAsync(() -> {
			try {
				// Only the one detail this card collects is sent; the other two arguments are
				// null.
				if (detail == Detail.CUSTOMER_NAME) {
					licenseService.updateRegistrationDetails(null, text, null);
				} else {
					licenseService.updateRegistrationDetails(null, null, text);
				}

				SwingUtilities.invokeLater(() -> {
					log.info("{} saved as {}", detail.property, text);
					finish("saved");
				});
			} catch (RuntimeException ex) {
				// On failure, saving and the button are restored so the user can edit the value
				// and retry.
				SwingUtilities.invokeLater(() -> {
					saving = false;
					saveButton.setEnabled(true);
					showError("Could not save: " + ex.getMessage());
				});
			}
		});
	}

	private void finish(String reason) {
		log.info("{} prompt closed: {}", detail.title, reason);
		// Uninstalling before onDone runs stops the card from receiving keystrokes after it has
		// been closed.
		physicalKeyboard.uninstall();
		onDone.run();
	}

	private void append(String text) {
		// With 126 characters stored and "abc" typed, room is 2 and only "ab" is appended; at 128
		// nothing is added, but the label is still refreshed.
		int room = MAX_LENGTH - value.length();
		if (room > 0) {
			value.append(text, 0, Math.min(room, text.length()));
		}
		syncLabel();
	}

	private void backspace() {
		// Backspace on an empty buffer leaves it unchanged and only refreshes the label.
		if (value.length() > 0) {
			value.deleteCharAt(value.length() - 1);
		}
		syncLabel();
	}

	private void syncLabel() {
		/* A single space keeps the row at full height when empty, so it does not
		 * visibly collapse before the first character is typed. */
		valueLabel.setText(value.length() == 0 ? " " : value.toString());
	}

	private void showError(String text) {
		// The ampersand is escaped first so the entities produced for < and > are not escaped
		// again; this makes exception text show literally inside the HTML label.
		messageLabel.setText(
				"<html><div style='text-align:center'>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</div></html>");
	}
}
