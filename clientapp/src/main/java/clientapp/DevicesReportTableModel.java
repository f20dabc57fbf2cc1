/*
 * Shows a list of device-report entries as an eleven-column table of text, with headers from the
 * language table. getValueAt turns each entry's fields into display strings and blanks the date,
 * action and IMEI of an edit that follows another edit with the same date. setValueAt parses
 * edited text back into the entry. setDataVector stores the given list and getData returns it, so
 * the table and its callers work on the same list object.
 */
package clientapp;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import reports.DevicesReportEntry;

@SuppressWarnings("serial")
public class DevicesReportTableModel extends AbstractTableModel {

    private String[] columnNames = {
        MainWindow.language[75], MainWindow.language[76], MainWindow.language[77],
        MainWindow.language[78], MainWindow.language[208], MainWindow.language[207], MainWindow.language[80],
        MainWindow.language[101], MainWindow.language[102], MainWindow.language[209],
        MainWindow.language[128]
    };

    /**
     * Held as given, not copied, and getRowCount needs it to be non-null.
     */
    private ArrayList<DevicesReportEntry> data = null;

    /**
     * A shared date-time format for the default locale, used both to show and to parse column 0,
     * so edited dates must follow the same pattern.
     */
    private static DateFormat dt = DateFormat.getDateTimeInstance();

    public DevicesReportTableModel(ArrayList<DevicesReportEntry> data) {
        this.data = data;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return data.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Object getValueAt(int row, int col) {
        DevicesReportEntry entry = data.get(row);

        // consecutive edit entries with the same date show date, action and IMEI only once
        boolean secondEdit = false;
        // Only the row just before is checked. In a run of edits with one date, the first shows in
        // full and every later one is blanked, while an edit that follows an add with the same
        // date is not blanked.
        if (row != 0 && entry.action == DevicesReportEntry.EDIT && entry.date == data.get(row - 1).date && data.get(row - 1).action == DevicesReportEntry.EDIT) {
            secondEdit = true;
        }
        switch (col) {
            case 0:
                // A date of 0 shows blank. setValueAt stores 0 when the text cannot be parsed, so
                // a badly formed edit clears the cell.
                if (entry.date == 0 || secondEdit) {
                    return "";
                }
                return dt.format(new Date(entry.date));

            case 1:
                if (secondEdit) {
                    return "";
                }
                switch (entry.action) {
                    case DevicesReportEntry.ADD:
                        return MainWindow.language[82];
                    case DevicesReportEntry.DELETE:
                        return MainWindow.language[83];
                    case DevicesReportEntry.EDIT:
                        return MainWindow.language[84];
                    default:
                        return "";
                }

            case 2:
                if (entry.IMEI == null || secondEdit) {
                    return "";
                }
                return entry.IMEI;

            case 3:
                // The literal text "null" shows blank, the same as a null reference.
                if (entry.description == null || entry.description.equals("null")) {
                    return "";
                }
                return entry.description;

            case 4:
                // Uses the same type labels as the device table: the TC65 label first, then the
                // stored type, then the default label.
                if (entry.tc65) {
                    return MainWindow.language[189];
                } else {
                    if (entry.devType == null || entry.devType.isEmpty()) {
                        return MainWindow.language[190];
                    } else {
                        return entry.devType;
                    }
                }

            case 5:
                if (!entry.type) {
                    return MainWindow.language[36];
                } else {
                    return MainWindow.language[35];
                }

            case 6:
                return entry.address;


            case 7:
                if (entry.phone1 == null || entry.phone1.isEmpty()) {
                    return "";
                }
                return entry.phone1;

            case 8:
                if (entry.phone2 == null || entry.phone2.isEmpty()) {
                    return "";
                }
                return entry.phone2;

            case 9:
                if (entry.timetable == null) {
                    return "";
                }
                return entry.timetable;

            case 10:
                if (entry.otap == null) {
                    return "";
                }
                return entry.otap;

            // Any column outside 0 to 10 gives null.
            default:
                return null;
        }
    }

    /**
     * Every cell is text, so every column is of String, whatever rows there are.
     */
    public Class getColumnClass(int c) {
        return String.class;
    }

    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {

        switch (col) {
            case 0:
                try {
                    data.get(row).date = dt.parse(value.toString()).getTime();
                } catch (ParseException e) {
                    data.get(row).date = 0;
                }
                break;
            case 1:
                // Text that matches none of the three action labels leaves the action unchanged;
                // column 5 behaves the same way with its two labels.
                if (value.toString().equals(MainWindow.language[82])) {
                    data.get(row).action = DevicesReportEntry.ADD;
                } else if (value.toString().equals(MainWindow.language[83])) {
                    data.get(row).action = DevicesReportEntry.DELETE;
                } else if (value.toString().equals(MainWindow.language[84])) {
                    data.get(row).action = DevicesReportEntry.EDIT;
                }
                break;
            case 2:
                data.get(row).IMEI = value.toString();
                break;
            case 3:
                data.get(row).description = value.toString();
                break;
            case 4:
                // Only "0" clears the TC65 flag. Any other text sets it, including the labels that
                // this column displays.
                if (value.toString().equals("0")) {
                    data.get(row).tc65 = false;
                } else {
                    data.get(row).tc65 = true;
                }
                break;
            case 5:
                if (value.toString().equals(MainWindow.language[35])) {
                    data.get(row).type = true;
                } else if (value.toString().equals(MainWindow.language[36])) {
                    data.get(row).type = false;
                }
                break;
            case 6:
                data.get(row).address = value.toString();
                break;

            case 7:
                data.get(row).phone1 = value.toString();
                break;
            case 8:
                data.get(row).phone2 = value.toString();
                break;
            case 9:
                data.get(row).timetable = value.toString();
                break;
            case 10:
                data.get(row).otap = value.toString();
                break;
        }
        fireTableCellUpdated(row, col);
    }

    /**
     * Stores the list without copying it and redraws every row.
     */
    public void setDataVector(ArrayList<DevicesReportEntry> data) {
        this.data = data;
        fireTableDataChanged();
    }

    public ArrayList<DevicesReportEntry> getData() {
        return data;
    }

    /**
     * Reloads the headers with the same index-to-key pairs as the initial array after a language
     * change. The structure change makes JTable rebuild its columns, and the header reset is
     * queued after it on the event thread.
     */
    public void modelChanged() {
        columnNames[0] = MainWindow.language[75];
        columnNames[1] = MainWindow.language[76];
        columnNames[2] = MainWindow.language[77];
        columnNames[3] = MainWindow.language[78];
        columnNames[4] = MainWindow.language[208];
        columnNames[5] = MainWindow.language[207];
        columnNames[6] = MainWindow.language[80];
        columnNames[7] = MainWindow.language[101];
        columnNames[8] = MainWindow.language[102];
        columnNames[9] = MainWindow.language[209];
        columnNames[10] = MainWindow.language[128];
        this.fireTableStructureChanged();

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                MainWindow.resetDevicesReportHeader();
            }
        });
    }
}
