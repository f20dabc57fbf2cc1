package stubs;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import clientapp.DBHelper;
import clientapp.HostConnection;
import clientapp.MainWindow;

/**
 * Test helper: one channel-server stand-in and the client's window and worker threads for all
 * tests of this module (working directory clientapp, MariaDB of the README), with a user
 * that the tray tool's DBHelper stored.
 */
public class StandIn {
    static final String[] DB = {"127.0.0.1", "3306", "admin", "<password>"};
    static ChannelServer server;

    public static synchronized ChannelServer start() throws Exception {
        if (server != null) {
            return server;
        }
        MainWindow.loadLanguage("English");
        SwingUtilities.invokeAndWait(() -> MainWindow.mw = new MainWindow());
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ChannelServer(port, DB, java.util.Collections.emptyList(), null);
        server.start();
        HostConnection.IP = InetAddress.getLoopbackAddress();
        HostConnection.PORT = port;
        new HostConnection().start();
        new DBHelper().start();
        DBHelper.setDbParams(DB.clone(), false);

        java.lang.reflect.Field f = channelserver.DBHelper.class.getDeclaredField("cn");
        f.setAccessible(true);
        f.set(null, DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/irzserver", DB[2], DB[3]));
        channelserver.DBHelper.deleteUser("tester2");
        channelserver.DBHelper.addUser("tester2", "pass5678", 0);
        HostConnection.rememberLoginData("tester2", "pass5678");
        return server;
    }

    public static int login(String user, String password) throws InterruptedException {
        HostConnection.loginResult = HostConnection.NOTREADY;
        HostConnection.login(user, password, false);
        for (int i = 0; i < 100 && HostConnection.loginResult == HostConnection.NOTREADY; i++) {
            Thread.sleep(100);
        }
        return HostConnection.loginResult;
    }

    public static void sql(String statement) throws Exception {
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/irzserver", DB[2], DB[3]);
                Statement st = cn.createStatement()) {
            st.execute(statement);
        }
    }

    /** The first column of the first row. */
    public static String query(String statement) throws Exception {
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/irzserver", DB[2], DB[3]);
                Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(statement)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
