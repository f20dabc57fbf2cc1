package gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Text field look: the background is filled inside rounded corners so the RoundBorder fits it.
 */
public class RoundFieldUI extends BasicTextFieldUI {

    @Override
    protected void paintBackground(Graphics g) {
        paintRound(g, getComponent());
    }

    static void paintRound(Graphics g, JTextComponent c) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c.isEnabled() ? c.getBackground() : c.getParent().getBackground());
        g2.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 8, 8);
        g2.dispose();
    }
}
