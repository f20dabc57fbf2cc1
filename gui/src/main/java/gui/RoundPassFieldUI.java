package gui;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * Password field counterpart of RoundFieldUI.
 */
public class RoundPassFieldUI extends BasicPasswordFieldUI {

    @Override
    protected void paintBackground(Graphics g) {
        RoundFieldUI.paintRound(g, getComponent());
    }
}
