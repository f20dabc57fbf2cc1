package clientapp;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import reports.GPRSReportEntry;

/**
 * The GPRS sessions of one device, with a last row of totals.
 */
public class GPRSTableModel extends AbstractTableModel {
    private ArrayList<GPRSReportEntry> data = new ArrayList<>();
    private long allTime;
    private long allTraffic;
    /**
     * One formatter per model instance. DateFormat is not thread-safe, so getValueAt must stay on
     * one thread.
     */
    private final DateFormat dt = DateFormat.getDateTimeInstance();

    /**
     * A duration in milliseconds as hours:minutes:seconds, e.g. 3723000 gives "1:02:03".
     */
    public static String formatTimeLength(long millis) {
        // Integer division drops the milliseconds, and hours do not wrap at 24: 90000000 ms gives
        // "25:00:00".
        long s = millis / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /**
     * The list is kept by reference. The two totals are shown as given and are not recomputed from
     * the rows.
     */
    public void setDataVector(ArrayList<GPRSReportEntry> data, long allTime, long allTraffic) {
        this.data = data;
        this.allTime = allTime;
        this.allTraffic = allTraffic;
        fireTableDataChanged();
    }

    public ArrayList<GPRSReportEntry> getData() {
        return data;
    }

    public long getAllTime() {
        return allTime;
    }

    public long getAllTraffic() {
        return allTraffic;
    }

    /**
     * Headers follow the language; the table is rebuilt with them.
     */
    public void modelChanged() {
        fireTableStructureChanged();
    }

    @Override
    public String getColumnName(int col) {
        // The column index picks one of eight language entries, so col must be 0 to 7.
        return MainWindow.language[new int[]{116, 160, 117, 98, 95, 118, 134, 388}[col]];
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    @Override
    public int getRowCount() {
        // One extra row holds the totals, so an empty list still shows one row.
        return data.size() + 1;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Totals row: the label in column 0, traffic in column 6, total time in column 7, and
        // blanks elsewhere.
        if (row == data.size()) {
            return col == 0 ? MainWindow.language[388] : col == 6 ? String.valueOf(allTraffic)
                    : col == 7 ? formatTimeLength(allTime) : "";
        }
        GPRSReportEntry e = data.get(row);
        switch (col) {
            case 0:
                return GPRSReportEntry.getSignalLabel(e.signal) + " (" + e.signal + ")";
            case 1:
                return String.valueOf(e.balance);
            case 2:
                // A timestamp of 0 means unset and shows blank.
                return e.connected == 0 ? "" : dt.format(new Date(e.connected));
            case 3:
                return e.sim ? "1" : "2";
            case 4:
                return e.firm + "." + e.revision;
            case 5:
                return e.disconnected == 0 ? "" : dt.format(new Date(e.disconnected));
            case 6:
                return String.valueOf(e.trafic);
            default:
                // Column 7: the duration shows only when both timestamps are set.
                return e.connected == 0 || e.disconnected == 0 ? "" : formatTimeLength(e.disconnected - e.connected);
        }
    }
}
