package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ChannelServer;

/**
 * Login through HostConnection against the channel-server stand-in, with a user the tray tool's
 * DBHelper stored (working directory 001_clientapp, MariaDB of the README).
 */
public class LoginTest {
    static final String[] DB = {"127.0.0.1", "3306", "admin", "<password>"};

    @BeforeClass
    public static void start() throws Exception {
        MainWindow.loadLanguage("English");
        SwingUtilities.invokeAndWait(() -> MainWindow.mw = new MainWindow());
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new ChannelServer(port, DB, Collections.emptyList(), null).start();
        HostConnection.IP = InetAddress.getLoopbackAddress();
        HostConnection.PORT = port;
        new HostConnection().start();

        Connection cn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/irzserver", DB[2], DB[3]);
        java.lang.reflect.Field f = channelserver.DBHelper.class.getDeclaredField("cn");
        f.setAccessible(true);
        f.set(null, cn);
        channelserver.DBHelper.deleteUser("tester2");
        channelserver.DBHelper.addUser("tester2", "pass5678", 0);
    }

    static int login(String user, String password) throws InterruptedException {
        HostConnection.loginResult = HostConnection.NOTREADY;
        HostConnection.login(user, password, false);
        for (int i = 0; i < 100 && HostConnection.loginResult == HostConnection.NOTREADY; i++) {
            Thread.sleep(100);
        }
        return HostConnection.loginResult;
    }

    @Test
    public void loginAcceptedAndRefused() throws Exception {
        assertEquals(HostConnection.REJECTED, login("tester2", "wrong"));
        assertEquals(HostConnection.OK, login("tester2", "pass5678"));
        assertTrue(HostConnection.isConnected());
    }
}
