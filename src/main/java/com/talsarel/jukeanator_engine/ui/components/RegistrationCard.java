package com.talsarel.jukeanator_engine.ui.components;

import com.talsarel.jukeanator_engine.domain.license.model.LicenseStatus;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseException;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseService;
import com.talsarel.jukeanator_engine.ui.security.SwingSecurityUtil;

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
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JukeANator Registration screen.
 * <p>
 * While JukeANator is a TRIAL, the form is shown with EMAIL PASSCODE LOCATION
 * rows (driven by the on-screen keyboard below them). The operator can register,
 * import a license file (<code>*.ctl</code>), or continue in trial mode. Once
 * JukeANator is registered, the Registration screen instead shows an EMAIL
 * LOCATION form so the operator can change the license's registered email
 * address or location, plus a Save button that updates the registration
 * details through the {@link LicenseService}.
 */
public class RegistrationCard extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(RegistrationCard.class);

	/** Max typed characters per field. */
	private static final int MAX_FIELD_LENGTH = 128;

	/** The form fields, in Tab order (EMAIL, PASSCODE, LOCATION). */
	private enum Field {
		EMAIL,
		PASSCODE,
		LOCATION
	}

	private final LicenseService licenseService;
	private final Runnable onDone;
	/**
	 * True when the card shows the EMAIL LOCATION "registration details" form
	 * (an already registered license) instead of the EMAIL PASSCODE LOCATION
	 * registration form.
	 */
	private final boolean detailsOnly;

	private final StringBuilder email = new StringBuilder();
	private final StringBuilder passcode = new StringBuilder();
	private final StringBuilder location = new StringBuilder();
	private Field activeField = Field.EMAIL;

	private JLabel emailLabel;
	private PeekPasswordField passcodeField;
	private JLabel locationLabel;
	private JLabel messageLabel;
	private JButton submitButton;

	private final JPanel center = new JPanel(new GridBagLayout());
	private JPanel formPanel;

	/**
	 * Physical keyboard bridge; active only while the form (not the file
	 * chooser) is on screen.
	 */
	private final PhysicalKeyboardInput physicalKeyboard = new PhysicalKeyboardInput(this,
			() -> formPanel != null && formPanel.getParent() == center, new PhysicalKeyboardInput.Target() {
		@Override
		public void type(String text) {
			append(text);
		}

		@Override
		public void backspace() {
			RegistrationCard.this.backspace();
		}

		@Override
		public void enter() {
			// Enter from a physical key obeys the same disabled state as the button, so a second
			// submit cannot start while one is running.
			if (submitButton.isEnabled()) {
				submit();
			}
		}

		@Override
		public void moveField(int delta) {
			RegistrationCard.this.moveField(delta);
		}
	});

	/**
	 * @param licenseService the {@link LicenseService} to register with
	 * @param initialEmail the email address used to fill the EMAIL row, or null
	 * @param initialLocation the location used to fill the LOCATION row, or null
	 * @param onDone run when the operator closes the screen
	 */
	public RegistrationCard(LicenseService licenseService, String initialEmail, String initialLocation,
			Runnable onDone) {
		this.licenseService = licenseService;
		this.onDone = onDone;
		LicenseStatus status = licenseService.getStatus();
		// A registered (non-trial) license gets the details-only form, which has no passcode row
		// and no Import button, so passcodeField stays null on that path.
		this.detailsOnly = !status.isTrial();

		if (initialEmail != null) {
			email.append(initialEmail);
		}
		if (initialLocation != null) {
			location.append(initialLocation);
		}

		setOpaque(false);
		setLayout(new BorderLayout());

		center.setOpaque(false);
		// The form is built before the keyboard panel and before syncLabels runs, because
		// syncLabels writes into emailLabel and locationLabel, which buildFormPanel creates.
		formPanel = buildFormPanel(status);
		center.add(formPanel);
		add(center, BorderLayout.CENTER);

		KeyboardPanel keyboard = new KeyboardPanel(new KeyboardPanel.KeyboardListener() {
			@Override
			public void onCharacter(String ch) {
				append(ch);
			}

			@Override
			public void onBackspace() {
				backspace();
			}

			@Override
			public void onClear() {
				// Clear empties only the active field; the other fields keep their text.
				activeBuffer().setLength(0);
				syncLabels();
			}

			@Override
			public void onSpace() {
				append(" ");
			}
		});
		add(keyboard, BorderLayout.SOUTH);

		syncLabels();
	}

	/**
	 * Removes the physical keyboard listener. Callers should invoke this when
	 * the card leaves the application, because
	 * {@link java.awt.Component#removeNotify()} only runs when the component was
	 * once part of a displayable hierarchy.
	 */
	public void dismiss() {
		physicalKeyboard.uninstall();
	}

	@Override
	public void addNotify() {
		// The physical keyboard listener is installed only once the card is displayable and
		// removed again on removeNotify, so it never outlives the on-screen card.
		super.addNotify();
		physicalKeyboard.install();
	}

	@Override
	public void removeNotify() {
		physicalKeyboard.uninstall();
		super.removeNotify();
	}

	/** Builds the opaque, rounded form panel holding the fields and buttons. */
	private JPanel buildFormPanel(LicenseStatus status) {
		JPanel panel = new JPanel(new BorderLayout(0, 12)) {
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
		panel.setBackground(ColorTheme.get().bgOverlayCard);
		panel.setOpaque(true);
		panel.setBorder(BorderFactory.createEmptyBorder(20, 32, 20, 32));
		// Sizes are scaled from a 700 x 340 base: 875 wide, and 527 tall for the details form or
		// 629 tall for the three-row trial form.
		panel.setPreferredSize(new Dimension(Math.round(700 * 1.25f),
				Math.round(detailsOnly ? 340 * 1.55f : 340 * 1.85f)));

		JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
		header.setOpaque(false);
		JLabel title = new JLabel(detailsOnly ? "Registration Details" : "Register JukeANator",
				SwingConstants.CENTER);
		title.setForeground(ColorTheme.get().loginTitleColor);
		title.setFont(new Font("SansSerif", Font.BOLD, 26));
		header.add(title);
		header.add(infoLabel(detailsOnly
				? "Your subscription needs your registered email address and location."
				: "Enter the email address and passcode you registered with, or import your license file. "
						+ "Unlicensed, the bill acceptor and card reader stay disabled."));
		header.add(machineIdRow(status.machineId()));
		panel.add(header, BorderLayout.NORTH);

		JPanel fields = new JPanel(new GridLayout(0, 1, 0, 8));
		fields.setOpaque(false);
		// A trial install captures a passcode too; an already registered install
		// only edits the email address and location.
		emailLabel = fieldRow(fields, "EMAIL:", Field.EMAIL, "RegistrationCard.emailField", new JLabel(" "));
		if (!detailsOnly) {
			passcodeField = fieldRow(fields, "PASSCODE:", Field.PASSCODE, "RegistrationCard.passcodeField",
					buildPasscodeField());
		}
		locationLabel = fieldRow(fields, "LOCATION:", Field.LOCATION,
				"RegistrationCard.locationField", new JLabel(" "));
		panel.add(fields, BorderLayout.CENTER);

		messageLabel = new JLabel(" ", SwingConstants.CENTER);
		messageLabel.setName("RegistrationCard.messageLabel");
		messageLabel.setForeground(ColorTheme.get().loginError);
		messageLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
		// A status message from the license service is shown as soon as the card opens, so the
		// operator sees why registration was requested.
		if (status.message() != null) {
			showMessage(status.message(), status.warning());
		}

		submitButton = actionButton(detailsOnly ? "Save" : "Register", this::submit);
		submitButton.setName("RegistrationCard.submitButton");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 0));
		buttons.setOpaque(false);
		buttons.add(submitButton);
		// A trial install can also load a license file; a registered
		// install only changes the email address and location (Save).
		if (!detailsOnly) {
			JButton importButton = actionButton("Import File", this::showFileChooser);
			importButton.setName("RegistrationCard.importButton");
			buttons.add(importButton);
		}
		JButton tryButton = actionButton(detailsOnly ? "Later" : "Try",
				() -> finish(detailsOnly ? "operator chose Later" : "operator chose Try"));
		tryButton.setName("RegistrationCard.tryButton");
		buttons.add(tryButton);

		JPanel south = new JPanel(new BorderLayout(0, 8));
		south.setOpaque(false);
		south.add(messageLabel, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.CENTER);
		panel.add(south, BorderLayout.SOUTH);
		return panel;
	}

	/** Small centered informational label. */
	private JLabel infoLabel(String text) {
		JLabel label = new JLabel("<html><div style='text-align:center'>" + escape(text) + "</div></html>",
				SwingConstants.CENTER);
		label.setForeground(ColorTheme.get().textSecondary);
		label.setFont(new Font("SansSerif", Font.PLAIN, 16));
		return label;
	}

	/** Row showing the serial number with a Copy button that targets the clipboard. */
	private JPanel machineIdRow(String machineId) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
		row.setOpaque(false);
		JLabel label = new JLabel("Serial Number: " + (machineId == null ? "(unknown)" : machineId));
		label.setForeground(ColorTheme.get().textPrimary);
		label.setFont(new Font("Monospaced", Font.BOLD, 16));
		row.add(label);
		if (machineId != null) {
			JButton copy = actionButton("Copy", () -> {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(machineId), null);
				showMessage("Serial number copied to the clipboard.", true);
			});
			// 80 x 34, about two thirds of a normal 160 x 52 action button, so it fits beside the
			// serial number line.
			copy.setPreferredSize(new Dimension(160 / 2, 52 * 2 / 3));
			row.add(copy);
		}
		return row;
	}

	/** Adds a caption + input row to the fields panel; returns the input. */
	private <T extends JComponent> T fieldRow(JPanel parent, String caption, Field field, String name, T value) {
		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);
		JLabel captionLabel = new JLabel(caption);
		captionLabel.setForeground(ColorTheme.get().textSecondary);
		captionLabel.setFont(new Font("SansSerif", Font.BOLD, 16));
		captionLabel.setPreferredSize(new Dimension(140, 48));
		captionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		value.setName(name);
		value.setFont(new Font("SansSerif", Font.PLAIN, 22));
		value.setForeground(ColorTheme.get().textPrimary);
		value.setBackground(ColorTheme.get().bgFieldDark);
		value.setOpaque(true);
		value.setPreferredSize(new Dimension(100, 48));
		value.setCursor(KioskCursors.text());
		// Tapping a row makes it the field the on-screen keyboard (and physical
		// keys) type into.
		value.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Drags and scroll gestures are ignored, so only a real tap changes the field the
				// keyboard types into.
				if (!TouchInput.isTap(e)) {
					return;
				}
				activeField = field;
				syncLabels();
			}
		});
		row.add(captionLabel, BorderLayout.WEST);
		row.add(value, BorderLayout.CENTER);
		parent.add(row);
		return value;
	}

	/**
	 * Builds the PASSCODE field. It is read-only and not focusable; its text is
	 * filled from the typed passcode.
	 */
	private static PeekPasswordField buildPasscodeField() {
		PeekPasswordField field = new PeekPasswordField();
		// The passcode is held only in the passcode buffer; the field just shows it, and it is not
		// focusable, so typing reaches this card's keyboard handling and not the field.
		field.setEditable(false);
		field.setFocusable(false);
		return field;
	}

	/** A nav-styled button that runs the given action when clicked. */
	private JButton actionButton(String text, Runnable action) {
		JButton button = new JButton(text) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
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

	/** Validates the fields and submits them to the license service off the EDT. */
	private void submit() {
		final String emailAddress = email.toString().trim();
		// The passcode is not trimmed, unlike email and location, so leading or trailing spaces
		// count as part of it.
		final String accessKey = passcode.toString();
		final String locationText = location.toString().trim();
		// An empty location is allowed; only the email, and the passcode on a trial install, are
		// required.
		if (emailAddress.isEmpty() || (!detailsOnly && accessKey.isEmpty())) {
			showMessage(detailsOnly
					? "Please enter your registered email address."
					: "Please enter your registered email address and passcode.", false);
			return;
		}
		// Disabled until the async call reports back; every path below re-enables it on the EDT.
		submitButton.setEnabled(false);
		showMessage(detailsOnly ? "Saving..." : "Contacting the license server...", true);
		SwingSecurityUtil.runAsync(() -> {
			try {
				// On the details path the middle argument is passed as null, so no passcode is
				// sent when only the email and location change.
				LicenseStatus status = detailsOnly
						? licenseService.updateRegistrationDetails(emailAddress, null, locationText)
						: licenseService.provision(emailAddress, accessKey, locationText);
				SwingUtilities.invokeLater(() -> afterOperation(status));
			} catch (LicenseException ex) {
				SwingUtilities.invokeLater(() -> {
					submitButton.setEnabled(true);
					showMessage(ex.getMessage(), false);
				});
			} catch (RuntimeException ex) {
				SwingUtilities.invokeLater(() -> {
					submitButton.setEnabled(true);
					showMessage("Registration failed: " + ex.getMessage(), false);
				});
			}
		});
	}

	/** Reports the outcome of a provisioning call; the card stays open. */
	private void afterOperation(LicenseStatus status) {
		// A success also leaves the card open; the operator closes it with Try or Later.
		submitButton.setEnabled(true);
		if (!status.isTrial() && !status.registrationNeeded()) {
			log.info("Registration screen: licensed ({})", status.describe());
			showMessage("Licensed: " + status.describe() + ". Click "
					+ (detailsOnly ? "Later" : "Try") + " to start the jukebox.", true);
		} else {
			showMessage(status.message() != null ? status.message() : "The license could not be activated.",
					status.warning());
		}
	}

	/** Swaps the form for a JFileChooser filtered to *.ctl files. */
	private void showFileChooser() {
		JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.home")));
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileFilter(new FileNameExtensionFilter("JukeANator license (*.ctl)", "ctl", "CTL"));
		chooser.setAcceptAllFileFilterUsed(false);
		// Same size as the form it replaces.
		chooser.setPreferredSize(formPanel.getPreferredSize());
		chooser.addActionListener(e -> {
			// The selection is read before showForm swaps the chooser out; the form comes back for
			// both Open and Cancel.
			File selected = chooser.getSelectedFile();
			showForm();
			if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) && selected != null) {
				showMessage("Installing " + selected.getName() + "...", true);
				// Any email address or location typed before importing is saved
				// as registration details after the import.
				final String typedEmail = email.toString().trim();
				final String typedLocation = location.toString().trim();
				SwingSecurityUtil.runAsync(() -> {
					try {
						LicenseStatus imported = licenseService.importLicenseFile(selected.toPath());
						// If both typed values are empty, the imported status is reported as is;
						// otherwise the details update runs after the import and its result is
						// reported instead.
						LicenseStatus status = typedEmail.isEmpty() && typedLocation.isEmpty()
								? imported
								: licenseService.updateRegistrationDetails(typedEmail, null, typedLocation);
						SwingUtilities.invokeLater(() -> afterOperation(status));
					} catch (RuntimeException ex) {
						SwingUtilities.invokeLater(() -> showMessage(ex.getMessage(), false));
					}
				});
			}
		});
		center.removeAll();
		center.add(chooser);
		center.revalidate();
		center.repaint();
		// Focus is requested on a later EDT pass, after the revalidate has laid out the chooser.
		SwingUtilities.invokeLater(chooser::requestFocusInWindow);
	}

	/** Returns from the file chooser to the form fields with their current data. */
	private void showForm() {
		center.removeAll();
		center.add(formPanel);
		center.revalidate();
		center.repaint();
	}

	/** Closes the card and runs the completion callback. */
	private void finish(String reason) {
		log.info("Registration screen closed: {}", reason);
		// The passcode is concealed before the card leaves the screen.
		if (passcodeField != null) {
			passcodeField.conceal();
		}
		physicalKeyboard.uninstall();
		onDone.run();
	}

	// ----------------- focused-field editing (keyboard) -----------------
	// The keypad below types into whichever field is "active"; tapping a row
	// moves the active field.

	/** Moves the active field by {@code delta} ("the next field", in Tab order). */
	private void moveField(int delta) {
		// The details form has no PASSCODE row, so Tab cycles only EMAIL and LOCATION there.
		Field[] order = detailsOnly ? new Field[]{Field.EMAIL, Field.LOCATION} : Field.values();
		// If the active field is not in the order, the search starts from index 0.
		int index = 0;
		for (int i = 0; i < order.length; i++) {
			if (order[i] == activeField) {
				index = i;
			}
		}
		// floorMod wraps both ways: from EMAIL with delta -1 on the three-field form, (0 - 1) mod
		// 3 = 2 gives LOCATION.
		activeField = order[Math.floorMod(index + delta, order.length)];
		syncLabels();
	}

	/** The text the focused field is currently capturing. */
	private StringBuilder activeBuffer() {
		return switch (activeField) {
			case EMAIL -> email;
			case PASSCODE -> passcode;
			case LOCATION -> location;
		};
	}

	/** Appends text at the focused field, respecting the max field length. */
	private void append(String text) {
		StringBuilder buf = activeBuffer();
		// Text past 128 characters is cut off silently: with 126 typed, appending "abc" adds only
		// "ab".
		int room = MAX_FIELD_LENGTH - buf.length();
		if (room > 0) {
			buf.append(text, 0, Math.min(room, text.length()));
		}
		syncLabels();
	}

	/** Removes the last character at the focused field, if any. */
	private void backspace() {
		StringBuilder buf = activeBuffer();
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
		}
		syncLabels();
	}

	/** Renders the field texts and highlights the focused one's border. */
	private void syncLabels() {
		setField(emailLabel, email.toString(), activeField == Field.EMAIL);
		if (passcodeField != null) {
			passcodeField.setText(passcode.toString());
			setFieldBorder(passcodeField, activeField == Field.PASSCODE);
		}
		setField(locationLabel, location.toString(), activeField == Field.LOCATION);
	}

	/** Sets a field label's text and focus border. */
	private static void setField(JLabel label, String text, boolean active) {
		// An empty label is given a single space so it keeps its row height rather than
		// collapsing.
		label.setText(text.isEmpty() ? " " : text);
		setFieldBorder(label, active);
	}

	private static void setFieldBorder(JComponent field, boolean active) {
		Color border = active ? ColorTheme.get().accentBlue : ColorTheme.get().textPrimary;
		field.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(2, 1, 1, 1, border),
				BorderFactory.createEmptyBorder(8, 12, 8, 12)));
	}

	/**
	 * Shows a status or error message in the message label.
	 *
	 * @param warning true for a non-error message, shown in the secondary text color
	 */
	private void showMessage(String text, boolean warning) {
		messageLabel.setForeground(warning ? ColorTheme.get().textSecondary : ColorTheme.get().loginError);
		// Messages can hold exception text or file names, so they are escaped before being wrapped
		// in HTML.
		messageLabel.setText("<html><div style='text-align:center'>" + escape(text) + "</div></html>");
	}

	private static String escape(String s) {
		// Null becomes an empty string, so a null exception message still gives an empty label.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
