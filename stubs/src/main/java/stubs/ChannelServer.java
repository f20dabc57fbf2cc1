package stubs;

import channelserver.Command;
import channelserver.Device;
import enums.ServiceMessageType;
import service.ServiceMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the channel server, which commands the field devices and is not part of this
 * repository. It only serves the client's requests from plain state: users are checked in the
 * MySQL users table, new devices come from a list file, registered/edited/removed/rejected devices
 * and the delivery settings are kept in memory, commands waiting in the commands table get an
 * (empty) answer. No device is contacted.
 *
 * Arguments (all optional): --port N (5009, the client's default serverPort), --pending FILE
 * (pending new devices, one "imei;password;description;IP|-;address;-|TC65" line each),
 * --db host:port:user:password (127.0.0.1:3306:admin:&lt;password&gt;), --pairs FILE (the COM
 * pairs of the com0com stand-in, "index first second" lines).
 */
public class ChannelServer {
    final int port;
    final String[] db;
    final String pairsFile;
    /** pending new devices by IMEI, as the lines the client parses */
    public final Map<String, String> pending = new LinkedHashMap<>();
    /** devices registered or edited through this server */
    public final Map<String, Device> registered = new HashMap<>();
    /** report announcements handed out on the next new-devices polls */
    final LinkedList<ServiceMessage> announcements = new LinkedList<>();
    /** the SMS texts sent, as raw report lines */
    final List<String> rawSms = new ArrayList<>();
    /** settings last uploaded to each device */
    final Map<String, byte[]> deviceSettings = new HashMap<>();
    public byte[] deliverySettings;
    int smsTotal;
    ServerSocket server;
    final List<Socket> clients = new ArrayList<>();

    public ChannelServer(int port, String[] db, List<String> pendingLines, String pairsFile) {
        this.port = port;
        this.db = db;
        this.pairsFile = pairsFile;
        for (String line : pendingLines) {
            if (!line.trim().isEmpty()) {
                pending.put(line.split(";", -1)[0], line.trim());
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 5009;
        String[] db = {"127.0.0.1", "3306", "admin", "<password>"};
        List<String> pendingLines = new ArrayList<>();
        String pairs = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--pending":
                    pendingLines = Files.readAllLines(Paths.get(args[i + 1]), StandardCharsets.UTF_8);
                    break;
                case "--db":
                    db = args[i + 1].split(":", 4);
                    break;
                case "--pairs":
                    pairs = args[i + 1];
                    break;
                default:
                    throw new IllegalArgumentException(args[i]);
            }
        }
        ChannelServer server = new ChannelServer(port, db, pendingLines, pairs);
        server.start();
        System.out.println("channel server stand-in on " + server.server.getLocalSocketAddress());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptAll);
        t.setDaemon(true);
        t.start();
    }

    /** Closes the listening socket and every client connection. */
    public void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients) {
                s.close();
            }
            clients.clear();
        }
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            while (true) {
                ServiceMessage request = readMessage(in);
                if (request == null) {
                    return;
                }
                byte[] answer = answer(request);
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException ex) {
            System.out.println("connection closed: " + ex);
        }
    }

    /**
     * Reads one serialized message: bytes are gathered until they form a whole message. Null at
     * the end of the stream.
     */
    static ServiceMessage readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        while (true) {
            int n = in.read(chunk);
            if (n < 0) {
                return null;
            }
            buf.write(chunk, 0, n);
            try {
                return ServiceMessage.Deserialize(buf.toByteArray());
            } catch (java.io.EOFException | java.io.StreamCorruptedException incomplete) {
                if (incomplete instanceof java.io.StreamCorruptedException && buf.size() >= 4) {
                    buf.reset();
                }
            } catch (ClassNotFoundException | IOException | ClassCastException ex) {
                buf.reset();
            }
        }
    }

    static byte[] message(ServiceMessageType type, byte[] data) throws IOException {
        return new ServiceMessage(type, data.length, data).serialize();
    }

    static byte[] message(ServiceMessageType type) throws IOException {
        return message(type, new byte[0]);
    }

    Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + db[0] + ":" + db[1] + "/irzserver", db[2], db[3]);
    }

    synchronized byte[] answer(ServiceMessage m) throws IOException {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(m.getData() == null ? new byte[0] : m.getData()));
        try {
            switch (m.getType()) {
                case AUTHORIZATION:
                    return message(checkUser(data.readUTF(), data.readUTF()) ? ServiceMessageType.ACCESS : ServiceMessageType.REJECT);
                case NEW:
                    return newDevices();
                case EDITDEVICE:
                    ArrayList<Device> devs = Device.deserializeDevices(m.getData());
                    pending.remove(devs.get(0).getImei());
                    registered.put(devs.get(0).getImei(), devs.get(0));
                    return message(ServiceMessageType.OK);
                case UNREGISTERDEVICE:
                    for (Device d : Device.deserializeDevices(m.getData())) {
                        registered.remove(d.getImei());
                        pending.remove(d.getImei());
                    }
                    return message(ServiceMessageType.OK);
                case REJECTNEW:
                    pending.remove(data.readUTF());
                    return message(ServiceMessageType.OK);
                case GETDELSET:
                    return deliverySettings == null ? message(ServiceMessageType.NODATA)
                            : message(ServiceMessageType.DELSET, deliverySettings);
                case SETDELSET:
                    deliverySettings = m.getData();
                    return message(ServiceMessageType.OK);
                case GETSMSPROGRESS:
                    return message(ServiceMessageType.SMSPROGRESS, (smsTotal + "/" + smsTotal).getBytes(StandardCharsets.UTF_8));
                case GETAVAILCOMS:
                    String free = freeComPairs();
                    return free.isEmpty() ? message(ServiceMessageType.NODATA)
                            : message(ServiceMessageType.AVAILCOMS, free.getBytes(StandardCharsets.UTF_8));
                case SENDCOMMANDS:
                    answerCommands();
                    return message(ServiceMessageType.OK);
                case CSQUPDATETASK:
                    System.out.println("signal levels update requested");
                    return null;
                default:
                    return remoteAction(m.getType(), data);
            }
        } catch (SQLException | ClassNotFoundException | IOException | RuntimeException ex) {
            System.out.println("cannot serve " + m.getType() + ": " + ex);
            return message(ServiceMessageType.REJECT);
        }
    }

    /**
     * The password is compared the way the tray tool stores it: the MD5 digest read back as
     * UTF-8 text.
     */
    boolean checkUser(String login, String password) throws SQLException {
        String hashed;
        try {
            hashed = new String(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        try (Connection cn = db(); PreparedStatement st = cn.prepareStatement("SELECT 1 FROM users WHERE name=? AND password=?")) {
            st.setString(1, login);
            st.setString(2, hashed);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    private byte[] newDevices() throws IOException {
        if (!announcements.isEmpty()) {
            return announcements.removeFirst().serialize();
        }
        if (pending.isEmpty()) {
            return message(ServiceMessageType.NODATA);
        }
        return String.join("\n", pending.values()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * COM pairs of the com0com stand-in that no COM device in the database uses, as "a,b.c,d".
     */
    private String freeComPairs() throws IOException, SQLException {
        if (pairsFile == null || !Files.exists(Paths.get(pairsFile))) {
            return "";
        }
        List<String> used = new ArrayList<>();
        try (Connection cn = db(); PreparedStatement st = cn.prepareStatement("SELECT ip FROM devices WHERE type=0");
                ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                used.add(rs.getString(1));
            }
        }
        List<String> free = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(pairsFile))) {
            String[] p = line.trim().split(" ");
            if (p.length == 3 && !used.contains(p[1])) {
                free.add(p[1] + "," + p[2]);
            }
        }
        return String.join(".", free);
    }

    private void answerCommands() throws SQLException {
        long now = System.currentTimeMillis();
        try (Connection cn = db(); PreparedStatement st = cn.prepareStatement(
                "UPDATE commands SET com_date=?, ans_date=?, answer=?, attempts=attempts+1 WHERE ans_date IS NULL OR ans_date=0")) {
            st.setLong(1, now);
            st.setLong(2, now);
            st.setBytes(3, new byte[0]);
            st.executeUpdate();
        }
    }

    /**
     * Calls, SMS, firmware and settings uploads: each is logged in its report table as done and
     * announced on the next poll; device settings are handed back when asked for.
     */
    private byte[] remoteAction(ServiceMessageType type, DataInputStream data) throws IOException, SQLException {
        switch (type) {
            case CALLDEVICES:
                log("calls", readStrings(data), ServiceMessageType.CALLREPORTREADY);
                break;
            case SMSDEVICES: {
                List<String> imeis = readStrings(data);
                String text = data.readUTF();
                smsTotal = imeis.size();
                for (String imei : imeis) {
                    rawSms.add(System.currentTimeMillis() + ";" + imei + ";" + text.replace(";", ",").replace("\n", " ") + ";1");
                }
                log("sms", imeis, ServiceMessageType.SMSREPORTREADY);
                announcements.add(new ServiceMessage(ServiceMessageType.RAWSMSREPORTREADY, 0, new byte[0]));
                break;
            }
            case PDUSMSDEVICES:
                smsTotal = readStrings(data).size();
                announcements.add(new ServiceMessage(ServiceMessageType.SMSREPORTREADY, 0, new byte[0]));
                break;
            case RAWSMSREPORT:
                return String.join("\n", rawSms).getBytes(StandardCharsets.UTF_8);
            case FIRMWAREUPDATE: {
                List<String> imeis = readStrings(data);
                readStrings(data);
                data.readNBytes(data.readInt());
                log("firm", imeis, ServiceMessageType.UPDREPORTREADY);
                break;
            }
            case REMOTESETTINGS: {
                List<String> imeis = readStrings(data);
                byte[] file = data.readNBytes(data.readInt());
                for (String imei : imeis) {
                    deviceSettings.put(imei, file);
                }
                log("`set`", imeis, ServiceMessageType.SETTINGSREPORTREADY);
                break;
            }
            case GETDEVSETTINGS:
                announcements.add(loadedSettings(data));
                break;
            default:
                return message(ServiceMessageType.REJECT);
        }
        return message(ServiceMessageType.OK);
    }

    private static List<String> readStrings(DataInputStream data) throws IOException {
        List<String> res = new ArrayList<>();
        for (int n = data.readInt(); n > 0; n--) {
            res.add(data.readUTF());
        }
        return res;
    }

    private void log(String table, List<String> imeis, ServiceMessageType ready) throws SQLException {
        try (Connection cn = db(); PreparedStatement st = cn.prepareStatement(
                "INSERT INTO " + table + " (date, imei, description, result) SELECT ?, imei, description, 1 FROM devices WHERE imei=?")) {
            for (String imei : imeis) {
                st.setLong(1, System.currentTimeMillis());
                st.setString(2, imei);
                st.executeUpdate();
            }
        }
        announcements.add(new ServiceMessage(ready, 0, new byte[0]));
    }

    /**
     * The settings of each asked device, "imei;length;settings;" one after the other: the
     * settings last uploaded to it, or the device's error answer when its password is wrong.
     */
    private ServiceMessage loadedSettings(DataInputStream data) throws IOException, SQLException {
        StringBuilder res = new StringBuilder();
        try (Connection cn = db(); PreparedStatement st = cn.prepareStatement("SELECT password FROM devices WHERE imei=?")) {
            for (int n = data.readInt(); n > 0; n--) {
                data.readInt();
                String imei = data.readUTF();
                String pass = data.readUTF();
                st.setString(1, imei);
                String set;
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next() && pass.equals(rs.getString(1))) {
                        byte[] stored = deviceSettings.get(imei);
                        set = stored == null ? "" : new String(stored, StandardCharsets.UTF_8);
                    } else {
                        set = (char) Command.ERRORSIGN + Command.GETALLSETTINGS + (char) 4;
                    }
                }
                res.append(imei).append(';').append(set.length()).append(';').append(set).append(';');
            }
        }
        byte[] b = res.toString().getBytes(StandardCharsets.UTF_8);
        return new ServiceMessage(ServiceMessageType.DEVSETTINGSLOADED, b.length, b);
    }
}
