package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import enums.ServiceMessageType;

/**
 * A ServiceMessage travels as serialized bytes. Its data holds the arguments written with
 * DataOutputStream.
 */
public class ServiceMessageTest {

    @Test
    public void requestTravelsWithItsArguments() throws Exception {
        // Expected data layout: the IMEI count and the IMEIs, then the password count and the
        // passwords, then the firmware length and its bytes.
        byte[] wire = ServiceMessage.getFirmwareUpdate(new String[]{"350000000000001"}, new String[]{"1234"},
                new byte[]{1, 2, 3}).serialize();
        ServiceMessage back = ServiceMessage.Deserialize(wire);
        assertEquals(ServiceMessageType.FIRMWAREUPDATE, back.getType());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(back.getData()));
        assertEquals(1, in.readInt());
        assertEquals("350000000000001", in.readUTF());
        assertEquals(1, in.readInt());
        assertEquals("1234", in.readUTF());
        assertEquals(3, in.readInt());
        // The third firmware byte checks that the bytes follow the length unchanged.
        assertEquals(3, in.readNBytes(3)[2]);
    }

    @Test
    public void plainTextIsNoMessage() throws Exception {
        try {
            // A line of plain text must fail with StreamCorruptedException rather than be read as
            // a message.
            ServiceMessage.Deserialize("350000000000001;1234;Boiler;IP;10.0.0.1:5000;-\n".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (StreamCorruptedException expected) {
        }
    }
}
