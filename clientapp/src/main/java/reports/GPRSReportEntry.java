package reports;

import clientapp.MainWindow;

/**
 * One GPRS session of a device: signal at connect, balance, SIM, firmware, times and traffic.
 */
public class GPRSReportEntry {
    public int signal;
    public long connected;
    public long disconnected;
    public int trafic;
    public boolean sim;
    public float balance;
    public int firm;
    public int revision;

    public GPRSReportEntry(int signal, long connected, long disconnected, int trafic, boolean sim,
            float balance, int firm, int revision) {
        this.signal = signal;
        this.connected = connected;
        this.disconnected = disconnected;
        this.trafic = trafic;
        this.sim = sim;
        this.balance = balance;
        this.firm = firm;
        this.revision = revision;
    }

    /**
     * Signal quality in words from the modem's CSQ value (0 to 31, 99 unknown).
     */
    public static String getSignalLabel(int csq) {
        // Anything outside 0 to 31, including the unknown code 99 and negative values, gets label
        // 228.
        if (csq < 0 || csq > 31) {
            return MainWindow.language[228];
        }
        // The rest fall into bands 0-9, 10-14, 15-19 and 20-31, which get labels 229 to 232; a CSQ
        // of 17 gives 231.
        if (csq < 10) {
            return MainWindow.language[229];
        }
        if (csq < 15) {
            return MainWindow.language[230];
        }
        if (csq < 20) {
            return MainWindow.language[231];
        }
        return MainWindow.language[232];
    }
}
