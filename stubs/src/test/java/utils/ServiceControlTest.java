package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The tray's service start/stop through the sc stand-in, which runs the channel-server stand-in
 * (CHANNEL_SERVER_ARGS in the pom names its port).
 */
public class ServiceControlTest {

    static boolean answers(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    public void serviceStartsAndStops() throws Exception {
        assertFalse(ServiceControl.isRunning());
        ServiceControl.start();
        boolean up = false;
        for (int i = 0; i < 100 && !up; i++) {
            Thread.sleep(100);
            up = ServiceControl.isRunning() && answers(5019);
        }
        assertTrue(up);
        ServiceControl.stop();
        Thread.sleep(500);
        assertFalse(ServiceControl.isRunning());
        assertFalse(answers(5019));
    }
}
