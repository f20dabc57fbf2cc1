package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer of the combo boxes: items are indented from the rounded border, in bold
 * when asked for.
 */
public class IndentedRenderer extends DefaultListCellRenderer {
    private final boolean bold;

    public IndentedRenderer(boolean bold) {
        this.bold = bold;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // super resets the border on each call, so the indent has to be set again every time.
        setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        setFont(new Font("Arial", bold ? Font.BOLD : Font.PLAIN, 13));
        // Selected items keep the selection foreground that super set.
        if (!isSelected) {
            setForeground(new Color(88, 99, 105));
        }
        // One component instance is returned for every cell, so each property must be set on every
        // call.
        return this;
    }
}
