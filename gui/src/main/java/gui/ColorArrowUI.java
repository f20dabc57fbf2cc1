package gui;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Combo box look with a flat arrow button in the windows' colours.
 */
public class ColorArrowUI extends BasicComboBoxUI {

    /**
     * The component argument is unused; every call returns a new instance.
     */
    public static ComboBoxUI createUI(JComponent c) {
        return new ColorArrowUI();
    }

    @Override
    protected JButton createArrowButton() {
        // The arrow is drawn in the dark shadow colour 88,99,105. The other three colours equal
        // the panel background, so the button itself blends in.
        JButton arrow = new BasicArrowButton(SwingConstants.SOUTH, new Color(242, 245, 236),
                new Color(242, 245, 236), new Color(88, 99, 105), new Color(242, 245, 236));
        arrow.setBorder(null);
        return arrow;
    }
}
