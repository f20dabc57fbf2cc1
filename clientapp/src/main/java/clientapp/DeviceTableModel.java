/*
 * Adapts one shared, static list of Device objects to a Swing table: each row is one device, and
 * each column index, fixed by the column constants, maps to a display value in getValueAt and back
 * to a device setter in setValueAt. setDataVector swaps in a new list, recounts the totals that
 * getCurText reports, and restores the selection and scroll position of the main window's device
 * table. updateRow and hideRow change the list on the Swing event thread. search, getDevice and
 * containsIMEI scan the same list, so the row numbers they use or return are model indices, not
 * view indices.
 */
package clientapp;

import channelserver.Device;

import java.awt.Color;
import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import ui.RoundToolTip;
import utils.ParseFiles;

@SuppressWarnings("serial")
public class DeviceTableModel extends AbstractTableModel {

    /**
     * Headers in column-index order, read from the UI language table when the model is built.
     * modelChanged refills each entry after a language switch with the same index-to-key pairs, so
     * the two must change together. Index 5 holds key 255 and index 6 key 417, matching servColumn
     * = 5 and csqColumn = 6.
     */
    private String[] columnNames = {
        MainWindow.language[22], MainWindow.language[206], MainWindow.language[253],
        MainWindow.language[254], MainWindow.language[26], MainWindow.language[255], MainWindow.language[417], 
        MainWindow.language[256], MainWindow.language[95], MainWindow.language[270], MainWindow.language[271],
        MainWindow.language[98], MainWindow.language[101], MainWindow.language[102], MainWindow.language[209],
        MainWindow.language[208], MainWindow.language[258], MainWindow.language[301], MainWindow.language[400]
    };

    /**
     * Static, so every instance of this model and every static caller see one list. The
     * constructor and setDataVector replace it, and table rows are its indices.
     */
    public static ArrayList<Device> devices = null;
    
    /**
     * Shared icon objects. setValueAt maps a state icon back to a status by comparing it with
     * these same fields, so the state column must hand back one of them.
     */
    public static ImageIcon onlineIc = new ImageIcon("pic/on.png");
    public static ImageIcon offlineIc = new ImageIcon("pic/off.png");
    public static ImageIcon dataIc = new ImageIcon("pic/data.png");
    public static ImageIcon remoteIc = new ImageIcon("pic/remote.png");
    public static ImageIcon OldIc = new ImageIcon("pic/old.png");
    
    /**
     * Totals from the last setDataVector call, read by getCurText. online counts devices whose
     * status is above zero.
     */
    private static int all = 0;
    private static int online = 0;
    
    /**
     * Model column indices. servColumn is 5 and csqColumn is 6, so the server-mode column comes
     * before the CSQ column even though the constants are declared the other way round.
     */
    public static final int IMEIcolumn = 0;
    public static final int descrColumn = 1;
    public static final int conTypeColumn = 2;
    public static final int locAddrColumn = 3;
    public static final int stateColumn = 4;
    public static final int csqColumn = 6;
    public static final int servColumn = 5;
    public static final int servAddrColumn = 7;
    public static final int firmColumn = 8;
    public static final int hardColumn = 9;
    public static final int intColumn = 10;
    public static final int simColumn = 11;
    public static final int phone1Column = 12;
    public static final int phone2Column = 13;
    public static final int timeColumn = 14;
    public static final int devTypeColumn = 15;
    public static final int deliveryColumn = 16;
    public static final int protColumn = 17;
    public static final int callbackColumn = 18;
    
    public static final String imeiC = "imei";
    public static final String descrC = "descr";
    public static final String conTypeC = "conn";
    public static final String locAdrC = "adress";
    public static final String stateC = "state";
    public static final String servC = "server";
    public static final String csqC = "csq";
    public static final String servAdrC = "servadr";
    public static final String firmC = "firm";
    public static final String hardC = "hard";
    public static final String intC = "interf";
    public static final String simC = "sim";
    public static final String phone1C = "phone1";
    public static final String phone2C = "phone2";
    public static final String timeC = "time";
    public static final String otapC = "otap";
    public static final String devTypeC = "dev";
    public static final String deliveryC = "delivery";
    public static final String protC = "prot";
    public static final String callbackC = "call";

    /**
     * Stores the given list as the shared static one. When a list is already held, it is cleared
     * first, and that also empties it for any other holder of that same list object.
     */
    public DeviceTableModel(ArrayList<Device> devices) {
        if(DeviceTableModel.devices == null) {
            DeviceTableModel.devices = devices;
        }
        else {
            DeviceTableModel.devices.clear();
            DeviceTableModel.devices = devices;
        }
    }
    
    /**
     * Removes the devices at the given model row indices, on the event thread. All devices are
     * collected before any removal, so every index refers to the list as it stood; removing them
     * one by one would shift later indices. removeAll then drops every element equal to a
     * collected one.
     */
    public void hideRow(final int[] rows) {
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Device> d = new ArrayList<Device>(rows.length);
                    for(int i = 0; i < rows.length; i++)
                        d.add(devices.get(rows[i]));
                    devices.removeAll(d);
                }
                catch(ArrayIndexOutOfBoundsException e) {
                    
                }
                fireTableDataChanged();
            }
        });
        
    }
    
    /**
     * Runs on the event thread. When a device with the same IMEI is already listed, the incoming
     * object replaces it at the same row but takes over the old firmware, first-SIM flag and
     * status, so those three fields are never taken from the update. An unknown IMEI is appended
     * as a new last row.
     */
    public void updateRow(final Device dev) {
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Device old = getDevice(dev.getImei());
                if(old != null) {
                    dev.setFirmware(old.getFirmware());
                    dev.setFirstSim(old.getFirstSim());
                    dev.setStatus(old.getStatus());
                    devices.set(devices.lastIndexOf(old), dev);
                }
                else
                    devices.add(dev);
                fireTableDataChanged();
            }
        });
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return devices.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }
    
    /**
     * Returns the absolute gap between two instants after shifting each one by its own calendar's
     * zone offset at that instant, so calendars in different zones are compared by local
     * wall-clock time. For example, 12:00 UTC against 10:00 UTC held in a UTC+2 calendar gives
     * 12:00 and 12:00, so 0.
     */
    public static long getDiffInMillis(Calendar c1, Calendar c2) {
        long time1 = c1.getTimeInMillis() + c1.getTimeZone().getOffset(c1.getTimeInMillis());
        long time2 = c2.getTimeInMillis() + c2.getTimeZone().getOffset(c2.getTimeInMillis());
        
        return Math.abs(time1 - time2);
    }

    /**
     * Returns strings for most columns, an ImageIcon for the state column, and whatever the device
     * getter returns for CSQ, hardware and interface. An empty list yields null for every cell,
     * and getColumnClass relies on that to fall back to String.
     */
    public Object getValueAt(int row, int col) {
        if (devices.isEmpty()) {
            return null;
        }
        else {
            Device dev = devices.get(row);
            switch (col) {
                case IMEIcolumn:
                    if(dev.getImei() == null)
                        return "";
                    return dev.getImei();
                case descrColumn:
                    if(dev.getDescription() == null)
                        return "";
                    return dev.getDescription();
                case conTypeColumn:
                    // Connection-type text comes from two language entries, one per value of isIp.
                    // setValueAt and search compare against the same two entries.
                    if(!dev.isIp())
                        return MainWindow.language[36];
                    else
                        return MainWindow.language[35];
                case locAddrColumn:
                    if(dev.getAddress() == null)
                        return "";
                    if(dev.isIp())
                        return dev.getAddress().toString();
                    else
                        return dev.getIP() + " (" + dev.getPort() + ")";
                // Offline, data and remote have their own icons, and any other value, online and
                // negatives included, shows as online.
                case stateColumn:   
                    switch (dev.getStatus()) {
                        case Device.OFFLINE:
                            // With ActualOn selected, an offline device shows the old icon once
                            // the whole days since its timetable instant reach the threshold in
                            // ParseFiles.Eset.
                            if(MainWindow.ActualOn.isSelected()) {
                                try {
                                    // Both times are truncated to seconds, divided by 86400.0 and
                                    // rounded, so 129600 s is 1.5 days and rounds to 2. A
                                    // timetable or threshold that is not a plain integer, such as
                                    // the "per.dur" form, lands in the catch and shows the old
                                    // icon.
                                    int days = (int) Math.round( (System.currentTimeMillis() / 1000
                                            - Long.parseLong(dev.getTimetable()) / 1000 ) / 86400.0);
                                    if(days >= Integer.parseInt(ParseFiles.Eset))
                                        return OldIc;
                                    else
                                        return offlineIc;
                                }
                                catch(NumberFormatException e) {
                                    return OldIc;
                                }
                            }
                            else
                                return offlineIc;                            
                        case Device.DATA:
                            return dataIc;
                        case Device.REMOTE:
                            return remoteIc;
                        default:
                            return onlineIc;
                    }                    
                case servColumn:
                    if(dev.isServerMode())
                        return "+";
                    else
                        return "";
                case csqColumn:
                    // Returned as getCSQ gives it, so getColumnClass reports that type for this
                    // column.
                    return dev.getCSQ();
                case servAddrColumn:
                    if(dev.getServAddress() != null)
                        return dev.getServAddress();
                    else
                        return "";
                case firmColumn:
                    // A firmware of 0 shows "?". Any other value shows as major.revision, so
                    // firmware 3 with revision 12 shows "3.12".
                    if(dev.getFirmware() == 0)
                        return "?";
                    return dev.getFirmware().toString() + "." + dev.getRevision();
                case hardColumn:
                    return dev.getHardware();
                case intColumn:
                    return dev.getInterface();
                case simColumn:
                    if(dev.useFirstSim())
                        return "1";
                    else
                        return "2";
                case phone1Column:
                    if(dev.getPhone1() == null)
                        return "";
                    return dev.getPhone1();
                case phone2Column:
                    // A TC65 device shows "-" here whatever second phone is stored.
                    if(dev.isTC65())
                        return "-";
                    if(dev.getPhone2() == null)
                        return "";
                    return dev.getPhone2();
                case timeColumn:
                    // When the timetable is blank, the time shown is the newest CSQ row's date for
                    // this IMEI. This runs a database query on every repaint of the cell, and on
                    // an SQL error the cell stays blank.
                    if(dev.getTimetable().trim().isEmpty()) {
                        // Fetches only the newest row by id. Its date column holds epoch
                        // milliseconds as text, and try-with-resources closes the statement and
                        // result set on every path.
                        try (PreparedStatement st = DBHelper.cn.prepareStatement("select * from `csq` WHERE `imei`=? ORDER BY `id` DESC LIMIT 1;")) {
                            st.setString(1, dev.getImei());
                            try (ResultSet rs = st.executeQuery()) {
                                if (rs.next()) {
                                    return new SimpleDateFormat("dd.MM HH:mm").format(new Date(Long.parseLong(rs.getString("date"))));
                                } else {
                                    return "";
                                }
                            }
                        } catch (SQLException ex) {
                            return "";
                        }
                    }
                    // A timetable of the form "per.dur" is shown as "dur/per", as search finds it.
                    // Any other non-blank timetable must be epoch milliseconds.
                    if(dev.getTimetable().indexOf(".") >= 0) {
                        String time = dev.getTimetable();
                        return time.substring(time.indexOf(".")+1) + "/" + time.substring(0, time.indexOf("."));
                    }
                    // Any other timetable is read as epoch milliseconds and shown with the same
                    // day.month hour:minute pattern as the database fallback, in the default time
                    // zone.
                    return new SimpleDateFormat("dd.MM HH:mm").format(new Date(Long.parseLong(dev.getTimetable())));
                case devTypeColumn:
                    // TC65 devices get a fixed language label. Others show their stored type, or
                    // the default label when that type is null or empty. setValueAt sets TC65 for
                    // any text other than that default label, including a stored custom type.
                    if(dev.isTC65()) {
                        return MainWindow.language[189];
                    }
                    else {
                        if(dev.getDevType() == null || dev.getDevType().isEmpty())
                            return MainWindow.language[190];
                        else
                            return dev.getDevType();
                    }
                case deliveryColumn:
                    if(dev.getDelivery())
                        return "+";
                    else
                        return "";
                case protColumn:
                    if(dev.getEncProt() == null)
                        return "";
                    else
                        return dev.getEncProt();
                case callbackColumn:
                    if(dev.getCallback())
                        return "+";
                    else
                        return "";
                default:
                    return "";
            }
        }
    }

    /**
     * For the cell at row 0, column 1, as JTable passes them, it sets yellow text on red after the
     * default renderer has prepared the component.
     */
    private class NumberFormatRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            Component c = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
            if (row == 0 && column == 1) {
                c.setForeground(Color.YELLOW);
                c.setBackground(Color.RED);
            }
            return c;
        }
    }

    /**
     * The state column is always ImageIcon so that JTable draws icons. Every other column takes
     * its class from the value in row 0, or String when that value is null, as it is for every
     * column while the list is empty.
     */
    public Class getColumnClass(int c) {
        if(c == stateColumn)
            return ImageIcon.class;
        
        if (getValueAt(0, c) == null) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    /**
     * Writes an edited cell back to the device at that model row, then notifies listeners for that
     * one cell. Most columns store value.toString(). Firmware casts to Integer, location to String
     * and state to ImageIcon, so a value of another type throws ClassCastException.
     */
    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {
        switch(col) {
            case IMEIcolumn:
                devices.get(row).setImei(value.toString());
                break;
            case descrColumn:
                devices.get(row).setDescription(value.toString());
                break;
            case conTypeColumn:
                // Text that matches neither connection label, ignoring case, leaves the flag
                // unchanged.
                if(value.toString().equalsIgnoreCase(MainWindow.language[36])) {
                    devices.get(row).setIp(false);
                }
                else {
                    if(value.toString().equalsIgnoreCase(MainWindow.language[35])) {
                        devices.get(row).setIp(true);
                    }
                }
                break;
            case locAddrColumn:
                // "address:port", as getValueAt shows it
                if(((String)value).indexOf(":") >= 0) {
                    devices.get(row).setIP(((String)value).substring(0, ((String)value).lastIndexOf(":")));
                    devices.get(row).setPort(Integer.parseInt(((String)value).substring(((String)value).lastIndexOf(":")+1, ((String)value).length())));
                }
                else {
                    // Without a colon only the IP changes, and the port keeps its value.
                    devices.get(row).setIP(((String)value));
                }
                break;
            case stateColumn:
                // Matched by icon equality; any unknown icon, including the old-device icon, maps
                // to remote.
                devices.get(row).setStatus(((ImageIcon)value).equals(onlineIc) ? Device.ONLINE : ((ImageIcon)value).equals(offlineIc) ?
                        Device.OFFLINE : ((ImageIcon)value).equals(dataIc) ? Device.DATA : Device.REMOTE);
                break;
            case servColumn:
                // Only "+" turns server mode on; any other text turns it off. The delivery and
                // callback columns follow the same rule.
                if(value.toString().equals("+")) {
                    devices.get(row).setServMode(true);
                }
                else {
                    devices.get(row).setServMode(false);
                }
                break;
            case csqColumn:
                devices.get(row).setCSQ(value.toString());
                break;
            case servAddrColumn:
                // A null value leaves the stored server address as it was.
                if(value != null)
                    devices.get(row).setServAddress(value.toString());
                break;
            case firmColumn:
                devices.get(row).setFirmware((Integer)value);
                break;
            case hardColumn:
                devices.get(row).setHardware(value.toString());
                break;
            case intColumn:
                devices.get(row).setInterface(value.toString());
                break;
            case simColumn:
                // Only "1" selects the first SIM; any other text selects the second.
                if(value.toString().equals("1")) {
                    devices.get(row).setFirstSim(true);
                }
                else {
                    devices.get(row).setFirstSim(false);
                }
                break;
            case phone1Column:
                devices.get(row).setPhone1(value.toString());
                break;
            case phone2Column:
                devices.get(row).setPhone2(value.toString());
                break;
            case timeColumn:
                devices.get(row).setTimetable(value.toString());
                break;
            case devTypeColumn:
                devices.get(row).setTC65(!value.toString().equals(MainWindow.language[190]));
                break;
            case deliveryColumn:
                devices.get(row).setDelivery(value.toString().equals("+"));
                break;
            case protColumn:
                devices.get(row).setEncProt(value.toString());
                break;
            case callbackColumn:
                devices.get(row).setCallback(value.toString().equals("+"));
                break;
        }
        fireTableCellUpdated(row, col);
    }
    
    /**
     * Recounts all and online from the incoming list even when that list is not adopted. Before
     * the refresh it records both scroll bar positions and converts the selected view rows to
     * model rows, because the selection is lost when the data changes.
     */
    public void setDataVector(ArrayList<Device> devices) {
        all = devices.size();
        online = 0;
        for(int i = 0; i < all; i++)
            if(devices.get(i).getStatus() > 0)
                online++;
        
        int scroll = MainWindow.jScrollPane1.getVerticalScrollBar().getValue();
        int horScroll = MainWindow.jScrollPane1.getHorizontalScrollBar().getValue();
        int [] rows = MainWindow.devicesTable.getSelectedRows();        
        for(int i = 0; i < rows.length; i++) {
            rows[i] = MainWindow.devicesTable.convertRowIndexToModel(rows[i]);
        }

        // An empty list replaces the current one only before the first connection to the host.
        // After that, an empty update keeps the rows already shown while both counts read zero.
        if (!devices.isEmpty() || !HostConnection.wasConnectedOnce) {
            DeviceTableModel.devices = devices;
        }
        fireTableDataChanged();
        
        // restore selection and scroll position after the table has been refreshed
        new Thread() {
            @Override
            public void run() {
                // rows holds model indices. Each one is checked against the new row count, mapped
                // back to its view position under the current sort and added to the selection. A
                // row whose device moved in the list therefore selects whatever device now sits at
                // that index. Conversion, selection and scroll errors are ignored.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0; i < rows.length; i++) {
                            if(rows[i] > -1 && rows[i] < MainWindow.devicesTable.getRowCount())
                                try {
                                
                                MainWindow.devicesTable.addRowSelectionInterval(MainWindow.devicesTable.convertRowIndexToView(rows[i]), MainWindow.devicesTable.convertRowIndexToView(rows[i]));
                            }
                            catch (Exception e) {
                                
                                    }
                        }
                        try {
                            MainWindow.jScrollPane1.getVerticalScrollBar().setValue(scroll);
                            MainWindow.jScrollPane1.getHorizontalScrollBar().setValue(horScroll);
                        }
                        catch (Exception e) {
                            
                        }
                    }
                });
            }
        }.start();
    }
    
    /**
     * Builds the status text from the totals of the last setDataVector call. Both counts read zero
     * until that method first runs.
     */
    public static String getCurText() {
        return MainWindow.language[71] + ". " + MainWindow.language[28] + ": " + all + ", " + MainWindow.language[27] + ": " + online + ".";
    }
    
     /**
      * Moves one device to index 0, so every row before its old position moves one place down the
      * list.
      */
     private void moveRowUp(int curPos) {
        Device dev = devices.remove(curPos);
        devices.add(0, dev);
    }
    /**
     * The rows must be in ascending model order. They are moved from the last one up, and each
     * move to the top pushes the rows above it down by one, so i is added; the moved rows keep
     * their order. For example, rows {3, 5}: row 5 moves to 0, then the old row 3 is at 4 = 3 + 1.
     */
    public void moveRowsUp(Integer[] rows) {
        for(int i = 0; i < rows.length; i++)
            moveRowUp(rows[rows.length - 1 - i] + i);
        
        fireTableDataChanged();
    }
    
    /**
     * After a language change, reloads every header with the same index-to-key pairs as the
     * initial array. It then signals a structure change, which makes JTable rebuild its columns,
     * and queues a reset of the main device table on the event thread.
     */
    public void modelChanged() {
        columnNames[DeviceTableModel.IMEIcolumn] = MainWindow.language[22];
        columnNames[DeviceTableModel.descrColumn] = MainWindow.language[206];
        columnNames[DeviceTableModel.conTypeColumn] = MainWindow.language[253];
        columnNames[DeviceTableModel.locAddrColumn] = MainWindow.language[254];
        columnNames[DeviceTableModel.stateColumn] = MainWindow.language[26];
        columnNames[DeviceTableModel.servColumn] = MainWindow.language[255];
        columnNames[DeviceTableModel.servAddrColumn] = MainWindow.language[256];
        columnNames[DeviceTableModel.firmColumn] = MainWindow.language[95];
        columnNames[DeviceTableModel.hardColumn] = MainWindow.language[270];
        columnNames[DeviceTableModel.intColumn] = MainWindow.language[271];
        columnNames[DeviceTableModel.simColumn] = MainWindow.language[98];
        columnNames[DeviceTableModel.phone1Column] = MainWindow.language[101];
        columnNames[DeviceTableModel.phone2Column] = MainWindow.language[102];
        columnNames[DeviceTableModel.timeColumn] = MainWindow.language[209];
        columnNames[DeviceTableModel.callbackColumn] = MainWindow.language[400];
        columnNames[DeviceTableModel.csqColumn] = MainWindow.language[417];
        
        columnNames[DeviceTableModel.devTypeColumn] = MainWindow.language[208];
        columnNames[DeviceTableModel.deliveryColumn] = MainWindow.language[258];
        columnNames[DeviceTableModel.protColumn] = MainWindow.language[301];
        this.fireTableStructureChanged();
                
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MainWindow.resetDevicesTable();
            }
        });
    }
    
    /**
     * Scans the list and returns the first device whose IMEI equals the argument, or null.
     * updateRow uses the null to append rather than replace.
     */
    public Device getDevice(String imei) {
        for(int i = 0; i < devices.size(); i++) {
            if(devices.get(i).getImei().equals(imei))
                return devices.get(i);
        }
        return null;
    }
    
    public Device getDevice(int row) {
        return devices.get(row);
    }
    
    /**
     * Returns ascending model row indices of devices that match at least one query word in at
     * least one field enabled in the ParseFiles search flags. The query is split on single spaces,
     * so a double space yields an empty word that any enabled text field contains. Each row is
     * added at most once, because every hit breaks out of the word loop. Only description, OTAP
     * and type text are lowercased before comparing.
     */
    public Integer[] search(String search) {
        ArrayList<Integer> res = new ArrayList<Integer>();
        boolean[] set = ParseFiles.getSearch();
        String[] words = search.split(" ", 0);
        for (int w = 0; w < words.length; w++) {
            words[w] = words[w].toLowerCase();
        }
        for(int i = 0; i < devices.size(); i++) {
            Device dev = devices.get(i);
            for(String word : words) {
                if(set[0]) {
                    if(dev.getImei().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if(set[1]) {
                    if(dev.getDescription().toLowerCase().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if(set[2]) {
                    // For the connection type the word must contain the lowercased label, not the
                    // other way round, so a shorter fragment of the label does not match.
                    if(!dev.isIp()) {
                        if(word.contains(MainWindow.language[36].toLowerCase())) {
                            res.add(i);
                            break;
                        }
                    }
                    else {
                        if(word.contains(MainWindow.language[35].toLowerCase())) {
                            res.add(i);
                            break;
                        }
                    }
                }
                // Built the same way as the location column in getValueAt, so matches follow the
                // displayed text. It is built even when set[3] is off.
                String address;
                if(dev.isIp())
                    address = dev.getAddress().toString();
                else
                    address = dev.getIP() + " (" + dev.getPort() + ")";

                if(set[3]) {
                    if(address.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if(set[4]) {
                    if(dev.getServAddress() != null) {
                        if(dev.getServAddress().contains(word)) {
                            res.add(i);
                            break;
                        }
                    }
                }
                if(set[5]) {
                    if(dev.getFirmware().toString().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if(set[6]) {
                    // The SIM is matched as "1" or "2", the same text the SIM column shows.
                    String sim = "1";
                    if(!dev.getFirstSim())
                        sim = "2";
                    if(sim.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                // One flag covers both phone numbers, and either one may match.
                if(set[7]) {
                    if(dev.getPhone1() != null) {
                        if(dev.getPhone1().contains(word)) {
                            res.add(i);
                            break;
                        }
                    }
                    if(dev.getPhone2() != null) {
                        if(dev.getPhone2().contains(word)) {
                            res.add(i);
                            break;
                        }
                    }
                }
                if(set[8]) {
                    // Uses the same dur/per rewriting as the time column, so "60.5" is searched as
                    // "5/60". A millisecond timetable is searched as its raw digits, not as the
                    // displayed date.
                    String time = dev.getTimetable();
                    if(dev.getTimetable().indexOf(".") >= 0) {
                        String per = time.substring(0, time.indexOf("."));
                        String dur = time.substring(time.indexOf(".")+1, time.length());
                        time = dur + "/" + per;
                    }
                    if(time.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if(set[9]) {
                    if(dev.getOTAP().toLowerCase().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if(set[10]) {
                    // Only the two fixed type labels are searched here, not the stored device type
                    // that the column may show.
                    String type = MainWindow.language[190].toLowerCase();
                    if(dev.isTC65())
                        type = MainWindow.language[189].toLowerCase();
                    if(type.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
            }
        }
        Integer[] i = new Integer[res.size()];
        res.toArray(i);
        return i;
    }
    
    /**
     * Returns true when any listed device has exactly this IMEI, using the same comparison as
     * getDevice.
     */
    public boolean containsIMEI(String imei) {
        for(int i = 0; i < devices.size(); i++) {
            if(devices.get(i).getImei().equals(imei)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A label whose tooltips are drawn by RoundToolTip instead of the default JToolTip.
     */
    class DescTip extends JLabel {
        public JToolTip createToolTip() {
            return new RoundToolTip();
        }
    }
}
