package reports;

import clientapp.GPRSTableModel;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Writes the command and all-connections reports as XML; call setOutputFile first.
 */
public class WriteXML {
    /**
     * This field is static, so one path serves every call until setOutputFile changes it.
     */
    private static String outputFile;

    public static void setOutputFile(String file) {
        outputFile = file;
    }

    /**
     * Each call opens the file fresh, replacing its contents, and writes the XML declaration
     * first.
     */
    private static PrintWriter open() throws FileNotFoundException {
        try {
            PrintWriter out = new PrintWriter(outputFile, "UTF-8");
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            return out;
        } catch (UnsupportedEncodingException ex) {
            return new PrintWriter(outputFile);
        }
    }

    static String escape(Object value) {
        String s = value == null ? "" : value.toString();
        // The & replacement runs first so that the entities added by the later replacements keep
        // their ampersand. For example, a<"b" becomes a&lt;&quot;b&quot;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * One command element an entry, with its device, times and attempts, and the cells the
     * report table shows under their headers.
     */
    public static void writeCommandsReport(int reportType, GeneralTableModel model, ArrayList<CommandReportEntry> data)
            throws FileNotFoundException {
        try (PrintWriter out = open()) {
            out.println("<commands type=\"" + reportType + "\">");
            String[] headers = model.getHeaders();
            // The loop stops at the shorter of the model and the data, pairing model row r with
            // data entry r.
            for (int r = 0; r < model.getRowCount() && r < data.size(); r++) {
                CommandReportEntry e = data.get(r);
                out.println("  <command id=\"" + e.entryId + "\" imei=\"" + escape(e.imei) + "\" commandId=\"" + e.comId
                        + "\" queued=\"" + e.queued + "\" sent=\"" + e.comDate + "\" answered=\"" + e.ansDate
                        + "\" attempts=\"" + e.attempts + "\" error=\"" + e.error + "\">");
                for (int c = 0; c < model.getColumnCount(); c++) {
                    out.println("    <cell name=\"" + escape(headers[c]) + "\">" + escape(model.getValueAt(r, c)) + "</cell>");
                }
                out.println("  </command>");
            }
            out.println("</commands>");
        }
    }

    public static void writeAllConnectionsReport(ArrayList<AllConnectionsReportEntry> data, long allTime, long allTraffic)
            throws FileNotFoundException {
        try (PrintWriter out = open()) {
            // The totals go on the root element, formatted the same way as the per-device times.
            out.println("<connections time=\"" + GPRSTableModel.formatTimeLength(allTime) + "\" traffic=\"" + allTraffic + "\">");
            for (AllConnectionsReportEntry e : data) {
                out.println("  <device imei=\"" + escape(e.imei) + "\" description=\"" + escape(e.description)
                        + "\" count=\"" + e.count + "\" time=\"" + GPRSTableModel.formatTimeLength(e.duration)
                        + "\" traffic=\"" + e.traffic + "\"/>");
            }
            out.println("</connections>");
        }
    }
}
