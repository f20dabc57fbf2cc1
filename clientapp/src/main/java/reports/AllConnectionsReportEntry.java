package reports;

/**
 * GPRS totals of one device over a period: sessions, traffic and connected time.
 */
public class AllConnectionsReportEntry {
    /**
     * ReportWindow's table model reads these fields directly, and duration is shown through
     * GPRSTableModel.formatTimeLength.
     */
    public int count;
    public long traffic;
    public long duration;
    public String imei;
    public String description;

    public AllConnectionsReportEntry(int count, long traffic, long duration, String imei, String description) {
        this.count = count;
        this.traffic = traffic;
        this.duration = duration;
        this.imei = imei;
        this.description = description;
    }
}
