/*
 * Keeps one shared static JDBC connection, opened either to a SQLite file by connectSQLite or to a
 * MySQL server by connectMySqlDb, and runs all device, report and user queries through it. Most
 * query methods try at most twice. When the first try throws SQLNonTransientConnectionException,
 * reconnect rebuilds the MySQL connection from the stored parameters and the query runs once more;
 * a second failure is rethrown or logged. addUser, editUser and checkUser all turn a password into
 * the same MD5-based string, so stored and typed passwords compare equal. importRepsToDB reads
 * semicolon-separated report logs from the reports directory into batched inserts, and dumpSqlite
 * writes the tables back out as INSERT statements. A connect method has to run first, because
 * every other method works on the connection it leaves in cn.
 */
package channelserver;

import gui.ComDialog;
import gui.ConfigurationFrame;
import gui.Tray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import utils.ParseFiles;

/**
 * The class implements work with DB.
 */
public class DBHelper {

    /**
     * DB connection.
     */
    private static Connection cn;
    public static ArrayList<Integer[]> comsToRemove = new ArrayList<Integer[]>();
    /**
     * Default password in DB, when the setting adminPassword is not given.
     */
    final static String defaultPass = "5492";
    /**
     * Report kinds for importTypicReportToDB: each one selects a directory under
     * reports/remotecontrol/ and one table among calls, sms, firm and set.
     */
    private final static int TYPECALL = 0;
    private final static int TYPESMS = 1;
    private final static int TYPEUPD = 2;
    private final static int TYPESET = 3;
    /**
     * Parses the date column of every report log in the default locale's date-time style, so a log
     * is imported only if it was written in that same style.
     */
    private static DateFormat dt = DateFormat.getDateTimeInstance();
    /**
     * Action codes stored in devactions.action; importAddDeleteReportToDB maps both numeric and
     * localized action words onto them.
     */
    public final static int ADD = 0;
    public final static int DELETE = 1;
    public final static int EDIT = 2;
    /**
     * Default history period (days).
     */
    public static int defHistDays = 7;
    /**
     * Connection parameters for reestablishing or null for SQLite.
     */
    private static String[] conParams;

    /**
     * Export data to sql file.
     *
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    public static void dumpSqlite() throws IOException, SQLException {
        // Any old dump is removed first, so the file holds only the statements of this run.
        File dump = new File(ParseFiles.getAppDir() + "dump.sql");
        if (dump.exists()) {
            dump.delete();
        }
        // Tables are written in a fixed order: devices, devactions, gprs, then calls, firm, set
        // and sms, then users. Every row becomes one INSERT line ended by a carriage return.
        try (OutputStream os = new FileOutputStream(dump)) {
            try (Statement devStat = cn.createStatement();
                    ResultSet devRs = devStat.executeQuery("SELECT * FROM devices;")) {
                if (devRs != null) {
                    while (devRs.next()) {
                        // The imei is written without quotes, so it goes out as a bare numeric
                        // literal.
                        String s = "INSERT INTO devices (imei,description,state,ip,type,port,firmware,sim,phone1,phone2,timetable,otap,password,tc65,mode,serveraddress,delivery,revision,interf,hardware) VALUES ("
                                + devRs.getString("imei") + ",";
                        String descr = devRs.getString("description");
                        // wasNull has to be read right after the getter it refers to. A null
                        // description becomes the NULL keyword; otherwise the text is quoted with
                        // its single quotes removed, e.g. it's becomes 'its'.
                        if (devRs.wasNull()) {
                            s += "NULL,";
                        } else {
                            s += "'" + descr.replaceAll("'", "") + "',";
                        }
                        // ip is always wrapped in quotes, and booleans are spelled TRUE or FALSE.
                        s += devRs.getInt("state") + ",'" + devRs.getString("ip") + "'," + devRs.getInt("type") + ","
                                + devRs.getInt("port") + "," + devRs.getInt("firmware") + ","
                                + (devRs.getBoolean("sim") ? "TRUE" : "FALSE") + ",";
                        // descr is reused for each nullable text column below. These columns are
                        // quoted as they are, without the quote stripping applied to the
                        // description.
                        descr = devRs.getString("phone1");
                        s += (devRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        descr = devRs.getString("phone2");
                        s += (devRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        descr = devRs.getString("timetable");
                        s += (devRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        descr = devRs.getString("otap");
                        s += (devRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        descr = devRs.getString("password");
                        s += (devRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        s += (devRs.getBoolean("tc65") ? "TRUE" : "FALSE") + ","
                                + (devRs.getBoolean("MODE") ? "TRUE" : "FALSE") + ",";
                        descr = devRs.getString("serveraddress");
                        s += (devRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        s += (devRs.getBoolean("delivery") ? "TRUE" : "FALSE") + ",";
                        // getInt returns 0 for a null column, so wasNull decides between NULL and
                        // the number.
                        int revision = devRs.getInt("revision");
                        s += (devRs.wasNull() ? "NULL" : revision) + ",";
                        descr = devRs.getString("interf");
                        s += (devRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        descr = devRs.getString("hardware");
                        // The last column also closes the VALUES list and ends the statement.
                        s += (devRs.wasNull() ? "NULL)" : ("'" + descr + "')")) + ";";
                        // Line breaks inside values are removed so each statement stays on one
                        // line, and a single carriage return then separates statements.
                        s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
                        os.write(s.getBytes("UTF-8"));
                    }
                }
            }
            try (Statement actStat = cn.createStatement();
                    ResultSet actRs = actStat.executeQuery("SELECT * FROM devactions;")) {
                if (actRs != null) {
                    while (actRs.next()) {
                        // Date and action are written as plain numbers. type is read as a boolean
                        // here, unlike the integer type column of devices.
                        String s = "INSERT INTO devactions (date,action,imei,description,tc65,type,ip,port,phone1,phone2,timetable,otap) VALUES("
                                + actRs.getLong("date") + "," + actRs.getInt("action") + "," + actRs.getString("imei") + ",";
                        String descr = actRs.getString("description");
                        s += (actRs.wasNull() ? "NULL" : ("'" + descr.replaceAll("'", "") + "'")) + ","
                                + (actRs.getBoolean("tc65") ? "TRUE" : "FALSE") + ","
                                + (actRs.getBoolean("type") ? "TRUE" : "FALSE") + ",'" + actRs.getString("ip") + "',"
                                + actRs.getInt("port") + ",";
                        descr = actRs.getString("phone1");
                        s += (actRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        descr = actRs.getString("phone2");
                        s += (actRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        descr = actRs.getString("timetable");
                        s += (actRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ",";
                        descr = actRs.getString("otap");
                        s += (actRs.wasNull() ? "NULL" : ("'" + descr + "'")) + ");";
                        s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
                        os.write(s.getBytes("UTF-8"));
                    }
                }
            }
            try (Statement gprsStat = cn.createStatement();
                    ResultSet gprsRs = gprsStat.executeQuery("SELECT * FROM gprs;")) {
                if (gprsRs != null) {
                    while (gprsRs.next()) {
                        // signal is wrapped in backticks in the output statement, just as in the
                        // insert of importGPRSReportToDB.
                        String s = "INSERT INTO gprs (conndate,`signal`,balance,sim,disdate,traffic,imei,firmware,revision) VALUES (";
                        // value is one long reused for every numeric column, and int columns widen
                        // into it. Each read has its own wasNull check, so a null signal writes
                        // NULL rather than 0.
                        long value = gprsRs.getLong("conndate");
                        s += (gprsRs.wasNull() ? "NULL" : value) + ",";
                        value = gprsRs.getInt("signal");
                        s += (gprsRs.wasNull() ? "NULL" : value) + ",";
                        float balance = gprsRs.getFloat("balance");
                        s += (gprsRs.wasNull() ? "NULL" : balance) + "," + (gprsRs.getBoolean("sim") ? "TRUE" : "FALSE") + ",";
                        value = gprsRs.getLong("disdate");
                        s += (gprsRs.wasNull() ? "NULL" : value) + ",";
                        value = gprsRs.getInt("traffic");
                        s += (gprsRs.wasNull() ? "NULL" : value) + "," + gprsRs.getString("imei") + ",";
                        value = gprsRs.getInt("firmware");
                        s += (gprsRs.wasNull() ? "NULL" : value) + ",";
                        value = gprsRs.getInt("revision");
                        s += (gprsRs.wasNull() ? "NULL" : value) + ");";
                        s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
                        os.write(s.getBytes("UTF-8"));
                    }
                }
            }
            // The four report tables share one layout (date, imei, description, result), so one
            // loop serves all of them; set is backticked in the output.
            String[] tables = {"calls", "firm", "set", "sms"};
            for (int i = 0; i < tables.length; i++) {
                try (Statement tableStat = cn.createStatement();
                        ResultSet tableRs = tableStat.executeQuery("SELECT * FROM '" + tables[i] + "';")) {
                    if (tableRs != null) {
                        while (tableRs.next()) {
                            String s = "INSERT INTO `" + tables[i] + "` (date, imei, description, result) VALUES("
                                    + tableRs.getLong("date") + "," + tableRs.getString("imei") + ",";
                            String descr = tableRs.getString("description");
                            s += (tableRs.wasNull() ? "NULL" : ("'" + descr.replaceAll("'", "") + "'")) + ","
                                    + tableRs.getInt("result") + ");";
                            s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
                            os.write(s.getBytes("UTF-8"));
                        }
                    }
                }
            }
            try (Statement userStat = cn.createStatement();
                    ResultSet userRs = userStat.executeQuery("SELECT * FROM users;")) {
                if (userRs != null) {
                    while (userRs.next()) {
                        // INSERT IGNORE makes the target skip a user row that clashes with an
                        // existing key instead of stopping the script. The name loses its single
                        // quotes, and the password string is written as stored.
                        String s = "INSERT IGNORE INTO users (name, password, access) VALUES('" + userRs.getString("name").replaceAll("'", "") + "','"
                                + userRs.getString("password") + "'," + userRs.getInt("access") + ");\r";
                        os.write(s.getBytes("UTF-8"));
                    }
                }
            }
        }
    }

    /**
     * Connect to MySQL and create tables if (some) not exists. Function closes
     * connection with .close() then opens it again to the irzserver database
     * and adds missing columns.
     *
     * @param host - the host name or IP address of server.
     * @param port - the port to connect.
     * @param user - the MySQL account which remote clients must use.
     * @param password - the password of account.
     *
     * @throws java.sql.SQLException - if a DB query fails.
     * @throws java.io.IOException - if DB schema file was not found.
     */
    public static void connectMySqlDb(String host, String port,
            String user, String password)
            throws SQLException, IOException {
        // A missing driver class is only logged; getConnection below then fails if no driver for
        // the URL is registered.
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(DBHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Stored before connecting, so reconnect and the retry loops can repeat this same
        // connection later.
        conParams = new String[]{host, port, user, password};
        try {
            // This first URL names no database, so the schema lines can run before the irzserver
            // database is selected. allowMultiQueries lets one execute call carry several
            // statements.
            String conn = "jdbc:mysql://" + host + ":" + port + "/?"
                    + "user=" + user + "&password=" + password + "&allowMultiQueries=true";
            cn = DriverManager.getConnection(conn);
        } catch (SQLException ex) {
            System.out.println("SQLException: " + ex.getMessage());
            System.out.println("SQLState: " + ex.getSQLState());
            System.out.println("VendorError: " + ex.getErrorCode());
            throw ex;
        }
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(
                                        new File("src/DB/mysqlSchema")),
                                        "UTF-8"))) {
            // The schema file runs one line per statement, so every statement in it must fit on a
            // single line.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                try (Statement stat = cn.createStatement()) {
                    stat.execute(line.trim());
                }
            }
        }

        // The server-level connection is dropped and replaced by one bound to irzserver, which
        // every later query uses.
        cn.close();
        // reconnect into DB
        try {
            cn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/irzserver?"
                    + "user=" + user + "&password=" + password + "&allowMultiQueries=true");
        } catch (SQLException ex) {
            System.out.println("SQLException: " + ex.getMessage());
            System.out.println("SQLState: " + ex.getSQLState());
            System.out.println("VendorError: " + ex.getErrorCode());
        }

        // Upgrades an older schema. When devices has no devtype column, the column is added to
        // both devices and devactions in one multi-statement update, which relies on
        // allowMultiQueries.
        try (Statement st = cn.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='devices' AND column_name='devtype'")) {
            if (!rs.next()) {
                st.executeUpdate("ALTER TABLE `devices` ADD `devtype` CHAR(30); "
                        + "ALTER TABLE `devactions` ADD `devtype` CHAR(30);");
            }
        }
        // Likewise adds commands.encapsulation when it is absent and gives every existing command
        // the value '1.0'. If the column already exists nothing changes, so this step can run on
        // every connect.
        try (Statement st1 = cn.createStatement();
                ResultSet rs = st1.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands' AND column_name='encapsulation'")) {
            if (!rs.next()) {
                st1.executeUpdate("ALTER TABLE `commands` ADD `encapsulation` CHAR(10); "
                        + "UPDATE `commands` SET `encapsulation` = '1.0';");
            }
        }
    }

    /**
     * The password of the administrator account that an empty users table gets: the setting
     * adminPassword, or defaultPass without it.
     */
    public static String adminPass() {
        String pass = ParseFiles.getSetting("adminPassword");
        return pass == null ? defaultPass : pass;
    }

    /**
     * Replaces the stored parameters and reopens MySQL with db[0] as host, db[1] as port, db[2] as
     * user and db[3] as password. Returns true only when connectMySqlDb finishes without an
     * exception. A null or shorter array returns false without touching the connection, so a retry
     * loop rethrows when no MySQL parameters are stored.
     */
    public static boolean reconnect(String[] db) {
        if ((db != null) && (db.length >= 4)) {
            conParams = db;
            close();
            try {
                // Besides connecting, this reruns the schema file and the column upgrades.
                DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3]);
                return true;
            } catch (SQLException | IOException e) {
                Tray.LOG(e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }
    // SQLite/JDBC
    /**
     * Create SQLite DB and tables.
     *
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public static boolean connectSQLite() throws SQLException, ClassNotFoundException {
        // The database lives in the file ChannelServer in the application directory, and the
        // SQLite driver creates that file if it is absent.
        Class.forName("org.sqlite.JDBC");
        cn = DriverManager.getConnection("jdbc:sqlite:" + ParseFiles.getAppDir() + "ChannelServer");
        Statement stat2 = cn.createStatement();
        boolean devActionsMissing;
        // Every line of src/DB/users is joined with a leading newline and sent as one
        // executeUpdate, so one statement in that file may span several lines.
        StringBuilder b = new StringBuilder(2048);
        try {
            // users
            try (BufferedReader in = new BufferedReader(new FileReader("src/DB/users"))) {
                String str;
                while ((str = in.readLine()) != null) {
                    b.append("\n").append(str);
                }
            }
            stat2.executeUpdate(b.toString());
            // An empty users table gets an admin account with access 0 and the password from
            // adminPass. isUsersEmpty returns false on a query error, so no admin is added in that
            // case.
            if (DBHelper.isUsersEmpty()) {
                DBHelper.addUser("admin", adminPass(), 0);
            }
            // test on devactions
            try (Statement stat4 = cn.createStatement();
                    ResultSet rs4 = stat4.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='devactions';")) {
                devActionsMissing = rs4.getInt(1) == 0;
            }
        } catch (IOException ex) {
            Tray.LOG(ex.toString());
            ex.printStackTrace();
            return false;
        } catch (Exception e) {
            Tray.LOG(e.toString());
            e.printStackTrace();
            return false;
        } finally {
            stat2.close();
        }
        // true means the devactions table did not exist at the time of the check.
        return devActionsMissing;
    }

    /**
     * Reads MySQL's global event_scheduler and sets it ON unless its value is ON (in any case) or
     * 1. Returns true when it had to switch the scheduler on and false when it was already on. An
     * empty result counts as off.
     */
    public static boolean turnOnSchedulerIfOff() throws SQLException {
        boolean isOn = false;
        for (int i = 0; i < 2; i++) {
            try {
                try (Statement stat = cn.createStatement();
                        ResultSet rs = stat.executeQuery("SHOW GLOBAL VARIABLES LIKE 'event_scheduler';")) {
                    try (Statement stat2 = cn.createStatement()) {
                        if (rs.next()) {
                            isOn = rs.getString("Value").equalsIgnoreCase("on") || rs.getString("Value").equals("1");
                        }
                        if (!isOn) {
                            stat2.execute("SET GLOBAL event_scheduler = ON;");
                        }
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Tray.LOG(ex.toString());
                if ((i == 0) && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
        return !isOn;
    }

    /**
     * Points clear_commands_event at clear_commands with the given day count. For example, days 7
     * runs ALTER EVENT clear_commands_event DO call clear_commands(7).
     */
    public static void updHistDays(int days) throws SQLException {
        for (int i = 0; i < 2; i++) {
            try {
                try (Statement stat = cn.createStatement()) {
                    stat.execute("ALTER EVENT clear_commands_event DO call clear_commands(" + days + ");");
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Tray.LOG(ex.toString());
                if ((i == 0) && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
    }

    /**
     * Returns ip and port of each device with type 0 and a non-empty ip as one flat array of
     * pairs, with ip read as an integer. Rows (3, 4) and (7, 8) give {3, 4, 7, 8}: even indexes
     * hold ip values and odd ones ports. Type 0 is what the device log import stores for a non-IP
     * connection, and there ip holds the COM number without its prefix.
     */
    public static Integer[] getBusyComs() throws SQLException {
        ArrayList<Integer> ports = new ArrayList<Integer>();
        for (int i = 0; i < 2; i++) {
            try {
                try (Statement stat = cn.createStatement();
                        ResultSet rs = stat.executeQuery("select ip, port from devices where type=0 AND ip IS NOT null AND ip != '';")) {
                    while (rs.next()) {
                        ports.add(rs.getInt(1));
                        ports.add(rs.getInt(2));
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Tray.LOG(ex.toString());
                if ((i == 0) && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
        Integer[] res = new Integer[ports.size()];
        ports.toArray(res);
        return res;
    }

    /**
     * Marks in place the first pair whose com0 equals a busy device's ip number, and returns the
     * same list. The port column is not compared. A pair with no match keeps whatever used value
     * it already had.
     */
    public static ArrayList<ComDialog.ComPair> markBusyComs(ArrayList<ComDialog.ComPair> coms) throws SQLException {
        for (int i = 0; i < 2; i++) {
            try {
                try (Statement stat = cn.createStatement();
                        ResultSet rs = stat.executeQuery("select ip, port from devices where type=0 AND ip IS NOT null AND ip != '';")) {
                    while (rs.next()) {
                        for (ComDialog.ComPair comPair : coms) {
                            if (comPair.com0 == rs.getInt(1)) {
                                comPair.used = true;
                                break;
                            }
                        }
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Tray.LOG(ex.toString());
                if ((i == 0) && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
        return coms;
    }

    /**
     * Returns every user as {name, stored password string, access as text}. An SQL failure is
     * logged, and whatever was collected so far is returned, possibly an empty list.
     */
    public static ArrayList<String[]> getUsers() {
        ArrayList<String[]> res = new ArrayList<String[]>();
        Statement stat = null;
        ResultSet rs = null;
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    stat = cn.createStatement();
                    rs = stat.executeQuery("select * from users;");
                    // rs.next() is called once to test for a first row, and the do-while reads
                    // that row before moving on, so no row is skipped.
                    if ((rs != null) && rs.next()) {
                        do {
                            String[] user = new String[3];
                            user[0] = rs.getString("name");
                            user[1] = rs.getString("password");
                            user[2] = rs.getString("access");
                            res.add(user);
                        } while (rs.next());
                    }
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    if ((i == 0) && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } catch (SQLException e) {
            Tray.LOG(e.toString());
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException | NullPointerException e) {
                Tray.LOG(e.toString());
            }
            return res;
        }
    }

    /**
     * Stores a new user whose password is replaced by its MD5 digest decoded as a UTF-8 string,
     * the same form checkUser computes, so a later login with the plain password matches. If MD5
     * is unavailable, the error is logged and the plain text is stored. Access is written as its
     * decimal text.
     */
    public static boolean addUser(String name, String password, int access) throws SQLException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try {
                password = new String(md.digest(password.getBytes("UTF-8")), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                password = new String(md.digest(password.getBytes()));
            }
        } catch (NoSuchAlgorithmException e) {
            Tray.LOG(e.toString());
        }
        PreparedStatement prep = null;
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    prep = cn.prepareStatement("insert into users (name, password, access) values (?, ?, ?);");
                    prep.setString(1, name);
                    prep.setString(2, password);
                    prep.setString(3, "" + access);
                    // A batch holding a single statement; true is returned once it has run. Any
                    // failure other than a lost connection leaves the method as an SQLException
                    // after prep is closed.
                    prep.addBatch();
                    prep.executeBatch();
                    return true;
                } catch (SQLNonTransientConnectionException ex) {
                    Tray.LOG(ex.toString());
                    if ((i == 0) && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } finally {
            try {
                prep.close();
            } catch (SQLException | NullPointerException e) {
                Tray.LOG(e.toString());
            }
        }
        return false;
    }

    /**
     * Updates password and access for name. A password equal to the stored string is taken as
     * already hashed and kept, so passing back the value from getUsers changes only access: stored
     * H and argument H keep H. Any other argument is hashed as in addUser. No retry happens here;
     * any SQL failure, a lost connection included, is logged and gives false.
     */
    public static boolean editUser(String name, String password, int access) {
        String passInDB = getHashedPassword(name);
        if (!passInDB.equals(password)) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                try {
                    password = new String(md.digest(password.getBytes("UTF-8")), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    password = new String(md.digest(password.getBytes()));
                }
            } catch (NoSuchAlgorithmException e) {
                Tray.LOG(e.toString());
            }
        }
        PreparedStatement prep = null;
        try {
            prep = cn.prepareStatement("update users set password=?, access=? where name=?;");
            prep.setString(1, password);
            prep.setInt(2, access);
            prep.setString(3, name);
            prep.execute();
            return true;
        } catch (SQLException e) {
            Tray.LOG(e.toString());
        } finally {
            try {
                prep.close();
            } catch (SQLException | NullPointerException e) {
                Tray.LOG(e.toString());
            }
        }
        return false;
    }

    /**
     * Returns the stored password string of name, or null when no such user exists or the query
     * fails.
     */
    public static String getHashedPassword(String name) {
        PreparedStatement stat = null;
        ResultSet rs = null;
        String pass = null;
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    stat = cn.prepareStatement("select password from users where name=?;");
                    stat.setString(1, name);
                    rs = stat.executeQuery();
                    if ((rs != null) && rs.next()) {
                        pass = rs.getString("password");
                    }
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    Tray.LOG(ex.toString());
                    if ((i == 0) && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } catch (SQLException e) {
            Tray.LOG(e.toString());
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException | NullPointerException e) {
                Tray.LOG(e.toString());
            }
            return pass;
        }
    }

    /**
     * Deletes by name and returns true once the statement has run, even when no row matched; a
     * failure is logged and gives false.
     */
    public static boolean deleteUser(String name) {
        PreparedStatement prep = null;
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    prep = cn.prepareStatement("DELETE FROM users where name=?;");
                    prep.setString(1, name);
                    prep.execute();
                    return true;
                } catch (SQLNonTransientConnectionException ex) {
                    Tray.LOG(ex.toString());
                    if ((i == 0) && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } catch (SQLException e) {
            Tray.LOG(e.toString());
        } finally {
            try {
                prep.close();
            } catch (SQLException | NullPointerException e) {
                Tray.LOG(e.toString());
            }
        }
        return false;
    }

    /**
     * Returns false when no connection was ever opened. The password is hashed exactly as addUser
     * stores it, and both name and hash must match one row. Any SQL failure is logged and also
     * gives false.
     */
    public static boolean checkUser(String name, String password) {
        if (cn == null) {
            return false;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try {
                password = new String(md.digest(password.getBytes("UTF-8")), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Tray.LOG(e.toString());
                password = new String(md.digest(password.getBytes()));
            }
        } catch (NoSuchAlgorithmException e) {
            Tray.LOG(e.toString());
            e.printStackTrace();
        }
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    stat = cn.prepareStatement("select * from users where name=? AND password=?;");
                    stat.setString(1, name);
                    stat.setString(2, password);
                    rs = stat.executeQuery();
                    if ((rs != null) && rs.next()) {
                        return true;
                    }
                    return false;
                } catch (SQLNonTransientConnectionException ex) {
                    Tray.LOG(ex.toString());
                    if ((i == 0) && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
            return false;
        } catch (SQLException e) {
            Tray.LOG(e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException | NullPointerException e) {
                Tray.LOG(e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true only when the query succeeds and finds no row. A failure is logged and gives
     * false, so callers then treat the table as not empty.
     */
    public static boolean isUsersEmpty() {
        Statement stat = null;
        ResultSet rs = null;
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    stat = cn.createStatement();
                    rs = stat.executeQuery("select * from users;");
                    if ((rs != null) && rs.next()) {
                        return false;
                    }
                    return true;
                } catch (SQLNonTransientConnectionException ex) {
                    if ((i == 0) && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } catch (SQLException e) {
            Tray.LOG(e.toString());
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException | NullPointerException e) {
                Tray.LOG(e.toString());
            }
        }
        return false;
    }

    /**
     * Returns the access number of name, or -1 when no row matches or the query fails; the admin
     * created by connectSQLite has access 0.
     */
    public static int getUserAccess(String name) {
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    stat = cn.prepareStatement("select access from users where name=?;");
                    stat.setString(1, name);
                    rs = stat.executeQuery();
                    if ((rs != null) && rs.next()) {
                        return rs.getInt(1);
                    }
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    Tray.LOG(ex.toString());
                    if ((i == 0) && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } catch (SQLException e) {
            Tray.LOG(e.toString());
        } finally {
            try {
                stat.close();
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException | NullPointerException e) {
                Tray.LOG(e.toString());
            }
        }
        return -1;
    }

    /**
     * Close DB connection.
     */
    public static void close() {
        try {
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException ex) {
            Tray.LOG(ex.toString());
        }
    }

    /**
     * Imports reports to DB
     */
    public static void importRepsToDB() {
        // The add/delete import runs first and gets the reconnect retry; if it still fails, the
        // other imports are skipped. The four typed reports and the GPRS reports then run in turn,
        // and each failure is logged on its own so later imports still run.
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    importAddDeleteReportToDB();
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    Tray.LOG(ex.toString());
                    if ((i == 0) && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } catch (IOException | SQLException ex) {
            Tray.LOG(ex.toString());
            return;
        }
        try {
            importTypicReportToDB(DBHelper.TYPECALL);
        } catch (IOException | SQLException ex) {
            Tray.LOG(ex.toString());
        }
        try {
            importTypicReportToDB(DBHelper.TYPESMS);
        } catch (IOException | SQLException ex) {
            Tray.LOG(ex.toString());
        }
        try {
            importTypicReportToDB(DBHelper.TYPEUPD);
        } catch (IOException | SQLException ex) {
            Tray.LOG(ex.toString());
        }
        try {
            importTypicReportToDB(DBHelper.TYPESET);
        } catch (IOException | SQLException ex) {
            Tray.LOG(ex.toString());
        }
        try {
            importGPRSReportToDB();
        } catch (IOException | SQLException ex) {
            Tray.LOG(ex.toString());
        }
    }

    /**
     * Import information from log files of adding and deleting to DB
     *
     *
     * @throws java.io.FileNotFoundException
     * @throws java.sql.SQLException
     */
    private static void importAddDeleteReportToDB()
            throws FileNotFoundException,
            IOException, SQLException {
        // Every file in reports/devices_in_system/ whose name ends in .log is read; a missing or
        // empty directory means there is nothing to import.
        File file = new File("reports/devices_in_system/");
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list();
        if ((dates == null) || (dates.length == 0)) {
            return;
        }
        // Files are read in pieces of 1024 characters, and a line cut at a piece's end is carried
        // in begin and joined to the next piece.
        char[] b = new char[1024];
        try {
            // One prepared statement serves all files, and its batch is run after each file.
            PreparedStatement prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            for (String f : dates) {
                if (f.endsWith(".log")) {
                    File date = new File(file.getPath() + "/" + f);
                    String begin = "";
                    // prevDate and prevImei remember the last edit line of this file for a
                    // continuation line that follows it.
                    long prevDate = 0;
                    String prevImei = "";
                    // Read as UTF-8 text, so a character is never cut between two pieces.
                    try (Reader is = new InputStreamReader(new FileInputStream(date), "UTF-8")) {
                        while (is.ready()) {
                            try {
                                int count = is.read(b);
                                String piece = new String(b, 0, count);
                                if (!begin.isEmpty()) {
                                    piece = begin + piece;
                                }
                                // The last line of the file may lack its newline; a piece without a
                                // newline is kept whole for the next one.
                                if (!is.ready()) {
                                    piece += "\n";
                                }
                                // begin keeps everything from the last newline on, that newline
                                // included, and piece keeps what comes before it. E.g. a;b\nc;d
                                // gives piece a;b and begin \nc;d. A later read of e\n then makes
                                // \nc;de\n, which splits into an empty entry, dropped by the field
                                // count, and c;de. With no newline at all, lastIndexOf gives -1,
                                // clamped to 0, so the whole piece moves to begin and nothing is
                                // parsed yet.
                                begin = piece.substring(Math.max(0, piece.lastIndexOf("\n")), piece.length());
                                piece = piece.substring(0, Math.max(0, piece.lastIndexOf("\n")));
                                String[] entries = piece.split("\n");
                                for (String c : entries) {
                                    // The -1 limit keeps trailing empty fields, so a line whose
                                    // last columns are empty still has 12 fields; lines with any
                                    // other count are skipped. The fields are date, action, imei,
                                    // description, tc65 flag, connection kind, ip, port, phone1,
                                    // phone2, timetable and otap.
                                    String[] params = c.split(";", -1);
                                    if (params.length != 12) {
                                        continue;
                                    }
                                    // A line with an empty date continues the last edit line: it
                                    // is stored as EDIT with that line's date and imei.
                                    boolean secondEdit = params[0].trim().isEmpty();
                                    if (secondEdit) {
                                        prep.setLong(1, prevDate);
                                        prep.setInt(2, EDIT);
                                        prep.setString(3, prevImei);
                                    } else {
                                        prep.setLong(1, dt.parse(params[0].trim()).getTime());
                                        // Only edit lines, written as 2 or as the localized word
                                        // language[20], update the values that a continuation line
                                        // borrows.
                                        if (params[1].equals("2") || params[1].equals(ConfigurationFrame.language[20])) {
                                            prevDate = dt.parse(params[0].trim()).getTime();
                                            prevImei = params[2];
                                        }
                                        // The action may be a number, stored as it is, or a
                                        // localized word: language[20] maps to EDIT, language[19]
                                        // to DELETE and language[18] to ADD. Any other word drops
                                        // the line.
                                        try {
                                            prep.setInt(2, Integer.parseInt(params[1]));
                                        } catch (NumberFormatException e) {
                                            Tray.LOG(e.toString());
                                            if (params[1].equals(ConfigurationFrame.language[20])) {
                                                prep.setInt(2, EDIT);
                                            } else if (params[1].equals(ConfigurationFrame.language[19])) {
                                                prep.setInt(2, DELETE);
                                            } else if (params[1].equals(ConfigurationFrame.language[18])) {
                                                prep.setInt(2, ADD);
                                            } else {
                                                continue;
                                            }
                                        }
                                        prep.setString(3, params[2]);
                                    }
                                    prep.setString(4, params[3]);
                                    // tc65 is true only for the text 1, and type is true only for
                                    // the text IP, so every other connection kind is stored as
                                    // false.
                                    prep.setBoolean(5, params[4].equals("1"));
                                    prep.setBoolean(6, params[5].equals("IP"));
                                    // A COM prefix is removed from ip and port, e.g. ip COM3 is
                                    // stored as 3 and port COM5 as 5. These are the numbers that
                                    // getBusyComs and markBusyComs read back.
                                    prep.setString(7, params[6].startsWith("COM") ? params[6].substring(3) : params[6]);
                                    prep.setInt(8, params[7].startsWith("COM") ? Integer.parseInt(params[7].substring(3)) : Integer.parseInt(params[7]));
                                    prep.setString(9, params[8]);
                                    prep.setString(10, params[9]);
                                    prep.setString(11, params[10]);
                                    prep.setString(12, params[11]);
                                    prep.addBatch();
                                }
                            } catch (SQLException | ParseException | NumberFormatException e) {
                                Tray.LOG(e.toString());
                                e.printStackTrace();
                            }
                        }
                    }
                    prep.executeBatch();
                }
            }
        } catch (Exception ex) {
            Tray.LOG(ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Import information from log files calls/sms/upd/settings to DB
     *
     * @param type a type of entity.
     *
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    private static void importTypicReportToDB(int type)
            throws IOException, SQLException {
        // type selects the directory here and the table below; an unknown type returns before
        // anything is read.
        File file;
        switch (type) {
            case TYPECALL:
                file = new File("reports/remotecontrol/calls/");
                break;
            case TYPESMS:
                file = new File("reports/remotecontrol/sms/");
                break;
            case TYPEUPD:
                file = new File("reports/remotecontrol/upd/");
                break;
            case TYPESET:
                file = new File("reports/remotecontrol/settings/");
                break;
            default:
                return;
        }
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list();
        if ((dates == null) || (dates.length == 0)) {
            return;
        }
        char[] b = new char[1024];
        PreparedStatement prep;
        switch (type) {
            case TYPECALL:
                prep = cn.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);");
                break;
            case TYPESMS:
                prep = cn.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);");
                break;
            case TYPEUPD:
                prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);");
                break;
            case TYPESET:
                prep = cn.prepareStatement("insert into `set` (date, imei, description, result) values (?, ?, ?, ?);");
                break;
            default:
                return;
        }
        // All matching files of the directory feed one batch, which runs once after the last file.
        for (String f : dates) {
            if (f.endsWith(".log")) {
                File date = new File(file.getPath() + "/" + f);
                String begin = "";
                try (Reader is = new InputStreamReader(new FileInputStream(date), "UTF-8")) {
                    while (is.ready()) {
                        try {
                            int count = is.read(b);
                            String piece = new String(b, 0, count);
                            if (!begin.isEmpty()) {
                                piece = begin + piece;
                            }
                            // The last line of the file may lack its newline; a piece without a
                            // newline is kept whole for the next one.
                            if (!is.ready()) {
                                piece += "\n";
                            }
                            begin = piece.substring(Math.max(0, piece.lastIndexOf("\n")), piece.length());
                            piece = piece.substring(0, Math.max(0, piece.lastIndexOf("\n")));
                            String[] entries = piece.split("\n");
                            for (String c : entries) {
                                // Each line needs exactly four fields: date, imei, description and
                                // an integer result. Unlike the device log, the date is parsed
                                // here without trimming.
                                String[] params = c.split(";", -1);
                                if (params.length != 4) {
                                    continue;
                                }
                                prep.setLong(1, dt.parse(params[0]).getTime());
                                prep.setString(2, params[1]);
                                prep.setString(3, params[2]);
                                prep.setInt(4, Integer.parseInt(params[3]));
                                prep.addBatch();
                            }
                        } catch (SQLException | ParseException | NumberFormatException e) {
                            Tray.LOG(e.toString());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // No row from any file reaches the table before this call, so an exception thrown earlier
        // stores none of them.
        prep.executeBatch();
    }

    /**
     * Import information from log files about GPRS parameters to DB
     *
     * @throws SQLException
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void importGPRSReportToDB() throws SQLException, FileNotFoundException, IOException {
        // reports/gprs/ holds subdirectories of logs. Each .log file supplies the imei column from
        // its name before .log, e.g. 123.log gives 123.
        File file = new File("reports/gprs/");
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list();
        if ((dates == null) || (dates.length == 0)) {
            return;
        }
        // One statement and one batch serve every file, and the batch runs once at the end.
        PreparedStatement prep = cn.prepareStatement("insert into gprs (conndate, imei, `signal`, balance, sim, disdate, traffic) values (?, ?, ?, ?, ?, ?, ?);");
        char[] b = new char[1024];
        for (String date : dates) {
            File month = new File(file.getPath() + "/" + date);
            // A plain file at the top level lists as null and is skipped.
            String[] ims = month.list();
            if ((ims == null) || (ims.length == 0)) {
                continue;
            }
            for (String imei : ims) {
                if (imei.endsWith(".log")) {
                    File im = new File(month.getPath() + "/" + imei);
                    String realImei = imei.substring(0, imei.indexOf(".log"));
                    String begin = "";
                    try (Reader is = new InputStreamReader(new FileInputStream(im), "UTF-8")) {
                        while (is.ready()) {
                            try {
                                int count = is.read(b);
                                String piece = new String(b, 0, count);
                                if (!begin.isEmpty()) {
                                    piece = begin + piece;
                                }
                                // The last line of the file may lack its newline; a piece without a
                                // newline is kept whole for the next one.
                                if (!is.ready()) {
                                    piece += "\n";
                                }
                                begin = piece.substring(Math.max(0, piece.lastIndexOf("\n")), piece.length());
                                piece = piece.substring(0, Math.max(0, piece.lastIndexOf("\n")));
                                String[] entries = piece.split("\n");
                                for (String c : entries) {
                                    if (c.isEmpty()) {
                                        continue;
                                    }
                                    String[] params = c.split(";", -1);
                                    // Six fields are signal;balance;connect date;sim;disconnect
                                    // date;traffic and fill every column. sim is stored true when
                                    // its field is 0, and an empty balance becomes NULL. E.g.
                                    // 15;12.5;d1;0;d2;300 stores signal 15, balance 12.5, sim true
                                    // and traffic 300.
                                    if (params.length == 6) {
                                        prep.setLong(1, dt.parse(params[2]).getTime());
                                        prep.setString(2, realImei);
                                        prep.setInt(3, Integer.parseInt(params[0]));
                                        prep.setBoolean(5, params[3].equals("0"));
                                        if (!params[1].isEmpty()) {
                                            prep.setDouble(4, Double.parseDouble(params[1]));
                                        } else {
                                            prep.setNull(4, Types.FLOAT);
                                        }
                                        prep.setLong(6, dt.parse(params[4]).getTime());
                                        prep.setInt(7, Integer.parseInt(params[5]));
                                        prep.addBatch();
                                    } else if (params.length == 2) {
                                        prep.setNull(1, Types.INTEGER);
                                        prep.setString(2, realImei);
                                        prep.setNull(3, Types.INTEGER);
                                        prep.setNull(4, Types.FLOAT);
                                        prep.setNull(5, Types.BOOLEAN);
                                        prep.setLong(6, dt.parse(params[0]).getTime());
                                        prep.setInt(7, Integer.parseInt(params[1]));
                                        prep.addBatch();
                                    } else if (params.length == 4) {
                                        prep.setLong(1, dt.parse(params[2]).getTime());
                                        prep.setString(2, realImei);
                                        prep.setInt(3, Integer.parseInt(params[0]));
                                        prep.setBoolean(5, params[3].equals("0"));
                                        if (!params[1].isEmpty()) {
                                            prep.setDouble(4, Double.parseDouble(params[1]));
                                        } else {
                                            prep.setNull(4, Types.FLOAT);
                                        }
                                        prep.setNull(6, Types.INTEGER);
                                        prep.setNull(7, Types.INTEGER);
                                        prep.addBatch();
                                    }
                                }
                            } catch (SQLException | ParseException | NumberFormatException e) {
                                Tray.LOG(e.toString());
                            }
                        }
                    }
                }
            }
        }
        // Rows from all files are inserted only here, so an exception thrown while reading stores
        // none of them.
        prep.executeBatch();
    }
}
