package ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JToolTip;

import gui.RoundBorder;

/**
 * Tool tip with the round border and the windows' colours.
 */
public class RoundToolTip extends JToolTip {

    public RoundToolTip() {
        setForeground(new Color(122, 121, 121));
        setBackground(new Color(242, 242, 242));
        // The empty border adds 1 pixel above and below and 2 at the sides inside the round
        // border.
        setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
    }
}
