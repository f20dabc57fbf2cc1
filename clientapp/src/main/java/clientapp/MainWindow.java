package clientapp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import channelserver.Command;
import channelserver.Device;
import gui.ChangeDialog;
import gui.CommandsReportDialog;
import gui.ConfigurationFrame;
import gui.GradientButton;
import gui.MyScrollBarUI;
import gui.RoundBorder;
import jxl.write.WriteException;
import reports.DevicesReportEntry;
import reports.RemoteReportEntry;
import reports.WriteExcel;
import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import utils.ParseFiles;

/**
 * The dispatcher client's main window and start. Settings come from config\config.properties in
 * the working directory (serverIP, serverPort, dbHost, dbPort, dbUser, dbPassword, refreshPeriod,
 * language); texts from lang/&lt;language&gt;.ini, one "N text" line an index.
 */
public class MainWindow extends JFrame {
    /**
     * Holds 421 texts, indices 0 to 420; relabel uses index 420, so the size must stay above the
     * highest index used.
     */
    public static String[] language = new String[421];
    public static InetAddress IP;
    public static Integer PORT;
    public static MainWindow mw;
    public static Image logo;

    public static JTabbedPane jTabbedPane1;
    public static JTable devicesTable;
    public static JTable newDevsTable;
    public static JScrollPane jScrollPane1;
    public static JScrollPane jScrollPane3;
    public static JLabel noConnLabel;
    public static JLabel noIrzConnLabel;
    public static JLabel curLabel;
    public static JLabel delSetSavedLabel;
    public static JCheckBox ActualOn;
    public static CommandsReportDialog crd;
    public static JDialog confirmDialog;
    public static JFileChooser saveConfFCh = new JFileChooser();
    public static HashMap<String, File> saveLoadedSettings = new HashMap<>();
    public static JDialog remoteDialog;
    public static JTable remoteReportTable;
    public static JDialog devicesReportDialog;
    public static JTable devicesReportTable;
    public static JDialog gprsReportDialog;
    public static JTable gprsTable;

    static final Color BACKGROUND = new Color(242, 245, 236);
    static final Color TEXT = new Color(88, 99, 105);
    private static boolean refreshing = false;

    private final JMenu fileMenu = new JMenu();
    private final JMenuItem signalItem = new JMenuItem();
    private final JMenuItem exitItem = new JMenuItem();
    private final JMenu languageMenu = new JMenu();
    private final JTextField searchField = new JTextField();
    private final JButton searchButton = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
    private final JButton editButton = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
    private final JButton removeButton = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
    private final JLabel smsProgressLabel = new JLabel();
    private final ArrayList<JButton> excelButtons = new ArrayList<>();
    private final JSpinner fromSpinner = new JSpinner(new SpinnerDateModel());
    private final JSpinner toSpinner = new JSpinner(new SpinnerDateModel());
    private final JLabel fromLabel = label(TEXT);
    private final JLabel toLabel = label(TEXT);
    private final javax.swing.JComboBox<String> commandBox = new javax.swing.JComboBox<>();
    private final JTextField commandField = new JTextField();
    private final JCheckBox commandPassBox = new JCheckBox();
    private final JTextField smsField = new JTextField();
    private final JCheckBox smsPassBox = new JCheckBox();
    private final JTextField pduField = new JTextField();
    private final JCheckBox deleteFilesBox = new JCheckBox();
    private final JPasswordField localPassField = new JPasswordField();
    private final JPasswordField newPassField = new JPasswordField();
    private final JTextArea configArea = new JTextArea();
    /** controls of the control tab with the language index of their text */
    private final HashMap<java.awt.Component, Integer> controlTexts = new HashMap<>();
    /** report buttons with the language index of their text */
    private final HashMap<JButton, Integer> reportButtons = new HashMap<>();
    private final JTextArea delSetArea = new JTextArea();
    private final JButton delSetSaveButton = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

    public static void main(String[] args) {
        String lang = setting("language", "русский");
        if (!loadLanguage(lang)) {
            loadLanguage("русский");
        }
        try {
            IP = InetAddress.getByName(setting("serverIP", "127.0.0.1"));
        } catch (UnknownHostException ex) {
            IP = InetAddress.getLoopbackAddress();
        }
        // serverPort and refreshPeriod must be whole numbers.
        PORT = Integer.valueOf(setting("serverPort", "5009"));
        int period = Integer.parseInt(setting("refreshPeriod", "5"));
        try {
            logo = ImageIO.read(new File("pic/logo.png"));
        } catch (IOException ex) {
            LOG(ex.toString());
        }
        // The window is built on the event thread while main goes on, so mw can still be null when
        // the login dialog opens; the dialog then has no parent frame.
        SwingUtilities.invokeLater(() -> {
            mw = new MainWindow();
            mw.setVisible(true);
        });

        DBHelper.setRefreshPeriod(period);
        HostConnection.setResponseWait(period);
        new DBHelper().start();
        new HostConnection().start();
        try {
            DBHelper.setDbParams(new String[]{setting("dbHost", "127.0.0.1"), setting("dbPort", "3306"),
                setting("dbUser", "admin"), setting("dbPassword", "<password>")}, false);
        } catch (SQLException ex) {
            LOG(ex.toString());
        }

        // login: asked again, with the server's refusal, while the server refuses it
        boolean refused = false;
        while (true) {
            String[] login = askLogin(refused);
            if (login == null) {
                System.exit(0);
            }
            HostConnection.rememberLoginData(login[0], login[1]);
            // Reset before logging in, so the wait below cannot pick up the result of the previous
            // attempt.
            HostConnection.loginResult = HostConnection.NOTREADY;
            HostConnection.login(login[0], login[1], false);
            // Polls every 100 ms with no time limit until the connection thread sets a result.
            while (HostConnection.loginResult == HostConnection.NOTREADY) {
                sleep(100);
            }
            // Only REJECTED asks again; any other result counts as logged in and continues.
            refused = HostConnection.loginResult == HostConnection.REJECTED;
            if (!refused) {
                break;
            }
        }
        // Refreshing starts only after the login has been accepted.
        startRefreshing();
        HostConnection.getDeliverySet();
        DBHelper.RefreshCommands.GetSMS();
        // new devices and report announcements are polled from the server each period
        new javax.swing.Timer(period * 1000, e -> HostConnection.checkNewDevices()).start();
    }

    static String setting(String key, String def) {
        String value = ParseFiles.getSetting(key);
        // A missing or blank setting gives the default; other values are trimmed.
        return value == null || value.trim().isEmpty() ? def : value.trim();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            LOG(ex.toString());
        }
    }

    /**
     * Login and password, or null when the user cancels.
     */
    private static String[] askLogin(boolean refused) {
        // With the refusal message the grid gets a third row; the empty label fills the second
        // column.
        JPanel panel = new JPanel(new java.awt.GridLayout(refused ? 3 : 2, 2, 5, 5));
        if (refused) {
            JLabel error = label(Color.RED);
            error.setText(language[251]);
            panel.add(error);
            panel.add(new JLabel());
        }
        JTextField login = new JTextField(14);
        JPasswordField password = new JPasswordField(14);
        panel.add(new JLabel(language[234]));
        panel.add(login);
        panel.add(new JLabel(language[233]));
        panel.add(password);
        String[] options = {language[8], language[6]};
        int res = JOptionPane.showOptionDialog(mw, panel, language[235], JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // Both the cancel button (1) and closing the dialog (-1) count as cancel.
        if (res != 0) {
            return null;
        }
        // The login is trimmed, but the password is kept exactly as typed.
        return new String[]{login.getText().trim(), new String(password.getPassword())};
    }

    /**
     * Reads lang/&lt;name&gt;.ini into language; false when the file cannot be read.
     */
    public static boolean loadLanguage(String name) {
        // Reads into a fresh array first, so a file that fails to open leaves the current texts
        // untouched.
        String[] texts = new String[language.length];
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("lang/" + name + ".ini"), "UTF-8"))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // Splits at the first space only, so "12 Save as" gives index 12 and the text
                // "Save as". Lines with no space, a non-numeric key, or an index of 421 or more
                // are skipped.
                String[] kv = line.trim().split(" ", 2);
                if (kv.length == 2 && kv[0].matches("\\d+") && Integer.parseInt(kv[0]) < texts.length) {
                    texts[Integer.parseInt(kv[0])] = kv[1];
                }
            }
        } catch (IOException ex) {
            LOG(ex.toString());
            return false;
        }
        // Copies into the existing array instead of replacing it, so every holder of the language
        // array sees the new texts. Indices missing from the file become null, because texts
        // starts empty and overwrites all of them.
        System.arraycopy(texts, 0, language, 0, texts.length);
        return true;
    }

    public MainWindow() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setIconImage(logo);
        setPreferredSize(new Dimension(1200, 700));
        getContentPane().setLayout(new AbsoluteLayout());

        JMenuBar bar = new JMenuBar();
        signalItem.addActionListener(e -> HostConnection.TASK());
        fileMenu.add(signalItem);
        exitItem.addActionListener(e -> System.exit(0));
        fileMenu.add(exitItem);
        bar.add(fileMenu);
        ButtonGroup langGroup = new ButtonGroup();
        File[] files = new File("lang").listFiles((dir, n) -> n.endsWith(".ini"));
        Arrays.sort(files);
        for (File f : files) {
            // Drops the four characters of ".ini" to get the language name.
            String name = f.getName().substring(0, f.getName().length() - 4);
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(name, name.equals(setting("language", "русский")));
            item.addActionListener(e -> setLanguage(name));
            langGroup.add(item);
            languageMenu.add(item);
        }
        bar.add(languageMenu);
        setJMenuBar(bar);

        jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.setFont(new Font("Arial", Font.BOLD, 12));
        jTabbedPane1.addTab("", devicesPanel());
        jTabbedPane1.addTab("", reportsPanel());
        jTabbedPane1.addTab("", newDevicesPanel());
        jTabbedPane1.addTab("", deliveryPanel());
        jTabbedPane1.addTab("", controlPanel());
        // The new-devices tab starts disabled.
        jTabbedPane1.setEnabledAt(2, false);
        getContentPane().add(jTabbedPane1, new AbsoluteConstraints(0, 0, 1200, 650));

        confirmDialog = new ConfirmDialog(this, "", "");
        remoteReportTable = table(new RemoteReportTableModel());
        remoteDialog = reportDialog(remoteReportTable, excel -> excel.writeRemoteReport(
                ((RemoteReportTableModel) remoteReportTable.getModel()).getData(), language[22]));
        devicesReportTable = table(new DevicesReportTableModel(new ArrayList<DevicesReportEntry>()));
        devicesReportDialog = reportDialog(devicesReportTable, excel -> excel.writeDevicesReport(
                ((DevicesReportTableModel) devicesReportTable.getModel()).getData()));
        gprsTable = table(new GPRSTableModel());
        gprsReportDialog = reportDialog(gprsTable, excel -> {
            GPRSTableModel m = (GPRSTableModel) gprsTable.getModel();
            excel.writeGPRSReport(m.getData(), m.getAllTime(), m.getAllTraffic());
        });

        // Must run last, because it sets texts on every control and on the dialogs and tables
        // created above.
        relabel();
        pack();
        setLocationRelativeTo(null);
    }

    private static JPanel panel() {
        JPanel p = new JPanel(new AbsoluteLayout());
        p.setBackground(BACKGROUND);
        return p;
    }

    private static JTable table(javax.swing.table.TableModel model) {
        JTable t = new JTable(model);
        t.setFont(new Font("Arial", Font.PLAIN, 12));
        t.setForeground(TEXT);
        t.setRowHeight(20);
        styleHeader(t);
        return t;
    }

    private static void styleHeader(JTable t) {
        JTableHeader header = t.getTableHeader();
        header.setBackground(new Color(160, 166, 170));
        header.setForeground(Color.WHITE);
        DefaultTableHeaderCellRenderer renderer = new DefaultTableHeaderCellRenderer();
        renderer.setFont(new Font("Arial", Font.BOLD, 12));
        header.setDefaultRenderer(renderer);
    }

    private static JScrollPane scroll(JTable t) {
        JScrollPane s = new JScrollPane(t);
        s.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        s.getVerticalScrollBar().setUI(new MyScrollBarUI());
        s.getViewport().setBackground(Color.WHITE);
        return s;
    }

    /** What an Excel export button writes. */
    interface ExcelExport {
        void write(WriteExcel excel) throws IOException, WriteException;
    }

    private JDialog reportDialog(JTable t, ExcelExport export) {
        JDialog d = new JDialog(this);
        d.setIconImage(logo);
        JPanel p = panel();
        p.add(scroll(t), new AbsoluteConstraints(10, 10, 860, 420));
        JButton toExcel = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        styleButton(toExcel);
        // Reads the title at click time, so the proposed file name follows the current language.
        toExcel.addActionListener(e -> exportToExcel(d, d.getTitle(), export));
        excelButtons.add(toExcel);
        p.add(toExcel, new AbsoluteConstraints(10, 440, 175, 24));
        d.setContentPane(p);
        d.setPreferredSize(new Dimension(890, 520));
        return d;
    }

    private static JLabel label(Color color) {
        JLabel l = new JLabel();
        l.setFont(new Font("Arial", Font.BOLD, 13));
        l.setForeground(color);
        return l;
    }

    private static void styleButton(JButton b) {
        b.setFont(new Font("Arial", Font.BOLD, 12));
        b.setForeground(new Color(70, 68, 68));
        b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
    }

    private JPanel devicesPanel() {
        JPanel p = panel();
        devicesTable = table(new DeviceTableModel(new ArrayList<>()));
        // With the sorter, view rows differ from model rows, so every lookup below converts
        // between the two.
        devicesTable.setAutoCreateRowSorter(true);
        devicesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jScrollPane1 = scroll(devicesTable);
        p.add(jScrollPane1, new AbsoluteConstraints(10, 45, 1170, 520));
        curLabel = label(TEXT);
        p.add(curLabel, new AbsoluteConstraints(10, 570, 500, 22));
        noConnLabel = label(Color.RED);
        noConnLabel.setVisible(false);
        p.add(noConnLabel, new AbsoluteConstraints(520, 570, 330, 22));
        noIrzConnLabel = label(Color.RED);
        noIrzConnLabel.setVisible(false);
        p.add(noIrzConnLabel, new AbsoluteConstraints(850, 570, 330, 22));

        searchField.setUI(new gui.RoundFieldUI());
        searchField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        searchField.addActionListener(e -> search());
        p.add(searchField, new AbsoluteConstraints(10, 10, 250, 24));
        styleButton(searchButton);
        searchButton.addActionListener(e -> search());
        p.add(searchButton, new AbsoluteConstraints(270, 10, 110, 24));
        ActualOn = new JCheckBox();
        ActualOn.setOpaque(false);
        ActualOn.setFont(new Font("Arial", Font.BOLD, 12));
        ActualOn.setForeground(TEXT);
        ActualOn.addActionListener(e -> devicesTable.repaint());
        p.add(ActualOn, new AbsoluteConstraints(400, 10, 240, 24));
        JButton toExcel = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        styleButton(toExcel);
        toExcel.addActionListener(e -> exportToExcel(this, language[1],
                excel -> excel.writeCurrentReport(new ArrayList<>(DeviceTableModel.devices))));
        excelButtons.add(toExcel);
        p.add(toExcel, new AbsoluteConstraints(1005, 565, 175, 24));
        styleButton(editButton);
        editButton.addActionListener(e -> editDevice());
        p.add(editButton, new AbsoluteConstraints(940, 10, 115, 24));
        styleButton(removeButton);
        removeButton.addActionListener(e -> removeDevices());
        p.add(removeButton, new AbsoluteConstraints(1065, 10, 115, 24));
        smsProgressLabel.setFont(new Font("Arial", Font.BOLD, 12));
        smsProgressLabel.setForeground(TEXT);
        p.add(smsProgressLabel, new AbsoluteConstraints(650, 10, 280, 24));
        return p;
    }

    /**
     * The reports of a period: for all devices, or for the device selected on the devices tab.
     */
    private JPanel reportsPanel() {
        JPanel p = panel();
        for (JSpinner sp : new JSpinner[]{fromSpinner, toSpinner}) {
            sp.setEditor(new JSpinner.DateEditor(sp, "dd.MM.yyyy HH:mm"));
        }
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, one week back; the default end is 86,400,000 ms,
        // one day ahead.
        fromSpinner.setValue(new Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000));
        toSpinner.setValue(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        p.add(fromLabel, new AbsoluteConstraints(20, 20, 60, 24));
        p.add(fromSpinner, new AbsoluteConstraints(80, 20, 150, 24));
        p.add(toLabel, new AbsoluteConstraints(250, 20, 60, 24));
        p.add(toSpinner, new AbsoluteConstraints(310, 20, 150, 24));
        reportButton(p, 31, 20, 70, false, () -> DBHelper.getDevicesReport(from(), to()));
        reportButton(p, 393, 20, 105, false, () -> DBHelper.getAllConnectionsReport(from(), to()));
        reportButton(p, 32, 20, 140, false, () -> DBHelper.getRemoteReport(from(), to(), RemoteReportEntry.CALL));
        reportButton(p, 33, 20, 175, false, () -> DBHelper.getRemoteReport(from(), to(), RemoteReportEntry.FIRMWARE));
        reportButton(p, 34, 20, 210, false, () -> DBHelper.getRemoteReport(from(), to(), RemoteReportEntry.SETTINGS));
        reportButton(p, 37, 20, 245, false, () -> DBHelper.getRemoteReport(from(), to(), RemoteReportEntry.SMS));
        reportButton(p, 43, 300, 70, true, () -> DBHelper.getGPRSReport(from(), to(), selectedImei()));
        reportButton(p, 354, 300, 105, true, () -> DBHelper.getCommandGpioReport(from(), to(), selectedImei()));
        reportButton(p, 379, 300, 140, true, () -> DBHelper.getCommandStateReport(from(), to(), selectedImei()));
        reportButton(p, 381, 300, 175, true, () -> DBHelper.getCommandSettingsReport(from(), to(), selectedImei()));
        return p;
    }

    /**
     * A per-device report needs one device selected on the devices tab.
     */
    private void reportButton(JPanel p, int text, int x, int y, boolean perDevice, Runnable report) {
        JButton b = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        styleButton(b);
        b.addActionListener(e -> {
            // selectedImei is null both when nothing is selected and when several rows are.
            if (perDevice && selectedImei() == null) {
                showMessage(language[40], language[217]);
            } else {
                report.run();
            }
        });
        // Remembered with its text index, so relabel can rename it.
        reportButtons.put(b, text);
        p.add(b, new AbsoluteConstraints(x, y, 250, 26));
    }

    private Date from() {
        return (Date) fromSpinner.getValue();
    }

    private Date to() {
        return (Date) toSpinner.getValue();
    }

    /** The IMEI of the device selected on the devices tab, or null. */
    private static String selectedImei() {
        if (devicesTable.getSelectedRowCount() != 1) {
            return null;
        }
        return ((DeviceTableModel) devicesTable.getModel()).getDevice(
                devicesTable.convertRowIndexToModel(devicesTable.getSelectedRow())).getImei();
    }

    /**
     * Asks where to save (a file that exists is replaced only after the user agrees) and writes
     * the workbook there.
     */
    static void exportToExcel(java.awt.Component parent, String name, ExcelExport export) {
        // Proposes "<name>.xls" in the chooser's current folder.
        saveConfFCh.setSelectedFile(new File(name + ".xls"));
        if (saveConfFCh.showDialog(parent, language[90]) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = saveConfFCh.getSelectedFile();
        if (file.exists()) {
            prepareConfirm(language[178], language[179]);
            // A refusal reopens the chooser. The loop ends only on an approved file or a cancel in
            // the chooser, and each refusal adds one nested call.
            if (!((ConfirmDialog) confirmDialog).showDialog()) {
                exportToExcel(parent, name, export);
                return;
            }
        }
        WriteExcel excel = new WriteExcel();
        excel.setOutputFile(file.getAbsolutePath());
        try {
            export.write(excel);
        } catch (IOException | WriteException | RuntimeException ex) {
            LOG(ex.toString());
            showError(language[136], language[12]);
        }
    }

    /** Language index of each command's name, by command id (21, USSD, has none). */
    private static final int[] COMMAND_TEXTS = {0, 360, 361, 361, 361, 361, 362, 363, 364, 365, 366, 367, 368, 369, 344, 377, 378, 332, 333, 394, 397, 0};

    private static String[] commandNames() {
        String[] names = new String[COMMAND_TEXTS.length - 1];
        for (int id = 1; id < COMMAND_TEXTS.length; id++) {
            // For example, id 1 becomes "1 " followed by language[360].
            names[id - 1] = id + " " + (id == Command.USSDID ? "USSD" : language[COMMAND_TEXTS[id]]);
        }
        return names;
    }

    /**
     * Commands, calls, SMS, firmware and settings for the devices selected on the devices tab.
     */
    private JPanel controlPanel() {
        JPanel p = panel();
        control(p, label(TEXT), 42, 20, 20, 120);
        p.add(commandBox, new AbsoluteConstraints(150, 20, 250, 24));
        control(p, label(TEXT), 45, 420, 20, 100);
        p.add(commandField, new AbsoluteConstraints(520, 20, 200, 24));
        control(p, commandPassBox, 47, 740, 20, 200);
        control(p, action(() -> sendCommand()), 48, 960, 20, 200);
        control(p, action(() -> HostConnection.callDevices(selected(0))), 49, 20, 70, 200);
        control(p, label(TEXT), 50, 20, 120, 120);
        p.add(smsField, new AbsoluteConstraints(150, 120, 570, 24));
        control(p, smsPassBox, 54, 740, 120, 200);
        control(p, action(() -> HostConnection.smsDevices(new ArrayList<>(Arrays.asList(selected(0))),
                smsField.getText(), smsPassBox.isSelected())), 55, 960, 120, 200);
        control(p, label(TEXT), 56, 20, 170, 120);
        p.add(pduField, new AbsoluteConstraints(150, 170, 570, 24));
        // Fields are separated by any run of whitespace; leading and trailing blanks are trimmed
        // first.
        control(p, action(() -> HostConnection.pduSMSDevices(new ArrayList<>(Arrays.asList(pduField.getText().trim().split("\\s+"))))),
                57, 960, 170, 200);
        control(p, action(() -> {
            byte[] firmware = chooseFile();
            if (firmware != null) {
                // selected(0) and selected(1) read the same selection in the same order, so the
                // i-th IMEI pairs with the i-th password.
                HostConnection.firmwareATM(selected(0), firmware, selected(1));
            }
        }), 58, 20, 220, 200);
        control(p, action(() -> {
            byte[] settings = chooseFile();
            if (settings != null) {
                HostConnection.sendRemoteSettings(selected(0), settings, deleteFilesBox.isSelected(), selected(1));
            }
        }), 59, 20, 270, 200);
        control(p, deleteFilesBox, 60, 240, 270, 250);
        control(p, action(() -> loadDeviceSettings()), 61, 20, 320, 200);

        // the device on this computer's serial port
        control(p, label(TEXT), 63, 20, 390, 200);
        p.add(localPassField, new AbsoluteConstraints(230, 390, 150, 24));
        control(p, label(TEXT), 64, 400, 390, 150);
        p.add(newPassField, new AbsoluteConstraints(560, 390, 150, 24));
        control(p, local(() -> {
            String imei = DeviceConfig.getImei();
            return () -> showMessage(imei == null ? language[72] : language[22] + ": " + imei, language[65]);
        }), 65, 20, 430, 200);
        control(p, local(() -> {
            HashMap<String, String> conf = DeviceConfig.getConfiguration(new String(localPassField.getPassword()));
            return () -> {
                StringBuilder text = new StringBuilder();
                if (conf != null) {
                    conf.forEach((k, v) -> text.append(k).append('=').append(v).append('\n'));
                }
                configArea.setText(text.toString().trim());
                // A missing file is reported before the null check, so it takes the place of the
                // generic failure message.
                if (DeviceConfig.noFileFlag) {
                    showMessage(language[69], language[66]);
                } else if (conf == null) {
                    showError(language[DeviceConfig.wrongpass ? 185 : 72], language[12]);
                }
            };
        }), 66, 240, 430, 200);
        control(p, local(() -> {
            boolean done = DeviceConfig.setConfiguration(new String(localPassField.getPassword()),
                    configArea.getText().trim().replace("\n", "%%%") + "%%%");
            return () -> showMessage(done ? language[19] : language[72], language[67]);
        }), 67, 460, 430, 200);
        control(p, local(() -> {
            Boolean done = DeviceConfig.setPass(new String(localPassField.getPassword()), new String(newPassField.getPassword()));
            return () -> {
                // done may be null, which counts as failure. A wrong password shows nothing here.
                if (done != null && done) {
                    showMessage(language[73], language[68]);
                } else if (!DeviceConfig.wrongpass) {
                    showError(language[72], language[12]);
                }
            };
        }), 68, 680, 430, 200);
        JScrollPane configScroll = new JScrollPane(configArea);
        configScroll.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        p.add(configScroll, new AbsoluteConstraints(20, 470, 860, 140));
        return p;
    }

    /** What a local-device button does off the event thread, and then shows on it. */
    interface LocalTask {
        Runnable run() throws InterruptedException;
    }

    /** A button that talks to the local device on a worker thread (the exchanges take seconds). */
    private JButton local(LocalTask task) {
        JButton b = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        styleButton(b);
        b.addActionListener(e -> new Thread(() -> {
            try {
                // task.run talks to the device on this worker thread; the Runnable it returns
                // updates the window on the event thread.
                SwingUtilities.invokeLater(task.run());
            } catch (InterruptedException | RuntimeException ex) {
                LOG(ex.toString());
                // Callable from the worker thread because show hands the dialog to the event
                // thread.
                showError(language[72], language[12]);
            }
        }).start());
        return b;
    }

    private void control(JPanel p, javax.swing.JComponent c, int text, int x, int y, int width) {
        // Check boxes get the label look here, and labels get theirs from label(); every control
        // is 24 px high.
        if (c instanceof JCheckBox) {
            c.setOpaque(false);
            c.setFont(new Font("Arial", Font.BOLD, 12));
            c.setForeground(TEXT);
        }
        controlTexts.put(c, text);
        p.add(c, new AbsoluteConstraints(x, y, width, 24));
    }

    /** A button that acts on the selected devices, or asks for a selection. */
    private JButton action(Runnable act) {
        JButton b = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        styleButton(b);
        b.addActionListener(e -> {
            // Device actions need at least one selected row; the per-device reports need exactly
            // one.
            if (devicesTable.getSelectedRowCount() == 0) {
                showMessage(language[62], language[217]);
            } else {
                act.run();
            }
        });
        return b;
    }

    /** The selected devices: IMEI (0), password (1), description (2) or protocol (3) each. */
    static String[] selected(int field) {
        int[] rows = devicesTable.getSelectedRows();
        String[] res = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Device d = ((DeviceTableModel) devicesTable.getModel()).getDevice(devicesTable.convertRowIndexToModel(rows[i]));
            // Any field other than 0, 1 or 2 gives the protocol.
            res[i] = field == 0 ? d.getImei() : field == 1 ? d.getPassword() : field == 2 ? d.getDescription() : d.getEncProt();
        }
        return res;
    }

    private static ArrayList<String[]> imPass() {
        ArrayList<String[]> res = new ArrayList<>();
        // The four arrays come from one selection, so each row is {IMEI, password, description,
        // protocol} of one device.
        String[][] f = {selected(0), selected(1), selected(2), selected(3)};
        for (int i = 0; i < f[0].length; i++) {
            res.add(new String[]{f[0][i], f[1][i], f[2][i], f[3][i]});
        }
        return res;
    }

    /**
     * Queues the chosen command with its parameter text for the selected devices; the commands
     * window follows their answers.
     */
    private void sendCommand() {
        // Combo index 0 is command id 1, matching the order built by commandNames.
        int id = commandBox.getSelectedIndex() + 1;
        String text = commandField.getText().trim();
        String[] requests = {Command.GPIOCHANGE, Command.ADCPERIODVOLT, Command.ADCPERIODCUR, Command.ADCCHANGEVOLT,
            Command.ADCCHANGECUR, Command.COMCHANGE};
        // An empty parameter for an id from GPIOCHANGEID to COMCHANGEID is replaced by that
        // command's fixed request. requests holds six entries, so that id range must span six ids.
        // Any other text gets "\r" appended, for example "AT" becomes "AT\r", and empty text
        // outside the range becomes just "\r".
        if (text.isEmpty() && id >= Command.GPIOCHANGEID && id <= Command.COMCHANGEID) {
            text = requests[id - Command.GPIOCHANGEID];
        } else {
            text += "\r";
        }
        DBHelper.sendCommandToDevs(imPass(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8), id, false,
                commandPassBox.isSelected());
    }

    private byte[] chooseFile() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        try {
            return java.nio.file.Files.readAllBytes(chooser.getSelectedFile().toPath());
        } catch (IOException ex) {
            showError(ex.toString(), language[12]);
            return null;
        }
    }

    /**
     * Asks the devices for their settings; each answer is saved as &lt;imei&gt;.atme in the chosen
     * folder.
     */
    private void loadDeviceSettings() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showDialog(this, language[90]) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        ArrayList<String[]> devices = imPass();
        for (String[] d : devices) {
            // Each IMEI maps to the chosen folder until its settings arrive; updSettingsLoaded
            // removes the entry once they are saved.
            saveLoadedSettings.put(d[0], chooser.getSelectedFile());
        }
        HostConnection.getDevSettings(devices);
    }

    private JPanel newDevicesPanel() {
        JPanel p = panel();
        newDevsTable = table(new NewDevsTableModel());
        jScrollPane3 = scroll(newDevsTable);
        p.add(jScrollPane3, new AbsoluteConstraints(10, 10, 1170, 580));
        return p;
    }

    private JPanel deliveryPanel() {
        JPanel p = panel();
        delSetArea.setFont(new Font("Arial", Font.PLAIN, 13));
        JScrollPane s = new JScrollPane(delSetArea);
        s.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        p.add(s, new AbsoluteConstraints(10, 10, 600, 500));
        styleButton(delSetSaveButton);
        delSetSaveButton.addActionListener(e -> HostConnection.setDeliverySet(
                new LinkedList<>(Arrays.asList(delSetArea.getText().split("\n", -1)))));
        p.add(delSetSaveButton, new AbsoluteConstraints(10, 520, 150, 24));
        delSetSavedLabel = label(new Color(0, 128, 0));
        delSetSavedLabel.setVisible(false);
        p.add(delSetSavedLabel, new AbsoluteConstraints(180, 520, 200, 24));
        return p;
    }

    /**
     * Opens the edit dialog for the one selected device.
     */
    private void editDevice() {
        if (devicesTable.getSelectedRowCount() != 1) {
            return;
        }
        Device device = ((DeviceTableModel) devicesTable.getModel()).getDevice(
                devicesTable.convertRowIndexToModel(devicesTable.getSelectedRow()));
        new ChangeDialog(this, device).setVisible(true);
    }

    /**
     * Removes the selected devices, after the user confirms, from the table, the database and the
     * server.
     */
    private void removeDevices() {
        int[] rows = devicesTable.getSelectedRows();
        if (rows.length == 0) {
            return;
        }
        prepareConfirm(language[29], language[30]);
        if (!((ConfirmDialog) confirmDialog).showDialog()) {
            return;
        }
        DeviceTableModel model = (DeviceTableModel) devicesTable.getModel();
        String[] imeis = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Converts each selected view row to its model row in place before the rows are hidden
            // and the IMEIs read.
            rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
            imeis[i] = model.getDevice(rows[i]).getImei();
        }
        // Hides the rows in the table before the database removal is requested.
        model.hideRow(rows);
        DBHelper.removeDevices(imeis);
    }

    /**
     * Selects the devices the search words find (fields chosen by ParseFiles.getSearch) and
     * scrolls to the first.
     */
    private void search() {
        Integer[] rows = ((DeviceTableModel) devicesTable.getModel()).search(searchField.getText().trim());
        devicesTable.clearSelection();
        for (Integer row : rows) {
            // search returns model rows; each is converted to its view row before selecting it.
            int view = devicesTable.convertRowIndexToView(row);
            devicesTable.addRowSelectionInterval(view, view);
        }
        if (rows.length > 0) {
            devicesTable.scrollRectToVisible(devicesTable.getCellRect(devicesTable.convertRowIndexToView(rows[0]), 0, true));
        }
    }

    /**
     * Loads another language, remembers it and relabels the window, the tables and the open
     * report windows.
     */
    public void setLanguage(String name) {
        // If the file cannot be read, the language and the stored setting stay as they were.
        if (!loadLanguage(name)) {
            return;
        }
        ParseFiles.rememberSetting("language", name);
        relabel();
        ((DeviceTableModel) devicesTable.getModel()).modelChanged();
        ((DevicesReportTableModel) devicesReportTable.getModel()).modelChanged();
        ((RemoteReportTableModel) remoteReportTable.getModel()).modelChanged();
        ((GPRSTableModel) gprsTable.getModel()).modelChanged();
        ((NewDevsTableModel) newDevsTable.getModel()).fireTableStructureChanged();
        for (java.awt.Frame f : java.awt.Frame.getFrames()) {
            // Only report windows that are still displayable are relabelled.
            if (f instanceof CommandsReportDialog && f.isDisplayable()) {
                ((CommandsReportDialog) f).setLanguage(language);
            }
        }
    }

    private void relabel() {
        setTitle(language[0]);
        fileMenu.setText(language[9]);
        signalItem.setText(language[420]);
        exitItem.setText(language[10]);
        languageMenu.setText(language[5]);
        jTabbedPane1.setTitleAt(0, language[1]);
        jTabbedPane1.setTitleAt(1, language[2]);
        jTabbedPane1.setTitleAt(2, language[3]);
        jTabbedPane1.setTitleAt(3, language[18]);
        jTabbedPane1.setTitleAt(4, language[41]);
        controlTexts.forEach((c, text) -> {
            if (c instanceof JLabel) {
                ((JLabel) c).setText(language[text]);
            } else {
                ((javax.swing.AbstractButton) c).setText(language[text]);
            }
        });
        // Rebuilding the model renames the commands and moves the selection back to the first
        // command.
        commandBox.setModel(new javax.swing.DefaultComboBoxModel<>(commandNames()));
        searchButton.setText(language[13]);
        editButton.setText(language[25]);
        removeButton.setText(language[29]);
        ActualOn.setText(language[15]);
        noConnLabel.setText(language[16]);
        noIrzConnLabel.setText(language[17]);
        delSetSaveButton.setText(language[21]);
        delSetSavedLabel.setText(language[19]);
        for (JButton b : excelButtons) {
            b.setText(language[81]);
        }
        reportButtons.forEach((b, text) -> b.setText(language[text]));
        fromLabel.setText(language[38]);
        toLabel.setText(language[39]);
        ((ConfirmDialog) confirmDialog).yesButton.setText(language[8]);
        ((ConfirmDialog) confirmDialog).noButton.setText(language[6]);
        // devices is null until the first refresh, so the label stays empty until then.
        curLabel.setText(DeviceTableModel.devices == null ? "" : DeviceTableModel.getCurText());
        remoteDialog.setTitle(language[2]);
        devicesReportDialog.setTitle(language[31]);
        resetDevicesTable();
        resetDevicesReportHeader();
    }

    /**
     * Column widths and header look of the devices table, again after its columns are rebuilt.
     */
    public static void resetDevicesTable() {
        // 19 widths, one per column. Columns beyond 19 keep their default width, and a table with
        // fewer columns stops early.
        int[] widths = {130, 160, 60, 150, 50, 50, 50, 120, 60, 70, 70, 40, 110, 110, 90, 80, 60, 60, 60};
        for (int i = 0; i < widths.length && i < devicesTable.getColumnCount(); i++) {
            devicesTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        styleHeader(devicesTable);
        devicesTable.getTableHeader().repaint();
    }

    public static void resetDevicesReportHeader() {
        styleHeader(devicesReportTable);
        devicesReportTable.getTableHeader().repaint();
    }

    /**
     * Starts refreshing the devices table from the database each period (once).
     */
    public static synchronized void startRefreshing() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        new Thread(DBHelper::startDeviceRefreshing).start();
    }

    public static void showError(String message, String title) {
        show(message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showMessage(String message, String title) {
        show(message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A message window that does not block the caller, who may be a worker thread.
     */
    private static void show(String message, String title, int type) {
        LOG(title + ": " + message);
        SwingUtilities.invokeLater(() -> {
            JDialog d = new JOptionPane(message, type).createDialog(mw, title);
            // Non-modal, so several messages can be open at once and the window stays usable.
            d.setModal(false);
            d.setVisible(true);
        });
    }

    public static void showSqlConnLost(boolean lost) {
        SwingUtilities.invokeLater(() -> {
            // Can be called before the window is built; until then the label is null and the call
            // does nothing.
            if (noConnLabel != null) {
                noConnLabel.setVisible(lost);
            }
        });
    }

    public static void prepareConfirm(String title, String text) {
        confirmDialog.setTitle(title);
        ((ConfirmDialog) confirmDialog).setMessage(text);
    }

    public static void fillDelSet(LinkedList<String> set) {
        SwingUtilities.invokeLater(() -> mw.delSetArea.setText(String.join("\n", set)));
    }

    public static void clearDelSet() {
        SwingUtilities.invokeLater(() -> mw.delSetArea.setText(""));
    }

    /**
     * Shows the server's SMS progress ("sent/total"); asking stops once all are sent.
     */
    public static void setSmsProgress(String progress) {
        // "3/10" only updates the label, while "10/10" also stops further progress requests. Other
        // text is shown as it is.
        String[] p = progress.trim().split("/");
        if (p.length == 2 && p[0].equals(p[1])) {
            CheckNewPassThread.setNeedProgressFlag(false);
        }
        SwingUtilities.invokeLater(() -> mw.smsProgressLabel.setText(language[23] + " " + progress));
    }

    /**
     * Reports the device settings loaded for one device: where they were saved, or why not.
     */
    public static void updSettingsLoaded(String imei, String message, String path, boolean done) {
        if (done) {
            // On failure the entry stays, so a later answer for this IMEI still finds its folder.
            saveLoadedSettings.remove(imei);
        }
        // An empty path adds nothing after the message.
        showMessage(imei + ": " + message + (path.isEmpty() ? "" : " " + path), language[24]);
    }

    public static void LOG(String message) {
        // Uses a new formatter on each call, because SimpleDateFormat is not thread-safe and LOG
        // is called from worker threads too.
        System.out.println(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + ": " + message);
    }
}
