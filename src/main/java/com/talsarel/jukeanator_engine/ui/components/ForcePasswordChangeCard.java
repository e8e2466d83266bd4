/*
 * Shows a fixed-size card that makes the admin pick a new password before continuing. Two separate
 * buffers hold the new password and its confirmation, and only the active one receives typed
 * characters. The password fields are read-only views that syncLabels refreshes from those
 * buffers. A one-second Swing timer counts down from 120, and physical-keyboard input, field taps,
 * peeks and submits reset it to full. Submit, cancel and timeout each stop the timer, conceal both
 * fields and uninstall the physical keyboard before their callback runs.
 */
package com.talsarel.jukeanator_engine.ui.components;

import com.talsarel.jukeanator_engine.domain.songlibrary.dto.ChangeAdminPasswordRequest;
import com.talsarel.jukeanator_engine.domain.songlibrary.service.SongLibraryService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Card shown when the administrator is still using the default password. It collects a
 * new password and its confirmation from the on-screen {@link KeyboardPanel} or the
 * physical keyboard ({@link PhysicalKeyboardInput}, installed while the card is shown via
 * {@link #addNotify} / {@link #removeNotify}) and submits it through
 * {@link SongLibraryService#changeAdminPassword}.
 *
 * <p>On success it fires {@code onSuccess}. Cancel or the countdown running out fires
 * {@code onDismiss}.
 */
public class ForcePasswordChangeCard extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Validation requires exactly this length, so the policy text and the length error message
	 * both quote it.
	 */
	private static final int REQUIRED_LENGTH = 8;

	/**
	 * Selects which buffer receives input and which field gets the highlighted top border.
	 */
	private enum ActiveField {
		NEW_PASSWORD,
		CONFIRM_PASSWORD
	}

	private final KeyboardPanel keyboardPanel;
	private final JLabel timeoutLabel = new JLabel();
	/**
	 * The maximum of 120 matches the countdown start, so the bar empties as the seconds run out.
	 */
	private final JProgressBar timeoutBar = new JProgressBar(0, 120);

	private final SongLibraryService songLibraryService;
	private final String accountName;
	private final Runnable onSuccess;
	private final Runnable onDismiss;

	/**
	 * Starts on NEW_PASSWORD, which matches the blue border buildFieldRow gives the first field.
	 */
	private ActiveField activeField = ActiveField.NEW_PASSWORD;
	/**
	 * Both buffers are the single source of the entered text, and the fields only ever receive
	 * copies through syncLabels.
	 */
	private final StringBuilder newPasswordBuffer = new StringBuilder();
	private final StringBuilder confirmPasswordBuffer = new StringBuilder();

	private PeekPasswordField newPasswordField;
	private PeekPasswordField confirmPasswordField;
	private JLabel errorLabel;
	/**
	 * Counts down once per timer tick, and when it reaches 0 after 120 ticks with no reset, cancel
	 * runs.
	 */
	private int secondsRemaining = 120;
	private Timer countdownTimer;

	private final PhysicalKeyboardInput physicalKeyboard;

	public ForcePasswordChangeCard(SongLibraryService songLibraryService, String accountName,
								   Runnable onSuccess, Runnable onDismiss) {
		this.songLibraryService = songLibraryService;
		this.accountName = accountName;
		this.onSuccess = onSuccess;
		this.onDismiss = onDismiss;

		setOpaque(false);
		// Created before the fields exist, so its target goes through syncLabels and
		// refreshFieldBorders, which both check the fields for null. The last argument is true
		// only for Escape key events.
		physicalKeyboard = new PhysicalKeyboardInput(
				this,
				() -> true,
				new PhysicalKeyboardInput.Target() {
					@Override public void type(String text) {
						activeBuffer().append(text);
						syncLabels();
						resetTimeout();
					}
					@Override public void backspace() {
						StringBuilder buf = activeBuffer();
						if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
						syncLabels();
						resetTimeout();
					}
					@Override public void enter() { attemptSubmit(); }
					// With two fields the toggle ignores the sign of delta, so -1 and +1 both
					// switch to the other field.
					@Override public void moveField(int delta) {
						activeField = (activeField == ActiveField.NEW_PASSWORD)
								? ActiveField.CONFIRM_PASSWORD
								: ActiveField.NEW_PASSWORD;
						refreshFieldBorders();
						resetTimeout();
					}
				},
				e -> e.getKeyCode() == KeyEvent.VK_ESCAPE
		);

		setLayout(new BorderLayout());

		JPanel center = new JPanel(new GridBagLayout());
		center.setOpaque(false);
		// A GridBagLayout with one default-constrained child keeps the card at its preferred size,
		// centered in the space.
		center.add(buildCredentialPanel());
		add(center, BorderLayout.CENTER);

		// Unlike the physical-keyboard target, these handlers edit the buffer and refresh the
		// fields without resetting the countdown.
		keyboardPanel = new KeyboardPanel(new KeyboardPanel.KeyboardListener() {
			@Override public void onCharacter(String ch) { activeBuffer().append(ch); syncLabels(); }
			@Override public void onBackspace() {
				StringBuilder buf = activeBuffer();
				if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
				syncLabels();
			}
			@Override public void onClear() { activeBuffer().setLength(0); syncLabels(); }
			@Override public void onSpace() { activeBuffer().append(' '); syncLabels(); }
		});
		add(keyboardPanel, BorderLayout.SOUTH);

		// javax.swing.Timer fires on the event dispatch thread, so the tick touches the labels and
		// state on the same thread as the input handlers.
		countdownTimer = new Timer(1000, e -> {
			secondsRemaining--;
			updateTimeout();
			if (secondsRemaining <= 0) {
				cancel();
			}
		});
		countdownTimer.start();
	}

	/**
	 * Performs the same teardown as cancel but never runs onDismiss, so a caller can close the
	 * card without triggering the dismiss callback.
	 */
	public void dismiss() {
		countdownTimer.stop();
		hidePasswords();
		physicalKeyboard.uninstall();
	}

	@Override
	public void addNotify() {
		// The keyboard hook is installed only once the card is part of a displayable hierarchy,
		// and removeNotify uninstalls it before the peer goes away.
		super.addNotify();
		physicalKeyboard.install();
	}

	@Override
	public void removeNotify() {
		physicalKeyboard.uninstall();
		super.removeNotify();
	}

	private void cancel() {
		countdownTimer.stop();
		hidePasswords();
		physicalKeyboard.uninstall();
		onDismiss.run();
	}

	/**
	 * Restores the full 120 seconds but neither starts nor stops the timer.
	 */
	private void resetTimeout() {
		secondsRemaining = 120;
		updateTimeout();
	}

	/**
	 * After a cancel or submit has stopped the timer and uninstalled the physical keyboard, this
	 * restarts the timer with a full 120 seconds when the card is shown again, and reinstalls the
	 * keyboard while the card is still in a displayable hierarchy (addNotify does it otherwise).
	 */
	public void onShown() {
		secondsRemaining = 120;
		updateTimeout();
		if (!countdownTimer.isRunning()) {
			countdownTimer.start();
		}
		if (isDisplayable()) {
			physicalKeyboard.install();
		}
	}

	// ── Credential card ──────────────────────────────────────────────────────

	private JPanel buildCredentialPanel() {
		JPanel panel = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(ColorTheme.get().accentBlue);
				g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 16, 16);
				g2.dispose();
			}
		};
		// Fixed size of 700 by 380 pixels, with the rounded accent outline drawn inside it by
		// paintComponent.
		panel.setPreferredSize(new Dimension(700, 340 + 40));
		panel.setBackground(ColorTheme.get().bgOverlayCard);
		panel.setOpaque(true);
		panel.setBorder(BorderFactory.createEmptyBorder(24, 32, 20, 32));

		// Header: title + short policy note.
		JLabel title = new JLabel("Change Password", SwingConstants.CENTER);
		title.setForeground(ColorTheme.get().loginTitleColor);
		title.setFont(new Font("SansSerif", Font.BOLD, 26));
		title.setBorder(new EmptyBorder(0, 0, 8, 0));

		JLabel policy = new JLabel(
				"<html><div style='text-align:center'>You are using the default password. "
				+ "Choose a new password that is exactly " + REQUIRED_LENGTH
				+ " characters long and is not the default.</div></html>",
				SwingConstants.CENTER);
		policy.setForeground(ColorTheme.get().textSecondary);
		policy.setFont(new Font("SansSerif", Font.PLAIN, 14));
		policy.setBorder(new EmptyBorder(0, 0, 16, 0));

		JPanel titleArea = new JPanel(new BorderLayout());
		titleArea.setOpaque(false);
		titleArea.add(title, BorderLayout.NORTH);
		titleArea.add(policy, BorderLayout.CENTER);
		panel.add(titleArea, BorderLayout.NORTH);

		JPanel body = new JPanel(new BorderLayout(0, 12));
		body.setOpaque(false);
		body.add(buildFieldsPanel(), BorderLayout.CENTER);
		body.add(buildButtonRow(), BorderLayout.SOUTH);
		panel.add(body, BorderLayout.CENTER);

		panel.add(buildTimeoutStrip(), BorderLayout.SOUTH);
		return panel;
	}

	private JPanel buildFieldsPanel() {
		JPanel fields = new JPanel(new GridLayout(2, 1, 0, 10));
		fields.setOpaque(false);
		fields.add(buildFieldRow("NEW PASSWORD:", ActiveField.NEW_PASSWORD));
		fields.add(buildFieldRow("CONFIRM PASSWORD:", ActiveField.CONFIRM_PASSWORD));
		return fields;
	}

	/**
	 * buildPasswordField also stores the field in newPasswordField or confirmPasswordField, which
	 * syncLabels, refreshFieldBorders and hidePasswords depend on.
	 */
	private JPanel buildFieldRow(String labelText, ActiveField fieldId) {
		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);

		JLabel caption = new JLabel(labelText);
		caption.setForeground(ColorTheme.get().textSecondary);
		caption.setFont(new Font("SansSerif", Font.BOLD, 16));
		caption.setPreferredSize(new Dimension(140, 48));
		caption.setHorizontalAlignment(SwingConstants.RIGHT);

		PeekPasswordField field = buildPasswordField(fieldId);
		field.setFont(new Font("SansSerif", Font.PLAIN, 22));
		field.setForeground(ColorTheme.get().textPrimary);
		field.setBackground(ColorTheme.get().bgFieldDark);
		field.setOpaque(true);
		// This border must stay identical to the one refreshFieldBorders rebuilds, or the look
		// will change the first time the active field switches.
		field.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(2, 1, 1, 1,
						fieldId == ActiveField.NEW_PASSWORD ? ColorTheme.get().accentBlue : ColorTheme.get().textPrimary),
				BorderFactory.createEmptyBorder(8, 12, 8, 12)));
		field.setPreferredSize(new Dimension(100, 48));
		field.setCursor(KioskCursors.text());
		field.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Act only on a genuine short tap, not a scroll/drag.
				if (!TouchInput.isTap(e)) return;
				activeField = fieldId;
				refreshFieldBorders();
				resetTimeout();
			}
		});
		// Stable names so the fields can be looked up by name.
		if (fieldId == ActiveField.NEW_PASSWORD) {
			field.setName("ForcePasswordChangeCard.newPasswordField");
		} else {
			field.setName("ForcePasswordChangeCard.confirmPasswordField");
		}

		row.add(caption, BorderLayout.WEST);
		row.add(field, BorderLayout.CENTER);
		return row;
	}

	private PeekPasswordField buildPasswordField(ActiveField fieldId) {
		PeekPasswordField field = new PeekPasswordField();
		// The field is neither editable nor focusable, so its text changes only through syncLabels
		// from the buffers.
		field.setEditable(false);
		field.setFocusable(false);
		field.setOnPeekPressed(this::resetTimeout);
		if (fieldId == ActiveField.NEW_PASSWORD) {
			newPasswordField = field;
		} else {
			confirmPasswordField = field;
		}
		return field;
	}

	/**
	 * The null checks let this run safely before buildCredentialPanel has created the fields.
	 */
	private void hidePasswords() {
		if (newPasswordField != null) {
			newPasswordField.conceal();
		}
		if (confirmPasswordField != null) {
			confirmPasswordField.conceal();
		}
	}

	/** Error feedback above a row of Submit + Cancel. */
	private JPanel buildButtonRow() {
		// A single space instead of an empty string keeps one line of height reserved, so the
		// buttons don't shift when an error appears.
		errorLabel = new JLabel(" ", SwingConstants.CENTER);
		errorLabel.setName("ForcePasswordChangeCard.errorLabel");
		errorLabel.setForeground(ColorTheme.get().loginError);
		errorLabel.setFont(new Font("SansSerif", Font.BOLD, 14));

		// Stable names so the buttons can be looked up by name.
		JButton submitBtn = createActionButton("Submit", this::attemptSubmit);
		submitBtn.setName("ForcePasswordChangeCard.submitButton");
		JButton cancelBtn = createActionButton("Cancel", this::cancel);
		cancelBtn.setName("ForcePasswordChangeCard.cancelButton");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
		buttons.setOpaque(false);
		buttons.add(submitBtn);
		buttons.add(cancelBtn);

		JPanel row = new JPanel(new BorderLayout(0, 6));
		row.setOpaque(false);
		row.add(errorLabel, BorderLayout.NORTH);
		row.add(buttons, BorderLayout.CENTER);
		return row;
	}

	private JPanel buildTimeoutStrip() {
		JPanel strip = new JPanel(new BorderLayout(8, 0));
		strip.setOpaque(false);
		strip.setBorder(new EmptyBorder(10, 0, 0, 0));

		timeoutBar.setValue(120);
		timeoutBar.setForeground(ColorTheme.get().accentBlue);
		timeoutBar.setOpaque(false);
		timeoutBar.setBorderPainted(false);
		timeoutBar.setStringPainted(false);

		timeoutLabel.setName("ForcePasswordChangeCard.timeoutLabel");
		timeoutLabel.setForeground(ColorTheme.get().textSecondary);
		timeoutLabel.setFont(new Font("SansSerif", Font.PLAIN, 13));
		updateTimeout();

		strip.add(timeoutBar, BorderLayout.CENTER);
		strip.add(timeoutLabel, BorderLayout.EAST);
		return strip;
	}

	private JButton createActionButton(String text, Runnable action) {
		// The instance initializer attaches the hover listener, and the hovered flag selects the
		// background variant painted by ButtonFactory.
		JButton button = new JButton(text) {
			private static final long serialVersionUID = 1L;
			private boolean hovered = false;
			{
				addMouseListener(new MouseAdapter() {
					@Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
					@Override public void mouseExited(MouseEvent e)  { hovered = false; repaint(); }
				});
			}
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				ButtonFactory.paintNavButtonBackground(g2, this, hovered);
				g2.dispose();
				ButtonFactory.paintLabelShifted(g, this, super::paintComponent);
			}
		};
		button.setFont(new Font("SansSerif", Font.BOLD, 18));
		button.setForeground(ColorTheme.get().textPrimary);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		// Not focusable, like the password fields, so the button acts only through its action
		// listener when clicked.
		button.setFocusable(false);
		button.setOpaque(false);
		button.setPreferredSize(new Dimension(160, 52));
		button.setCursor(KioskCursors.hand());
		button.addActionListener(e -> action.run());
		return button;
	}

	// ── Validation & submit ──────────────────────────────────────────────────

	private void attemptSubmit() {
		// Resetting first means a rejected attempt still leaves the user the full 120 seconds to
		// correct it.
		resetTimeout();
		String newPassword = newPasswordBuffer.toString();
		String confirmPassword = confirmPasswordBuffer.toString();

		String validationError = validate(newPassword, confirmPassword);
		if (validationError != null) {
			errorLabel.setText(validationError);
			return;
		}

		try {
			// Boolean.TRUE.equals treats a null result the same as false, so both show the retry
			// message without an unboxing failure.
			Boolean result = songLibraryService.changeAdminPassword(new ChangeAdminPasswordRequest(accountName, newPassword));
			if (Boolean.TRUE.equals(result)) {
				// The teardown runs before onSuccess, so the timer cannot fire cancel and
				// onDismiss after a successful change.
				countdownTimer.stop();
				hidePasswords();
				physicalKeyboard.uninstall();
				onSuccess.run();
			} else {
				errorLabel.setText("Could not change password. Please try again.");
			}
		} catch (Exception ex) {
			errorLabel.setText("Could not change password. Please try again.");
		}
	}

	/**
	 * The checks run in a fixed order and the first failure wins. For example, "abc"/"abc" fails
	 * on length before the match check, and "abcdefgh"/"abcdefgx" passes the length check but
	 * fails the match. A value such as "Password" also has 8 characters but is rejected by the
	 * case-insensitive comparison, while "abcd1234"/"abcd1234" passes every check and returns
	 * null.
	 */
	private String validate(String newPassword, String confirmPassword) {
		if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
			return "Enter and confirm the new password.";
		}
		if (newPassword.length() != REQUIRED_LENGTH) {
			return "Password must be exactly " + REQUIRED_LENGTH + " characters long.";
		}
		if (!newPassword.equals(confirmPassword)) {
			return "Passwords do not match.";
		}
		if (newPassword.equalsIgnoreCase("PASSWORD")) {
			return "Choose a password other than the default.";
		}
		return null;
	}

	private StringBuilder activeBuffer() {
		return (activeField == ActiveField.NEW_PASSWORD) ? newPasswordBuffer : confirmPasswordBuffer;
	}

	/**
	 * Both fields are rewritten from their buffers, so it doesn't matter which buffer was just
	 * edited.
	 */
	private void syncLabels() {
		if (newPasswordField != null) newPasswordField.setText(newPasswordBuffer.toString());
		if (confirmPasswordField != null) confirmPasswordField.setText(confirmPasswordBuffer.toString());
	}

	/**
	 * Rebuilds both borders on every call, giving the active field the blue 2-pixel top edge and
	 * the other field the primary text color.
	 */
	private void refreshFieldBorders() {
		if (newPasswordField != null) {
			Color border = (activeField == ActiveField.NEW_PASSWORD) ? ColorTheme.get().accentBlue : ColorTheme.get().textPrimary;
			newPasswordField.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(2, 1, 1, 1, border),
					BorderFactory.createEmptyBorder(8, 12, 8, 12)));
		}
		if (confirmPasswordField != null) {
			Color border = (activeField == ActiveField.CONFIRM_PASSWORD) ? ColorTheme.get().accentBlue : ColorTheme.get().textPrimary;
			confirmPasswordField.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(2, 1, 1, 1, border),
					BorderFactory.createEmptyBorder(8, 12, 8, 12)));
		}
	}

	/**
	 * Shared by the timer tick, the resets and buildTimeoutStrip, so the bar and the label always
	 * show the same number of seconds.
	 */
	private void updateTimeout() {
		timeoutBar.setValue(secondsRemaining);
		timeoutLabel.setText("Closes in " + secondsRemaining + "s");
	}
}
