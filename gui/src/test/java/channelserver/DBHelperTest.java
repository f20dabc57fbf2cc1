package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import utils.ParseFiles;

/**
 * The tray's database calls against the MariaDB that config\db.ini names (README).
 */
public class DBHelperTest {
    /**
     * Holds host, port, user and password in that order, as the JDBC URL below uses them.
     */
    static String[] db;

    @BeforeClass
    public static void connect() throws Exception {
        db = ParseFiles.getDbParams();
        DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3]);
        // Seeds admin only into an empty users table, so repeated runs against the same database
        // add no duplicate.
        if (DBHelper.isUsersEmpty()) {
            DBHelper.addUser("admin", "5492", 0);
        }
    }

    /**
     * Returns the last column of the first row, e.g. the Value column of SHOW GLOBAL VARIABLES; an
     * empty result throws SQLException.
     */
    static String query(String sql) throws SQLException {
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://" + db[0] + ":" + db[1] + "/irzserver", db[2], db[3]);
                Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(rs.getMetaData().getColumnCount());
        }
    }

    @Test
    public void startCreatesSchemaAndSeedsAdmin() throws Exception {
        assertEquals("11", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='irzserver'"));
        assertEquals("1", query("SELECT COUNT(*) FROM information_schema.events WHERE event_name='clear_commands_event'"));
        assertTrue(DBHelper.checkUser("admin", "5492"));
        assertFalse(DBHelper.checkUser("admin", "wrong"));
    }

    @Test
    public void wrongDatabasePasswordThrows() {
        try {
            DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3] + "x");
            fail();
        } catch (SQLException expected) {
        } catch (Exception other) {
            fail(other.toString());
        } finally {
            // Runs even when the test fails, so later tests never start on the connection that was
            // refused.
            assertTrue(DBHelper.reconnect(db));
        }
    }

    @Test
    public void historyDaysReachTheEvent() throws Exception {
        DBHelper.turnOnSchedulerIfOff();
        assertEquals("ON", query("SHOW GLOBAL VARIABLES LIKE 'event_scheduler'"));
        DBHelper.updHistDays(42);
        assertTrue(query("SELECT EVENT_DEFINITION FROM information_schema.events WHERE event_name='clear_commands_event'").contains("clear_commands(42)"));
        // Restores the default so the event is not left running with 42 days.
        DBHelper.updHistDays(DBHelper.defHistDays);
    }

    @Test
    public void usersAddEditDuplicateDelete() throws Exception {
        // Removes a row left by an earlier failed run; the result is ignored because the user is
        // usually absent.
        DBHelper.deleteUser("tester1");
        assertTrue(DBHelper.addUser("tester1", "pass1234", 0));
        try {
            DBHelper.addUser("tester1", "other123", 0);
            fail();
        } catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Duplicate entry"));
        }
        assertTrue(DBHelper.editUser("tester1", "newpass1", 0));
        assertTrue(DBHelper.checkUser("tester1", "newpass1"));
        // Giving the stored hash back must leave "newpass1" valid, as the next check requires.
        assertTrue(DBHelper.editUser("tester1", DBHelper.getHashedPassword("tester1"), 0));
        assertTrue(DBHelper.checkUser("tester1", "newpass1"));
        assertTrue(DBHelper.deleteUser("tester1"));
        assertFalse(DBHelper.checkUser("tester1", "newpass1"));
    }
}
