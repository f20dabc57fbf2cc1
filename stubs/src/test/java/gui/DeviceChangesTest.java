package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.StandIn.query;
import static stubs.StandIn.sql;
import static stubs.StandIn.waitFor;

import java.awt.event.ActionEvent;

import javax.swing.JTable;
import javax.swing.border.CompoundBorder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import clientapp.DBHelper;
import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;
import stubs.ChannelServer;
import stubs.StandIn;

/**
 * New devices approved and rejected, a device edited and devices removed, through the client's
 * classes against MariaDB and the channel-server stand-in.
 */
public class DeviceChangesTest {
    static final String IMEIS = "('359900000000001','359900000000002','359900000000003','359900000000004','359900000000005','359900000000006','359900000000007')";
    static ChannelServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandIn.start();
        cleanUp();
        assertEquals(HostConnection.OK, StandIn.login("tester2", "pass5678"));
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String table : new String[]{"devices", "devactions", "calls", "commands", "firm", "gprs", "`set`", "sms"}) {
            sql("DELETE FROM " + table + " WHERE imei IN " + IMEIS);
        }
    }

    static int row(String imei) {
        JTable t = MainWindow.newDevsTable;
        for (int r = 0; r < t.getModel().getRowCount(); r++) {
            if (imei.equals(t.getModel().getValueAt(r, 0))) {
                return r;
            }
        }
        return -1;
    }

    /** Asks the server for new devices and clicks Add or Reject in the device's row. */
    static void click(String imei, boolean add) throws Exception {
        HostConnection.checkNewDevices();
        assertTrue(waitFor(() -> row(imei) >= 0));
        ActionEvent e = new ActionEvent(MainWindow.newDevsTable, 0, String.valueOf(row(imei)));
        (add ? HostConnection.addAction : HostConnection.rejAction).actionPerformed(e);
    }

    static String actions(String imei) throws Exception {
        return query("SELECT GROUP_CONCAT(action ORDER BY id) FROM devactions WHERE imei='" + imei + "'");
    }

    @Test
    public void newDevicesAreAddedOrRejected() throws Exception {
        server.pending.put("359900000000001", "359900000000001;1111;Gate;IP;10.2.0.1:5030;TC65");
        server.pending.put("359900000000002", "359900000000002;2222;Hall;-;;TC65");
        server.pending.put("359900000000007", "359900000000007;7777;Yard;IP;10.7.0.1:5070;-");
        click("359900000000001", true);
        assertTrue(waitFor(() -> "10.2.0.1:5030 1".equals(query("SELECT CONCAT(ip, ':', port, ' ', tc65) FROM devices WHERE imei='359900000000001'"))));
        assertTrue(waitFor(() -> !server.pending.containsKey("359900000000001")));
        assertEquals("0", actions("359900000000001"));
        click("359900000000007", true);
        assertTrue(waitFor(() -> "0".equals(query("SELECT tc65 FROM devices WHERE imei='359900000000007'"))));
        click("359900000000002", false);
        assertTrue(waitFor(() -> !server.pending.containsKey("359900000000002")));
        assertNull(query("SELECT imei FROM devices WHERE imei='359900000000002'"));
    }

    @Test
    public void approvingAKnownDeviceUpdatesItAndAnInvalidAddressInsertsNothing() throws Exception {
        sql("INSERT INTO devices (imei, description, ip, type, port, firmware, password, con_time, encapsulation) "
                + "VALUES ('359900000000003', 'Old', '10.3.0.1', 1, 5040, 1, '3333', '0', '1.0')");
        DBHelper.startDeviceRefreshing();
        server.pending.put("359900000000003", "359900000000003;3333;New;IP;10.3.0.2:5041;-");
        click("359900000000003", true);
        assertTrue(waitFor(() -> "New 10.3.0.2".equals(query("SELECT CONCAT(description, ' ', ip) FROM devices WHERE imei='359900000000003'"))));
        assertEquals("2,2", actions("359900000000003"));

        server.pending.put("359900000000004", "359900000000004;4444;Bad;IP;300.1.1.1:5000;-");
        click("359900000000004", true);
        Thread.sleep(1000);
        assertNull(query("SELECT imei FROM devices WHERE imei='359900000000004'"));
    }

    @Test
    public void deviceIsEditedOnlyWithValidInputAndReportedOnlyWhenChanged() throws Exception {
        sql("INSERT INTO devices (imei, description, ip, type, port, firmware, password, con_time, encapsulation) "
                + "VALUES ('359900000000005', 'Before', '10.5.0.1', 1, 5050, 1, '5555', '0', '1.0')");
        DBHelper.startDeviceRefreshing();
        assertTrue(waitFor(() -> ((DeviceTableModel) MainWindow.devicesTable.getModel()).getDevice("359900000000005") != null));
        ChangeDialog dialog = new ChangeDialog(MainWindow.mw, ((DeviceTableModel) MainWindow.devicesTable.getModel()).getDevice("359900000000005"));
        dialog.ipField.setText("300.0.0.1");
        dialog.saveButton.doClick();
        assertTrue(((CompoundBorder) dialog.ipField.getBorder()).getOutsideBorder() instanceof InvalidBorder);
        dialog.ipField.setText("10.5.0.2");
        dialog.descrField.setText("After");
        dialog.saveButton.doClick();
        assertTrue(waitFor(() -> "After 10.5.0.2".equals(query("SELECT CONCAT(description, ' ', ip) FROM devices WHERE imei='359900000000005'"))));
        assertEquals("2,2", actions("359900000000005"));
        assertTrue(waitFor(() -> server.registered.containsKey("359900000000005")));

        DBHelper.startDeviceRefreshing();
        new ChangeDialog(MainWindow.mw, ((DeviceTableModel) MainWindow.devicesTable.getModel()).getDevice("359900000000005")).saveButton.doClick();
        Thread.sleep(1000);
        assertEquals("2,2", actions("359900000000005"));
    }

    @Test
    public void removedDevicesLeaveEveryTable() throws Exception {
        sql("INSERT INTO devices (imei, description, ip, type, port, firmware, password, con_time, encapsulation) "
                + "VALUES ('359900000000006', 'Gone', '10.6.0.1', 1, 5060, 1, '6666', '0', '1.0')");
        for (String table : new String[]{"calls", "firm", "`set`", "sms"}) {
            sql("INSERT INTO " + table + " (date, imei, result) VALUES (1, '359900000000006', 1)");
        }
        sql("INSERT INTO gprs (imei, conndate) VALUES ('359900000000006', 1)");
        sql("INSERT INTO commands (imei, queued) VALUES ('359900000000006', 1)");
        server.registered.put("359900000000006", null);
        DBHelper.removeDevices(new String[]{"359900000000006"});
        assertTrue(waitFor(() -> !server.registered.containsKey("359900000000006")));
        for (String table : new String[]{"devices", "calls", "commands", "firm", "gprs", "`set`", "sms"}) {
            assertEquals(table, "0", query("SELECT COUNT(*) FROM " + table + " WHERE imei='359900000000006'"));
        }
        assertEquals("1", actions("359900000000006"));
        assertFalse(server.pending.containsKey("359900000000006"));
    }
}
