/*
 * Exports five kinds of report into a single-sheet Excel workbook through the jxl library. Each
 * public write method creates the workbook at the path last passed to setOutputFile and names
 * sheet 0 from language entry 86. It then writes one caption row through createLabel, fills data
 * rows from row 1 with the matching content helper, and writes and closes the workbook.
 * createLabel also rebuilds the two shared cell formats that the cell helpers read, so it runs
 * before any content is added. Every content helper ends by marking its columns for autosize.
 */
package reports;

import channelserver.Device;

import clientapp.DBHelper;
import clientapp.GPRSTableModel;
import clientapp.MainWindow;
import clientapp.RemoteReportTableModel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.UnderlineStyle;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Writes report workbooks with jxl; call setOutputFile first, since every write method builds a
 * File from outputFile.
 */
public class WriteExcel {

    /**
     * Bold 13-point Times format with medium borders, used only for caption cells. It is
     * reassigned by every createLabel call.
     */
    private WritableCellFormat timesBold;
    /**
     * Wrapped 11-point Times format with thin borders for data cells. It is set in createLabel, so
     * the captions must be written before addLabel or addNumber runs.
     */
    private WritableCellFormat times;
    private String outputFile;
    /**
     * Default-locale date-time formatter shared by all instances. It formats the timestamps in the
     * devices and GPRS reports.
     */
    private static DateFormat dt = DateFormat.getDateTimeInstance();

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Copies a GeneralTableModel: captions come from getHeaders, then every cell is written as
     * text.
     */
    public void writeCommandReport(GeneralTableModel tableModel) throws IOException, WriteException {
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        // The workbook locale is the JVM default. Each write method sets it the same way.
        wbSettings.setLocale(Locale.getDefault());

        // Creating the workbook replaces any existing file at the path; on an exception the file
        // is closed unfinished.
        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        try {
            // The sheet title is language entry 86, as in all five writers. getSheet(0) then
            // returns that same sheet.
            workbook.createSheet(MainWindow.language[86], 0);
            WritableSheet excelSheet = workbook.getSheet(0);
            createLabel(excelSheet, tableModel.getHeaders());
            createCommandReportContent(excelSheet, tableModel);

            workbook.write();
        } finally {
            workbook.close();
        }
    }

    /**
     * Writes the device change log with one row per DevicesReportEntry, in list order.
     */
    public void writeDevicesReport(java.util.ArrayList<DevicesReportEntry> vec) throws IOException, WriteException {
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);

        // Ten captions, matching columns 0 to 9 filled by createDevicesReportContent.
        String[] headers = new String[10];
        // The regex replaces each run from "<" to the next ">" with a space. For example,
        // "<html>Phone<br>1</html>" becomes " Phone 1 ".
        headers[0] = MainWindow.language[75].replaceAll("\\<[^>]*>", " ");
        headers[1] = MainWindow.language[76].replaceAll("\\<[^>]*>", " ");
        headers[2] = MainWindow.language[77].replaceAll("\\<[^>]*>", " ");
        headers[3] = MainWindow.language[78].replaceAll("\\<[^>]*>", " ");
        headers[4] = MainWindow.language[188].replaceAll("\\<[^>]*>", " ");
        headers[5] = MainWindow.language[79].replaceAll("\\<[^>]*>", " ");
        headers[6] = MainWindow.language[80].replaceAll("\\<[^>]*>", " ");
        headers[7] = MainWindow.language[101].replaceAll("\\<[^>]*>", " ");
        headers[8] = MainWindow.language[102].replaceAll("\\<[^>]*>", " ");
        headers[9] = MainWindow.language[127].replaceAll("\\<[^>]*>", " ");

        createLabel(excelSheet, headers);
        createDevicesReportContent(excelSheet, vec);

        workbook.write();
        workbook.close();
    }

    /**
     * Writes a snapshot of the given devices, one row per Device.
     */
    public void writeCurrentReport(java.util.ArrayList<Device> devices) throws IOException, WriteException {
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        try {
            workbook.createSheet(MainWindow.language[86], 0);
            WritableSheet excelSheet = workbook.getSheet(0);
            // Seventeen captions, one for each of columns 0 to 16 filled by
            // createCurrentReportContent. They are stripped of tags with the same regex as
            // writeDevicesReport.
            String[] headers = new String[17];
            headers[0] = MainWindow.language[22].replaceAll("\\<[^>]*>", " ");
            headers[1] = MainWindow.language[206].replaceAll("\\<[^>]*>", " ");
            headers[2] = MainWindow.language[79].replaceAll("\\<[^>]*>", " ");
            headers[3] = MainWindow.language[80].replaceAll("\\<[^>]*>", " ");
            headers[4] = MainWindow.language[26].replaceAll("\\<[^>]*>", " ");
            headers[5] = MainWindow.language[255].replaceAll("\\<[^>]*>", " ");
            headers[6] = MainWindow.language[256].replaceAll("\\<[^>]*>", " ");
            headers[7] = MainWindow.language[95].replaceAll("\\<[^>]*>", " ");
            headers[8] = MainWindow.language[270].replaceAll("\\<[^>]*>", " ");
            headers[9] = MainWindow.language[271].replaceAll("\\<[^>]*>", " ");
            headers[10] = MainWindow.language[98].replaceAll("\\<[^>]*>", " ");
            headers[11] = MainWindow.language[101].replaceAll("\\<[^>]*>", " ");
            headers[12] = MainWindow.language[102].replaceAll("\\<[^>]*>", " ");
            headers[13] = MainWindow.language[209].replaceAll("\\<[^>]*>", " ");
            headers[14] = MainWindow.language[188].replaceAll("\\<[^>]*>", " ");
            headers[15] = MainWindow.language[258].replaceAll("\\<[^>]*>", " ");
            headers[16] = MainWindow.language[418].replaceAll("\\<[^>]*>", " ");

            createLabel(excelSheet, headers);
            createCurrentReportContent(excelSheet, devices);

            workbook.write();
        } finally {
            workbook.close();
        }
    }

    /**
     * allTime and allTraffic are totals supplied by the caller and written unchanged to the
     * summary row. They are not computed from vec.
     */
    public void writeGPRSReport(ArrayList<GPRSReportEntry> vec, long allTime, long allTraffic) throws IOException, WriteException {
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);

        // Unlike the device reports, these captions are used as they are, without tag stripping.
        // Entry 388 labels both the last column and the summary row.
        String[] headers = new String[8];
        headers[0]=MainWindow.language[116];
        headers[1]=MainWindow.language[160];
        headers[2]=MainWindow.language[117];
        headers[3]=MainWindow.language[98];
        headers[4]=MainWindow.language[95];
        headers[5]=MainWindow.language[118];
        headers[6]=MainWindow.language[134];
        headers[7]=MainWindow.language[388];

        createLabel(excelSheet, headers);
        createGPRSReportContent(excelSheet, vec, allTime, allTraffic);

        workbook.write();
        workbook.close();
    }
    
    /**
     * column2name is used unchanged as the second caption. The other three captions come from the
     * language table.
     */
    public void writeRemoteReport(LinkedList<RemoteReportEntry> vec, String column2name) throws IOException, WriteException {
        File file = new File(outputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        wbSettings.setLocale(Locale.getDefault());

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);

        String[] headers = new String[4];
        headers[0]=MainWindow.language[75];
        headers[1]=column2name;
        headers[2]=MainWindow.language[78];
        headers[3]=MainWindow.language[191];

        createLabel(excelSheet, headers);
        createRemoteReportContent(excelSheet, vec);

        workbook.write();
        workbook.close();
    }

    /**
     * Rebuilds both shared formats, then writes headers[i] as a bold caption at column i of row 0.
     * An empty array leaves row 0 blank but still sets the formats.
     */
    private void createLabel(WritableSheet sheet, String[] headers) throws WriteException {
        WritableFont times10pt = new WritableFont(WritableFont.TIMES, 11);        
        times = new WritableCellFormat(times10pt);        
        times.setWrap(true);        
        times.setBorder(Border.ALL, BorderLineStyle.THIN);

        WritableFont times12ptBold = new WritableFont(WritableFont.TIMES, 13, WritableFont.BOLD, false,
                UnderlineStyle.NO_UNDERLINE);
        timesBold = new WritableCellFormat(times12ptBold);        
        timesBold.setWrap(true);        

        timesBold.setBorder(Border.ALL, BorderLineStyle.MEDIUM);

        CellView cv = new CellView();
        cv.setFormat(times);
        cv.setFormat(timesBold);
        cv.setAutosize(true);

        for (int i = 0; i < headers.length; i++) {
            addCaption(sheet, i, 0, headers[i]);
        }
    }

    /**
     * Model row r goes to sheet row r + 1 because row 0 holds the captions. Each value is written
     * as text through toString, so every cell value must be non-null.
     */
    private void createCommandReportContent(WritableSheet sheet, GeneralTableModel tableModel) throws WriteException {
        int columns = tableModel.getColumnCount();
        int rows = tableModel.getRowCount();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                addLabel(sheet, c, r + 1, tableModel.getValueAt(r, c).toString());
            }
        }
        // Autosize only takes effect because the changed CellView is passed back through
        // setColumnView for each model column.
        for (int c = 0; c < columns; c++) {
            jxl.CellView cell = sheet.getColumnView(c);
            cell.setAutosize(true);
            sheet.setColumnView(c, cell);
        }

    }

    /**
     * Columns 0 to 9 hold date, action, IMEI, description, tc65, type, address, phone1, phone2 and
     * otap, in the order of writeDevicesReport's captions.
     */
    private void createDevicesReportContent(WritableSheet sheet, java.util.ArrayList<DevicesReportEntry> vec) throws WriteException, RowsExceededException {
        for (int i = 0; i < vec.size(); ++i) {
            addLabel(sheet, 0, i + 1, dt.format(new Date(vec.get(i).date)));
            // Any action code other than ADD, DELETE or EDIT leaves this as an empty string.
            String action = "";
            if (vec.get(i).action == DevicesReportEntry.ADD) {
                action = MainWindow.language[82];
            } else if (vec.get(i).action == DevicesReportEntry.DELETE) {
                action = MainWindow.language[83];
            } else if (vec.get(i).action == DevicesReportEntry.EDIT) {
                action = MainWindow.language[84];
            }
            addLabel(sheet, 1, i + 1, action);
            addLabel(sheet, 2, i + 1, vec.get(i).IMEI);
            addLabel(sheet, 3, i + 1, vec.get(i).description);
            // A true tc65 writes language entry 189, and false writes entry 190.
            if (vec.get(i).tc65) {
                addLabel(sheet, 4, i + 1, MainWindow.language[189]);
            } else {
                addLabel(sheet, 4, i + 1, MainWindow.language[190]);
            }
            // A true type selects language entry 35 and false selects entry 36, matching IPTYPE
            // and COMTYPE in DevicesReportEntry.
            String type = MainWindow.language[35];
            if (!vec.get(i).type) {
                type = MainWindow.language[36];
            }
            addLabel(sheet, 5, i + 1, type);
            addLabel(sheet, 6, i + 1, vec.get(i).address);
            addLabel(sheet, 7, i + 1, vec.get(i).phone1);
            // A null second phone becomes a single space. phone1 and otap get no such
            // substitution.
            String phone2 = " ";
            if (vec.get(i).phone2 != null) {
                phone2 = vec.get(i).phone2;
            }
            addLabel(sheet, 8, i + 1, phone2);
            String otap = vec.get(i).otap;
            addLabel(sheet, 9, i + 1, otap);
        }
        // Autosizes exactly the ten columns written above.
        for (int x = 0; x < 10; x++) {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    /**
     * Fills one row per Device from its getters. It adds one database lookup per IMEI for the
     * last-date column.
     */
    private void createCurrentReportContent(WritableSheet sheet, java.util.ArrayList<Device> vec) throws WriteException, RowsExceededException {
        File connected = new File("pic\\on.png");
        File disconnected = new File("pic\\off.png");
        for (int i = 0; i < vec.size(); ++i) {
            addLabel(sheet, 0, i + 1, vec.get(i).getImei());
            addLabel(sheet, 1, i + 1, vec.get(i).getDescription());
            String type = MainWindow.language[35];
            if (!vec.get(i).isIp()) {
                type = MainWindow.language[36];
            }
            addLabel(sheet, 2, i + 1, type);
            // Non-IP devices show "ip (port)", so "X" and 9600 give "X (9600)". IP devices use
            // getAddress().toString().
            String address;
            if (!vec.get(i).isIp()) {
                address = vec.get(i).getIP() + " (" + vec.get(i).getPort() + ")";
            } else {
                address = vec.get(i).getAddress().toString();
            }
            addLabel(sheet, 3, i + 1, address);

            // Any positive status prints "+". Zero or a negative status prints "-".
            if (vec.get(i).getStatus() > 0) {
                addLabel(sheet, 4, i + 1, "+");
            } else {
                addLabel(sheet, 4, i + 1, "-");
            }
            
            if (vec.get(i).isServerMode()) {
                addLabel(sheet, 5, i + 1, "+");
            } else {
                addLabel(sheet, 5, i + 1, "-");
            }
            // A null server address becomes an empty cell.
            addLabel(sheet, 6, i + 1, (vec.get(i).getServAddress() == null?"":vec.get(i).getServAddress()));
            // Firmware and revision are joined with a dot, so 3 and 12 give "3.12".
            addLabel(sheet, 7, i + 1, (vec.get(i).getFirmware() + "." + vec.get(i).getRevision()));
            addLabel(sheet, 8, i + 1, vec.get(i).getHardware());
            addLabel(sheet, 9, i + 1, vec.get(i).getInterface());
            // The SIM column is numeric: 1 when getFirstSim is true, otherwise 2.
            if (vec.get(i).getFirstSim()) {
                addNumber(sheet, 10, i + 1, 1);
            } else {
                addNumber(sheet, 10, i + 1, 2);
            }
            // Null phones become empty strings here, unlike the single space used in the devices
            // report.
            String phone1 = vec.get(i).getPhone1();
            if(phone1 == null){phone1 = "";}
            addLabel(sheet, 11, i + 1, phone1);
            String phone2 = vec.get(i).getPhone2();
            if(phone2 == null){phone2 = "";}
            addLabel(sheet, 12, i + 1, phone2);
            vec.get(i).getTimetable();
            // DBHelper.lastdate must return a string that parses as epoch milliseconds. A
            // non-numeric value throws NumberFormatException out of this method. The cell uses
            // Date.toString, not the shared dt format.
            Date lastdate = new Date(Long.parseLong(DBHelper.lastdate(vec.get(i).getImei())));
            addLabel(sheet, 13, i + 1, lastdate.toString());
            if (vec.get(i).isTC65()) {
                addLabel(sheet, 14, i + 1, MainWindow.language[189]);
            } else {
                addLabel(sheet, 14, i + 1, MainWindow.language[190]);
            }
            // Delivery prints "+" when true and leaves the cell empty otherwise.
            addLabel(sheet, 15, i + 1, vec.get(i).getDelivery() ? "+" : "");

            addLabel(sheet, 16, i + 1, vec.get(i).getCSQ());
        }
        // Autosize covers columns 0 to 13 only, so columns 14 to 16 keep the default width.
        for (int x = 0; x < 14; x++) {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    /**
     * Each entry fills columns 0 to 7, and one summary row follows directly after the last entry.
     */
    private void createGPRSReportContent(WritableSheet sheet, ArrayList<GPRSReportEntry> vec, long allTime, long allTraffic) throws WriteException, RowsExceededException {
        for (int i = 0; i < vec.size(); ++i) {
            addLabel(sheet, 0, i + 1, GPRSReportEntry.getSignalLabel(vec.get(i).signal));
            addLabel(sheet, 1, i + 1, ""+vec.get(i).balance);
            // connected is numeric, and DateFormat.format treats a Number as epoch milliseconds.
            addLabel(sheet, 2, i + 1, dt.format(vec.get(i).connected));
            addNumber(sheet, 3, i + 1, vec.get(i).sim ? 1 : 2);
            addLabel(sheet, 4, i + 1, vec.get(i).firm+"."+vec.get(i).revision);
            // A disconnected value of 0 yields an empty cell instead of a date.
            addLabel(sheet, 5, i + 1, vec.get(i).disconnected==0?"":dt.format(new Date(vec.get(i).disconnected)));
            addNumber(sheet, 6, i+1, vec.get(i).trafic);
            // The duration needs both timestamps. For connected 1000 and disconnected 61000, it
            // passes 60000 ms to formatTimeLength. If either value is 0, the cell is empty.
            if (vec.get(i).connected==0 || vec.get(i).disconnected==0) {
                addLabel(sheet, 7, i + 1, "");
            } else {
                long l = vec.get(i).disconnected - vec.get(i).connected;
                addLabel(sheet, 7, i + 1, GPRSTableModel.formatTimeLength(l));
            }
        }
        // summary.
        addLabel(sheet, 0, vec.size() + 1, MainWindow.language[388]);
        // With three entries in rows 1 to 3, the summary lands on row 4: label in column 0,
        // allTraffic in column 6 and allTime in column 7.
        addNumber(sheet, 6, vec.size() + 1, allTraffic);
        addLabel(sheet, 7, vec.size() + 1, GPRSTableModel.formatTimeLength(allTime));

        // Only columns 0 to 6 are autosized, so duration column 7 keeps the default width.
        for (int x = 0; x < 7; x++) {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }    
    
    /**
     * Dates use RemoteReportTableModel's shared df rather than dt. The last column comes from
     * getResultLabel, applied to each entry's entryType and result.
     */
    private void createRemoteReportContent(WritableSheet sheet, LinkedList<RemoteReportEntry> vec) throws WriteException, RowsExceededException {
        for (int i = 0; i < vec.size(); ++i) {
            addLabel(sheet, 0, i + 1, RemoteReportTableModel.df.format(vec.get(i).date));
            addLabel(sheet, 1, i + 1, vec.get(i).IMEI);
            addLabel(sheet, 2, i + 1, vec.get(i).description);
            addLabel(sheet, 3, i + 1, RemoteReportEntry.getResultLabel(vec.get(i).entryType, vec.get(i).result));
        }

        for (int x = 0; x < 4; x++) {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    /**
     * Caption cells use timesBold, while the other cell helpers use times.
     */
    private void addCaption(WritableSheet sheet, int column, int row, String s) throws RowsExceededException, WriteException {
        Label label;
        label = new Label(column, row, s, timesBold);
        sheet.addCell(label);
    }

    /**
     * The Integer argument is unboxed and widened to double for jxl's Number cell, so a null
     * argument throws NullPointerException.
     */
    private void addNumber(WritableSheet sheet, int column, int row, Integer integer) throws WriteException, RowsExceededException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer, times);
        sheet.addCell(number);
    }

    /**
     * Used for traffic values. A Long beyond 2^53 is rounded when it is widened to double.
     */
    private void addNumber(WritableSheet sheet, int column, int row, Long integer) throws WriteException, RowsExceededException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer, times);
        sheet.addCell(number);
    }
    
    /**
     * Writes s as a text cell in the plain format. Callers pass row i + 1 so that data stays below
     * the captions.
     */
    private void addLabel(WritableSheet sheet, int column, int row, String s) throws WriteException, RowsExceededException {
        Label label;
        label = new Label(column, row, s, times);
        sheet.addCell(label);
    }

    private void addDate(WritableSheet sheet, int column, int row, String date) throws WriteException, RowsExceededException, ParseException {
        DateFormat.getDateInstance();
        Date one = Calendar.getInstance().getTime();
        jxl.write.DateFormat f = new jxl.write.DateFormat("dd MMM yyyy hh:mm:ss");
        WritableCellFormat cf = new WritableCellFormat(f);
        DateTime dateCell = new DateTime(column, row, one, cf);
        sheet.addCell(dateCell);
    }
}
