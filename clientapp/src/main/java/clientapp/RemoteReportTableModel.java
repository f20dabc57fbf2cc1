package clientapp;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import reports.RemoteReportEntry;

/**
 * Remote actions of one kind (reportType: RemoteReportEntry.CALL, FIRMWARE, SETTINGS or SMS):
 * date, device, description and result.
 */
public class RemoteReportTableModel extends AbstractTableModel {
    /**
     * Shared by every instance. It formats epoch milliseconds in the default locale.
     */
    public static DateFormat df = DateFormat.getDateTimeInstance();
    public int reportType;
    private LinkedList<RemoteReportEntry> data = new LinkedList<>();

    /**
     * Keeps the caller's list, not a copy.
     */
    public void setDataVector(LinkedList<RemoteReportEntry> data) {
        this.data = data;
        fireTableDataChanged();
    }

    public LinkedList<RemoteReportEntry> getData() {
        return data;
    }

    /**
     * A structure change makes the table read the column names from MainWindow.language again.
     */
    public void modelChanged() {
        fireTableStructureChanged();
    }

    @Override
    public String getColumnName(int col) {
        return MainWindow.language[new int[]{75, 22, 78, 191}[col]];
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        RemoteReportEntry e = data.get(row);
        switch (col) {
            case 0:
                return df.format(new Date(e.date));
            case 1:
                return e.IMEI;
            case 2:
                return e.description;
            default:
                // Column 3 and any higher index show the result label, which depends on the entry
                // type as well as the result.
                return RemoteReportEntry.getResultLabel(e.entryType, e.result);
        }
    }
}
