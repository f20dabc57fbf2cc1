package clientapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's window on the X display against the MariaDB of the README (tray schema).
 */
public class MainWindowTest {
    /**
     * The tests change settings such as the language. The file's bytes are saved in start and
     * written back in stop.
     */
    static final File SETTINGS = new File("config\\config.properties");
    static byte[] settings;

    @BeforeClass
    public static void start() throws Exception {
        // Null means there was no file before the tests, so stop deletes the one the tests
        // created.
        settings = SETTINGS.exists() ? Files.readAllBytes(SETTINGS.toPath()) : null;
        MainWindow.loadLanguage("English");
        // The window is built on the event thread. MainWindow.mw is shared with ReportsTest, which
        // runs this start too.
        SwingUtilities.invokeAndWait(() -> MainWindow.mw = new MainWindow());
        DBHelper.setDbParams(new String[]{"127.0.0.1", "3306", "admin", "<password>"}, false);
        // REPLACE rather than INSERT, so a row left behind by an earlier failed run does not cause
        // a duplicate-key error.
        sql("REPLACE INTO devices (imei, description, state, ip, type, port, firmware, sim, password, tc65, con_time, encapsulation) "
                + "VALUES ('359990000000001', 'Test kettle', 1, '10.1.1.5', 1, 5020, 3, 1, '1234', 0, '0', '1.0')");
    }

    @AfterClass
    public static void stop() throws Exception {
        sql("DELETE FROM devices WHERE imei = '359990000000001'");
        if (settings == null) {
            SETTINGS.delete();
        } else {
            Files.write(SETTINGS.toPath(), settings);
        }
    }

    /**
     * Each statement runs on a connection of its own, separate from the one DBHelper holds.
     */
    static void sql(String statement) throws Exception {
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/irzserver", "admin", "<password>");
                Statement st = cn.createStatement()) {
            st.execute(statement);
        }
    }

    static DeviceTableModel refreshed() throws Exception {
        DBHelper.startDeviceRefreshing();
        // An empty task on the event thread returns only after the tasks queued before it have
        // run.
        SwingUtilities.invokeAndWait(() -> { });
        return (DeviceTableModel) MainWindow.devicesTable.getModel();
    }

    @Test
    public void devicesTableShowsTheDatabaseAndSearchFindsThem() throws Exception {
        DeviceTableModel model = refreshed();
        // A 14-digit IMEI prefix. Exactly one match is expected, so no other device in the
        // database may start with it.
        Integer[] byImei = model.search("35999000000000");
        assertEquals(1, byImei.length);
        assertEquals("Test kettle", model.getValueAt(byImei[0], DeviceTableModel.descrColumn));
        assertEquals("10.1.1.5:5020", model.getValueAt(byImei[0], DeviceTableModel.locAddrColumn));
        // Search also matches the description, without regard to case.
        assertArrayEquals(byImei, model.search("KETTLE"));
        assertTrue(MainWindow.curLabel.getText(), MainWindow.curLabel.getText().matches("Devices\\. all: \\d+, online: \\d+\\."));
    }

    @Test
    public void actualOnlyMarksDevicesSilentLongerThanEset() throws Exception {
        // State 0 makes the device offline, so the state icon depends on the ActualOn setting.
        sql("UPDATE devices SET state = 0 WHERE imei = '359990000000001'");
        DeviceTableModel model = refreshed();
        int row = model.search("359990000000001")[0];
        MainWindow.ActualOn.setSelected(false);
        assertEquals(DeviceTableModel.offlineIc, model.getValueAt(row, DeviceTableModel.stateColumn));
        MainWindow.ActualOn.setSelected(true);
        assertEquals(DeviceTableModel.OldIc, model.getValueAt(row, DeviceTableModel.stateColumn));
        MainWindow.ActualOn.setSelected(false);
        // Puts back the online state that the other tests expect.
        sql("UPDATE devices SET state = 1 WHERE imei = '359990000000001'");
    }

    @Test
    public void timetableAndAddressCellsAndRowsMovedUp() throws Exception {
        sql("UPDATE devices SET con_time = '60.5' WHERE imei = '359990000000001'");
        try {
            DeviceTableModel model = refreshed();
            // Four separate copies made through serialize and deserialize, so the order check
            // compares distinct objects.
            channelserver.Device[] d = new channelserver.Device[4];
            for (int i = 0; i < d.length; i++) {
                d[i] = channelserver.Device.deserialize(model.getDevice("359990000000001").serialize());
            }
            SwingUtilities.invokeAndWait(() -> {
                int row = model.search("359990000000001")[0];
                assertEquals("5/60", model.getValueAt(row, DeviceTableModel.timeColumn));
                model.setValueAt("10.1.1.9:5021", row, DeviceTableModel.locAddrColumn);
                assertEquals("10.1.1.9:5021", model.getValueAt(row, DeviceTableModel.locAddrColumn));
                // Replaces the shared list, so the move is checked on four known entries rather
                // than on the database rows.
                DeviceTableModel.devices = new java.util.ArrayList<>(java.util.Arrays.asList(d));
                // Moving rows 1 and 3 up gives [d1, d3, d0, d2]: the selected rows come first, the
                // rest keep their order.
                model.moveRowsUp(new Integer[]{1, 3});
                assertEquals(java.util.Arrays.asList(d[1], d[3], d[0], d[2]), DeviceTableModel.devices);
            });
        } finally {
            // Restores con_time even when an assertion above fails.
            sql("UPDATE devices SET con_time = '0' WHERE imei = '359990000000001'");
        }
    }

    @Test
    public void languageSwitchRelabelsWindowAndTables() throws Exception {
        SwingUtilities.invokeAndWait(() -> MainWindow.mw.setLanguage("русский"));
        // Lets the updates that the language switch queued on the event thread run before the
        // titles are read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Описание", MainWindow.devicesTable.getColumnName(DeviceTableModel.descrColumn));
        assertEquals("Новые устройства", MainWindow.jTabbedPane1.getTitleAt(2));
        assertEquals("Действие", MainWindow.devicesReportTable.getColumnName(1));
        SwingUtilities.invokeAndWait(() -> MainWindow.mw.setLanguage("English"));
        assertEquals("Description", MainWindow.devicesTable.getColumnName(DeviceTableModel.descrColumn));
    }
}
