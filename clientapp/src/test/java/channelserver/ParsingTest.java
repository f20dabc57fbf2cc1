package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The texts of the server that the client takes apart: command answers and device strings.
 */
public class ParsingTest {

    /**
     * The command text ends at the first carriage return, whether or not an answer follows it.
     */
    @Test
    public void commandTextIsThePartBeforeTheAnswer() {
        assertEquals("getver", Command.getCommandText("getver\r1.2\r".getBytes(StandardCharsets.UTF_8)));
        assertEquals("getver", Command.getCommandText("getver\r".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A device string without a port must not compare equal to the same device with port 5000.
     */
    @Test
    public void deviceWithoutPortDiffersFromOneWithPort() {
        Device parsed = new Device("imei=350000000000001~timetable=~type=1~ip=".split("~", -1));
        Device withPort = new Device("imei=350000000000001~timetable=~type=1~ip=~port=5000".split("~", -1));
        assertFalse(withPort.isEqual(parsed));
    }
}
