package ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Header cell in the table header's colours, centred, in the font set on the renderer.
 */
public class DefaultTableHeaderCellRenderer extends DefaultTableCellRenderer {

    /**
     * Opaque, so the background set from the table header is actually painted.
     */
    public DefaultTableHeaderCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The super call sets the table's font on the renderer, so the font set on the renderer is
        // saved here and put back after it.
        java.awt.Font font = getFont();
        // Selection and focus are passed as false, so header cells never take selection colours.
        super.getTableCellRendererComponent(table, value, false, false, row, column);
        if (table != null && table.getTableHeader() != null) {
            setBackground(table.getTableHeader().getBackground());
            setForeground(table.getTableHeader().getForeground());
        }
        setFont(font);
        // Only the bottom and right edges get a line, so neighbouring cells share one line instead
        // of two.
        setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 1, new java.awt.Color(129, 128, 128)));
        return this;
    }
}
