package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.StandIn.query;
import static stubs.StandIn.sql;
import static stubs.StandIn.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import clientapp.DBHelper;
import clientapp.HostConnection;
import clientapp.MainWindow;

/**
 * Commands, calls, SMS, settings and delivery settings through HostConnection and DBHelper
 * against the channel-server stand-in and MariaDB.
 */
public class RemoteActionsTest {
    static final String IMEI = "359900000000011";
    static ChannelServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandIn.start();
        cleanUp();
        sql("INSERT INTO devices (imei, description, ip, type, port, firmware, password, con_time, encapsulation) "
                + "VALUES ('" + IMEI + "', 'Remote', '10.9.0.1', 1, 5090, 1, '9999', '0', '1.0')");
        assertEquals(HostConnection.OK, StandIn.login("tester2", "pass5678"));
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String table : new String[]{"devices", "commands", "calls", "sms", "`set`", "firm"}) {
            sql("DELETE FROM " + table + " WHERE imei='" + IMEI + "'");
        }
    }

    /** A field of the owner, or a static field where the owner is a class. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    @Test
    public void commandIsQueuedAndAnswered() throws Exception {
        ArrayList<String[]> imPass = new ArrayList<>();
        imPass.add(new String[]{IMEI, "9999", "Remote", "1.0"});
        DBHelper.sendCommandToDevs(imPass, "gpio2=1\r".getBytes(StandardCharsets.UTF_8), 1, false, true);
        assertTrue(waitFor(() -> query("SELECT ans_date FROM commands WHERE imei='" + IMEI + "'") != null));
        assertEquals("9999gpio2=1\r", query("SELECT command FROM commands WHERE imei='" + IMEI + "'"));
        assertTrue(waitFor(() -> MainWindow.crd != null && MainWindow.crd.getAllCount() == 1));
    }

    @Test
    public void smsAnswerMarksOnlyItsRowAndTheNextBatchReplacesThePolling() throws Exception {
        ArrayList<String[]> imPass = new ArrayList<>();
        imPass.add(new String[]{IMEI, "9999", "Remote", "1.0"});
        DBHelper.sendCommandToDevs(imPass, "gpio3=1\r".getBytes(StandardCharsets.UTF_8), 1, false, true);
        assertTrue(waitFor(() -> MainWindow.crd != null && field(DBHelper.class, "commandsRefreshTt") != null));
        java.util.TimerTask first = (java.util.TimerTask) field(DBHelper.class, "commandsRefreshTt");
        sql("INSERT INTO commands (imei, queued, command, command_id, answer) VALUES ('" + IMEI + "', 1, 'ussd_sms', 21, 'Balance 10')");
        DBHelper.RefreshCommands.GetSMS();
        assertTrue(waitFor(() -> "1".equals(query("SELECT COUNT(*) FROM commands WHERE imei='" + IMEI + "' AND command='ussd_sms1'"))));
        assertEquals("9999gpio3=1\r", query("SELECT command FROM commands WHERE imei='" + IMEI + "' AND command_id=1 ORDER BY id DESC"));
        // after the SMS the next batch gets a new polling task, and the old one stops
        DBHelper.sendCommandToDevs(imPass, "gpio3=0\r".getBytes(StandardCharsets.UTF_8), 1, false, true);
        assertTrue(waitFor(() -> field(DBHelper.class, "commandsRefreshTt") != first));
        assertFalse(first.cancel());
        SwingUtilities.invokeAndWait(() -> MainWindow.crd.dispatchEvent(new java.awt.event.WindowEvent(MainWindow.crd, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    public void pollingOfCommandsAddedToAnEmptyListOrWithoutConnection() throws Exception {
        DBHelper.RefreshCommands polling = new DBHelper.RefreshCommands(new ArrayList<>());
        polling.addData(new ArrayList<>(Arrays.asList(new reports.CommandReportEntry(0, 1, new byte[0], 0, new byte[0], false, 1, 0, 0, IMEI, "Remote", "1.0"))));
        polling.run();
        assertTrue(DBHelper.isConnected());
        // a connection that a failed task dropped is skipped until the refresh opens it again
        DBHelper.disconnect();
        try {
            polling.run();
        } finally {
            DBHelper.connectMySqlDb();
        }
    }

    @Test
    public void callAndSmsAreDoneAfterSignalUpdateRequest() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            SwingUtilities.invokeAndWait(() -> MainWindow.mw.getJMenuBar().getMenu(0).getItem(0).doClick());
            assertTrue(waitFor(() -> log.toString().contains("signal levels update requested")));
        } finally {
            System.setOut(out);
        }
        HostConnection.callDevices(new String[]{IMEI});
        assertTrue(waitFor(() -> "1".equals(query("SELECT result FROM calls WHERE imei='" + IMEI + "'"))));
        HostConnection.smsDevices(new ArrayList<>(Arrays.asList(IMEI)), "hello", true);
        assertTrue(waitFor(() -> "1".equals(query("SELECT result FROM sms WHERE imei='" + IMEI + "'"))));
        JLabel progress = (JLabel) field(MainWindow.mw, "smsProgressLabel");
        assertTrue(waitFor(() -> progress.getText().endsWith("1/1")));
    }

    /** Polls the server (which hands out its announcements) once a second until the condition holds. */
    static boolean polled(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 10; i++) {
            HostConnection.checkNewDevices();
            Thread.sleep(1000);
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void uploadedSettingsAreLoadedIntoAtmeFiles() throws Exception {
        HostConnection.sendRemoteSettings(new String[]{IMEI}, "apn=internet%%%port=5000".getBytes(StandardCharsets.UTF_8), false, new String[]{"9999"});
        assertTrue(waitFor(() -> query("SELECT result FROM `set` WHERE imei='" + IMEI + "'") != null));
        File dir = Files.createTempDirectory("atme").toFile();
        MainWindow.saveLoadedSettings.put(IMEI, dir);
        ArrayList<String[]> imPass = new ArrayList<>();
        imPass.add(new String[]{IMEI, "9999"});
        HostConnection.getDevSettings(imPass);
        File atme = new File(dir, IMEI + ".atme");
        assertTrue(polled(() -> atme.exists()));
        assertEquals("apn=internet%%%port=5000", new String(Files.readAllBytes(atme.toPath()), StandardCharsets.UTF_8));

        // a wrong device password gets the device's error instead of a file
        File other = Files.createTempDirectory("atme").toFile();
        MainWindow.saveLoadedSettings.put(IMEI, other);
        imPass.set(0, new String[]{IMEI, "wrong"});
        HostConnection.getDevSettings(imPass);
        assertTrue(polled(() -> !MainWindow.saveLoadedSettings.containsKey(IMEI)));
        assertEquals(0, other.list().length);
    }

    @Test
    public void deliverySettingsAreSavedAndReadBack() throws Exception {
        HostConnection.setDeliverySet(new LinkedList<>(Arrays.asList("mail=ops@example.invalid", "period=60")));
        assertTrue(waitFor(() -> MainWindow.delSetSavedLabel.isVisible()));
        assertEquals("mail=ops@example.invalid;period=60", new String(server.deliverySettings, StandardCharsets.UTF_8));
        MainWindow.clearDelSet();
        HostConnection.getDeliverySet();
        JTextArea area = (JTextArea) field(MainWindow.mw, "delSetArea");
        assertTrue(waitFor(() -> area.getText().equals("mail=ops@example.invalid\nperiod=60")));
    }

    @Test
    public void refusedRequestChangesNothing() throws Exception {
        assertEquals(HostConnection.OK, StandIn.login("tester2", "pass5678"));
        // without the passwords the stand-in cannot read the firmware request and refuses it
        HostConnection.firmwareATM(new String[]{IMEI}, new byte[]{1, 2}, null);
        Thread.sleep(1500);
        assertEquals("0", query("SELECT COUNT(*) FROM firm WHERE imei='" + IMEI + "'"));
        assertTrue(HostConnection.isConnected());
    }

    @Test
    public void refusedEditAndRemovalAreTriedAFewTimesOnly() throws Exception {
        int[] asked = new int[1];
        ChannelServer refusing = new ChannelServer(0, StandIn.DB, java.util.Collections.emptyList(), null) {
            @Override
            synchronized byte[] answer(service.ServiceMessage m) throws java.io.IOException {
                if (m.getType() == enums.ServiceMessageType.EDITDEVICE || m.getType() == enums.ServiceMessageType.UNREGISTERDEVICE) {
                    asked[0]++;
                    return message(enums.ServiceMessageType.REJECT);
                }
                return super.answer(m);
            }
        };
        refusing.start();
        int port = HostConnection.PORT;
        try {
            HostConnection.PORT = refusing.server.getLocalPort();
            HostConnection.disconnect();
            assertEquals(HostConnection.OK, StandIn.login("tester2", "pass5678"));
            channelserver.Device dev = new channelserver.Device(("imei=" + IMEI + "~timetable=~type=1~ip=10.9.0.1~port=5090").split("~"));
            HostConnection.removeDevice(new ArrayList<>(Arrays.asList(dev)));
            assertTrue(waitFor(() -> asked[0] >= 4));
            Thread.sleep(1500);
            assertEquals(4, asked[0]);
            channelserver.Device moved = channelserver.Device.deserialize(dev.serialize());
            moved.setIP("10.9.0.2");
            HostConnection.editDevice(moved, dev);
            assertTrue(waitFor(() -> asked[0] >= 8));
            Thread.sleep(1500);
            assertEquals(8, asked[0]);
        } finally {
            HostConnection.PORT = port;
            HostConnection.disconnect();
            refusing.stop();
        }
        assertEquals(HostConnection.OK, StandIn.login("tester2", "pass5678"));
    }

    @Test
    public void serverGoneFailsTheRequest() throws Exception {
        server.stop();
        try {
            HostConnection.callDevices(new String[]{IMEI});
            assertTrue(waitFor(() -> !HostConnection.isConnected()));
            assertTrue(MainWindow.noIrzConnLabel.isVisible());
        } finally {
            server.start();
        }
        assertEquals(HostConnection.OK, StandIn.login("tester2", "pass5678"));
    }
}
