package gui;

import java.awt.Color;

/**
 * Red round border that marks a field whose value failed validation. A combo box keeps the thin
 * line of its usual border so that its arrow button does not move.
 */
public class InvalidBorder extends RoundBorder {

    public InvalidBorder() {
        this(false);
    }

    public InvalidBorder(boolean combo) {
        // These fields come from RoundBorder and are set after its constructor has run, replacing
        // its defaults.
        color = Color.RED;
        thickness = combo ? 1 : 2;
    }
}
