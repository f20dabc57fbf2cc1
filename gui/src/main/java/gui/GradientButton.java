package gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button filled with a vertical gradient from the start colour (top) to the end colour (bottom),
 * with rounded or square corners; pressed, the gradient is reversed.
 */
public class GradientButton extends JButton {
    private final Color startColor;
    private final Color endColor;
    private final boolean roundCorners;

    public GradientButton(String text, Icon icon, Color startColor, Color endColor) {
        this(text, icon, startColor, endColor, true);
    }

    public GradientButton(String text, Icon icon, Color startColor, Color endColor, boolean roundCorners) {
        super(text, icon);
        this.startColor = startColor;
        this.endColor = endColor;
        this.roundCorners = roundCorners;
        // Without this the look and feel would paint its own background over the gradient.
        setContentAreaFilled(false);
        setFocusPainted(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Painting on a copy keeps the antialiasing hint and the gradient paint out of the
        // Graphics that super.paintComponent uses.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Requiring both armed and pressed means dragging off the button while holding the mouse
        // shows the normal gradient again.
        boolean pressed = getModel().isArmed() && getModel().isPressed();
        g2.setPaint(new GradientPaint(0, 0, pressed ? endColor : startColor, 0, getHeight(),
                pressed ? startColor : endColor));
        int arc = roundCorners ? 8 : 0;
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g2.dispose();
        // Called last, so text and icon are drawn on top of the gradient.
        super.paintComponent(g);
    }
}
