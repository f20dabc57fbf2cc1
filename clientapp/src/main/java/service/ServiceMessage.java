package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Message exchanged between the client and the channel server: a type, the data length and the
 * data, sent as one serialized object.
 *
 * The requests that carry arguments lay their data out with DataOutputStream, in the order of the
 * factory's parameters: a String as writeUTF, a String array or list as an int count followed by
 * the strings, bytes as an int length followed by the bytes, a boolean as writeBoolean. The
 * delivery settings travel as UTF-8 text with ";" between the values, as the DELSET answer does.
 */
public class ServiceMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ServiceMessageType type;
    /**
     * The constructor does not check this against data; of() sets it to data.length.
     */
    private final int length;
    private final byte[] data;

    public ServiceMessage(ServiceMessageType type, int length, byte[] data) {
        this.type = type;
        this.length = length;
        this.data = data;
    }

    public ServiceMessageType getType() {
        return type;
    }

    /**
     * Returns the stored array itself.
     */
    public byte[] getData() {
        return data;
    }

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(this);
            oos.flush();
        }
        return os.toByteArray();
    }

    /**
     * Reads a message back. Bytes that are no serialized object (plain text) throw
     * StreamCorruptedException, another object throws ClassCastException, and incomplete bytes
     * throw an IOException.
     */
    public static ServiceMessage Deserialize(byte[] b) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b))) {
            // Only the message, its type enum and Enum pass. The !* rejects every other class with
            // InvalidClassException.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "service.ServiceMessage;enums.ServiceMessageType;java.lang.Enum;!*"));
            return (ServiceMessage) ois.readObject();
        }
    }

    private static ServiceMessage of(ServiceMessageType type, byte[] data) {
        return new ServiceMessage(type, data.length, data);
    }

    /**
     * Lays the arguments out as the class comment says.
     */
    private static ServiceMessage pack(ServiceMessageType type, Object... args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (Object arg : args) {
                // A null argument, or one of any other type, writes nothing, which shifts the
                // layout that follows.
                if (arg instanceof String) {
                    // writeUTF prefixes a two-byte length, so a string over 65535 encoded bytes
                    // throws UTFDataFormatException.
                    out.writeUTF((String) arg);
                } else if (arg instanceof String[]) {
                    out.writeInt(((String[]) arg).length);
                    for (String s : (String[]) arg) {
                        // Null elements go as empty strings, which keeps the written count
                        // correct.
                        out.writeUTF(s == null ? "" : s);
                    }
                } else if (arg instanceof List) {
                    out.writeInt(((List<?>) arg).size());
                    for (Object item : (List<?>) arg) {
                        if (item instanceof String[]) {
                            out.writeInt(((String[]) item).length);
                            for (String s : (String[]) item) {
                                out.writeUTF(s == null ? "" : s);
                            }
                        } else {
                            // Other items go through String.valueOf, so a null item travels as the
                            // text "null".
                            out.writeUTF(String.valueOf(item));
                        }
                    }
                } else if (arg instanceof byte[]) {
                    out.writeInt(((byte[]) arg).length);
                    // A 3-byte array takes 7 bytes: the int 3, then the bytes.
                    out.write((byte[]) arg);
                } else if (arg instanceof Boolean) {
                    out.writeBoolean((Boolean) arg);
                }
            }
        } catch (IOException ex) {
            // The buffer is in memory, so this is reached only through writeUTF's length limit.
            throw new IllegalStateException(ex);
        }
        return of(type, bytes.toByteArray());
    }

    public static ServiceMessage getAuthorization(String login, String password) {
        return pack(ServiceMessageType.AUTHORIZATION, login, password);
    }

    public static ServiceMessage getNewList() {
        // Requests without arguments carry zero-length data.
        return of(ServiceMessageType.NEW, new byte[0]);
    }

    public static ServiceMessage getDeviceRejected(String imei) {
        return pack(ServiceMessageType.REJECTNEW, imei);
    }

    public static ServiceMessage getCallDevices(String[] imeis) {
        // The cast passes the array as one argument. Without it, varargs would spread the array
        // into separate strings.
        return pack(ServiceMessageType.CALLDEVICES, (Object) imeis);
    }

    /**
     * numbers holds the recipients (IMEIs), sms the text.
     */
    public static ServiceMessage getSMSDevices(List<String> numbers, String sms) {
        // The data holds the count and each number, then the text.
        return pack(ServiceMessageType.SMSDEVICES, numbers, sms);
    }

    public static ServiceMessage getPDUSMSDevices(List<String> sms) {
        return pack(ServiceMessageType.PDUSMSDEVICES, sms);
    }

    public static ServiceMessage getFirmwareUpdate(String[] imeis, String[] passwords, byte[] firmware) {
        // The data holds the IMEI count and IMEIs, then the password count and passwords, then the
        // firmware length and bytes.
        return pack(ServiceMessageType.FIRMWAREUPDATE, imeis, passwords, firmware);
    }

    public static ServiceMessage getRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] passwords) {
        // The data order is imeis, file, tc65, passwords, which differs from the firmware request.
        return pack(ServiceMessageType.REMOTESETTINGS, imeis, file, tc65, passwords);
    }

    /**
     * Each entry holds an IMEI and its device password.
     */
    public static ServiceMessage getGetDevSettings(List<String[]> imPass) {
        // Each entry goes as its own count followed by its strings, so ["a","b"] becomes 2, "a",
        // "b".
        return pack(ServiceMessageType.GETDEVSETTINGS, imPass);
    }

    public static ServiceMessage getSetDelSet(List<String> set) {
        // Values must not contain ";", which separates them. An empty list sends no bytes.
        return of(ServiceMessageType.SETDELSET, String.join(";", set).getBytes(StandardCharsets.UTF_8));
    }

    public static ServiceMessage getGetDelSet() {
        return of(ServiceMessageType.GETDELSET, new byte[0]);
    }

    public static ServiceMessage getGetProgressMessage() {
        return of(ServiceMessageType.GETSMSPROGRESS, new byte[0]);
    }

    public static ServiceMessage getRawSmsReport() {
        return of(ServiceMessageType.RAWSMSREPORT, new byte[0]);
    }

    public static ServiceMessage getGetAvailComs() {
        return of(ServiceMessageType.GETAVAILCOMS, new byte[0]);
    }

    public static ServiceMessage getSendCommand() {
        return of(ServiceMessageType.SENDCOMMANDS, new byte[0]);
    }

    public static ServiceMessage getCSQTASK() {
        return of(ServiceMessageType.CSQUPDATETASK, new byte[0]);
    }
}
