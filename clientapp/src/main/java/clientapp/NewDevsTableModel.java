package clientapp;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Devices the server reports as new, a row as CheckNewThread fills it: IMEI, password, the Add and
 * Reject button captions, description, IP connection (true) or COM, address, and true for an ATM
 * device or false for a TC65 one. Description, connection type and address are edited in place.
 */
public class NewDevsTableModel extends AbstractTableModel {
    private ArrayList<Object[]> rows = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy, so the caller's later changes show up in the
     * table.
     */
    public void setData(ArrayList<Object[]> rows) {
        this.rows = rows;
        fireTableDataChanged();
    }

    /**
     * The row of the device with this IMEI, or null.
     */
    public Object[] getObject(String imei) {
        for (Object[] row : rows) {
            // Cell 0 of every row must be non-null, or this equals call throws.
            if (row[0].equals(imei)) {
                return row;
            }
        }
        return null;
    }

    public void hideRow(int row) {
        rows.remove(row);
        fireTableDataChanged();
    }

    @Override
    public String getColumnName(int col) {
        // Maps each of the 8 columns to a language entry. The array length must match
        // getColumnCount.
        return MainWindow.language[new int[]{22, 233, 180, 4, 206, 253, 254, 208}[col]];
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Column 5 is Boolean, so the table draws a check box for IP (true) or COM.
        return col == 5 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Columns 2 and 3 are editable only so that clicks reach their cell editor. setValueAt
        // keeps edits from column 4 on.
        return col >= 2 && col <= 6;
    }

    @Override
    public Object getValueAt(int row, int col) {
        Object value = rows.get(row)[col];
        // Column 7 holds a Boolean but is shown as text: true gives language[190], false gives
        // language[189].
        if (col == 7 && value instanceof Boolean) {
            return MainWindow.language[(Boolean) value ? 190 : 189];
        }
        return value;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Edits to columns 2 and 3 are dropped, so the button captions never change.
        if (col >= 4) {
            rows.get(row)[col] = value;
            fireTableCellUpdated(row, col);
        }
    }
}
