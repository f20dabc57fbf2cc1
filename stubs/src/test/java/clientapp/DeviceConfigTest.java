package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading and writing a local device through DeviceConfig against the serial-device stand-in
 * (socat), which the serial library sees as ttyUSB9, a Linux name with no port number
 * (gnu.io.rxtx.SerialPorts in the pom).
 */
public class DeviceConfigTest {
    static Process device;

    @BeforeClass
    public static void start() throws Exception {
        MainWindow.loadLanguage("English");
        File state = Files.createTempDirectory("device").toFile();
        device = new ProcessBuilder("../stubs/serial-device/start", "ttyUSB9", "356000000000009", state.getPath()).inheritIO().start();
        for (int i = 0; i < 50 && !new File("ttyUSB9").exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File("ttyUSB9").exists());
    }

    @AfterClass
    public static void stop() {
        device.destroy();
    }

    @Test
    public void imeiIsRead() throws Exception {
        assertEquals("356000000000009", DeviceConfig.getImei());
    }

    @Test
    public void configurationIsWrittenAndReadBackAndPasswordChanged() throws Exception {
        assertNull(DeviceConfig.getConfiguration("5492"));
        assertTrue(DeviceConfig.noFileFlag);
        assertTrue(DeviceConfig.setConfiguration("5492", "apn=m2m%%%port=6000%%%"));
        HashMap<String, String> expected = new HashMap<>();
        expected.put("apn", "m2m");
        expected.put("port", "6000");
        assertEquals(expected, DeviceConfig.getConfiguration("5492"));

        // a wrong password is refused at once, without scanning further
        assertFalse(DeviceConfig.setConfiguration("0000", "apn=other%%%port=1%%%"));
        assertTrue(DeviceConfig.wrongpass);
        assertEquals(expected, DeviceConfig.getConfiguration("5492"));

        assertTrue(DeviceConfig.setPass("5492", "1111"));
        assertEquals(expected, DeviceConfig.getConfiguration("1111"));
        // doGetConf keeps serialPort.getName().substring(4) as its port, "SB9" for the name here,
        // which names no port; a scan (as getImei does when that port fails) finds the device
        // again
        assertEquals(expected, DeviceConfig.getConfiguration("1111"));
        assertEquals("356000000000009", DeviceConfig.getImei());
        assertNull(DeviceConfig.getConfiguration("5492"));
        assertTrue(DeviceConfig.wrongpass);
        assertTrue(DeviceConfig.setPass("1111", "5492"));
    }
}
