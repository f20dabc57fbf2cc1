package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import channelserver.DBHelper;
import utils.ParseFiles;

/**
 * The tray tool's windows as the tray menu opens them, on the X display (README). The settings
 * files the tool writes in its working directory are put back afterwards.
 */
public class TrayTest {
    /**
     * Contents of the settings files as they were before the tests, keyed by file, so that
     * restore() can write them back.
     */
    static final Map<File, byte[]> saved = new HashMap<>();

    @BeforeClass
    public static void start() throws Exception {
        // Only names directly in the working directory are seen. Where the backslash is not a path
        // separator, "config\\license.ini" and the like are plain names here, so
        // startsWith("config") takes them in as well.
        for (File f : new File(".").listFiles()) {
            if (f.getName().startsWith("config") || f.getName().equals("lang\\selected.ini")) {
                saved.put(f, Files.readAllBytes(f.toPath()));
            }
        }
        // Host, port, user and password in this order, as sql() builds its URL from them.
        String[] db = ParseFiles.getDbParams();
        DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3]);
        Tray.tray = new Tray();
        Tray.dbParams = db;
    }

    @AfterClass
    public static void restore() throws IOException {
        // Files the tests created that did not exist before are removed; the saved ones are then
        // written back byte for byte.
        for (File f : new File(".").listFiles()) {
            if ((f.getName().startsWith("config") || f.getName().equals("lang\\selected.ini")) && !saved.containsKey(f)) {
                f.delete();
            }
        }
        for (Map.Entry<File, byte[]> e : saved.entrySet()) {
            Files.write(e.getKey().toPath(), e.getValue());
        }
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static boolean marked(JComponent c) {
        // A border that is not a CompoundBorder throws ClassCastException instead of giving false.
        return ((CompoundBorder) c.getBorder()).getOutsideBorder() instanceof InvalidBorder;
    }

    @Test
    public void licenseIsAcceptedOnlyWithTheBox() {
        // Without the file the license must be asked for again, and OK stays disabled until the
        // box is ticked.
        new File("config\\license.ini").delete();
        assertTrue(ParseFiles.needAskLicense());
        new LicenseDialog(null, true);
        assertTrue(LicenseDialog.licensePane.getText().contains("1."));
        assertFalse(LicenseDialog.licenseOk.isEnabled());
        LicenseDialog.licenseBox.setSelected(true);
        LicenseDialog.licenseOk.doClick();
        assertFalse(ParseFiles.needAskLicense());
    }

    @Test
    public void configurationMarksInvalidFieldsAndSavesValidOnes() throws Exception {
        ConfigurationFrame frame = Tray.confFrame;
        Tray.visibleAtScreenCenter(frame);
        javax.swing.SwingUtilities.invokeAndWait(() -> { }); // the saved values are loaded on show
        JTextField days = (JTextField) field(frame, "histDaysField");
        JTextField user = (JTextField) field(frame, "dbUserField");
        String before = ParseFiles.getSetting("histDays");
        // 0 is below the 1 to 1096 days isHistDays accepts, so OK must mark the field and store
        // nothing.
        days.setText("0");
        ((javax.swing.JButton) field(frame, "okButton")).doClick();
        assertTrue(marked(days));
        assertFalse(marked(user));
        assertEquals(before, ParseFiles.getSetting("histDays"));

        days.setText("15");
        // the restart question is answered "no" as soon as it shows
        javax.swing.Timer answer = new javax.swing.Timer(100, e -> {
            if (Tray.conf.isShowing()) {
                ConfDialog.confCancel.doClick();
            }
        });
        // The timer checks every 100 ms until it is stopped.
        answer.start();
        ((javax.swing.JButton) field(frame, "okButton")).doClick();
        // Stopped so that it cannot click in later tests.
        answer.stop();
        assertFalse(frame.isVisible());
        assertEquals("15", ParseFiles.getSetting("histDays"));
        assertEquals(user.getText(), ParseFiles.getDbParams()[2]);
        DBHelper.updHistDays(DBHelper.defHistDays);
    }

    @Test
    public void missingOrShortSettingsFilesGiveDefaults() throws Exception {
        new File("config.properties").delete();
        assertTrue(ParseFiles.getMainMode());
        // Asked twice: the default must still hold on a second read.
        assertTrue(ParseFiles.getMainMode());
        File loggers = new File("config\\loggers.ini"), ports = new File("config\\ports.ini");
        // Null means ports.ini did not exist, so the finally block deletes it instead of writing
        // it back.
        byte[] oldPorts = ports.exists() ? Files.readAllBytes(ports.toPath()) : null;
        try {
            Files.write(loggers.toPath(), new byte[0]);
            assertFalse(ParseFiles.Loggirovanie());
            // Three lines are too few for a device address, which must then be null rather than an
            // error.
            Files.write(ports.toPath(), "10.0.0.1\n5000\n127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(null, ParseFiles.getDeviceAddress());
        } finally {
            // Deleted even if it existed before; restore() writes the saved copy back.
            loggers.delete();
            if (oldPorts == null) {
                ports.delete();
            } else {
                Files.write(ports.toPath(), oldPorts);
            }
        }
    }

    @Test
    public void chosenComPortStaysWhenTheListOpens() throws Exception {
        // the serial-device stand-in, which the serial library sees as COM8 (pom)
        Process device = new ProcessBuilder("../stubs/serial-device/start", "COM8").start();
        try {
            // Waits at most 50 × 100 ms = 5 s for the device file.
            for (int i = 0; i < 50 && !new File("COM8").exists(); i++) {
                Thread.sleep(100);
            }
            JComboBox<?> box = (JComboBox<?>) field(Tray.confFrame, "csdComboBox");
            box.firePopupMenuWillBecomeVisible();
            box.setSelectedItem("COM8");
            assertEquals("COM8", box.getSelectedItem());
            // Opening the list a second time must keep the chosen port.
            box.firePopupMenuWillBecomeVisible();
            assertEquals("COM8", box.getSelectedItem());
        } finally {
            device.destroy();
        }
    }

    @Test
    public void languageRelabelsMenuAndIsRemembered() throws Exception {
        JComboBox<?> box = (JComboBox<?>) field(Tray.tray.langFrame, "languageBox");
        box.setSelectedItem("English");
        ((javax.swing.JButton) field(Tray.tray.langFrame, "okButton")).doClick();
        assertEquals("Configuration", Tray.popup.getItem(0).getLabel());
        assertEquals("Users", Tray.tray.usersFrame.getTitle());
        assertEquals("English", new String(Files.readAllBytes(new File("lang\\selected.ini").toPath()), StandardCharsets.UTF_8).trim());
        // Switching back shows that the labels follow a second change too.
        box.setSelectedItem("русский");
        ((javax.swing.JButton) field(Tray.tray.langFrame, "okButton")).doClick();
        assertEquals("Настройки", Tray.popup.getItem(0).getLabel());
    }

    @Test
    public void supportLinkOpensTheBrowser() throws Exception {
        File opened = new File("target/opened-url");
        opened.delete();
        JLabel support = (JLabel) field(Tray.confFrame, "support");
        // Arguments: when 0, modifiers 0, at (1, 1), one click, no popup trigger.
        support.dispatchEvent(new MouseEvent(support, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        // Waits at most 100 × 50 ms = 5 s; if the file never appears, readAllBytes throws and the
        // test fails.
        for (int i = 0; i < 100 && !opened.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8).startsWith("http"));
    }

    /**
     * A new connection for each statement, built from Tray.dbParams as they are at the time of the
     * call.
     */
    static void sql(String statement) throws Exception {
        String[] db = Tray.dbParams;
        try (java.sql.Connection cn = java.sql.DriverManager.getConnection("jdbc:mysql://" + db[0] + ":" + db[1] + "/irzserver", db[2], db[3]);
                java.sql.Statement st = cn.createStatement()) {
            st.execute(statement);
        }
    }

    @Test
    public void comPairsListedCreatedAndDeleted() throws Exception {
        new File("target/pairs").delete();
        utils.Com0Com.install(40, 41);
        // A type 0 device at "40" is what marks the pair COM40/COM41 as used.
        sql("REPLACE INTO devices (imei, ip, port, type) VALUES ('990000000000040', '40', 41, 0)");
        try {
            java.util.ArrayList<ComDialog.ComPair> coms = DBHelper.markBusyComs(utils.Com0Com.getComs());
            ComDialog dialog = new ComDialog(Tray.confFrame, false, ConfigurationFrame.language);
            dialog.setFreeComs(utils.Com0Com.getFreePair(coms));
            dialog.setComs(coms);
            javax.swing.JList<?> list = (javax.swing.JList<?>) field(dialog, "comList");
            JTextField com0 = (JTextField) field(dialog, "com0Field");
            JTextField com1 = (JTextField) field(dialog, "com1Field");
            javax.swing.JButton create = (javax.swing.JButton) field(dialog, "createBut");
            assertEquals("COM40 (COM41)", list.getModel().getElementAt(0));
            assertTrue(coms.get(0).used);
            // The suggested free pair must not reuse either port of the pair in use.
            assertFalse(com0.getText().equals("40") || com1.getText().equals("41"));

            // 257 is above the 256 isComStart allows.
            com0.setText("257");
            create.doClick();
            assertTrue(marked(com0));
            // 41 already belongs to the existing pair.
            com0.setText("41");
            create.doClick();
            assertTrue(marked(com0));
            com0.setText("50");
            com1.setText("51");
            create.doClick();
            // The new pair is added after the existing one, at index 1.
            assertEquals("COM50 (COM51)", list.getModel().getElementAt(1));
            assertTrue(utils.Com0Com.getComs().stream().anyMatch(p -> p.com0 == 50 && p.com1 == 51));

            list.setSelectedIndex(0);
            // A pair in use cannot be deleted.
            assertFalse(((javax.swing.JButton) field(dialog, "delBut")).isEnabled());
            list.setSelectedIndex(1);
            ((javax.swing.JButton) field(dialog, "delBut")).doClick();
            assertEquals(1, list.getModel().getSize());
            assertEquals(1, utils.Com0Com.getComs().size());
        } finally {
            sql("DELETE FROM devices WHERE imei='990000000000040'");
        }
    }

    /** Waits until the tool shows an error, then closes it. */
    static boolean errorShown() throws Exception {
        // Waits at most 100 × 100 ms = 10 s. The dialog is disposed so that a later call does not
        // count it again.
        for (int i = 0; i < 100; i++) {
            for (java.awt.Frame f : java.awt.Frame.getFrames()) {
                if (f instanceof ErrorDialog && f.isVisible()) {
                    f.dispose();
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    static boolean shows(JLabel label, String text) throws Exception {
        // Waits at most 100 × 100 ms = 10 s for the text.
        for (int i = 0; i < 100 && !text.equals(label.getText()); i++) {
            Thread.sleep(100);
        }
        return text.equals(label.getText());
    }

    static void choose(String chooserName, java.awt.event.ActionListener listener, File file) throws Exception {
        javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) field(Tray.tray.dbFrame, chooserName);
        // Sets the file and calls the listener as the approve button would, so no chooser window
        // has to open.
        chooser.setSelectedFile(file.getAbsoluteFile());
        listener.actionPerformed(new java.awt.event.ActionEvent(chooser, 0, javax.swing.JFileChooser.APPROVE_SELECTION));
    }

    @Test
    public void databaseExportWritesTheDumpOrReportsTheFailure() throws Exception {
        JLabel label = (JLabel) field(Tray.tray.dbFrame, "jLabel1");
        File dump = new File("target/db export.sql");
        dump.delete();
        String[] db = Tray.dbParams;
        Tray.MysqlExport = "mysqldump";
        try {
            // A wrong password must end in an error dialog, with no success text.
            Tray.dbParams = new String[]{db[0], db[1], db[2], "wrong"};
            choose("ExportDB", Tray.tray.dbFrame.SaveListener, dump);
            assertTrue(errorShown());
            assertFalse(ConfigurationFrame.language[110].equals(label.getText()));
            Tray.dbParams = db;
            choose("ExportDB", Tray.tray.dbFrame.SaveListener, dump);
            assertTrue(shows(label, ConfigurationFrame.language[110]));
            assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("CREATE TABLE `users`"));
        } finally {
            // Restored even when an assertion fails, so that later tests connect with the right
            // parameters.
            Tray.dbParams = db;
            Tray.MysqlExport = null;
        }
    }

    @Test
    public void databaseImportFeedsTheMysqlClient() throws Exception {
        JLabel label = (JLabel) field(Tray.tray.dbFrame, "jLabel1");
        File bad = new File("target/bad.sql");
        Files.write(bad.toPath(), "NOT SQL;\n".getBytes(StandardCharsets.UTF_8));
        // Cleared so that the check below proves a failed import leaves the label unchanged.
        label.setText("");
        choose("ImportDB", Tray.tray.dbFrame.OpenListener, bad);
        assertTrue(errorShown());
        assertEquals("", label.getText());

        File dump = new File("target/import.sql");
        Files.write(dump.toPath(), "INSERT INTO calls (date, imei, description, result) VALUES (5, '990000000000041', 'imported', 1);\n".getBytes(StandardCharsets.UTF_8));
        choose("ImportDB", Tray.tray.dbFrame.OpenListener, dump);
        String[] db = Tray.dbParams;
        try (java.sql.Connection cn = java.sql.DriverManager.getConnection("jdbc:mysql://" + db[0] + ":" + db[1] + "/irzserver", db[2], db[3]);
                java.sql.Statement st = cn.createStatement()) {
            boolean arrived = false;
            // The row may arrive only after the listener returns, so it is looked for for up to 10
            // s.
            for (int i = 0; i < 100 && !arrived; i++) {
                Thread.sleep(100);
                java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM calls WHERE imei='990000000000041'");
                rs.next();
                arrived = rs.getInt(1) == 1;
            }
            assertTrue(arrived);
            assertTrue(shows(label, ConfigurationFrame.language[109]));
            // The count must be exactly 1, so a row left behind would make the next run fail.
            st.execute("DELETE FROM calls WHERE imei='990000000000041'");
        }
    }
}
