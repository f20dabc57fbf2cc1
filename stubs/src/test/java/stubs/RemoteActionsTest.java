package stubs;

import static org.junit.Assert.assertEquals;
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

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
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
