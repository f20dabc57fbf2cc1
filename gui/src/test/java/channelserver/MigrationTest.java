package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.DateFormat;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import utils.ParseFiles;

/**
 * Start-up migration of the old SQLite data and report logs (working directory: the gui module).
 */
public class MigrationTest {
    /**
     * A fixed IMEI marks every row these tests write, so cleanUp deletes only those rows.
     */
    static final String IMEI = "990000000000077";

    @After
    public void cleanUp() throws Exception {
        // Paths are relative to the working directory; delete simply returns false when a file is
        // absent.
        new File("ChannelServer").delete();
        new File("dump.sql").delete();
        FileUtils.deleteDirectory(new File("reports"));
        DBHelper.reconnect(ParseFiles.getDbParams());
        // SET is a reserved word in MySQL, so that table name needs backquotes.
        for (String table : new String[]{"devactions", "calls", "sms", "firm", "`set`", "gprs"}) {
            try (Connection cn = mysql(); Statement st = cn.createStatement()) {
                st.execute("DELETE FROM " + table + " WHERE imei='" + IMEI + "'");
            }
        }
    }

    static Connection mysql() throws Exception {
        String[] db = ParseFiles.getDbParams();
        return DriverManager.getConnection("jdbc:mysql://" + db[0] + ":" + db[1] + "/irzserver", db[2], db[3]);
    }

    @Test
    public void sqliteDataIsDumped() throws Exception {
        DBHelper.connectSQLite();
        try (Connection cn = DriverManager.getConnection("jdbc:sqlite:ChannelServer"); Statement st = cn.createStatement()) {
            st.executeUpdate("CREATE TABLE devices (imei, description, state, ip, type, port, firmware, sim, phone1, phone2, timetable, otap, password, tc65, mode, serveraddress, delivery, revision, interf, hardware)");
            st.executeUpdate("INSERT INTO devices VALUES (" + IMEI + ", 'Boiler', 1, '10.0.0.5', 1, 5020, 3, 1, '+700', NULL, NULL, NULL, '1234', 0, 0, NULL, 0, 2, NULL, NULL)");
            st.executeUpdate("CREATE TABLE devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap)");
            st.executeUpdate("INSERT INTO devactions VALUES (1000, 0, " + IMEI + ", 'Boiler', 0, 1, '10.0.0.5', 5020, NULL, NULL, NULL, NULL)");
            st.executeUpdate("CREATE TABLE gprs (conndate, signal, balance, sim, disdate, traffic, imei, firmware, revision)");
            st.executeUpdate("INSERT INTO gprs VALUES (2000, 20, 1.5, 1, 3000, 512, " + IMEI + ", 3, 2)");
            // In SQLite the quoted name 'set' creates a table named set.
            for (String t : new String[]{"calls", "firm", "'set'", "sms"}) {
                st.executeUpdate("CREATE TABLE " + t + " (date, imei, description, result)");
                st.executeUpdate("INSERT INTO " + t + " VALUES (4000, " + IMEI + ", 'Boiler', 1)");
            }
        }
        DBHelper.dumpSqlite();
        DBHelper.close();
        String dump = new String(Files.readAllBytes(new File("dump.sql").toPath()), StandardCharsets.UTF_8);
        // The dump turns SQLite 1 and 0 into TRUE and FALSE for flag columns: sim 1 becomes TRUE,
        // and in devactions tc65 0 becomes FALSE and type 1 becomes TRUE.
        assertTrue(dump, dump.contains("VALUES (" + IMEI + ",'Boiler',1,'10.0.0.5',1,5020,3,TRUE,'+700',NULL"));
        assertTrue(dump.contains("VALUES(1000,0," + IMEI + ",'Boiler',FALSE,TRUE,'10.0.0.5',5020"));
        assertTrue(dump.contains("VALUES (2000,20,1.5,TRUE,3000,512," + IMEI + ",3,2);"));
        assertTrue(dump.contains("INSERT INTO `set` (date, imei, description, result) VALUES(4000," + IMEI + ",'Boiler',1);"));
        // INSERT IGNORE leaves an existing admin row unchanged when the dump is loaded.
        assertTrue(dump.contains("INSERT IGNORE INTO users (name, password, access) VALUES('admin'"));
    }

    static void log(String path, String... lines) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String count(String table) throws Exception {
        try (Connection cn = mysql(); Statement st = cn.createStatement();
                java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*), MAX(date) FROM " + table + " WHERE imei='" + IMEI + "'")) {
            rs.next();
            return rs.getInt(1) + "@" + rs.getLong(2);
        }
    }

    @Test
    public void oldReportLogsAreImported() throws Exception {
        assertTrue(DBHelper.connectSQLite());
        DBHelper.close();
        DBHelper.reconnect(ParseFiles.getDbParams());
        DateFormat dt = DateFormat.getDateTimeInstance();
        String d1 = dt.format(new java.util.Date(1_600_000_000_000L));
        // The date goes through the same text format the logs use, so t1 keeps only the precision
        // that text holds and is what the importer should store.
        long t1 = dt.parse(d1).getTime();
        log("reports/devices_in_system/2020-09.log",
                d1 + ";0;" + IMEI + ";Boiler;0;IP;10.0.0.5;5020;+700;;;",
                d1 + ";1;" + IMEI + ";Boiler;0;COM;COM12;COM13;;;;");
        // five long lines, no newline after the last, with byte 1024 inside a two-byte letter
        String calls = "";
        // (b & 0xC0) == 0x80 marks a UTF-8 continuation byte; each extra "x" shifts the text by
        // one byte until byte 1024 lands inside a "ж".
        for (int pad = 0; calls.isEmpty() || (calls.getBytes(StandardCharsets.UTF_8)[1024] & 0xC0) != 0x80; pad++) {
            String line = d1 + ";" + IMEI + ";" + "x".repeat(pad) + "ж".repeat(100) + ";1";
            calls = String.join("\n", line, line, line, line, line);
        }
        new File("reports/remotecontrol/calls").mkdirs();
        Files.write(new File("reports/remotecontrol/calls/2020-09.log").toPath(), calls.getBytes(StandardCharsets.UTF_8));
        log("reports/remotecontrol/sms/2020-09.log", d1 + ";" + IMEI + ";Boiler;0", d1 + ";" + IMEI + ";Boiler;1");
        // An empty month log must import nothing and must not stop the import.
        new File("reports/remotecontrol/sms/2020-10.log").createNewFile();
        log("reports/remotecontrol/upd/2020-09.log", d1 + ";" + IMEI + ";Boiler;1");
        log("reports/remotecontrol/settings/2020-09.log", d1 + ";" + IMEI + ";Boiler;1");
        // Three line shapes: full, without traffic, and date plus traffic only. Traffic sums to
        // 1024 + 512 = 1536, the highest signal is 21 and the sim values sum to 1.
        log("reports/gprs/2020-09/" + IMEI + ".log", "21;3.5;" + d1 + ";0;" + d1 + ";1024", "18;;" + d1 + ";1", d1 + ";512");
        DBHelper.importRepsToDB();
        assertEquals("2@" + t1, count("devactions"));
        assertEquals("5@" + t1, count("calls"));
        assertEquals("2@" + t1, count("sms"));
        // upd logs land in firm and settings logs in `set`.
        assertEquals("1@" + t1, count("firm"));
        assertEquals("1@" + t1, count("`set`"));
        try (Connection cn = mysql(); Statement st = cn.createStatement();
                java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM calls WHERE imei='" + IMEI + "' AND description REGEXP '^x*ж{100}$'")) {
            rs.next();
            assertEquals(5, rs.getInt(1));
        }
        try (Connection cn = mysql(); Statement st = cn.createStatement();
                java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(traffic), MAX(`signal`), SUM(sim) FROM gprs WHERE imei='" + IMEI + "'")) {
            rs.next();
            assertEquals("3 1536 21 1", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
        }
    }
}
