package com.talsarel.jukeanator_engine.ui.components;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The on-screen keyboard of the kiosk screens, for email addresses, names and passwords: digits,
 * letters with a Shift key, the characters of an email address, Space, Backspace and Clear. Every
 * key is painted with {@link Key3D} and reports to a {@link KeyboardListener}.
 */
public class KeyboardPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String[] ROWS = {"1234567890", "qwertyuiop", "asdfghjkl@", "zxcvbnm.-_"};
    private static final int KEY_W = 64;
    private static final int KEY_H = 56;

    /** What the keys do. */
    public interface KeyboardListener {
        void onCharacter(String ch);

        void onBackspace();

        void onClear();

        void onSpace();
    }

    private final List<JButton> letterKeys = new ArrayList<>();
    private boolean shift;

    public KeyboardPanel(KeyboardListener listener) {
        super(new GridLayout(0, 1, 0, 6));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 12, 12, 12));

        for (String keys : ROWS) {
            JPanel row = row();
            for (char c : keys.toCharArray()) {
                // A key types its current label, so letters follow the Shift key.
                JButton key = key(String.valueOf(c), KEY_W, false, null);
                key.addActionListener(e -> listener.onCharacter(key.getText()));
                if (Character.isLetter(c)) {
                    letterKeys.add(key);
                }
                row.add(key);
            }
            add(row);
        }

        JPanel row = row();
        row.add(key("Shift", KEY_W * 2, true, this::toggleShift));
        row.add(key("Space", KEY_W * 5, false, listener::onSpace));
        row.add(key("Backspace", KEY_W * 2, false, listener::onBackspace));
        row.add(key("Clear", KEY_W * 2, false, listener::onClear));
        add(row);
    }

    private static JPanel row() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        row.setOpaque(false);
        return row;
    }

    /** A key; the Shift key is drawn highlighted while Shift is on. */
    private JButton key(String text, int width, boolean shiftKey, Runnable action) {
        JButton key = new JButton(text) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                Key3D.paint(g, this, shiftKey && shift);
            }
        };
        key.setFont(new Font("SansSerif", Font.BOLD, 20));
        key.setContentAreaFilled(false);
        key.setBorderPainted(false);
        key.setFocusPainted(false);
        key.setFocusable(false);
        key.setOpaque(false);
        key.setPreferredSize(new Dimension(width, KEY_H));
        key.setCursor(KioskCursors.hand());
        if (action != null) {
            key.addActionListener(e -> action.run());
        }
        return key;
    }

    private void toggleShift() {
        shift = !shift;
        for (JButton key : letterKeys) {
            key.setText(shift ? key.getText().toUpperCase(Locale.ROOT) : key.getText().toLowerCase(Locale.ROOT));
        }
        repaint();
    }
}
