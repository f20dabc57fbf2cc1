package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gui.CommandsReportDialog;
import gui.ReportWindow;
import jxl.Sheet;
import jxl.Workbook;
import reports.GeneralTableModel;
import reports.WriteExcel;
import reports.WriteXML;

/**
 * Each report through its DBHelper task and the writer that exports it, on rows of a period in
 * 1970 that only this test uses.
 */
public class ReportsTest {
    /**
     * An IMEI that only these tests use. cleanUp deletes it from every table they write to.
     */
    static final String IMEI = "359990000000077";
    /**
     * 1,000,000 ms and 9,000,000 ms after the epoch. Every row below is dated between 2,000,000
     * and 4,120,000, inside this period.
     */
    static final Date ONE = new Date(1_000_000), TWO = new Date(9_000_000);
    static File out;

    @BeforeClass
    public static void start() throws Exception {
        // Builds the main window, sets the database parameters and saves the settings file.
        MainWindowTest.start();
        // DBHelper is started as a thread before any report task is asked for.
        new DBHelper().start();
        out = Files.createTempFile("report", ".xls").toFile();
        // Removes rows left by an earlier run, so the plain INSERT below cannot hit a duplicate
        // IMEI.
        cleanUp();
        MainWindowTest.sql("INSERT INTO devices (imei, description, ip, type, port, firmware, password, con_time, encapsulation) "
                + "VALUES ('" + IMEI + "', 'Report device', '10.7.0.1', 1, 5070, 3, '7777', '2000000', '1.0')");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        // Every table the tests insert into, so that after the tests no row with this IMEI
        // remains.
        for (String table : new String[]{"devices", "devactions", "gprs", "calls", "commands"}) {
            MainWindowTest.sql("DELETE FROM " + table + " WHERE imei='" + IMEI + "'");
        }
        MainWindowTest.stop();
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about 10 seconds. Each round first drains the
     * event thread, so the condition sees the updates queued so far.
     */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static Sheet written() throws Exception {
        return Workbook.getWorkbook(out).getSheet(0);
    }

    static WriteExcel excel() {
        WriteExcel excel = new WriteExcel();
        excel.setOutputFile(out.getAbsolutePath());
        return excel;
    }

    /**
     * Returns a visible frame of the given class. The last match in Frame.getFrames wins, and the
     * assertion fails if none appears within the wait.
     */
    static <T extends Frame> T shown(Class<T> kind) throws Exception {
        Frame[] found = new Frame[1];
        assertTrue(waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (kind.isInstance(f) && f.isVisible()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        }));
        return kind.cast(found[0]);
    }

    /**
     * Reads a private field by reflection. getDeclaredField finds only fields declared on the
     * object's own class, not on its superclasses.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Action 0 is DBHelper.ADD, which the report shows as "Added".
     */
    @Test
    public void devicesReport() throws Exception {
        MainWindowTest.sql("INSERT INTO devactions (date, action, imei, description, type, ip, port) VALUES "
                + "(2000000, 0, '" + IMEI + "', 'Report device', 1, '10.7.0.1', 5070)");
        DBHelper.getDevicesReport(ONE, TWO);
        DevicesReportTableModel model = (DevicesReportTableModel) MainWindow.devicesReportTable.getModel();
        assertTrue(waitFor(() -> MainWindow.devicesReportDialog.isVisible() && model.getRowCount() == 1));
        // Column 6 holds the address as the text "ip:port".
        assertEquals(String.class, new DevicesReportTableModel(new ArrayList<>()).getColumnClass(6));
        excel().writeDevicesReport(model.getData());
        // jxl's getCell takes (column, row). Row 0 is the header, so row 1 is the first data row.
        assertEquals("Added", written().getCell(1, 1).getContents());
        assertEquals("10.7.0.1:5070", written().getCell(6, 1).getContents());
    }

    /**
     * Two sessions of 60 s and 30 s, with 300 and 200 of traffic. That makes 90 s, shown as
     * "0:01:30", and 500 in total. The period ends at 3,400,000, after both sessions.
     */
    @Test
    public void allConnectionsReport() throws Exception {
        MainWindowTest.sql("INSERT INTO gprs (imei, conndate, disdate, traffic) VALUES ('" + IMEI + "', 2000000, 2060000, 300), ('" + IMEI + "', 3000000, 3030000, 200)");
        DBHelper.getAllConnectionsReport(ONE, new Date(3_400_000));
        ReportWindow window = shown(ReportWindow.class);
        GeneralTableModel model = (GeneralTableModel) window.gprsTable.getModel();
        assertEquals("0:01:30", model.getValueAt(0, 3));
        // the traffic column is in view
        java.awt.Rectangle traffic = window.gprsTable.getCellRect(0, 4, false);
        // The traffic column must lie fully inside the scroll pane's viewport.
        assertTrue(traffic.width > 0 && traffic.x + traffic.width <= window.jScrollPane6.getViewport().getWidth());
        // a second report window has a table of its own
        ReportWindow other = new ReportWindow(0, new ArrayList<>(), 0, 0);
        assertTrue(model == window.gprsTable.getModel());
        other.dispose();
        excel().writeCommandReport(model);
        assertEquals("500", written().getCell(4, 1).getContents());
        WriteXML.setOutputFile(out.getAbsolutePath());
        // 90000 is the 90 s total in milliseconds, and 500 the total traffic. The XML should count
        // both sessions of the device.
        WriteXML.writeAllConnectionsReport((ArrayList) field(window, "data"), 90000, 500);
        assertEquals("2", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out)
                .getElementsByTagName("device").item(0).getAttributes().getNamedItem("count").getNodeValue());
        window.dispose();
    }

    /**
     * One session from 4,000,000 to 4,120,000, which is 120 s and is written as "0:02:00". The
     * report writes signal 12 as "fair".
     */
    @Test
    public void gprsReport() throws Exception {
        MainWindowTest.sql("INSERT INTO gprs (imei, conndate, disdate, traffic, `signal`, balance, sim) VALUES ('" + IMEI + "', 4000000, 4120000, 700, 12, 3.5, 1)");
        // The period starts at 3,500,000, so the sessions inserted by allConnectionsReport, which
        // start earlier, fall outside it.
        DBHelper.getGPRSReport(new Date(3_500_000), TWO, IMEI);
        GPRSTableModel model = (GPRSTableModel) MainWindow.gprsTable.getModel();
        assertTrue(waitFor(() -> MainWindow.gprsReportDialog.isVisible() && model.getData().size() == 1));
        excel().writeGPRSReport(model.getData(), model.getAllTime(), model.getAllTraffic());
        assertEquals("fair", written().getCell(0, 1).getContents());
        assertEquals("0:02:00", written().getCell(7, 1).getContents());
    }

    @Test
    public void remoteActionsReport() throws Exception {
        // Result 0 is written as "No answer".
        MainWindowTest.sql("INSERT INTO calls (date, imei, description, result) VALUES (2000000, '" + IMEI + "', 'Report device', 0)");
        DBHelper.getRemoteReport(ONE, TWO, 0);
        RemoteReportTableModel model = (RemoteReportTableModel) MainWindow.remoteReportTable.getModel();
        assertTrue(waitFor(() -> MainWindow.remoteDialog.isVisible() && model.getRowCount() == 1));
        excel().writeRemoteReport(new LinkedList<>(model.getData()), "IMEI");
        assertEquals("No answer", written().getCell(3, 1).getContents());
    }

    /**
     * Commands 14 and 16 were answered with the bytes 25 and 120. Command 8 was never sent, so it
     * has NULL dates and 0 attempts.
     */
    @Test
    public void commandsReport() throws Exception {
        MainWindowTest.sql("INSERT INTO commands (imei, queued, com_date, ans_date, command_id, answer, attempts) VALUES "
                + "('" + IMEI + "', 2000000, 2000000, 2005000, 14, CHAR(25), 1), ('" + IMEI + "', 2000000, 2000000, 2005000, 16, CHAR(120), 1), "
                + "('" + IMEI + "', 2000000, NULL, NULL, 8, NULL, 0)");
        DBHelper.getCommandStateReport(ONE, TWO, IMEI);
        CommandsReportDialog dialog = shown(CommandsReportDialog.class);
        GeneralTableModel model = (GeneralTableModel) dialog.commandsTable.getModel();
        assertEquals("excellent (25)", model.getValueAt(0, 3));
        assertEquals("20", model.getValueAt(1, 3)); // temperature: 120 - 100
        excel().writeCommandReport(model);
        assertEquals("Signal level", written().getCell(1, 1).getContents());
        WriteXML.setOutputFile(out.getAbsolutePath());
        WriteXML.writeCommandsReport(CommandsReportDialog.STATEREPORTTYPE, model, (ArrayList) field(dialog, "data"));
        assertEquals(IMEI, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out)
                .getElementsByTagName("command").item(0).getAttributes().getNamedItem("imei").getNodeValue());
        dialog.dispose();

        // a port query not answered yet shows no port and no value
        DBHelper.getCommandGpioReport(ONE, TWO, IMEI);
        GeneralTableModel gpio = (GeneralTableModel) shown(CommandsReportDialog.class).commandsTable.getModel();
        assertEquals("", gpio.getValueAt(0, 2));
        assertEquals("", gpio.getValueAt(0, 3));
        shown(CommandsReportDialog.class).dispose();
    }

    @Test
    public void currentDevicesTable() throws Exception {
        // Reloads DeviceTableModel.devices from the database, so the row inserted in start is in
        // the list.
        DBHelper.startDeviceRefreshing();
        SwingUtilities.invokeAndWait(() -> { });
        excel().writeCurrentReport(new ArrayList<>(DeviceTableModel.devices));
        Sheet sheet = written();
        boolean found = false;
        // Starts at 1 to skip the header row. Column 3 holds the address.
        for (int r = 1; r < sheet.getRows(); r++) {
            found |= IMEI.equals(sheet.getCell(0, r).getContents()) && "10.7.0.1:5070".equals(sheet.getCell(3, r).getContents());
        }
        assertTrue(found);
    }
}
