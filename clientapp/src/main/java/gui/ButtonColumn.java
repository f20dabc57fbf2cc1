package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows the cells of one table column as buttons with the cell's text. A click fires the action
 * with the clicked row's model index as its command. The primary column has the green
 * gradient, the other the grey one.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
    private final JTable table;
    private final Action action;
    /**
     * The renderer button is restamped for every painted cell, so the editor needs its own button
     * to keep the clicked row's text.
     */
    private final JButton renderButton;
    private final JButton editButton;
    private Object editorValue;

    public ButtonColumn(JTable table, Action action, int column, boolean primary) {
        this.table = table;
        this.action = action;
        Color start = primary ? new Color(214, 240, 204) : new Color(250, 250, 250);
        Color end = primary ? new Color(150, 200, 130) : new Color(210, 210, 210);
        renderButton = button(start, end);
        editButton = button(start, end);
        editButton.addActionListener(this::clicked);
        TableColumn tc = table.getColumnModel().getColumn(column);
        tc.setCellRenderer(this);
        tc.setCellEditor(this);
    }

    private static JButton button(Color start, Color end) {
        JButton b = new GradientButton("", null, start, end, false);
        b.setFont(new Font("Arial", Font.BOLD, 11));
        b.setForeground(new Color(70, 68, 68));
        b.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        return b;
    }

    private void clicked(ActionEvent e) {
        // This is read before fireEditingStopped, which ends editing and clears the editing row.
        // The view row is converted so that a sorted or filtered table still reports the model
        // row.
        int row = table.convertRowIndexToModel(table.getEditingRow());
        fireEditingStopped();
        // The command is the model row as text, for example "3".
        action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(row)));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        renderButton.setText(value == null ? "" : value.toString());
        return renderButton;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Kept so that stopping the edit hands back the same value and the cell stays unchanged.
        editorValue = value;
        editButton.setText(value == null ? "" : value.toString());
        return editButton;
    }

    @Override
    public Object getCellEditorValue() {
        return editorValue;
    }
}
