/*
 * Records one add, delete or edit of a device for the devices report, together with the device's
 * settings and its address already formatted as text.
 */
package reports;

public class DevicesReportEntry {
    public long date;
    /**
     * Holds one of ADD, DELETE or EDIT. WriteExcel writes an empty cell for any other value.
     */
    public int action;
    public String IMEI;
    public String description;
    public boolean tc65;
    /**
     * true (IPTYPE) marks an IP device and false (COMTYPE) any other device. The constructor also
     * uses it to choose the address format.
     */
    public boolean type;
    public String address;
    public String phone1;
    public String phone2;
    public String timetable;
    public String otap;
    public String devType;
    
    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int EDIT = 2;
    
    public static final int IP = 1;
    public static final int COM = 0;
    public static final boolean IPTYPE = true;
    public static final boolean COMTYPE = false;
    
    public DevicesReportEntry(long date, int action, String imei, String description, 
            boolean tc65, boolean type, String ip, int port, String phone1, String phone2,
            String timetable, String otap, String devType) {
        this.date = date;
        this.action = action;
        this.IMEI = imei;
        this.description = description;
        this.tc65 = tc65;
        this.type = type;
        // IP devices join ip and port with a colon, so "h" and 5000 give "h:5000". Other devices
        // give "h, 5000".
        if (type) {
            this.address = ip + ":" + port;
        } else {
            this.address = ip + ", " + port;
        }
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.timetable = timetable;
        this.otap = otap;
        this.devType = devType;
    }
}
