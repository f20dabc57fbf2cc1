/*
 * Holds one command exchange for a report: command bytes and time, answer bytes and time, error
 * flag, attempt count, queue time and device details. The constructor copies each argument into a
 * public field, except that a USSD answer is re-encoded first.
 */
package reports;

import channelserver.Command;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandReportEntry {
    public long comDate;
    public int comId;
    /**
     * Stored by reference, so later changes to the caller's array show through here.
     */
    public byte[] com;
    public long ansDate;
    public byte[] ans;
    public boolean error;
    public long entryId;
    public int attempts;
    public long queued;
    public String imei;
    public String description;
    public String protVer;
    
    public CommandReportEntry(long comDate, int comId, byte[] com, long ansDate, byte[] ans, boolean error,
            long entryId, int attempts, long queued, String imei, String description, String protVer) {
        this.comDate = comDate;
        this.comId = comId;
        this.com = com;
        this.ansDate = ansDate;
        try {
            // Only a USSD answer is re-encoded: decoded as UTF-8, then re-encoded
            // with the platform default charset, so bytes may change when the default is not
            // UTF-8.
            if (comId == Command.USSDID) {
                this.ans = new String(ans, "UTF-8").getBytes();               
            } else {
                this.ans = ans;
            }
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a standard charset that every JVM supports, so this catch is not expected
            // to run. If it did, ans would stay null and the remaining fields would still be set.
            Logger.getLogger(CommandReportEntry.class.getName()).log(Level.SEVERE, null, ex);
        }
        this.error = error;
        this.entryId = entryId;
        this.attempts = attempts;
        this.queued = queued;
        this.imei = imei;
        this.description = description;
        this.protVer = protVer;
    }
}
