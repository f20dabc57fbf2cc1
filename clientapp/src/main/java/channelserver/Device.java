/*
 * Holds one device's connection and configuration properties, filled either from "key=value"
 * strings or from a full argument list and then read or changed through plain accessors. Single
 * devices and device lists are stored with Java object serialization, and reading always goes
 * through openDeviceInput, which installs a class allow-list. isEqual compares a chosen subset of
 * fields and may fill null phone2 values on both objects with "". getAddress bundles ip, port,
 * ipType and callback into an Address value whose equals and hashCode both leave callback out.
 */
package channelserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A class describes device's properties.
 */
public class Device implements Serializable { 
    
    private String imei;
    private String ip;
    
    /**
     * Starts as OFFLINE; the kv constructor never changes it, while the full constructor takes any
     * int without checking it against the constants below.
     */
    private int status = OFFLINE;
    /**
     * Chooses the Address text form: true gives "ip:port", false gives a pair of COM names built
     * from ip and port.
     */
    private boolean ipType = true;
    private String description = "";
    private Integer port;
    private Integer firmware;
    private boolean firstSim;
    private String phone1;
    private String phone2 = "";
    private String timetable = "";
    private String otap = "";
    private String csq = "";
    private String password = "";
    private boolean tc65 = false;
    private String devType;
    private boolean server = false;
    private String serverAddress = null; 
    private boolean delivery = false;
    private Integer revision = 0;
    /**
     * Defaults to "-"; the full constructor keeps this default when it is given null.
     */
    private String interf = "-"; 
    private String hardware = "-"; 
    private String encProt = "";
    private boolean callback = false;
    
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int DATA = 2;
    public static final int REMOTE = 3;
    public static final int OLD = -1;

    /**
     * A fixed UID lets bytes written earlier still deserialize after compatible field changes,
     * such as adding a field.
     */
    private static final long serialVersionUID = 8211817931349474982L;    
           
    /**
     * Each entry is tested with contains on the whole text, value included, and the first matching
     * branch wins through continue. Branch order therefore decides ties: "description" also
     * contains "ip" and is tested before the ip branch, and "phone2" is tested before "phone1".
     * The value is the text after the first "="; with no "=", indexOf gives -1, so the whole entry
     * becomes the value. Later entries for the same key overwrite earlier ones.
     */
    public Device(String[] kv)
    {
        for (int i = 0; i < kv.length; i++)
        {
            if (kv[i].contains("imei") || kv[i].contains("Imei") || kv[i].contains("IMEI"))
            {
                this.imei = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("description") || kv[i].contains("Description") || kv[i].contains("DESCRIPTION"))
            {
                this.description = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("timetable") || kv[i].contains("Timetable") || kv[i].contains("TIMETABLE"))
            {
                this.timetable = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("type") || kv[i].contains("Type") || kv[i].contains("TYPE"))
            {
                // Only an exact 1 gives true. A value that is not a number throws
                // NumberFormatException out of the constructor, unlike port and revision below.
                this.ipType = (Integer.parseInt(kv[i].substring(kv[i].indexOf("=") + 1))) == 1;
                continue;
            }

            if (kv[i].contains("phone2") || kv[i].contains("Phone2") || kv[i].contains("PHONE2"))
            {
                this.phone2 = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("phone1") || kv[i].contains("Phone1") || kv[i].contains("PHONE1"))
            {
                this.phone1 = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("otap") || kv[i].contains("Otap") || kv[i].contains("OTAP"))
            {
                this.otap = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("password") || kv[i].contains("Password") || kv[i].contains("PASSWORD"))
            {
                this.password = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("tc65") || kv[i].contains("Tc65") || kv[i].contains("TC65"))
            {
                this.tc65 = false;
                // Only the exact text "1" enables it; any other value, including " 1", leaves
                // false.
                if ((kv[i].substring(kv[i].indexOf("=") + 1)).equals("1")) {
                    this.tc65 = true;
                }
                continue;
            }

            if (kv[i].contains("ip") || kv[i].contains("Ip") || kv[i].contains("IP"))
            {
                this.ip = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("port") || kv[i].contains("Port") || kv[i].contains("PORT"))
            {
                // A value that does not parse is ignored, so port stays null unless an earlier
                // entry set it.
                try {
                    this.port = Integer.parseInt(kv[i].substring(kv[i].indexOf("=") + 1));
                } catch (NumberFormatException e) {
                }
                continue;
            }

            if (kv[i].contains("revision") || kv[i].contains("Revision") || kv[i].contains("REVISION"))
            {
                // A value that does not parse is ignored, so revision keeps 0 or an earlier parsed
                // value.
                try {
                    this.revision = Integer.parseInt(kv[i].substring(kv[i].indexOf("=") + 1));
                } catch (NumberFormatException e) {
                }
                continue;
            }

            if (kv[i].contains("interf") || kv[i].contains("Interf") || kv[i].contains("INTERF"))
            {
                this.interf = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }

            if (kv[i].contains("csq") || kv[i].contains("Csq") || kv[i].contains("CSQ"))
            {
                this.csq = kv[i].substring(kv[i].indexOf("=") + 1);
                continue;
            }
        }

        // Set after the loop, so no kv entry can change firmware or firstSim; every device built
        // this way starts at firmware 0 using the first SIM.
        this.firmware = 0;
        this.firstSim = true;
    }

    public Device(String imei,
            String ip,
            String description,
            int status,
            int port,
            boolean ipType,
            Integer firmware,
            boolean firstSim,
            String phone1,
            String phone2,
            String otap,
            String csq,
            String timetable,
            String password,
            boolean tc65,
            boolean server,
            String serverAddress,
            boolean delivery,
            Integer revision,
            String interf,
            String hardware,
            String encProt,
            String type,
            boolean callback
    ) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.status = status;
        // The int argument is boxed, so this constructor never leaves port null.
        this.port = port;
        this.ipType = ipType;
        this.firmware = firmware;
        this.firstSim = firstSim;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.csq = csq;
        // otap, timetable and interf keep their field defaults when passed null; every other
        // argument, null included, is stored as given.
        if (otap != null) {
            this.otap = otap;
        }
        if (timetable != null) {
            this.timetable = timetable;
        }
        this.password = password;
        this.tc65 = tc65;
        this.server = server;
        this.serverAddress = serverAddress;
        this.delivery = delivery;
        this.revision = revision;
        if (interf != null) {
            this.interf = interf;
        }
        this.hardware = hardware;
        this.encProt = encProt;
        this.devType = type;
        this.callback = callback;
    }
    
    public boolean getCallback() {
        return callback;
    }
    
    public void setCallback(boolean callback) {
        this.callback = callback;
    }
    
    public String getDevType() {
        return devType;
    }
    
    public void setDevType(String type) {
        this.devType = type;
    }
    
    public String getEncProt() {
        return encProt;
    }
    
    public void setEncProt(String encProt) {
        this.encProt = encProt;
    }
    
    public String getImei() {
        return imei;
    }
    
    public void setImei(String imei) {
        this.imei = imei;
    }
    
    public String getIP() {
        return ip;
    }
    
    public String getCSQ() {
        return this.csq;
    }
    
    public boolean getFirstSim() {
        return firstSim;
    }
    
    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public boolean isTC65() {
        return tc65;
    }

    public void setTC65(boolean tc65) {
        this.tc65 = tc65;
    }

    /**
     * Can return null for a device built from kv entries without a parsable port.
     */
    public Integer getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isIp() {
        return ipType;
    }
    
    /**
     * Returns the same csq value as getCSQ.
     */
    public String isCSQ() {
        return this.csq;
    }
    
    public void setIp(boolean ipType) {
        this.ipType = ipType;
    }
    
    public void setFirmware(Integer firmware) {
        this.firmware = firmware;
    }
    
    public Integer getFirmware() {
        return firmware;
    }
    
    /**
     * Returns the same flag as getFirstSim.
     */
    public boolean useFirstSim() {
        return firstSim;
    }
    
    public void setFirstSim(boolean currentSIM) {
        this.firstSim = currentSIM;
    }
    
    public String getPhone1() {
        return phone1;
    }
    
    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }
    
    public String getPhone2() {
        return phone2;
    }
    
    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }
    
    public String getTimetable() {
        return timetable;
    }
    
    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }
    
    public String getOTAP() {
        return otap;
    }
    
    public void setOTAP(String otap) {
        this.otap = otap;
    }
    
    public void setCSQ(String csq) {
        this.csq = csq;
    }
    
    public void setServMode(boolean serverMode) {
        this.server = serverMode;
    }
    
    public boolean isServerMode() {
        return this.server;
    }
    
    public void setServAddress (String serverAddress) {
    	this.serverAddress = serverAddress;
    }
    
    public String getServAddress () {
    	return this.serverAddress;
    }
    
    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }
    
    public boolean getDelivery() {
        return this.delivery;
    }
    
    public Integer getRevision() {
        return revision;
    }
    
    public void setRevision(Integer revision) {
        this.revision = revision;
    }
    
    public String getInterface() {
        return interf;
    }
    
    public void setInterface(String interf) {
        this.interf = interf;
    }
    
    public String getHardware() {
        return hardware;
    }
    
    public void setHardware(String hardware) {
        this.hardware = hardware;
    }
    
    /**
     * Serializes the device.
     * @return Serialized values.
     * @throws IOException 
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // try-with-resources closes the object stream before toByteArray runs, so every buffered
        // byte reaches os first.
        try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(this);  
            oos.flush();
        }
        return os.toByteArray();
    }
    
    /**
     * Deserializes device's values.
     * @param b Values (saved before).
     * @return Device.
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    public static Device deserialize(byte[] b) throws IOException, ClassNotFoundException {
        // A class outside the filter's list makes readObject throw InvalidClassException; the cast
        // then throws ClassCastException if the stream holds a permitted object that is not a
        // Device, such as a list.
        try (ObjectInputStream iis = openDeviceInput(b)) {
            return (Device)iis.readObject();
        }
    }
    
    /**
     * Serializes devices values.
     * @param d Devices values.
     * @return Serialization results.
     * @throws IOException 
     */
    public static byte[] serializeDevices(ArrayList<Device> d) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Writes the whole list as one object graph, so only deserializeDevices, which reads one
        // ArrayList, reads it back.
        try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(d);
            oos.flush();
        }
        return os.toByteArray();
    }

     /**
     * Deserializes serialized values.
     * @param b Values.
     * @return Devices.
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    public static ArrayList<Device> deserializeDevices(byte[] b) throws IOException, ClassNotFoundException {
        try (ObjectInputStream iis = openDeviceInput(b)) {
            // The cast is unchecked: the filter limits element classes, but the element type is
            // not checked here.
            return (ArrayList<Device>)iis.readObject();
        }
    }
    
    private static ObjectInputStream openDeviceInput(byte[] b) throws IOException {
        ObjectInputStream iis = new ObjectInputStream(new ByteArrayInputStream(b));
        // The allow-list holds Device, ArrayList with the Object array it checks on reading,
        // Integer with its Number superclass, and String.
        // The trailing "!*" rejects every other class. Adding a field of a new non-primitive type
        // to Device needs a matching entry here, or stored devices stop deserializing.
        iis.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "channelserver.Device;java.util.ArrayList;java.lang.Object;java.lang.Integer;java.lang.Number;java.lang.String;!*"));
        return iis;
    }
    
    /**
     * Checks whether a device is equal to another device.
     * @param other A device.
     * @return true - if equal, else false.
     */
    public boolean isEqual(Device other) {
        
        // A null argument is never equal; this test runs before any field of other is touched.
        if (other == null) {
            return false;
        }
        
        // other.timetable is dereferenced here, so it must be non-null when this runs.
        if (other.timetable.equals("-")) {
            other.setTimetable("-");
        }
        
        // Replacing null with "" on both sides makes a null phone2 equal to an empty one; both
        // objects are changed and keep the "" afterwards.
        if (other.phone2 == null) {
            other.setPhone2("");
        }
        
        if (this.phone2 == null) {
            this.phone2 = "";
        }
        
        // imei is dereferenced directly, so other.imei must not be null. A null port equals only
        // a null port.
        if (
            other.ipType == this.ipType &&
            (other.description == null? this.description == null : other.description.equals(this.description)) &&
            other.imei.equals(this.imei) &&
            (other.ip == null? this.ip == null : other.ip.equals(this.ip)) &&
            (other.otap == null? this.otap == null : other.otap.equals(this.otap)) &&
            (other.phone1 == null? this.phone1 == null : other.phone1.equals(this.phone1)) &&
            (other.phone2 == null? this.phone2 == null : other.phone2.equals(this.phone2)) &&
            (other.port == null? this.port == null : other.port.equals(this.port)) &&
            (other.timetable == null? this.timetable == null : other.timetable.equals(timetable)) &&
            other.delivery == this.delivery &&
            (other.devType == null? this.devType == null : other.devType.equals(this.devType)) &&
            other.callback == this.callback
        ) 
        {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * port is unboxed to int for the Address constructor, so a null port throws
     * NullPointerException here.
     */
    public Address getAddress() {
        return new Address(ip, port, ipType, callback);
    }
    
    /**
     * Device's address.
     */
    public static class Address {
        /**
         * For non-IP addresses this holds the first COM number, not a host.
         */
        String ip;
        int port;
        boolean isIp;
        boolean callback;
        
        public Address(String ip, int port, boolean isIp, boolean callback) {
            this.ip = ip;
            this.port = port;
            this.isIp = isIp;
            this.callback = callback;
        }
        
        @Override
        public String toString() {
            // A null ip gives "" whatever isIp holds.
            if (ip == null) {
                return "";
            }
            if (this.isIp) {
                // An IP-type address renders as host, colon, port, e.g. ip "host" and port 5000
                // give "host:5000".
                return ip.concat(":").concat(String.valueOf(port));
            }
            else {
                // A non-IP address uses ip and port as two COM numbers: ip "3" with port 4 gives
                // "COM3 COM4".
                return "COM".concat(ip).concat(" COM").concat(String.valueOf(port));
            }
        }
        
        @Override
        public boolean equals(Object a) {
            if (a == null) {
                return false;
            }                
            
            if (!(a instanceof Address)) {
               return false;
            }
            
            // callback is not compared, so addresses differing only in callback are equal; na.ip
            // is dereferenced, so the other address's ip must be non-null.
            Address na = (Address) a;
            return  na.isIp == isIp && 
                    na.port == port &&
                    na.ip.equals(ip);
        }

        /**
         * Returns a hash code value for the object.
         * @return
         */
        @Override
        public int hashCode() {
            // Mixes the same three fields that equals compares, which keeps equal objects on equal
            // hashes. Example: ip null hashes to 0, so 3*17+0=51; port 80 gives 51*17+80=947; isIp
            // true gives 947*17+1=16100.
            int hash = 3;
            hash = 17 * hash + Objects.hashCode(this.ip);
            hash = 17 * hash + this.port;
            hash = 17 * hash + (this.isIp ? 1 : 0);
            return hash;
        }
    }
    
    /**
     * Device's address paired with its IMEI.
     */
    public static class AddressImei {
        /**
         * Holds the Address object it was given, not a copy, so later changes to that Address show
         * here.
         */
        Address address;
        String imei;
        
        public AddressImei(Address da, String imei) {
            address = da;
            this.imei = imei;
        }
    }
}
