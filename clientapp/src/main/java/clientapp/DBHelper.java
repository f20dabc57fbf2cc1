/*
 * Funnels the client's MySQL work through one shared static connection. Public methods queue
 * Callable tasks, and the run() worker thread takes them in order and runs each while it holds the
 * class lock. A Timer drives two repeating jobs beside the queue: a device-table reload that
 * reschedules itself after each pass and reconnects when needed, and a poll of recently sent
 * commands that feeds the commands report dialog until all are answered. A thread started by
 * GetSMS polls for SMS rows, and it and both jobs take the same class lock before touching the
 * connection. Results reach Swing components through SwingUtilities.invokeLater. Connection
 * parameters must first be set through setDbParams, and on an SQLException most jobs close the
 * connection and null cn, which the next reload treats as a first connection.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;

import gui.CommandsReportDialog;
import gui.ReportWindow;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import reports.AllConnectionsReportEntry;
import reports.CommandReportEntry;
import reports.DevicesReportEntry;
import reports.GPRSReportEntry;
import reports.RemoteReportEntry;

/**
 * Runs as the single worker thread that drains the task queue. Everything else is static, so there
 * is one connection, one queue and one timer per process. The thread must be started before any
 * queued task can run.
 */
public class DBHelper extends Thread{

    
    //mysql connection object
    public static   Connection cn;
    // Task Queue
    private static final BlockingQueue<Callable> tasks = new LinkedBlockingQueue<>();
    //SQL connection stater
    public  static boolean connected = false;
    
    // Timer to refresh devices from DB
    private static Timer timer = new Timer();
    // refresh period
    private static int refreshPeriod = 1;
    
    // Database configuration
    private static String[] dbParams;
    
    //Device tasks
    public static final int ADD = 0, DELETE = 1, EDIT = 2;
    
    /**
     * These are the values of loginResult, which starts at NOTREADY. connectMySqlDb sets it to OK
     * on success and to NOCONN on failure.
     */
    public static final int NOTREADY = -1, NOCONN = 0, OK = 1;
    public static int loginResult = NOTREADY;
    
    // task + canceled checking 
    public static class RefreshCommands extends TimerTask{
        /**
         * The entries being watched. addData appends to this same list, and
         * scheduleCommandsRefresh hands it on to any replacement task.
         */
        ArrayList data;
        /**
         * Holds the comma-separated entry ids spliced into the IN clause of run(). For ids 7, 9
         * and 12 it reads "7,9,12".
         */
        String idIn = "";

        /**
         * Static, so the flag is shared by every RefreshCommands instance. Any instance that
         * cancels marks them all as cancelled, and a new instance, which replaces the scheduled
         * one, clears it.
         */
        static boolean canceled = false;
        
        /**
         * InsCommandsToSend reads this to decide whether a new refresh must be scheduled.
         */
        public boolean isCanceled(){
            return canceled; 
        }
        /**
         * Resets the shared flag, then joins the entry ids. The loop puts a comma after every id
         * and the last one is cut, so entries 3 and 8 give "3,8". An empty list leaves idIn empty,
         * which run() treats as nothing to watch.
         */
        public  RefreshCommands(ArrayList<CommandReportEntry> data){
            canceled = false;
            this.data = data;
            for (int i = 0; i < data.size(); i++){
                CommandReportEntry cre = data.get(i);
                idIn += cre.entryId + ",";
            }
            if (!idIn.isEmpty()){
                idIn = idIn.substring(0, idIn.length() - 1);
            }
        }

/**
 * Decodes a string made only of the digits 0-9 and upper-case A-F as UTF-16 code units, four hex
 * digits each, and returns any other string unchanged. For "00480069" the chunks 0048 and 0069
 * give "Hi". Lower-case digits such as "00e9" count as non-hex, so that input comes back as it is.
 */
public static String ConvertToText(String input){
    
boolean allHex = true;
// check if input is hexadecimal string
int zero   = 0x30;
// The bounds are the character codes of '0', '9', 'A' and 'F'; only these two ranges pass.
int nine   = 0x39;
int upperA = 0x41;
int upperF = 0x46;
 
// Stops at the first character outside both ranges. An empty input never enters the loop, stays
// allHex, and decodes to an empty string.
for(int idx = 0; idx < input.length(); idx++){
 boolean isHex = (input.charAt(idx) >= zero  && input.charAt(idx) <= nine) ||
                 (input.charAt(idx) >= upperA  && input.charAt(idx) <= upperF);
 allHex = allHex && isHex;
 if(!isHex){
  break;
 }
}
 
String result = "";
if(allHex){
 // convert hexadecimal input to string data, four hex digits per character
 for(int pos = 0; pos + 4 <= input.length(); pos += 4){
  // Only whole four-digit chunks are read. With 10 digits the loop reads at positions 0 and 4, and
  // the last two digits are dropped.
  String chunk = input.substring(pos, pos+4);
  // Four hex digits are at most FFFF, which is 65535, so the cast to char never truncates.
  int code = Integer.valueOf(chunk, 16);
  result += (char)code;
 }
}
else{
 // output is same as input
 result = input;
}
return result;
}
        
        /**
         * Appends to the same list that the dialog refresh reads and extends the id string in
         * place. With idIn "3,8" and a new entry 11 it becomes "3,8,11".
         */
        public void addData(ArrayList<CommandReportEntry> data){
            this.data.addAll(data);
            for (CommandReportEntry cre : data){
                // Each new id is added with a leading comma so the list stays comma-separated;
                // the first id of an empty list has none.
                idIn += (idIn.isEmpty() ? "" : ",") + cre.entryId;
            }
        }
        
        @Override
        public void run() {
            // With nothing to watch, the task cancels itself at its first run and sets the shared
            // flag, so the next InsCommandsToSend schedules a fresh task.
            if (idIn.isEmpty()){
                canceled = true;
                cancel();
                return;
            }
            ArrayList<CommandReportEntry> res = new ArrayList<>();

            try {
                // Waits five seconds before every query. The wait happens on the timer thread and
                // outside the class lock, so queued tasks keep running meanwhile.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                Logger.getLogger(DBHelper.class.getName()).log(Level.SEVERE, null, ex);
            }
                  System.out.println(idIn);
            // The connection is shared, so the query waits for a running task (see run()).
            synchronized (DBHelper.class) {
                try {
                    // A connection that a failed task dropped is null until the next refresh
                    // opens it again.
                    if (cn == null) {
                        // Returns without cancelling, so the next period tries again once a
                        // connection exists.
                        return;
                    }
                    // All watched commands are read in one query, joined with devices to carry
                    // each device's description into its report entry.
                    try (PreparedStatement st = cn.prepareStatement("SELECT commands.*, devices.description FROM commands LEFT JOIN devices ON (commands.imei = devices.imei)  WHERE id in (" + idIn + ");");
                            ResultSet rs = st.executeQuery()) {
                        while (rs.next()) {
                            // The answer bytes pass through undecoded here, unlike the USSD
                            // handling in CommandReportThread.
                            byte[] answer = rs.getBytes("answer");
                            System.out.println("COMMANDS ANSWER: "  + Arrays.toString(rs.getBytes("answer")));
                            if(rs.getInt("command_id") == Command.TEMPID){
                                 if(answer != null){
                                     System.out.println("DB: " + Arrays.toString(rs.getBytes("answer")));
    }
                            }
                            // Add command entry into report->command window 
                            res.add(new CommandReportEntry(rs.getLong("com_date"), rs.getInt("command_id"), rs.getBytes("command"),
                                    rs.getLong("ans_date"), answer, rs.getBoolean("error"), rs.getLong("id"),
                                    rs.getInt("attempts"), rs.getLong("queued"), rs.getString("imei"), rs.getString("description"), rs.getString("encapsulation")));
                        }
                        // The refresh ends once the dialog reports every entry complete, for
                        // example 4 of 4, or once no dialog exists. Otherwise it polls again next
                        // period.
                        if (MainWindow.crd != null) {
                            MainWindow.crd.updData(res);
                            if (MainWindow.crd.getAllCount() == MainWindow.crd.getCompleteCount()) {
                                canceled = true;
                                cancel();
                            }
                        } else {
                            canceled = true;
                            cancel();
                        }
                    }
                } catch (SQLException ex) {
                    //SQL connection lost => clear tasks and reset connection object
                    tasks.clear();
                    // The task is not cancelled on this path, so it runs again next period and
                    // returns early while cn is null.
                    try {
                        disconnect();
                    } catch (SQLException exx) {
                    }
                }
            }
        }
        /**
         * Starts a background thread that never ends. It polls the commands table every 100 ms for
         * rows whose command column is the text ussd_sms and shows each one in a report dialog.
         * Each poll holds the class lock, so it takes turns with the worker thread and both
         * refresh jobs.
         */
        public static void GetSMS(){
               new Thread(new Runnable() {
            
            @Override public void run() {
                while (true){
                // The connection is shared, so the poll waits for a running task (see run()).
                synchronized (DBHelper.class) {
                    // With cn null, prepareStatement throws NullPointerException. The catch below
                    // swallows it, so polling just continues until a connection exists.
                    try (PreparedStatement select = cn.prepareStatement("SELECT * FROM `commands` WHERE `command`='ussd_sms';");
                            ResultSet rs = select.executeQuery()) {
                         ArrayList<CommandReportEntry> res = new ArrayList<>();
                    
                                // res grows across the rows of one poll. A poll that finds two SMS
                                // rows therefore hands the second update both entries.
                                while (rs.next()) {
                                    System.out.println("-------------------------------------");
                                    System.out.println("YYYYYYYYPPPPPPPAAAAAA SSSSSMMMMMSSSSS");
                                    System.out.println("-------------------------------------");
                                // The row is marked as ussd_sms1 so the next poll does not pick it
                                // up again; the other command rows of the device stay as they are.
                                try (PreparedStatement st = cn.prepareStatement("UPDATE `commands` SET `command`='ussd_sms1' WHERE `id`=?;")) {
                                    st.setLong(1, rs.getLong("id"));
                                    st.executeUpdate();
                                }
                                // The answer is read as UTF-8 and encoded again with the platform
                                // default charset. A null answer throws NullPointerException here,
                                // which the catch swallows. That ends this poll, and since the row
                                // is already marked, it is not read again.
                                res.add(new CommandReportEntry(rs.getLong("com_date"), rs.getInt("command_id"), rs.getBytes("command"),
                                    rs.getLong("ans_date"), new String(rs.getBytes("answer"), "UTF-8").getBytes(), rs.getBoolean("error"), rs.getLong("id"),
                                    rs.getInt("attempts"), rs.getLong("queued"), rs.getString("imei"), "SMS", rs.getString("encapsulation")));
                                // With a dialog already open, the SMS is merged into it under an
                                // SMS title; otherwise a new dialog is built on the Swing thread.
                                // Either way the shared canceled flag is set, which makes the next
                                // InsCommandsToSend schedule a new command refresh.
                                if (MainWindow.crd != null) {
                                    System.out.println("NULL CRD");
                                    MainWindow.crd.setTitle("SMS Information");
                                    MainWindow.crd.updData(res);
                                    canceled = true;
                                } else {
                                    System.out.println("-------------------------------------");
                                    System.out.println("ELSE CRD");
                                    SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                // This dialog is not stored in MainWindow.crd, so later polls open
                                // further dialogs rather than updating this one.
                                CommandsReportDialog crd = new CommandsReportDialog(CommandsReportDialog.MIXEDREPORTTYPE, res);
                                crd.setSize(crd.getPreferredSize());
                                crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                                crd.setTitle("SMS Information");
                                crd.setVisible(true);
                                crd.setIconImage(MainWindow.logo);
                            
                                    }
                                
                                     });
                                           canceled = true;
                                }
            
                                }
                            
                    }catch(SQLException | NullPointerException ex){} catch (UnsupportedEncodingException ex) {
                                // UTF-8 support is required of every JVM, so this branch is not
                                // reached in practice.
                                Logger.getLogger(DBHelper.class.getName()).log(Level.SEVERE, null, ex);
                            }
                }
           try {
                    // The pause is taken outside the lock, so other users of the connection can
                    // get it between polls.
                    Thread.sleep(100);
                } catch (InterruptedException ex1) {
                    Logger.getLogger(DBHelper.class.getName()).log(Level.SEVERE, null, ex1);
                } 
           
                 }
            }}).start();
   
        } 
    }
    
    // connection is uptodate?
    public static boolean isConnected(){
        // True after a successful connectMySqlDb until the next disconnect or failed connect. The
        // connection itself is not checked.
        return connected;
    }
    
    //forget all tasks
    public static void forgetTasks(){
        // Queued tasks are dropped unrun; a task already executing still finishes.
        tasks.clear();
    }
    
    // Opens mysql connection with given params
    public static void connectMySqlDb() throws SQLException {
        try {
            // dbParams holds host, port, user and password, in that order. allowMultiQueries lets
            // one statement carry several SQL commands, which the BEGIN;insert of
            // RegisterDeviceTask and the seven DELETEs of RemoveDevices rely on.
            cn = DriverManager.getConnection("jdbc:mysql://" + dbParams[0] + ":" 
                    + dbParams[1] + "/irzserver?user=" + dbParams[2] + "&password=" 
                    + dbParams[3] + "&allowMultiQueries=true");
            connected = true;
            loginResult = OK;
            MainWindow.showSqlConnLost(false);
        } catch (SQLException ex) {
            ex.printStackTrace();
            loginResult = NOCONN;
            connected = false;
            MainWindow.showSqlConnLost(true);
            // The state is set before the exception is thrown on, so callers such as setDbParams
            // stop here with connected false.
            throw ex;
        }
    }
    
    // Close current connection
    public static void disconnect() throws SQLException {
        // Closing is skipped when there is no connection or it is already closed. If close throws,
        // the lines after it do not run and cn keeps its value.
        if (cn != null && !cn.isClosed()) {
            cn.close();
        }
        // A null cn makes the next device reload connect as a first connection. Tasks that reach
        // cn while it is null throw NullPointerException, which the worker loop prints.
        cn = null;
        connected = false;
        MainWindow.showSqlConnLost(true);
    }
    
    // Setter for devices refreshing period
    public static void setRefreshPeriod(int rp) {
        // The value is in seconds and is read each time a schedule is made, so a change takes
        // effect from the next reload. The command refresh uses refreshPeriod * 10000 ms.
        refreshPeriod = rp;
    }
    
    //Setter for database params
    public static void setDbParams(String[] p, boolean startRefreshing) throws SQLException {
        // The array is stored by reference, so setIpPort later writes into it. Pending tasks are
        // dropped and the old connection closed before the new one opens. If connecting fails, the
        // exception leaves here and refreshing is not started.
        dbParams = p;
        tasks.clear();
        disconnect();
        connectMySqlDb();
        if (startRefreshing){
            startDeviceRefreshing();
        }
    }
    
    // Setter for IP and PORT addresses
    public static boolean setIpPort(String ip, String port, boolean startRefreshing) throws SQLException {
        // Needs a full four-element configuration with non-empty user and password; otherwise it
        // returns false and nothing changes. On success host and port are overwritten in the
        // existing array and the connection is rebuilt.
        if (dbParams != null && dbParams.length == 4) {
            if (dbParams[2] == null || dbParams[2].isEmpty() 
                    || dbParams[3] == null || dbParams[3].isEmpty()) {
                return false;
            }
            dbParams[0] = ip;
            dbParams[1] = port;
            setDbParams(dbParams, startRefreshing);
            return true;
        }
        return false;
    }
    
    // Put given task into task queue
    public static void deviceApproved(String imei, String pass, String description,
            boolean ipType, String address, boolean tc65, Device existingDev, String devType) {
        // Only queues the work. The worker thread runs it later, in order with the other tasks.
        tasks.add(new DeviceApprovedTask(imei, pass, description, ipType, address, tc65, existingDev, devType));
    }
    
    //Task for aprroving new device
    static class DeviceApprovedTask implements Callable {
        
        /**
         * address is "host:port" when ipType is true and "text (port)" otherwise. An empty string
         * means no address.
         */
        String imei, pass, description, address;
        boolean ipType, tc65;
        /**
         * When set, this object is updated in place and saved; when null, a new Device is built
         * from the text fields.
         */
        Device existingDev;
        String devType;

        public DeviceApprovedTask(String imei, String pass, String description,
                boolean ipType, String address, boolean tc65, Device existingDev, String devType) {
            this.imei = imei;
            this.pass = pass;
            this.description = description;
            this.ipType = ipType;
            this.address = address;
            this.tc65 = tc65;
            this.existingDev = existingDev;
            this.devType = devType;
        }
        

        @Override
        public Void call() {
            // The SELECT only tells whether the imei is already stored. Its row decides below
            // between editing and registering.
            try {
                try (PreparedStatement st = cn.prepareStatement("SELECT * FROM devices WHERE imei=?;")) {
                    st.setString(1, imei);
                    try (ResultSet rs = st.executeQuery()) {
                        Device newDev;
                        if (existingDev != null){
                            existingDev.setDescription(description);
                            existingDev.setTC65(tc65);
                            existingDev.setDevType(devType);
                            existingDev.setIp(ipType);
                            existingDev.setPassword(pass);
                            if (!address.isEmpty()){
                            String[] parts = address.split(ipType ? ":"
                                    : " \\(");
                            if (parts.length == 2) {
                                existingDev.setIP(parts[0]);
                                existingDev.setPort(Integer.parseInt(ipType ? parts[1] :
                                        parts[1].substring(0, parts[1].length() - 1)));
                            }
                            } else {
                                // An empty address clears the stored address, setting ip to null
                                // and port to 0.
                                existingDev.setIP(null);
                                existingDev.setPort(0);
                            }
                            newDev = existingDev;
                        } else {
                            String params;
                            if (!address.isEmpty()){
                                String[] parts = address.split(ipType ? ":"
                                        : " \\(");
                                // Builds the "key=value" fields joined by "~" that the Device
                                // constructor parses. When the address does not split into two
                                // parts, ip is empty and port is 0.
                                params = "imei=" + imei +
                                        "~description=" + description +
                                        "~timetable=~type=" +
                                        (ipType ? "1" : "0") +
                                        "~phone1=~phone2=~modbus=~otap=~password=" + pass +
                                        "~ip=" + (parts.length == 2 ? parts[0] : "") +
                                        "~port=" + (parts.length == 2 ? (ipType ? parts[1] :
                                        parts[1].substring(0, parts[1].length() - 1)) : 0) +
                                        "~tc65=" + (tc65 ? "1" : "0");
                            } else {
                                // Without an address, the ip and port fields are left out
                                // entirely.
                                params = "imei=" + imei +
                                        "~description=" + description +
                                        "~timetable=~type=" +
                                        (ipType ? "1" : "0") +
                                        "~phone1=~phone2=~modbus=~otap=~password=" + pass +
                                        "~tc65=" + (tc65 ? "1" : "0");
                            }
                            newDev = new Device(params.split("~", -1));
                        }
                        // A stored row means an edit: the old values are read first so a change
                        // can be logged, and the edit runs inline on this thread, always writing
                        // the password. A missing row means the device is registered and the
                        // server is told.
                        if (rs.next()) {
                            Device oldDev = formDevice(rs);
                            new EditDeviceTask(newDev, true).call();
                            // if any changes => add report entry in devices report
                            if (!newDev.isEqual(oldDev)){
                                DBHelper.editDeviceReportEntry(newDev, oldDev);
                            }
                        } else {
                            new DBHelper.RegisterDeviceTask(newDev, true).call();
                        }

                    }
                }
            } catch (SQLException sqlEx) {
                // This catch sees only failures of the lookup, formDevice or the report insert,
                // because the nested tasks catch their own SQLException. The rollback ends any
                // open transaction before the queue is cleared and the connection dropped.
                try {
                    PreparedStatement rollback = cn.prepareStatement("ROLLBACK");
                    rollback.execute();
                } catch (SQLException ex) {}
                sqlEx.printStackTrace();
                tasks.clear();
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[182] + ": " + imei, MainWindow.language[12]);
                    }
                });
            }
            return null;
        }

    }
    
    
    //Put task to task queue
    public static void registerDevice(Device dev, boolean informServer){
        // Without a connection the request is dropped, not queued.
        if (cn != null)
            tasks.add(new RegisterDeviceTask(dev, informServer));
    }
    
    // register new device task
    static class RegisterDeviceTask implements Callable {
        
        Device dev;
        boolean informServer;
        
        public RegisterDeviceTask(Device dev, boolean informServer){
            this.dev = dev;
            this.informServer = informServer;
        }

        @Override
        public Void call() {
            try {
                // Values from typed getters (port, status, type, firmware, sim, tc65, delivery,
                // callback) are written into the SQL text. The nine string values are bound below
                // as parameters 1 to 9. A port of null or 0 is stored as NULL.
                try (PreparedStatement st = cn.prepareStatement("BEGIN;insert into devices (imei, description, port, state, ip, type, firmware, sim, phone1, phone2, timetable, otap, password, tc65, delivery, devtype, callback) values (?, ?, "
                        + (dev.getPort() != null && dev.getPort() != 0 ? dev.getPort() : "NULL") + ", "
                        + dev.getStatus() + ", ?"
                        + ", " + (dev.isIp() ? "TRUE" : "FALSE") + ", " + dev.getFirmware() + ", "
                        + (dev.getFirstSim() ? "TRUE" : "FALSE") + ", ?, ?, ?, ?, ?, "
                        + (dev.isTC65() ? "TRUE" : "FALSE") + ", " + (dev.getDelivery() ? "TRUE" : "FALSE")
                        + ", ?, " + (dev.getCallback() ? "1" : "0") + ");")) {
                    st.setString(1, dev.getImei());
                    st.setString(2, dev.getDescription());
                    // empty address is stored as NULL
                    st.setString(3, dev.getIP() != null && !dev.getIP().isEmpty() ? dev.getIP() : null);
                    // Missing phone, timetable, OTAP, password and device type values are stored
                    // as empty strings, not NULL.
                    st.setString(4, dev.getPhone1() == null ? "" : dev.getPhone1());
                    st.setString(5, dev.getPhone2() == null ? "" : dev.getPhone2());
                    st.setString(6, dev.getTimetable() == null ? "" : dev.getTimetable());
                    st.setString(7, dev.getOTAP() == null ? "" : dev.getOTAP());
                    st.setString(8, dev.getPassword() == null ? "" : dev.getPassword());
                    st.setString(9, dev.getDevType() == null ? "" : dev.getDevType());
                    // COMMIT runs right after the insert. The devactions row and the server notice
                    // follow only once both have succeeded.
                    try (PreparedStatement commit = cn.prepareStatement("COMMIT;")) {
                        st.executeUpdate();
                        commit.execute();
                        addDeviceReportEntry(ADD, dev);
                        // if device was not defined directly in server => inform server about new device
                        if (informServer)
                            HostConnection.editDevice(dev, null);
                    }
                }
            } catch (SQLException sqlEx) {
                // The rollback ends the transaction opened by BEGIN. Any failure of the rollback
                // itself is ignored inside rollback().
                rollback();
                sqlEx.printStackTrace();
                tasks.clear();
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[11] + ": " + dev.getImei(), MainWindow.language[12]);
                    }
                });
            }
            return null;
        }
        
    }
    
    /**
     * Returns what execute reports, which is false for a statement without a result set, and
     * returns false when the rollback fails. Every caller ignores the result.
     */
    private static boolean rollback(){
        try {
            try (PreparedStatement rollback = cn.prepareStatement("ROLLBACK")) {
                return rollback.execute();
            }
        } catch (SQLException ex) {}
        return false;
    }
    
    // Edit existing device
    public static void editDevice(Device dev, boolean passChanged){
            // passChanged decides whether the password column is part of the update.
            tasks.add(new EditDeviceTask(dev, passChanged));
    }
    
    //add entry in devices report
    public static void editDeviceReportEntry(Device newDev, Device oldDev) throws SQLException{
        // Two rows with the same timestamp are written, the old values first and then the new,
        // both tagged EDIT. Nothing is written when both devices compare equal.
        if (newDev.isEqual(oldDev))
            return;
        long now = System.currentTimeMillis();
        try (PreparedStatement prep2 = cn.prepareStatement("insert into devactions (" +
                    "date, action, imei, description, tc65, type, ip, " +
                    "port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            // One prepared insert is reused for both rows. Each pass binds all thirteen parameters
            // again before executing.
            for (Device device : new Device[] {oldDev, newDev}){
                prep2.setLong(1, now);
                prep2.setInt(2, EDIT);
                prep2.setString(3, device.getImei());
                prep2.setString(4, device.getDescription());
                prep2.setBoolean(5, device.isTC65());
                prep2.setBoolean(6, device.isIp());
                prep2.setString(7, device.getIP());
                prep2.setInt(8, device.getPort());
                prep2.setString(9, device.getPhone1());
                prep2.setString(10, device.getPhone2());
                prep2.setString(11, device.getTimetable());
                prep2.setString(12, device.getOTAP());
                prep2.setString(13, device.getDevType());
                prep2.executeUpdate();                
            }
        }                                
    }
    
    /**
     * Updates one stored device from newDev. It keeps the old address and port when newDev leaves
     * them empty and the connection type is unchanged, then updates the table row and tells the
     * server the old and new values.
     */
    static class EditDeviceTask implements Callable {
        
        Device newDev;
        boolean passChanged;
        
        public EditDeviceTask(Device newDev, boolean passChanged){
            this.newDev = newDev;
            this.passChanged = passChanged;
        }

        @Override
        public Void call() {
            try {
                // The device is read before BEGIN, and BEGIN is sent only when the row exists. An
                // unknown imei therefore finishes without any write or message.
                try (PreparedStatement begin = cn.prepareStatement("BEGIN")) {
                    try (PreparedStatement st = cn.prepareStatement("SELECT * FROM devices WHERE imei=? LIMIT 1;")) {
                        st.setString(1, newDev.getImei());
                        try (ResultSet rs = st.executeQuery();
                                PreparedStatement prep = cn.prepareStatement("update devices set ip=?, " +
                                "description=?, port=?, type=?, phone1=?, " +
                                "phone2=?, timetable=?, otap=?, tc65=?, delivery=?, devtype=?, callback=?" +
                                (passChanged ? ", password=?" : "") + " where imei=? LIMIT 1;")) {
                            try (PreparedStatement commit = cn.prepareStatement("COMMIT")) {
                                if (rs.next()) {
                                    begin.execute();

                                    Device oldDev = formDevice(rs);

                                    // A non-empty new address always wins. Otherwise the stored
                                    // address is kept when the connection type is unchanged and
                                    // cleared to an empty string when it changed. For example, a
                                    // device switched from IP to modem with no address is saved
                                    // with ip "" and, by the same rule below, port 0.
                                    if (newDev.getIP() != null && !newDev.getIP().isEmpty()) {
                                        prep.setString(1, newDev.getIP());
                                    } else {
                                        if (newDev.isIp() == oldDev.isIp()) {
                                            prep.setString(1, oldDev.getIP());
                                        } else {
                                            prep.setString(1, "");
                                        }
                                    }    
                                    prep.setString(2, newDev.getDescription());
                                    //set port
                                    if (newDev.getPort() != 0) {
                                        prep.setInt(3, newDev.getPort());
                                    } else {
                                        if (newDev.isIp() == oldDev.isIp()) {
                                            prep.setInt(3, oldDev.getPort());
                                        } else {
                                            prep.setInt(3, 0);
                                        }
                                    }
                                    // add ip or modem check 
                                    prep.setBoolean(4, newDev.isIp());
                                    // phone1 is written as given, even when null, while phone2,
                                    // timetable and OTAP fall back to empty strings.
                                    prep.setString(5, newDev.getPhone1());
                                    if (newDev.getPhone2() != null) {
                                        prep.setString(6, newDev.getPhone2());
                                    } else {
                                        prep.setString(6, "");
                                    }
                                    if (newDev.getTimetable() != null) {
                                        prep.setString(7, newDev.getTimetable());
                                    } else {
                                        prep.setString(7, "");
                                    }
                                    if (newDev.getOTAP() != null) {
                                        prep.setString(8, newDev.getOTAP());
                                    } else {
                                        prep.setString(8, "");
                                    }

                                    prep.setBoolean(9, newDev.isTC65());
                                    prep.setBoolean(10, newDev.getDelivery());
                                    prep.setString(11, newDev.getDevType() == null ? "" : newDev.getDevType());
                                    prep.setBoolean(12, newDev.getCallback());

                                    // The password placeholder exists only when passChanged is
                                    // set, so the imei for the WHERE clause moves from parameter
                                    // 13 to 14.
                                    if (passChanged) {
                                        prep.setString(13, newDev.getPassword());
                                        prep.setString(14, newDev.getImei());
                                    } else {
                                        prep.setString(13, newDev.getImei());
                                    }

                                    
                                    prep.executeUpdate();
                                    // COMMIT closes the transaction opened by BEGIN above. The
                                    // table row and the server are updated only after it succeeds.
                                    commit.execute();
                                    
                                    // Table models must be changed on the Swing thread, so the row
                                    // update is posted there.
                                    SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ((DeviceTableModel)MainWindow.devicesTable.getModel()
                                ).updateRow(newDev);
                    }
                });
                                    
                                    // The server receives both versions, whereas registration
                                    // passes null as the old device.
                                    HostConnection.editDevice(newDev, oldDev);
                                    
                                }
                            }
                        }
                    }
                }
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
                rollback();
                tasks.clear();
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
            }
            return null;
        }
        
    }
    
    // Remove devices 
    public static void removeDevices(String[] imeis){
        tasks.add(new RemoveDevices(imeis));
    }
    
    //remove devices task
    static class RemoveDevices implements Callable {
        
        String[] imeis;
        
        public RemoveDevices(String[] imeis){
            this.imeis = imeis;
        }
        
        @Override
        public Void call() {
            String ims = "";
            // Build one placeholder per imei
            for (int i = 0; i < imeis.length; i++) {
                // For three imeis, ims becomes "?,?,?"; the last placeholder gets no comma.
                ims += "?" + (i == imeis.length - 1 ? "" : ",");
            }
            ArrayList<Device> list = new ArrayList<>();
            try {
                // Remove devices
                try (PreparedStatement st = cn.prepareStatement("DELETE FROM devices WHERE imei in (" + ims + ");"
                        // Remove devices calls
                        + "DELETE FROM calls WHERE imei IN (" + ims + ");"
                        //Remove commands
                        + "DELETE FROM commands WHERE imei IN (" + ims + ");"
                        // Remove firmware log
                        + "DELETE FROM firm WHERE imei IN (" + ims + ");"
                        //Remove connections log
                        + "DELETE FROM gprs WHERE imei IN (" + ims + ");"
                        //Remove settings log
                        + "DELETE FROM `set` WHERE imei IN (" + ims + ");" +
                            //Remove sms log
                            "DELETE FROM sms WHERE imei IN (" + ims + ");")) {
                    // Bind imeis for each of the seven DELETE statements
                    for (int k = 0; k < 7; k++) {
                        for (int i = 0; i < imeis.length; i++) {
                            // Parameters are numbered across all seven statements. With three
                            // imeis, statement k takes parameters 3k+1 to 3k+3, so the second imei
                            // of the third DELETE (k = 2, i = 1) is parameter 8.
                            st.setString(k * imeis.length + i + 1, imeis[i]);
                        }
                    }
                    // SELECT all devices which should be  removed (for report)
                    try (PreparedStatement st2 = cn.prepareStatement("SELECT * FROM devices WHERE imei in (" + ims + ");")) {
                        for (int i = 0; i < imeis.length; i++) {
                            st2.setString(i + 1, imeis[i]);
                        }
                        try (ResultSet rs = st2.executeQuery();
                                PreparedStatement prep = cn.prepareStatement("insert into devactions (" +
                                    "date, action, imei, description, tc65, type, ip, " +
                                    "port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                            if (rs != null) {
                                while (rs.next()) {
                                    Device device = formDevice(rs);
                                    list.add(device);
                                    
                                    prep.setLong(1, System.currentTimeMillis());
                                    prep.setInt(2, DELETE);
                                    prep.setString(3, device.getImei());
                                    prep.setString(4, device.getDescription());
                                    prep.setBoolean(5, device.isTC65());
                                    prep.setBoolean(6, device.isIp());
                                    prep.setString(7, device.getIP());
                                    prep.setInt(8, device.getPort());
                                    prep.setString(9, device.getPhone1());
                                    prep.setString(10, device.getPhone2());
                                    prep.setString(11, device.getTimetable());
                                    prep.setString(12, device.getOTAP());
                                    prep.setString(13, device.getDevType() == null ? "" : device.getDevType());
                                    // The log rows are collected and written in one executeBatch
                                    // call after the loop.
                                    prep.addBatch();                                    
                                }
                                prep.executeBatch();                                
                            }
                            // Execute deletteng
                            st.executeUpdate();
                            // Tell server about deleted devices
                            HostConnection.removeDevice(list);
                        }
                    }
                }
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
                tasks.clear();
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
            }
            return null;
        }
        
    }
    
    // method for form device structure
    private static Device formDevice(ResultSet rs) throws SQLException {
        // Builds a Device from the current row of a devices query. The ResultSet must already be
        // on a row and must carry every column read here.
        return new Device(rs.getString("imei"),
                rs.getString("ip"), rs.getString("description"),
                rs.getInt("state"), rs.getInt("port"),
                rs.getBoolean("type"), rs.getInt("firmware"),
                rs.getBoolean("sim"), rs.getString("phone1"),
                rs.getString("phone2"), rs.getString("otap"),
                rs.getString("csq"), rs.getString("con_time"),
                rs.getString("password"), rs.getBoolean("tc65"),
                rs.getBoolean("mode"), rs.getString("serveraddress"),
                rs.getBoolean("delivery"), rs.getInt("revision"),
                rs.getString("interf"), rs.getString("hardware"),
                rs.getString("encapsulation"), rs.getString("devtype"),
                rs.getBoolean("callback"));
    }
    
    // get devices from MYSQL - task; it waits for a running task, as the connection is shared
    public static synchronized void startDeviceRefreshing(){
        // The reload runs on the caller's thread, which is the timer thread for every reload after
        // the first.
        new GetDevicesThread().call();
    } 

    /**
     * Reloads the full device list and schedules the next reload, forming a chain. Every call,
     * failed or not, posts the table update and schedules one follow-up, so each call from outside
     * the chain starts another chain.
     */
    static class GetDevicesThread implements Callable {

        @Override
        public Void call() {            
            ArrayList<Device> dev = new ArrayList<>();
            // A null cn marks a first connection, or one dropped by disconnect, and it is opened
            // before the query.
            boolean firstConn = cn == null;
            try {
                try {
                    if (firstConn)
                        connectMySqlDb();
                    try (PreparedStatement st = cn.prepareStatement("SELECT * FROM devices;");
                            ResultSet rs = st.executeQuery()) {
                        if (rs != null) {
                            while (rs.next()) {
                                dev.add(formDevice(rs));
                            }
                        }
                    }
                } catch (SQLException sqlEx) {
                    sqlEx.printStackTrace();
                    tasks.clear();
                    try {
                        disconnect();
                    } catch (SQLException ex){}
                }                
            } finally {
                // The finally block always posts the list to the table, so a failed reload shows
                // an empty or partial list.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ((DeviceTableModel) MainWindow.devicesTable.getModel()).setDataVector(dev);
                        // After a first connect, connectMySqlDb has already set the indicator, so
                        // it is refreshed here only for later reloads.
                        if (!firstConn)
                        MainWindow.showSqlConnLost(!connected);
                        if (connected)
                            MainWindow.curLabel.setText(DeviceTableModel.getCurText());
                    }
                });
                // The follow-up reconnects first when connected is false and ignores a failure
                // there. A failed reconnect leaves cn null, so the reload then tries once more as
                // a first connection.
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (!DBHelper.connected) {
                                DBHelper.connectMySqlDb();
                            }
                        } catch (SQLException ex) {}
                        DBHelper.startDeviceRefreshing();
                    }
                };
                // refreshPeriod is in seconds: a value of 1 schedules the next reload 1000 ms
                // after this one.
                timer.schedule(tt, refreshPeriod * 1000L);
                return null;
            }
        }
        
    }
    
    //get report of all connections
    public static void getAllConnectionsReport(Date one, Date two){
                tasks.add(new GetAllConnectionsReport(one, two));
    }
    
    // task of get report of all connections
    public static class GetAllConnectionsReport implements Callable{

        /**
         * Both range ends apply to conndate, and both are included.
         */
        private Date one;
        private Date two;
        
        public GetAllConnectionsReport(Date one, Date two){
            this.one = one;
            this.two = two;
        }
        
        @Override
        public Void call() {
            ArrayList<AllConnectionsReportEntry> data = new ArrayList<>();
            long allTime = 0, allTraf = 0;
            
            try {
                // Produces one row per device: session count, summed traffic and summed connected
                // time, joined with a one-row subquery tt holding the totals for the same range. A
                // session's time is disdate minus conndate, counted as 0 when either is 0 or null
                // or when conndate is later. For example, conndate 1000 and disdate 4000 give
                // 3000. The inner join keeps only imeis present in devices, while tt sums every
                // gprs row in range.
                try (PreparedStatement st = cn.prepareStatement("SELECT gprs.imei, description, COUNT(*) AS `count`, SUM(traffic) AS traffic, allTime, allTraffic, SUM(IF(disdate = 0 OR conndate = 0 OR disdate IS null OR conndate IS null OR conndate > disdate, 0, disdate - conndate)) AS `time` FROM `gprs` INNER JOIN devices ON (devices.imei = gprs.imei) JOIN (SELECT SUM(traffic) AS allTraffic, SUM(IF(disdate = 0 OR conndate = 0 OR disdate IS null OR conndate IS null OR conndate > disdate, 0, disdate - conndate)) AS allTime FROM gprs WHERE conndate >= " +
                        one.getTime() + " AND conndate <= " + two.getTime() + ") tt " +
                        "WHERE conndate >= " + one.getTime() + " AND conndate <= " + two.getTime() + " GROUP BY imei;")) {
                    try (ResultSet rs = st.executeQuery()) {
                        while (rs.next()) {
                            data.add(new AllConnectionsReportEntry(rs.getInt("count"), rs.getLong("traffic"), 
                                    rs.getLong("time"), rs.getString("imei"), rs.getString("description")));
                            // Every row carries the same totals from tt, so they are read from the
                            // first row. While the total time is 0 they are read again from each
                            // row, with the same result.
                            if (allTime == 0){
                                allTime = rs.getLong("allTime");
                                allTraf = rs.getLong("allTraffic");
                            }
                        }                            
                    }                        
                    }
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
                // The connection is dropped on failure, but the task queue is kept.
                try{
                    disconnect();
                }catch (SQLException ex){
                }
                return null;
            }
            // An empty result shows a message instead of an empty window.
            if (data.isEmpty()){
                SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    MainWindow.showMessage(MainWindow.language[89], MainWindow.language[217]);
                }
                });
            } else {
                // The totals are copied into final locals because the Runnable can only capture
                // effectively final variables.
                final long time = allTime, traf = allTraf;
                SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ReportWindow rw = new ReportWindow(ReportWindow.ALLCONNECTIONSTYPE, data, time, traf);
                    rw.setLocationRelativeTo(MainWindow.mw);
                    rw.setTitle(MainWindow.language[393]);
                    rw.setVisible(true);
                }
                });
            }
            return null;
        }
        
    }
    
    //Task to get devices report
    public static void getDevicesReport(Date one, Date two){
                tasks.add(new GetDeviceReportThread(one, two));
    }
    // Get Last CSQ 
    public static String LastCsq(String imei){
        // Returns the csq value of the newest csq row for the imei, meaning the highest id. With
        // no row, reading the unpositioned result set throws SQLException; with no connection, cn
        // throws NullPointerException; both cases return "0". It runs on the caller's thread,
        // outside the task queue.
        try (PreparedStatement st = cn.prepareStatement("SELECT * FROM `csq` WHERE `imei`=? ORDER BY `id` DESC LIMIT 1")) {
        st.setString(1, imei);
        try (ResultSet rs = st.executeQuery()) {
        rs.next();
        return rs.getString("csq");   
        }
        } catch(SQLException | NullPointerException ex){
                return "0";
            }
    }
        public static Long LastCSQDate(String imei){

            // Same lookup as LastCsq, but it returns the row's date, or 0 when there is no row or
            // no connection.
            try (PreparedStatement st = cn.prepareStatement("SELECT * FROM `csq` WHERE `imei`=? ORDER BY `id` DESC LIMIT 1")) {
            st.setString(1, imei);
            try (ResultSet rs = st.executeQuery()) {
            rs.next();
            return rs.getLong("date");
            }
        }catch(SQLException | NullPointerException ex){
            return 0L;
            }
    }
    public static String lastdate(String imei){
            try {
            // Reads con_time from the device's row, or returns "0" when the imei is unknown or
            // there is no connection.
            PreparedStatement st = cn.prepareStatement("SELECT * FROM `devices` WHERE `imei`=? LIMIT 1;");
            st.setString(1, imei);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getString("con_time");
        }catch(SQLException | NullPointerException ex){
            return "0";
            }
    }
    // report of devices task
    public static class GetDeviceReportThread implements Callable{

        private Date one;
        private Date two;
        
        public GetDeviceReportThread(Date one, Date two){
            this.one = one;
            this.two = two;
        }
        
        @Override
        public Void call() {
            ArrayList<DevicesReportEntry> data = new ArrayList<>();
            try {
                // Both range ends are included and are compared with the raw getTime() values of
                // one and two.
                try (PreparedStatement st = cn.prepareStatement("SELECT * FROM devactions WHERE date >= " +
                        one.getTime() + " AND date <= " +
                        two.getTime() + ";")) {
                    try (ResultSet rs = st.executeQuery()) {
                        if (rs != null) {                            
                            while (rs.next()){
                                data.add(new DevicesReportEntry(rs.getLong("date"), rs.getInt("action"),
                                        rs.getString("imei"), rs.getString("description"), rs.getBoolean("tc65"),
                                        rs.getBoolean("type"), rs.getString("ip"), rs.getInt("port"),
                                        rs.getString("phone1"), rs.getString("phone2"), rs.getString("timetable"),
                                        rs.getString("otap"), rs.getString("devtype")));
                            }
                        }
                    }
                }
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                return null;
            }
            // An empty range shows a message. Otherwise the shared devices report dialog is
            // filled, sized to its contents and shown.
            if (data.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showMessage(MainWindow.language[89], MainWindow.language[217]);
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ((DevicesReportTableModel) MainWindow.devicesReportTable.getModel()).setDataVector(data);
                        MainWindow.devicesReportDialog.setSize(MainWindow.devicesReportDialog.
                                getPreferredSize());
                        MainWindow.devicesReportDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        MainWindow.devicesReportDialog.setVisible(true);
                    }
                });
            }
            return null;
        }   
    }

    
    // Queue report of settings commands (group 3)
    public static void getCommandSettingsReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, CommandsReportDialog.SETTINGSREPORTTYPE));
    }
    
    // Queue report of state commands (group 2)
    public static void getCommandStateReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, CommandsReportDialog.STATEREPORTTYPE));
    }
    
    // Queue report of GPIO commands (group 1)
    public static void getCommandGpioReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, CommandsReportDialog.GPIOREPORTTYPE));
    }

    /**
     * Loads one device's commands whose queued or answer time falls in the range and whose
     * command_id belongs to the given commands_list group. group also serves as the report type
     * handed to CommandsReportDialog, so the two numberings must match.
     */
    private static class CommandReportThread implements Callable {

        private Date one;
        private Date two;
        private String imei;
        private int group;

        public CommandReportThread(Date one, Date two, String imei, int group) {
            this.one = one;
            this.two = two;
            this.imei = imei;
            this.group = group;
        }

/**
 * Decodes the same way as RefreshCommands.ConvertToText. All-hex upper-case input becomes one char
 * per four digits, so "0041" gives "A". Any other input, including text with lower-case hex
 * digits, is returned as given.
 */
public static String ConvertToText(String input){
    
boolean allHex = true;
// check if input is hexadecimal string
int zero   = 0x30;
int nine   = 0x39;
int upperA = 0x41;
int upperF = 0x46;
 
// An empty string passes this check and decodes to an empty result.
for(int idx = 0; idx < input.length(); idx++){
 boolean isHex = (input.charAt(idx) >= zero  && input.charAt(idx) <= nine) ||
                 (input.charAt(idx) >= upperA  && input.charAt(idx) <= upperF);
 allHex = allHex && isHex;
 if(!isHex){
  break;
 }
}
 
String result = "";
if(allHex){
 // convert hexadecimal input to string data, four hex digits per character
 for(int pos = 0; pos + 4 <= input.length(); pos += 4){
  // A trailing group of one to three digits is ignored, so "00410" decodes to "A".
  String chunk = input.substring(pos, pos+4);
  int code = Integer.valueOf(chunk, 16);
  result += (char)code;
 }
}
else{
 // output is same as input
 result = input;
}
return result;
}



        @Override
        public Void call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            try {
                // The imei is bound as a parameter, while the dates and the group are written into
                // the text. A row qualifies when its queued time or its answer time lies inside
                // the range, both ends included, and rows come back in id order.
                try (PreparedStatement st = cn.prepareStatement("SELECT commands.*, commands_list.command as raw_command FROM commands LEFT OUTER JOIN commands_list ON (commands.command_id = commands_list.id) WHERE imei = ?"
                        + " AND ((queued >= " +
                        one.getTime() + " AND queued <= " + two.getTime() + ") OR (ans_date >= " +
                        one.getTime() + " AND ans_date <= " + two.getTime() + ")) AND command_id IN (SELECT id FROM commands_list" +
                        " WHERE `group` = " + group + ") ORDER BY id;")) {
                    st.setString(1, imei);
                    try (ResultSet rs = st.executeQuery()) {
                        while (rs.next()) {
                            byte[] answer = rs.getBytes("answer");
                            System.out.println(Arrays.toString(answer));
                            System.out.println("sdadsadsadsa");
                            // Only USSD answers are decoded, as windows-1251 text that
                            // may hold four-digit hex codes. The decoded text then replaces the
                            // raw answer bytes. Other commands keep their raw answer.
                            if (rs.getInt("command_id") == Command.USSDID && answer != null) {
                                try {
                                    System.out.println(Arrays.toString(answer));
                                    System.out.println("sdadsadsadsa");
                                    String ans = new String(answer, "windows-1251");
                                    String text =  ConvertToText(ans);
                                    // text.getBytes() encodes with the platform default charset,
                                    // so the stored answer bytes follow that charset, not
                                    // windows-1251.
                                    answer = text.getBytes();
                                } catch (UnsupportedEncodingException ex) {
                                    Logger.getLogger(DBHelper.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            // When the command column is null, the raw_command text from
                            // commands_list is used instead. No device description is passed.
                            data.add(new CommandReportEntry(rs.getLong("com_date"), rs.getInt("command_id"),
                                    rs.getBytes("command") == null ? rs.getBytes("raw_command") : rs.getBytes("command"),
                                    rs.getLong("ans_date"), answer, rs.getBoolean("error"), rs.getLong("id"),
                                    rs.getInt("attempts"), rs.getLong("queued"), rs.getString("imei"), null,
                                    rs.getString("encapsulation")));
                        }
                    }
                }
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[352] + sqlEx.toString(), MainWindow.language[12]);
                    }
                });
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                return null;
            }
            if (data.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showMessage(MainWindow.language[353], MainWindow.language[217]);
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The group number picks the dialog layout as well as the title below.
                        CommandsReportDialog crd = new CommandsReportDialog(group, data);
                        crd.setSize(crd.getPreferredSize());
                        crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        // The title text is chosen by group: GPIO, state, or settings for any other
                        // group.
                        crd.setTitle(MainWindow.language[group == CommandsReportDialog.GPIOREPORTTYPE ? 354
                                : group == CommandsReportDialog.STATEREPORTTYPE
                                ? 379 : 381] + " " + imei);
                        crd.setVisible(true);
                        crd.setIconImage(MainWindow.logo);
                    }
                });
            }
            return null;
        }

    }
    
    // Queue GPRS connections report for a device
    public static void getGPRSReport(Date one, Date two, String imei) {
                tasks.add(new GetGPRSReportThread(one, two, imei));
    }
    
    // gprs report task
    private static class GetGPRSReportThread implements Callable {
        
        private Date one;
        private Date two;
        private String imei;
        
        public GetGPRSReportThread(Date one, Date two, String imei){
            this.one = one;
            this.two = two;
            this.imei = imei;
        }

        @Override
        public Void call() {
            ArrayList<GPRSReportEntry> data = new ArrayList<>();            
            long allTraf = 0, allTime = 0;
            try {
                // The same imei is bound twice, once for the totals subquery tt and once for the
                // outer rows. Every session row carries those totals, computed with the same zero,
                // null and order rules as the all-connections report.
                try (PreparedStatement st = cn.prepareStatement("SELECT * FROM gprs JOIN (SELECT SUM(traffic) AS allTraffic, SUM(IF(disdate = 0 OR conndate = 0  OR disdate IS null OR conndate IS null OR conndate > disdate, 0, disdate - conndate)) AS allTime FROM gprs WHERE imei=?" +
                        " AND conndate >= " +
                        one.getTime() + " AND conndate <= " + two.getTime() + ") tt WHERE imei=?" + 
                        " AND conndate >= " +
                        one.getTime() + " AND conndate <= " + two.getTime() + ";")) {
                    st.setString(1, imei);
                    st.setString(2, imei);
                    try (ResultSet rs = st.executeQuery()) {
                        if (rs != null) {
                            while (rs.next()) {
                                data.add(new GPRSReportEntry(rs.getInt("signal"), rs.getLong("conndate"),
                                        rs.getLong("disdate"), rs.getInt("traffic"), rs.getBoolean("sim"),
                                        rs.getFloat("balance"), rs.getInt("firmware"), rs.getInt("revision")));
                                // Totals are taken from the first row. While the total traffic is
                                // 0 they are read again from each row, which carries the same
                                // values.
                                if (allTraf == 0 ){
                                    allTraf = rs.getLong("allTraffic");
                                    allTime = rs.getLong("allTime");
                                }
                            }
                        }
                    }
                }
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                return null;
            }
            // No sessions in range gives a message; otherwise the shared GPRS dialog gets the rows
            // together with the totals.
            if (data.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showMessage(MainWindow.language[52], MainWindow.language[217]);
                    }
                });
            } else {
                final long time = allTime, traf = allTraf;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ((GPRSTableModel) MainWindow.gprsTable.getModel()).setDataVector(data, time, traf);
                        MainWindow.gprsReportDialog.setSize(MainWindow.gprsReportDialog.
                                getPreferredSize());
                        MainWindow.gprsReportDialog.setLocationRelativeTo(MainWindow.
                                jTabbedPane1);
                        MainWindow.gprsReportDialog.setTitle(MainWindow.language[43] + " " + imei);
                        MainWindow.gprsReportDialog.setVisible(true);
                    }
                });                
            }
            return null;
        }
        
    }
    
    //get report of remote actions (calls-sms-set-firmware)
    public static void getRemoteReport(Date one, Date two, int type){
                tasks.add(new GetRemoteReport(one, two, type));
    }

    
    /**
     * Reads one remote-action log table over a date range and shows it in the shared remote report
     * dialog. type picks both the table and the message for an empty result.
     */
    private static class GetRemoteReport implements Callable{

        Date one, two;
        int type;
        private GetRemoteReport(Date one, Date two, int type) {
            this.one = one;
            this.two = two;
            this.type = type;
        }
        
        @Override
        public Void call() {
            LinkedList<RemoteReportEntry> res = new LinkedList<>();
            String table;
            // Maps the report type to its log table. Any other value falls back to firm. The set table needs backticks because
            // SET is an SQL keyword.
            switch (type){
                case RemoteReportEntry.CALL: table = "calls"; break;
                case RemoteReportEntry.FIRMWARE: table = "firm"; break;
                case RemoteReportEntry.SETTINGS: table = "`set`"; break;
                case RemoteReportEntry.SMS: table = "sms"; break;
                default: table = "firm";
            }
            try {
                // The table name can only be one of the four names set by the switch. The dates
                // are bound as parameters, and both ends of the range are included.
                try (PreparedStatement ps = cn.prepareStatement("SELECT * FROM " + table +" WHERE date >= ? AND date <= ?;")) {
                    ps.setLong(1, one.getTime());
                    ps.setLong(2, two.getTime());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs != null) {
                            while (rs.next()) {
                                res.add(new RemoteReportEntry(rs.getLong("date"), rs.getString("imei"),
                                        rs.getString("description"), rs.getInt("result"), type));
                            }
                        }
                    }
                }
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                    });
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                return null;
            }
            if (res.isEmpty()){
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Other types show no message when the result is empty.
                        switch (type){
                            case RemoteReportEntry.CALL: MainWindow.showMessage(MainWindow.language[7], MainWindow.language[217]); break;
                            case RemoteReportEntry.FIRMWARE: MainWindow.showMessage(MainWindow.language[51], MainWindow.language[217]); break;
                            case RemoteReportEntry.SETTINGS: MainWindow.showMessage(MainWindow.language[44], MainWindow.language[217]); break;
                            case RemoteReportEntry.SMS: MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]); break;
                        }
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                         @Override
                         public void run() {
                             ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).setDataVector(res);
                             ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).reportType = type;
                             MainWindow.remoteDialog.setSize(MainWindow.remoteDialog.getPreferredSize());
                             MainWindow.remoteDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                             MainWindow.remoteDialog.setVisible(true);
                             // toFront raises the dialog when it is already open behind other
                             // windows.
                             MainWindow.remoteDialog.toFront();
                         }
                     });
            }            
            return null;
        }
        
    }


    // add new report entry for device
    public static void addDeviceReportEntry(int action, Device device) throws SQLException {
        // A null device writes nothing.
        if (device == null)
            return;
    try (PreparedStatement prep = cn.prepareStatement("insert into devactions (" +
                    "date, action, imei, description, tc65, type, ip, " +
                    "port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            prep.setLong(1, System.currentTimeMillis());
            prep.setInt(2, action);
            prep.setString(3, device.getImei());
            prep.setString(4, device.getDescription());
            prep.setBoolean(5, device.isTC65());
            prep.setBoolean(6, device.isIp());
            prep.setString(7, device.getIP());
            // A null port is stored as 0.
            prep.setInt(8, device.getPort() == null ? 0 : device.getPort());
            prep.setString(9, device.getPhone1());
            prep.setString(10, device.getPhone2());
            prep.setString(11, device.getTimetable());
            prep.setString(12, device.getOTAP());
            prep.setString(13, device.getDevType() == null ? "" : device.getDevType());
            prep.executeUpdate();
        }      
    }
    
    /**
     * The single command refresh task. It is null until the first batch of commands is sent, and
     * again after setRefreshCommandsToNull.
     */
    private static RefreshCommands commandsRefreshTt;
    
    private static void scheduleCommandsRefresh(ArrayList<CommandReportEntry> data){
        // The data argument is used only when no task exists. A cancelled TimerTask cannot be
        // scheduled again, so a new instance is built, taking over the old task's list rather than
        // the argument.
        if (commandsRefreshTt == null)
            commandsRefreshTt = new RefreshCommands(data);
        else {
            // the task it replaces must not poll on beside it
            commandsRefreshTt.cancel();
            commandsRefreshTt = new RefreshCommands(commandsRefreshTt.data);
        }
        // The first run and the period are both refreshPeriod * 10000 ms. With refreshPeriod 1 the
        // commands are read again every 10 seconds, and each run adds its own five-second wait.
        timer.scheduleAtFixedRate(commandsRefreshTt, refreshPeriod * 10000,
                refreshPeriod * 10000);
    }
    
    /**
     * Cancels the task, drops its list and clears the reference, so the next schedule builds a new
     * task from the data it is given.
     */
    public static void setRefreshCommandsToNull (){
        if (commandsRefreshTt != null) {
            commandsRefreshTt.cancel();
            commandsRefreshTt.data = null;
        }
        commandsRefreshTt = null;
    }
    
    private static void addDataToCommandsRefresh(ArrayList<CommandReportEntry> data){
        // Needs an existing task; it extends that task's list and id string.
        commandsRefreshTt.addData(data);
    }
    // Send commands to buffer
    public static void sendCommandToDevs(ArrayList<String[]> imPass, byte[] command, int commandId, boolean interrupt, boolean needPass) {
        tasks.add(new InsCommandsToSend(imPass, command, commandId, interrupt, needPass));
    }
    
    //insert commands to send into BUFFER
    static class InsCommandsToSend implements Callable {
        
        /**
         * Each element holds the imei at index 0 and the password at index 1, which prefixes the
         * command when needPass is set. Indexes 2 and 3 go into the report entry where the refresh
         * query puts the device description and encapsulation.
         */
        ArrayList<String[]> imPass;
        byte[] command;
        boolean interrupt, needPass;
        int commandId;
        
        public InsCommandsToSend(ArrayList<String[]> imPass, byte[] command, int commandId, boolean interrupt, boolean needPass) {
            super();
            this.imPass = imPass;
            this.command = command;
            this.interrupt = interrupt;
            this.needPass = needPass;
            this.commandId = commandId;
        }

        @Override
        public Void call() {
            // One timestamp serves as the queued time for every device in this send.
            long now = System.currentTimeMillis();
            // Data to add into command report window
            final ArrayList<CommandReportEntry> data = new ArrayList<>();
            try {                
                // The INSERT selects from devices, so a command is stored only for an imei found
                // there, and it copies that device's encapsulation. The statement is reused for
                // every device, with all six parameters bound again each time.
                try (PreparedStatement st = cn.prepareStatement("INSERT INTO commands (imei, queued, interrupt, " +
                        "command, command_id, encapsulation) SELECT ?, ?, ?, ?, ?, encapsulation FROM " +
                        "devices WHERE devices.imei = ?;", PreparedStatement.RETURN_GENERATED_KEYS)) {
                    for (String[] ip : imPass) {
                        st.setString(1, ip[0]);
                        st.setLong(2, now);
                        st.setBoolean(3, interrupt);
                        byte[] comm;
                        // With needPass, the password's UTF-8 bytes come first: password "12" with
                        // command {5} gives {49, 50, 5}.
                        if (needPass){
                            byte[] pass;
                            try {
                                pass = ip[1].getBytes("UTF-8");                            
                            } catch (UnsupportedEncodingException ex) {
                                pass = ip[1].getBytes();
                            }
                            comm = new byte[pass.length + command.length];
                            System.arraycopy(pass, 0, comm, 0, pass.length);
                            System.arraycopy(command, 0, comm, pass.length, command.length);
                        } else {
                            comm = command;
                        }
                        st.setBytes(4,  comm);
                        st.setInt(5, commandId);
                        st.setString(6, ip[0]);
                        st.executeUpdate();
                        System.out.println(ip[0] + " - " + now + " - " + interrupt + " - "
                                + Arrays.toString(comm) + " - " + commandId + ip[0]);
                        // The generated id is what RefreshCommands later queries to follow this
                        // command.
                        ResultSet rs = st.getGeneratedKeys();
                        // Only an inserted row yields a key, so an imei missing from devices gets
                        // no report entry, just a printed note. The entry keeps the command
                        // without the password prefix, with zero dates and attempts and an empty
                        // answer.
                        if (rs != null && rs.next()){
                            // Adding command report CommandReportEntry into report window
                            data.add(new CommandReportEntry(0, commandId, command, 0,
                                    new byte[0], false, rs.getLong(1),
                                    0, now, ip[0], ip[2], ip[3]));
                        } else
                            System.out.println("NO GENERATED KEYS");
                    }
                    // Send command to TCP Server
                    HostConnection.commandDevices();                            
                }
            } catch (SQLException sqlEx) {
                rollback();
                sqlEx.printStackTrace();
                tasks.clear();
                try {
                    disconnect();
                } catch (SQLException ex) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainWindow.showError(MainWindow.language[348], MainWindow.language[12]);
                    }
                });
            }
            // The dialog update is posted even after a failure, with the entries gathered up to
            // that point.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The first send opens the commands dialog and starts the refresh. Later sends
                    // add to it and restart the refresh only when it has stopped, which a finished
                    // or empty refresh, or an SMS poll, signals through the shared canceled flag.
                    if (MainWindow.crd == null) {
                        //Data to add into command report
                        MainWindow.crd = new CommandsReportDialog(CommandsReportDialog.MIXEDREPORTTYPE, data);
                        MainWindow.crd.setLocationRelativeTo(MainWindow.mw);
                        MainWindow.crd.setIconImage(MainWindow.logo);
                        MainWindow.crd.setVisible(true);
                        // Schedule report windows data refresh
                        scheduleCommandsRefresh(data);
                    } else {
                        MainWindow.crd.addData(data);
                        addDataToCommandsRefresh(data); 
                        if (commandsRefreshTt == null || commandsRefreshTt.isCanceled())
                            scheduleCommandsRefresh(data);
                    }
                    // The title shows the completed count, then the total in brackets, for example
                    // 3(5).
                    MainWindow.crd.setTitle(MainWindow.language[386] + " " + MainWindow.crd.getCompleteCount() + "(" + MainWindow.crd.getAllCount() + ")");
                    }
            });
            return null;
        }

    }
    
    // worker loop: takes queued DB tasks and executes them one by one
    @Override
    public void run(){
        Callable c;
        while(true){
            try {
                // Blocks until a task is queued. Tasks run in the order they were added, each
                // holding the class lock, which the refreshes and the SMS poll on other threads
                // take too before they use the shared connection.
                c = tasks.take();
                // An exception from a task is printed and the loop moves on. An interrupt during
                // take() is ignored, so the thread never leaves this loop.
                try {
                    synchronized (DBHelper.class) {
                        c.call();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch(InterruptedException ie){}
        }
    }
}
