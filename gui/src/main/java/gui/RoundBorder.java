package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Rounded one-colour border of the fields, buttons, combo boxes and tool tips.
 */
public class RoundBorder extends AbstractBorder {
    protected Color color = new Color(172, 168, 153);
    protected int thickness = 1;
    private static final int ARC = 8;

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        for (int i = 0; i < thickness; i++) {
            g2.draw(new RoundRectangle2D.Float(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i, ARC, ARC));
        }
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(thickness + 1, thickness + 1, thickness + 1, thickness + 1);
        return insets;
    }
}
