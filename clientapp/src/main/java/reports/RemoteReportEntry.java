package reports;

import clientapp.MainWindow;

/**
 * One remote action on a device (call, firmware update, settings upload or SMS) and its result.
 */
public class RemoteReportEntry {
    /**
     * These values index the result labels in getResultLabel, so they must stay 0 to 3.
     */
    public static final int CALL = 0, FIRMWARE = 1, SETTINGS = 2, SMS = 3;

    public long date;
    public String IMEI;
    public String description;
    public int result;
    public int entryType;

    public RemoteReportEntry(long date, String IMEI, String description, int result, int entryType) {
        this.date = date;
        this.IMEI = IMEI;
        this.description = description;
        this.result = result;
        this.entryType = entryType;
    }

    /**
     * The result in words for the kind of action: 1 is success, 0 failure; other codes are shown
     * as they are.
     */
    public static String getResultLabel(int entryType, int result) {
        if ((result != 0 && result != 1) || entryType < CALL || entryType > SMS) {
            return String.valueOf(result);
        }
        // Each type has two labels, success first, so an SMS failure reads label 220 + 3 * 2 + 1 =
        // 227.
        return MainWindow.language[220 + entryType * 2 + (result == 1 ? 0 : 1)];
    }
}
