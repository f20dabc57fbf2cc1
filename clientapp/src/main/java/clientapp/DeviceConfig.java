/*
 * Reads the IMEI, changes the password, and writes or reads the configuration of a serial-attached
 * device through the gnu.io (RXTX) API. Each exchange opens a port at 115200 baud, 8 data bits, 1
 * stop bit and no parity, sends a probe, waits a fixed time, and goes on only if the reply
 * contains "IAMMODEM!", usually then sending a password and a command. Each public method first
 * tries the remembered static port; if that gives nothing and no password was rejected, it
 * enumerates ports and remembers the first one that answers. The static fields port, wrongpass and
 * noFileFlag are shared by all calls without locking, and the public methods read them after each
 * private call to decide whether to scan.
 */
package clientapp;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class DeviceConfig {

    /**
     * Probe written first on every opened port; a device is recognised only when its reply
     * contains "IAMMODEM!". The trailing carriage return ends the command, as it does for every
     * command sent below.
     */
    static String testModem = "AREYOUMODEM?\r";
    /**
     * Name of the port that last answered; null makes the next public call scan all ports.
     * Successful scans set it, and I/O failures and failed scans clear it.
     */
    static String port = null;

    /**
     * Password used by doSetPass, doSetConf and doGetConf whenever the caller passes an empty one.
     */
    static final String defPass = "5492";

    /**
     * Set by doGetConf when the device replies "no file". getConfiguration then treats the port as
     * reached, keeps it and returns null without scanning.
     */
    public static boolean noFileFlag = false;

    /**
     * Consecutive positions 0 through 48, one per configuration field, with no gaps or repeated
     * values.
     */
    public static final int VERSION = 0;
    public static final int PARAMS_NUMBER = 1;
    public static final int APN1 = 2;
    public static final int USERNAME1 = 3;
    public static final int PASSWORD1 = 4;
    public static final int IP1 = 5;
    public static final int PORT1 = 6;
    public static final int BAUDRATE = 7;
    public static final int DATABITS = 8;
    public static final int STOPBITS = 9;
    public static final int PARITY = 10;
    public static final int PIN1 = 11;
    public static final int STARTTIME1 = 12;
    public static final int STOPTIME1 = 13;
    public static final int OTAP = 14;
    public static final int APN2 = 15;
    public static final int USERNAME2 = 16;
    public static final int PASSWORD2 = 17;
    public static final int PIN2 = 18;
    public static final int PERIOD1 = 19;
    public static final int DURATION1 = 20;
    public static final int IP2 = 21;
    public static final int PORT2 = 22;
    public static final int STARTTIME2 = 23;
    public static final int STOPTIME2 = 24;
    public static final int IP3 = 25;
    public static final int PORT3 = 26;
    public static final int STARTTIME3 = 27;
    public static final int STOPTIME3 = 28;
    public static final int STARTTIME4 = 29;
    public static final int STOPTIME4 = 30;
    public static final int CONFIGURATION = 31;
    public static final int IP4 = 32;
    public static final int PORT4 = 33;
    public static final int MODBUS = 34;
    public static final int USERMODBUSDELAY = 35;
    public static final int PHONE1 = 36;
    public static final int PHONE2 = 37;
    public static final int PHONE3 = 38;
    public static final int PHONE4 = 39;
    public static final int BALANCE1 = 40;
    public static final int BALANCE2 = 41;
    public static final int CSD1 = 42;
    public static final int CSD2 = 43;
    public static final int CSD3 = 44;
    public static final int CSD4 = 45;
    public static final int FLOW = 46;
    public static final int PASS = 47;
    public static final int IPTYPE = 48;


    /**
     * Set when a device rejects the password. Each public method clears it on entry, and while it
     * is set doSetPass and doSetConf show the error dialog only once, and setConfiguration and
     * getConfiguration skip the port scan.
     */
    public static boolean wrongpass = false;

    /**
     * Returns the text read after "getimei", or null when the probe reply lacks "IAMMODEM!". Port
     * errors propagate to getImei, which decides whether to scan; the 2000 ms argument is how long
     * open waits for the port.
     */
    private static String doGetImei(final String port) throws NoSuchPortException, PortInUseException, IOException, UnsupportedCommOperationException, InterruptedException {
        CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(port);
        SerialPort serialPort = (SerialPort) portIdentifier.open("Main", 2000);

        try {

            String imei = "";
            serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.setRTS(true);

            OutputStream out = serialPort.getOutputStream();
            InputStream in = serialPort.getInputStream();

            out.write(testModem.getBytes());
            out.flush();

            // Only bytes that arrived within these 300 ms are read. If none have arrived,
            // available() is 0, the string is empty and the method returns null.
            Thread.sleep(300);

            byte[] mBytesIn = new byte[in.available()];
            in.read(mBytesIn);
            String value = new String(mBytesIn);
            System.out.println(value);

            if (value.indexOf("IAMMODEM!") >= 0) {
                System.out.println("GET IMEI");
                out.write("getimei\r".getBytes());
                out.write("getimei\r".getBytes());
                Thread.sleep(500);
                // The buffer is 15 bytes, the length of an IMEI. The string is built from all 15
                // bytes, so any positions the single read leaves unfilled stay zero bytes.
                byte[] readBuffer = new byte[15];
                in.read(readBuffer);
                imei = new String(readBuffer);

                System.out.println(imei);

            } else {
                serialPort.close();

                return null;
            }

            serialPort.close();

            return imei;
        } finally {
            if (serialPort != null) {
                serialPort.close();
            }
        }
    }

    /**
     * Returns the IMEI, or null when no port answered. InterruptedException from the sleeps is not
     * caught and reaches the caller.
     */
    public static String getImei() throws InterruptedException {
        wrongpass = false;

        String imei = null;

        try {
            if (port != null) {
                imei = doGetImei(port);
                System.out.println("GETIMEI - " + imei);
            }
        } catch (NoSuchPortException | PortInUseException | IOException | UnsupportedCommOperationException e) {
            imei = null;
            port = null;
        }

        if (imei != null) {
            return imei;
        }

        // doGetImei never sets wrongpass, and it was cleared on entry, so the scan runs whenever
        // no IMEI was found above.
        if (!wrongpass) {

            Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

            while (portEnum.hasMoreElements()) {
                CommPortIdentifier portIdentifier = portEnum.nextElement();
                if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    // Only serial ports whose name has a number above 15 after the first three
                    // characters are skipped. A name like "COM7" gives 7. A name whose suffix is
                    // not an integer, as "/dev/ttyUSB0", is scanned.
                    try {
                        if (Integer.parseInt(portIdentifier.getName().substring(3, portIdentifier.getName().length())) > 15) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                    }

                    try {
                        // The scan includes the remembered port if it is still listed, so that
                        // port may be probed a second time.
                        imei = doGetImei(portIdentifier.getName());
                    } catch (NoSuchPortException | PortInUseException | IOException | UnsupportedCommOperationException e) {
                        imei = null;
                    }

                    if (imei != null) {
                        port = portIdentifier.getName();
                        try {
                            // The posted Runnable has an empty body, so this only queues a no-op
                            // on the Swing event thread.
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                }
                            });

                        } catch (Exception e) {
                        }

                        return imei;
                    }
                }
            }
        }

        return imei;
    }


    /**
     * Three results: null when nothing arrives after the probe, false when the reply lacks
     * "IAMMODEM!" or the password is refused, and true once changepass has been sent. The device's
     * answer to changepass is never read, so true means only that the command was written.
     */
    private static Boolean doSetPass(String oldPass, String newPass, String port) throws NoSuchPortException, PortInUseException, IOException, UnsupportedCommOperationException, InterruptedException {
        if (oldPass.isEmpty()) {
            oldPass = defPass;
        }

        CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(port);
        SerialPort serialPort = (SerialPort) portIdentifier.open("Main", 2000);

        // The port is closed however this ends, as doGetImei does.
        try {
            serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            OutputStream out = serialPort.getOutputStream();
            InputStream in = serialPort.getInputStream();
            out.write(testModem.getBytes());
            out.flush();

            Thread.sleep(600);
            if (in.available() < 1) {
                serialPort.close();

                return null;
            }

            byte[] mBytesIn = new byte[in.available()];
            in.read(mBytesIn);
            String value = new String(mBytesIn);
            if (value.indexOf("IAMMODEM!") == -1) {
                serialPort.close();

                return false;
            }

            // Short pause between the probe reply and the password; an interrupt during it is
            // ignored.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            out.write((oldPass + '\r').getBytes());

            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }


            mBytesIn = new byte[in.available()];
            in.read(mBytesIn);
            value = new String(mBytesIn);
            // Any reply containing "OK" counts as acceptance. The command name and the new
            // password go out in one write, each ended by a carriage return.
            if (value.indexOf("OK") >= 0) {
                wrongpass = false;
                out.write(("changepass\r" + newPass +"\r").getBytes());
                serialPort.close();

                return true;
            } else {
                // The dialog texts come from MainWindow.language; the wrongpass check keeps a
                // second refusal in the same call from showing it again.
                if (!wrongpass) {
                    MainWindow.showError(MainWindow.language[185], MainWindow.language[12]);
                }

                wrongpass = true;
            }


            serialPort.close();

            return false;
        } finally {
            serialPort.close();
        }
    }

    /**
     * Returns null only when no port gave any reply. A false from the remembered port is returned
     * at once, without scanning.
     */
    public static Boolean setPass(String oldPass, String newPass) throws InterruptedException {
        wrongpass = false;
        Boolean result = null;

        try {
            if (port != null) {
                result = doSetPass(oldPass, newPass, port);
            }
        } catch (NoSuchPortException | PortInUseException | IOException | UnsupportedCommOperationException e) {
            result = null;
            port = null;
        }

        if (result != null) {
            return result;
        }

        if (!wrongpass) {
            Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

            while (portEnum.hasMoreElements()) {
                CommPortIdentifier portIdentifier = portEnum.nextElement();
                if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    try {
                        if (Integer.parseInt(portIdentifier.getName().substring(3, portIdentifier.getName().length())) > 15) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                    }

                    try {
                        result = doSetPass(oldPass, newPass, portIdentifier.getName());
                    } catch (NoSuchPortException | PortInUseException | IOException | UnsupportedCommOperationException e) {
                        result = null;
                    }

                    // Any non-null result ends the scan, so a port that answers without
                    // "IAMMODEM!" stops it with false, and no further ports are tried.
                    if (result != null) {
                        port = portIdentifier.getName();
                        try {
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                }
                            });

                        } catch (Exception e) {
                        }

                        return result;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns true only after setconfig and the parameters have been written. A non-serial port, a
     * missing "IAMMODEM!" or a refused password returns false and clears the remembered port.
     */
    private static boolean doSetConf(String servicePass, String port, String... params) throws NoSuchPortException, PortInUseException, IOException, UnsupportedCommOperationException, InterruptedException {
        if (servicePass.isEmpty()) {
            servicePass = defPass;
        }

        CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(port);
        SerialPort serialPort = null;

        // Parameters are sent to the device separated by "%%%"
        String formedConf = "";
        // Every parameter is followed by the separator, so ("a", "b") becomes "a%%%b%%%" and no
        // parameters give an empty string.
        for (int i = 0; i < params.length; i++) {
            formedConf += params[i] + "%%%";
        }

        try {
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                serialPort = (SerialPort) portIdentifier.open("Main", 2000);

                serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                OutputStream out = serialPort.getOutputStream();
                InputStream in = serialPort.getInputStream();
                out.write(testModem.getBytes());
                out.flush();

                Thread.sleep(600);

                byte[] mBytesIn = new byte[in.available()];
                in.read(mBytesIn);
                String value = new String(mBytesIn);
                if (value.indexOf("IAMMODEM!") >= 0) {
                    out.write((servicePass + '\r').getBytes());

                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                    }

                    mBytesIn = new byte[in.available()];
                    in.read(mBytesIn);
                    value = new String(mBytesIn);

                    if (value.indexOf("OK") >= 0) {
                        wrongpass = false;
                        // The joined parameters follow the command directly, with no closing
                        // carriage return, and no reply is read afterwards.
                        out.write(("setconfig\r" + formedConf).getBytes());
                        serialPort.close();

                        return true;
                    } else {
                        if (!wrongpass) {
                            MainWindow.showError(MainWindow.language[185], MainWindow.language[12]);
                        }

                        wrongpass = true;
                    }
                } else {
                    serialPort.close();
                }
            }

            // The class name is needed here because the parameter port hides the static field.
            DeviceConfig.port = null;
            return false;
        } finally {
            if (serialPort != null) {
                serialPort.close();
            }
        }
    }

    /**
     * split with limit 0 drops trailing empty strings, so "a%%%b%%%" gives ["a", "b"] and
     * doSetConf rebuilds exactly "a%%%b%%%". Empty fields in the middle are kept.
     */
    public static boolean setConfiguration(String servicePass, String params) throws InterruptedException {
        String[] p = params.split("%%%", 0);
        return setConfiguration(servicePass, p);
    }

    /**
     * Returns true only when some port accepted the password and received the configuration.
     */
    public static boolean setConfiguration(String servicePass, String... params) throws InterruptedException {
        wrongpass = false;

        if (port != null) {
            try {
                if (doSetConf(servicePass, port, params)) {
                    return true;
                }
            } catch (NoSuchPortException | PortInUseException | IOException | UnsupportedCommOperationException e) {
                port = null;
            }
        }

        // A refused password on the remembered port sets wrongpass, so the method returns false
        // here without probing other ports.
        if (!wrongpass) {
            Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
            boolean res;
            while (portEnum.hasMoreElements()) {
                // Thread.interrupted clears the interrupt flag, and the scan stops with false
                // before opening the next port.
                if (Thread.interrupted()) {
                    return false;
                }

                CommPortIdentifier portIdentifier = portEnum.nextElement();
                if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    try {
                        if (Integer.parseInt(portIdentifier.getName().substring(3, portIdentifier.getName().length())) > 15) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                    }

                    try {
                        res = doSetConf(servicePass, portIdentifier.getName(), params);
                    } catch (NoSuchPortException | PortInUseException | IOException | UnsupportedCommOperationException e) {
                        // Unlike setPass, a false result does not end the scan; the next port is
                        // tried.
                        res = false;
                    }

                    if (res) {
                        DeviceConfig.port = portIdentifier.getName();
                        try {
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                }
                            });

                        } catch (Exception e) {
                        }

                        return res;
                    }
                }
            }

            // No port took the configuration, so the next call starts with a full scan.
            port = null;
        }

        return false;
    }


    /**
     * Returns the parsed key/value map, or null when there is no reply, no modem, a rejected
     * password, no stored file, or an I/O failure. noFileFlag is cleared here, so it reflects only
     * this call, and for a port name that is no longer known, so that the caller scans.
     */
    private static HashMap<String, String> doGetConf(String servicePass, String port) throws InterruptedException {
        if (servicePass.isEmpty()) {
            servicePass = defPass;
        }

        // Only an unknown port name is caught here; the other port errors are caught around the
        // exchange below, so the method itself throws only InterruptedException.
        CommPortIdentifier portIdentifier = null;

        SerialPort serialPort = null;

        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(port);
            System.out.println(port);
        } catch (NoSuchPortException ex) {
            ex.printStackTrace();
            noFileFlag = false;
            return null;
        }
        noFileFlag = false;


        try {
            // A port that is not serial skips the block and ends with the null at the bottom.
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                try {
                    serialPort = (SerialPort) portIdentifier.open("Main", 2000);
                    serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    serialPort.setRTS(true);

                    OutputStream out = serialPort.getOutputStream();
                    InputStream in = serialPort.getInputStream();
                    out.write(testModem.getBytes());

                    Thread.sleep(600);
                    // An empty reply returns null and leaves wrongpass and noFileFlag clear, so
                    // getConfiguration moves on to scanning.
                    if (in.available() < 1) {
                        serialPort.close();
                        return null;
                    }

                    DeviceConfig.port = serialPort.getName().substring(4, serialPort.getName().length());

                    byte[] mBytesIn = new byte[in.available()];
                    in.read(mBytesIn);
                    String value = new String(mBytesIn);
                    System.out.println(value);

                    // The finally block closes the port on this early return.
                    if (value.indexOf("IAMMODEM!") == -1) {
                        return null;
                    } else {
                        // The password is written twice in a row before the reply is read.
                        out.write((servicePass + '\r').getBytes());
                        out.write((servicePass + '\r').getBytes());

                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                        }

                        mBytesIn = new byte[in.available()];
                        in.read(mBytesIn);
                        value = new String(mBytesIn);
                        // A refusal sets wrongpass and returns null, which stops getConfiguration
                        // from scanning other ports.
                        if (value.indexOf("OK") >= 0) {
                            wrongpass = false;
                            port = serialPort.getName().substring(4, serialPort.getName().length());
                        } else {
                            wrongpass = true;
                            return null;
                        }
                    }

                    out.write("getconfig\r".getBytes());

                    // Wait until the amount of available data stops growing
                    int prevAvail = 0;
                    // Example: if 40 bytes are available after the first 500 ms, prevAvail becomes
                    // 40. If the count is still 40 after the next 500 ms, all 40 bytes are read.
                    // If nothing arrives at all, the empty answer splits into a single element and
                    // the method returns null.
                    while (true) {
                        Thread.sleep(500);
                        if (prevAvail - in.available() == 0) {
                            byte[] readBuffer = new byte[in.available()];
                            in.read(readBuffer);
                            String answer = new String(readBuffer);

                            // This check comes before parsing, so a "no file" reply sets the flag
                            // and returns null.
                            if (answer.contains("no file")) {
                                noFileFlag = true;
                                return null;
                            }

                            HashMap<String, String> result = new HashMap<>();
                            String[] temp = answer.split("%%%", 0);
                            try {


                                // A reply without any separator gives one element and counts as no
                                // configuration.
                                if (temp.length < 2) {
                                    serialPort.close();
                                    return null;
                                }


                                serialPort.close();
                                // Each field is split at its first "=", so "apn=a=b" stores key
                                // "apn" with value "a=b", and a repeated key keeps its last value.
                                // A field without "=" makes substring throw; the catch shows a
                                // dialog and the entries parsed so far are returned.
                                for (int i = 0; i < temp.length; i++) {
                                    result.put(temp[i].substring(0, temp[i].indexOf("=")), temp[i].substring(temp[i].indexOf("=") + 1));
                                }
                            } catch (Exception e) {
                                MainWindow.showError(MainWindow.language[248], MainWindow.language[12]);
                            }


                            return result;
                        }
                        prevAvail = in.available();
                    }
                } catch (PortInUseException | IOException | UnsupportedCommOperationException e) {
                    if (serialPort != null) {
                        serialPort.close();
                    }

                    return null;
                }
            }
        } finally {
            if (serialPort != null) {
                serialPort.close();
            }
        }

        return null;
    }

    /**
     * Returns the parsed map, or null when no port answered, a password was refused, or the device
     * reports no stored file.
     */
    public static HashMap<String, String> getConfiguration(String servicePass) throws InterruptedException {
        wrongpass = false;
        HashMap<String, String> res = null;

        if (port != null) {
            res = doGetConf(servicePass, port);
        }

        // A "no file" reply counts as reaching the device, so the remembered port is kept and null
        // is returned.
        if (res != null || noFileFlag) {
            try {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                    }
                });

            } catch (Exception e) {
            }

            return res;
        }
        port = null;

        // wrongpass set by the remembered port blocks the scan. A refusal during the scan does not
        // stop the loop, so later ports are still probed.
        if (!wrongpass) {
            Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

            while (portEnum.hasMoreElements()) {
                CommPortIdentifier portIdentifier = portEnum.nextElement();
                // Unlike the other scans, this one does not filter by port type; doGetConf skips a
                // port that is not serial. A name that is no number after three characters is
                // scanned.
                try {
                    if (Integer.parseInt(portIdentifier.getName().substring(3, portIdentifier.getName().length())) > 15) {
                        continue;
                    }
                } catch (NumberFormatException e) {
                }

                res = doGetConf(servicePass, portIdentifier.getName());
                // The first port that gives a map or reports no file becomes the remembered port.
                if (res != null || noFileFlag) {
                    port = portIdentifier.getName();
                    return res;
                }
            }

            if (res == null) {
                port = null;
            }
        }

        return res;
    }
}
