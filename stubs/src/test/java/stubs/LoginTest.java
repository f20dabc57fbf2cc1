package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import clientapp.HostConnection;

public class LoginTest {

    @Test
    public void loginAcceptedAndRefused() throws Exception {
        StandIn.start();
        assertEquals(HostConnection.REJECTED, StandIn.login("tester2", "wrong"));
        assertEquals(HostConnection.OK, StandIn.login("tester2", "pass5678"));
        assertTrue(HostConnection.isConnected());
    }
}
