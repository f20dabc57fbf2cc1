/*
 * Builds and runs a Swing settings window for a server process: device and dispatcher endpoints, a
 * serial port, a database connection, history retention, port-range rules, logging and the server
 * mode. The constructor scans serial ports and loads the shared `language` string table before
 * `initComponents` builds the widgets, because every label is read from that table by index. Each
 * time the window is shown, `formComponentShown` refills the fields from `config\ports.ini`,
 * `ParseFiles` and the defaults. `okButtonActionPerformed` validates the fields, writes several
 * config files and `ParseFiles` settings, updates `DBHelper`, and can stop and start the service.
 * `setLanguage` reloads the table and relabels this frame, the tray menu and other dialogs.
 */
package gui;

import channelserver.DBHelper;

import gnu.io.CommPortIdentifier;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.BareBonesBrowserLaunch;
import utils.ParseFiles;
import utils.ServiceControl;
import utils.Validation;

/**
 * The static fields are shared by every instance and by other windows that read them. Building a
 * second frame rereads the language files and overwrites them.
 */
public class ConfigurationFrame extends javax.swing.JFrame {
    /**
     * Makes the three new-device radios exclusive. The selected one becomes the mode number
     * written as the last line of `ports.ini`: auto is 0, request is 1, no is 2.
     */
    private ButtonGroup newDevMode;
    /**
     * Holds 112 UI strings, indexed by position. Line i of the chosen `.ini` file fills entry i
     * with the text after its first space, so a line "k Some text" gives "Some text".
     * `setLanguage` and `initComponents` use the same indices.
     */
    public static String[] language = new String[112];
    /**
     * Holds one flag icon per language, in the same order as `langs` after the constructor's
     * reorder. Each is loaded from `pic/<name>.png`.
     */
    public static ImageIcon[] langpics = null;
    /**
     * Holds language names taken from the file names in `lang/` without the `.ini` suffix, with
     * `selected.ini` left out. Once the constructor finishes, the selected language is at index 0.
     */
    public static String[] langs = null;
    /**
     * Takes the first line of `lang\selected.ini`. It is null when that file cannot be read; the
     * constructor then loads the fallback file and stores its name here.
     */
    public static String selectedLang = null;
    /**
     * Holds the combo entries. Index 0 is a single space meaning no port, followed by the serial
     * port names, and the list is rebuilt each time the combo popup opens.
     */
    public String[] coms = null;
    /**
     * Radio icons shared by every radio button in the form. The paths are relative to the working
     * directory, not to `ParseFiles.getAppDir()`.
     */
    public static ImageIcon uncheck = new ImageIcon("pic/radio.png");
    public static ImageIcon check = new ImageIcon("pic/radioChecked.png");
    /**
     * Checkbox icon pair. The checkboxes in `initComponents` load their own `ImageIcon`s from
     * these same two files.
     */
    public static ImageIcon box = new ImageIcon("pic/uncheck.png");
    public static ImageIcon boxChecked = new ImageIcon("pic/check.png");
    /**
     * Window icon. It stays null when `pic/logo.png` cannot be read, because the constructor
     * ignores that `IOException`.
     */
    public static BufferedImage logo = null;
    /**
     * Top and bottom gradient colours passed to the OK and Cancel `GradientButton`s.
     */
    public static final Color lButStartCol = new Color(250, 250, 250), lButEndCol = new Color(210, 210, 210);

    /**
     * Prepares the shared state in a fixed order: logo, serial port list, saved language choice,
     * language list, string table, then the selected-first reorder. `initComponents` runs last
     * because every widget text comes from `language`, the combo model from `coms` and the window
     * icon from `logo`.
     */
    public ConfigurationFrame() {
        try {
            // If the image fails to load, `logo` stays null and `setIconImage` later receives
            // null.
            logo = ImageIO.read(new File("pic/logo.png"));
        } catch (IOException ex) {
        }

        // Keeps only ports of type `PORT_SERIAL` from the `gnu.io` enumeration; all other port
        // types are skipped.
        ArrayList<String> comPorts = new ArrayList<>();
        Enumeration<CommPortIdentifier> portEnum;
        portEnum = CommPortIdentifier.getPortIdentifiers();
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = portEnum.nextElement();
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                comPorts.add(portIdentifier.getName());
            }
        }
        // Reserves one extra slot for the blank entry. For example, ports COM1 and COM3 give `{"
        // ", "COM1", "COM3"}`. On save, index 0 is written as an empty line.
        coms = new String[comPorts.size() + 1];
        coms[0] = " ";
        for (int i = 1; i < coms.length; i++) {
            coms[i] = comPorts.get(i - 1);
        }
        
        try{
            // Joins the application directory with a backslash-separated relative path. Only the
            // first line of the file is used, as the language name.
            String fileName = ParseFiles.getAppDir() + "lang\\selected.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
                selectedLang = br.readLine();
            }
        } catch (IOException e) {}
        // Lists the relative directory `lang/`, so the working directory decides which language
        // files are found.
        File file = new File("lang/");
        File[] list = file.listFiles();
        ArrayList<String> temp = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            // Keeps the text before the first `.ini` match, so "name.ini" becomes "name", and
            // skips the saved-choice file.
            if (!list[i].getName().split(".ini")[0].equals("selected")) {
                temp.add(list[i].getName().split(".ini")[0]);
            }
        }
        // At this point `langs` is in `listFiles()` order. The loop below uses `langs[j]` to name
        // each icon.
        langs = new String[temp.size()];
        temp.toArray(langs);
        langpics = new ImageIcon[langs.length];
        File dir = new File("lang");
        // A second listing drives the reorder. It still contains `selected.ini`, which is skipped
        // by the `contains` test, so `j` only counts language files.
        String[] langstemp = dir.list();
        temp.clear();
        // With no saved choice, the fixed fallback file is loaded and its name is recorded so that
        // the reorder below can find it.
        if (selectedLang == null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("lang/русский.ini"), "UTF-8"))) {
                // Reads exactly `language.length` lines. Each line is trimmed and split once at
                // the first space, and the second part is kept.
                for (int i = 0; i < language.length; i++) {
                    language[i] = reader.readLine().trim().split(" ", 2)[1];
                }
            } catch (IOException ex) {
                // On an I/O error, entries not yet read keep their previous values, which are null
                // on the first build.
                ex.printStackTrace();
            }
            selectedLang = "русский";
        } else {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("lang/" + selectedLang + ".ini"), "UTF-8"))) {
                for (int i = 0; i < language.length; i++) {
                    language[i] = reader.readLine().trim().split(" ", 2)[1];
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // the selected language is moved to the front of the list; j counts the languages listed
        // so far, selected.ini left out, and indexes langs
        int j = 0;
        // Trace: listing [a.ini, b.ini, selected.ini, c.ini] with selectedLang "c". a and b are
        // appended (j becomes 2), and selected is skipped. For c, temp gets a copy of its head,
        // giving [a,b,a], and `langpics[2]` takes a's icon. Then `temp[0]` becomes c and
        // `langpics[0]` becomes `pic/c.png`, taken from `langs[2]`. The result is [c,b,a] with
        // matching icons. This relies on `listFiles()` and `list()` giving the same order.
        for (int i = 0; i < langstemp.length; i++) {
            if (!langstemp[i].contains("selected")) {
                // When the selected language is already first (j == 0), no swap is needed and it
                // is appended like any other.
                if (langstemp[i].split(".ini")[0].equals(selectedLang) && j != 0) {
                    temp.add(temp.get(0));
                    langpics[j] = langpics[0];
                    temp.set(0, langstemp[i].split(".ini")[0]);
                    langpics[0] = new ImageIcon("pic/" + langs[j] + ".png");
                } else {
                    temp.add(langstemp[i].split(".ini")[0]);
                    langpics[j] = new ImageIcon("pic/" + langs[j] + ".png");
                }
                j++;
            }
        }
        // Replaces `langs` with the reordered list so that names and `langpics` line up, with the
        // selected language first.
        langs = new String[temp.size()];
        temp.toArray(langs);
        // Must follow the loads above, since widgets read `language`, `coms` and `logo` while
        // being built.
        initComponents();
        // Overrides the `EXIT_ON_CLOSE` set inside `initComponents`, so closing the window only
        // hides it. Moving this call above `initComponents` would let that setting win.
        this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /**
     * Lays out the form with absolute pixel positions. Texts come from `language` by index, and
     * `setLanguage` relabels the same components with the same indices, so the two must change
     * together.
     */
    private void initComponents() {

        newDevMode = new ButtonGroup();
        socketGroup = new ButtonGroup();
        jPanel1 = new JPanel();
        devicesAddressLabel = new JLabel();
        clientAddressLabel = new JLabel();
        devicesAddressField = new JTextField();
        clientAddressField = new JTextField();
        // The text is passed here and set again below. The two gradient colours come from the
        // shared constants.
        okButton = new GradientButton(language[5],null, lButStartCol, lButEndCol);
        cancelButton = new GradientButton(language[6],null, lButStartCol, lButEndCol);
        devicesIpField = new JTextField();
        clientIpField = new JTextField();
        devicesAddressLabel1 = new JLabel();
        devicesIpField1 = new JTextField();
        devicesAddressField1 = new JTextField();
        csdComLabel = new JLabel();
        csdComboBox = new JComboBox<>();
        NewDevLabel = new JLabel();
        pLabel = new JLabel();
        p2Label = new JLabel();
        p3Label = new JLabel();
        jSeparator4 = new JSeparator();
        jSeparator5 = new JSeparator();
        jPanel2 = new JPanel();
        autoRadio = new JRadioButton();
        noRadio = new JRadioButton();
        requestRadio = new JRadioButton();
        comBoxWarn = new JCheckBox();
        mainMode = new JCheckBox();
        jSeparator6 = new JSeparator();
        jPanel3 = new JPanel();
        jLabel13 = new JLabel();
        jLabel15 = new JLabel();
        ipRange1Field = new JTextField();
        portRange1Field = new JTextField();
        jLabel26 = new JLabel();
        portRange2Field = new JTextField();
        comStartLabel = new JLabel();
        comStartField = new JTextField();
        openSockLab = new JLabel();
        onStartRadio = new JRadioButton();
        onConnRadio = new JRadioButton();
        loggers = new JCheckBox();
        jLabel14 = new JLabel();
        jSeparator7 = new JSeparator();
        dbLabel = new JLabel();
        dbHostLabel = new JLabel();
        dbUserLabel = new JLabel();
        dbHostField = new JTextField();
        dbUserField = new JTextField();
        dbPortLabel = new JLabel();
        dbPortField = new JTextField();
        dbPasswordLabel = new JLabel();
        dbPasswordField = new JPasswordField();
        jSeparator1 = new JSeparator();
        jPanel4 = new JPanel();
        histLab = new JLabel();
        histDaysField = new JTextField();
        daysLab = new JLabel();
        histWarnLab = new JLabel();
        support = new JLabel();
        
        // Replaced by `HIDE_ON_CLOSE` in the constructor once this method returns.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle(language[2]);
        setIconImage(logo);
        // The window size is fixed because resizing is turned off below.
        setMinimumSize(new java.awt.Dimension(650, 700));
        setPreferredSize(new java.awt.Dimension(650, 700));
        setResizable(false);
        // `componentShown` fires each time the frame becomes visible, so saved settings are
        // reloaded and any edits from a cancelled session are discarded. The resize handler is
        // empty.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        // `AbsoluteConstraints` take x, y, width and height; -1 means the component's preferred
        // size.
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        jPanel1.setMinimumSize(new java.awt.Dimension(680, 643));
        jPanel1.setPreferredSize(new java.awt.Dimension(680, 520));
        jPanel1.setLayout(new AbsoluteLayout());
        
        devicesAddressLabel.setFont(new Font("Arial", Font.BOLD, 13));
        devicesAddressLabel.setForeground(new Color(88, 99, 105));
        devicesAddressLabel.setText(language[3]);
        jPanel1.add(devicesAddressLabel, new AbsoluteConstraints(20, 50, 184, -1));

        clientAddressLabel.setFont(new Font("Arial", Font.BOLD, 13));
        clientAddressLabel.setForeground(new Color(88, 99, 105));
        clientAddressLabel.setText(language[4]);
        jPanel1.add(clientAddressLabel, new AbsoluteConstraints(20, 155, 184, -1));

        devicesAddressField.setFont(new Font("Arial", Font.PLAIN, 13));
        devicesAddressField.setForeground(new Color(88, 99, 105));
        // The default ports 5000, 5009 and 0 are replaced by the values from `ports.ini` when the
        // window is shown.
        devicesAddressField.setText("5000"); // NOI18N
        devicesAddressField.setToolTipText("");
        devicesAddressField.setPreferredSize(new java.awt.Dimension(100, 21));
        // Uses the rounded UI with a compound border: a rounded outline plus 1/5 px padding.
        // `showValid(..., true)` restores exactly this border, so the two must stay in step.
        devicesAddressField.setUI(new RoundFieldUI());
        devicesAddressField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(devicesAddressField, new AbsoluteConstraints(460, 50, 130, -1));

        clientAddressField.setFont(new Font("Arial", Font.PLAIN, 13));
        clientAddressField.setForeground(new Color(88, 99, 105));
        clientAddressField.setText("5009"); // NOI18N
        clientAddressField.setToolTipText("");
        clientAddressField.setPreferredSize(new java.awt.Dimension(100, 21));
        clientAddressField.setUI(new RoundFieldUI());
        clientAddressField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(clientAddressField, new AbsoluteConstraints(460, 155, 130, -1));

        okButton.setFont(new Font("Arial", Font.BOLD, 13));
        okButton.setForeground(new Color(88, 99, 105));
        okButton.setText(language[5]);
        okButton.setPreferredSize(new java.awt.Dimension(120, 23));
        okButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton, new AbsoluteConstraints(165, 620, -1, -1));

        cancelButton.setFont(new Font("Arial", Font.BOLD, 13));
        cancelButton.setForeground(new Color(88, 99, 105));
        cancelButton.setText(language[6]);
        cancelButton.setPreferredSize(new java.awt.Dimension(120, 23));
        cancelButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelButton, new AbsoluteConstraints(359, 620, -1, -1));

        devicesIpField.setFont(new Font("Arial", Font.PLAIN, 13));
        devicesIpField.setForeground(new Color(88, 99, 105));
        devicesIpField.setPreferredSize(new java.awt.Dimension(138, 21));
        devicesIpField.setUI(new RoundFieldUI());
        devicesIpField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // Forwards to a handler that does nothing.
        devicesIpField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                devicesIpFieldActionPerformed(evt);
            }
        });
        jPanel1.add(devicesIpField, new AbsoluteConstraints(210, 50, 155, -1));

        clientIpField.setFont(new Font("Arial", Font.PLAIN, 13));
        clientIpField.setForeground(new Color(88, 99, 105));
        clientIpField.setPreferredSize(new java.awt.Dimension(138, 21));
        clientIpField.setUI(new RoundFieldUI());
        clientIpField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(clientIpField, new AbsoluteConstraints(210, 155, 155, -1));

        devicesAddressLabel1.setFont(new Font("Arial", Font.BOLD, 13));
        devicesAddressLabel1.setForeground(new Color(88, 99, 105));
        devicesAddressLabel1.setText(language[24]);
        jPanel1.add(devicesAddressLabel1, new AbsoluteConstraints(20, 90, 185, -1));

        devicesIpField1.setFont(new Font("Arial", Font.PLAIN, 13));
        devicesIpField1.setForeground(new Color(88, 99, 105));
        devicesIpField1.setPreferredSize(new java.awt.Dimension(138, 21));
        devicesIpField1.setUI(new RoundFieldUI());
        devicesIpField1.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        devicesIpField1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                devicesIpField1ActionPerformed(evt);
            }
        });
        jPanel1.add(devicesIpField1, new AbsoluteConstraints(210, 90, 155, -1));

        devicesAddressField1.setFont(new Font("Arial", Font.PLAIN, 13));
        devicesAddressField1.setForeground(new Color(88, 99, 105));
        devicesAddressField1.setText("0"); // NOI18N
        devicesAddressField1.setPreferredSize(new java.awt.Dimension(100, 21));
        devicesAddressField1.setUI(new RoundFieldUI());
        devicesAddressField1.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(devicesAddressField1, new AbsoluteConstraints(460, 90, 130, -1));

        csdComLabel.setFont(new Font("Arial", Font.BOLD, 13));
        csdComLabel.setForeground(new Color(88, 99, 105));
        csdComLabel.setText(language[27]);
        jPanel1.add(csdComLabel, new AbsoluteConstraints(20, 195, 180, -1));

        csdComboBox.setFont(new Font("Arial", Font.BOLD, 13));
        csdComboBox.setForeground(new Color(88, 99, 105));
        // The model is built from the ports found at construction and is replaced each time the
        // popup opens.
        csdComboBox.setModel(new DefaultComboBoxModel<>(coms));
        csdComboBox.setPreferredSize(new java.awt.Dimension(80, 21));
        csdComboBox.setUI(ColorArrowUI.createUI(csdComboBox));
        csdComboBox.setBorder(new RoundBorder());
        csdComboBox.setRenderer(new IndentedRenderer(false));
        // Only the opening event is handled: the port list is rescanned just before the list is
        // shown.
        csdComboBox.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                csdComboBoxPopupMenuWillBecomeVisible(evt);
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {}
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {}
        });
        jPanel1.add(csdComboBox, new AbsoluteConstraints(210, 195, -1, -1));

        NewDevLabel.setFont(new Font("Arial", Font.BOLD, 13));
        NewDevLabel.setForeground(new Color(88, 99, 105));
        NewDevLabel.setText(language[41]);
        NewDevLabel.setVerticalAlignment(SwingConstants.TOP);
        jPanel1.add(NewDevLabel, new AbsoluteConstraints(20, 370, 120, 60));

        pLabel.setFont(new Font("Arial", Font.BOLD, 13));
        pLabel.setForeground(new Color(88, 99, 105));
        pLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        pLabel.setText(language[43]);
        pLabel.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(pLabel, new AbsoluteConstraints(390, 50, -1, -1));

        p2Label.setFont(new Font("Arial", Font.BOLD, 13));
        p2Label.setForeground(new Color(88, 99, 105));
        p2Label.setHorizontalAlignment(SwingConstants.RIGHT);
        p2Label.setText(language[43]);
        p2Label.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(p2Label, new AbsoluteConstraints(390, 90, -1, -1));

        p3Label.setFont(new Font("Arial", Font.BOLD, 13));
        p3Label.setForeground(new Color(88, 99, 105));
        p3Label.setHorizontalAlignment(SwingConstants.RIGHT);
        p3Label.setText(language[43]);
        p3Label.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(p3Label, new AbsoluteConstraints(390, 155, -1, -1));

        jSeparator4.setBackground(new Color(251, 251, 251));
        jSeparator4.setOpaque(true);
        jSeparator4.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator4, new AbsoluteConstraints(20, 135, 600, -1));

        jSeparator5.setBackground(new Color(251, 251, 251));
        jSeparator5.setOpaque(true);
        jSeparator5.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator5, new AbsoluteConstraints(20, 355, 600, -1));

        jPanel2.setOpaque(false);
        // `requestRadio` is selected by default, which matches mode 1, the value used when
        // `ports.ini` has no readable mode.
        newDevMode.add(autoRadio);
        autoRadio.setFont(new Font("Arial", Font.BOLD, 13));
        autoRadio.setForeground(new Color(88, 99, 105));
        autoRadio.setText(language[38]);
        autoRadio.setOpaque(false);
        autoRadio.setIcon(uncheck);
        autoRadio.setSelectedIcon(check);
        newDevMode.add(noRadio);
        noRadio.setFont(new Font("Arial", Font.BOLD, 13));
        noRadio.setForeground(new Color(88, 99, 105));
        noRadio.setText(language[40]);
        noRadio.setOpaque(false);
        noRadio.setIcon(uncheck);
        noRadio.setSelectedIcon(check);
        newDevMode.add(requestRadio);
        requestRadio.setFont(new Font("Arial", Font.BOLD, 13));
        requestRadio.setForeground(new Color(88, 99, 105));
        requestRadio.setSelected(true);
        requestRadio.setText(language[39]);
        requestRadio.setOpaque(false);
        requestRadio.setIcon(uncheck);
        requestRadio.setSelectedIcon(check);

        // Stacks the three radios vertically inside `jPanel2` with standard gaps. `jPanel2` itself
        // is then placed at a fixed position in `jPanel1`.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(autoRadio)
                    .addComponent(requestRadio)
                    .addComponent(noRadio))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(autoRadio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(requestRadio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(noRadio))
        );

        jPanel1.add(jPanel2, new AbsoluteConstraints(122, 370, 160, -1));

        comBoxWarn.setFont(new Font("Arial", Font.BOLD, 13));
        comBoxWarn.setForeground(new Color(88, 99, 105));
        // Meaning is inverted on disk: when checked, `showCom.ini` receives "-", and
        // `formComponentShown` unchecks the box when `ParseFiles.showComWarn()` is true.
        comBoxWarn.setSelected(true);
        comBoxWarn.setText(language[47]); // NOI18N
        comBoxWarn.setOpaque(false);
        comBoxWarn.setVerticalAlignment(SwingConstants.TOP);
        comBoxWarn.setIcon(new ImageIcon("pic/uncheck.png"));
        comBoxWarn.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(comBoxWarn, new AbsoluteConstraints(308, 187, 260, 55));

        mainMode.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        mainMode.setForeground(new Color(88, 99, 105));
        mainMode.setText(language[56]);
        mainMode.setOpaque(false);
        mainMode.setIcon(new ImageIcon("pic/uncheck.png"));
        mainMode.setSelectedIcon(new ImageIcon("pic/check.png"));
        // Saved to `config.properties` as mode "main" when checked and "secondary" otherwise.
        jPanel1.add(mainMode, new AbsoluteConstraints(20, 10, 510, -1));

        jSeparator6.setBackground(new Color(251, 251, 251));
        jSeparator6.setOpaque(true);
        jSeparator6.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator6, new AbsoluteConstraints(20, 460, 600, -1));

        jPanel3.setBackground(new Color(242, 245, 236));
        jPanel3.setPreferredSize(new java.awt.Dimension(525, 175));
        // With no layout manager, each child of `jPanel3` is positioned with `setBounds`.
        jPanel3.setLayout(null);

        jLabel13.setFont(new Font("Arial", Font.BOLD, 13));
        jLabel13.setForeground(new Color(88, 99, 105));
        jLabel13.setText(language[29]);
        jPanel3.add(jLabel13);
        jLabel13.setBounds(10, 17, 179, 15);

        jLabel15.setFont(new Font("Arial", Font.BOLD, 13));
        jLabel15.setForeground(new Color(88, 99, 105));
        jLabel15.setText(language[30]);
        jPanel3.add(jLabel15);
        jLabel15.setBounds(10, 53, 179, 15);

        ipRange1Field.setFont(new Font("Arial", Font.PLAIN, 13));
        ipRange1Field.setForeground(new Color(88, 99, 105));
        ipRange1Field.setPreferredSize(new java.awt.Dimension(135, 21));
        ipRange1Field.setUI(new RoundFieldUI());
        ipRange1Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(ipRange1Field);
        ipRange1Field.setBounds(200, 17, 135, 21);

        portRange1Field.setFont(new Font("Arial", Font.PLAIN, 13));
        portRange1Field.setForeground(new Color(88, 99, 105));
        // The default range 35000–36000 is replaced when `ParseFiles.getRules()` returns stored
        // rules.
        portRange1Field.setText("35000"); // NOI18N
        portRange1Field.setPreferredSize(new java.awt.Dimension(60, 21));
        portRange1Field.setUI(new RoundFieldUI());
        portRange1Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(portRange1Field);
        portRange1Field.setBounds(200, 53, 55, 21);

        jLabel26.setFont(new Font("Arial", Font.BOLD, 13));
        jLabel26.setForeground(new Color(88, 99, 105));
        jLabel26.setText("-");
        jPanel3.add(jLabel26);
        jLabel26.setBounds(265, 52, 4, 15);

        portRange2Field.setFont(new Font("Arial", Font.PLAIN, 13));
        portRange2Field.setForeground(new Color(88, 99, 105));
        portRange2Field.setText("36000"); // NOI18N
        portRange2Field.setPreferredSize(new java.awt.Dimension(60, 21));
        portRange2Field.setUI(new RoundFieldUI());
        portRange2Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        portRange2Field.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                portRange2FieldActionPerformed(evt);
            }
        });
        jPanel3.add(portRange2Field);
        portRange2Field.setBounds(280, 53, 55, 21);

        comStartLabel.setFont(new Font("Arial", Font.BOLD, 13));
        comStartLabel.setForeground(new Color(88, 99, 105));
        comStartLabel.setText(language[76]);
        jPanel3.add(comStartLabel);
        comStartLabel.setBounds(10, 89, 179, 15);

        comStartField.setFont(new Font("Arial", Font.PLAIN, 13));
        comStartField.setForeground(new Color(88, 99, 105));
        // Starts from `ParseFiles.getComStart()`. The stored rules can overwrite it when their
        // fifth element is not null.
        comStartField.setText(ParseFiles.getComStart());
        comStartField.setPreferredSize(new java.awt.Dimension(35, 21));
        comStartField.setUI(new RoundFieldUI());
        comStartField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(comStartField);
        comStartField.setBounds(200, 89, 35, 21);

        openSockLab.setFont(new Font("Arial", Font.BOLD, 13));
        openSockLab.setForeground(new Color(88, 99, 105));
        openSockLab.setHorizontalAlignment(SwingConstants.RIGHT);
        openSockLab.setText(language[95]);
        openSockLab.setHorizontalTextPosition(SwingConstants.RIGHT);
        jPanel3.add(openSockLab);
        openSockLab.setBounds(345, 10, 90, 40);

        socketGroup.add(onStartRadio);
        onStartRadio.setFont(new Font("Arial", Font.BOLD, 13));
        onStartRadio.setForeground(new Color(88, 99, 105));
        // Default choice. `formComponentShown` selects one of the pair from
        // `ParseFiles.openSocketsOnStart()`, and the save stores whether `onStartRadio` is
        // selected.
        onStartRadio.setSelected(true);
        onStartRadio.setText(language[96]);
        onStartRadio.setOpaque(false);
        onStartRadio.setVerticalAlignment(SwingConstants.TOP);
        onStartRadio.setIcon(uncheck);
        onStartRadio.setSelectedIcon(check);
        jPanel3.add(onStartRadio);
        onStartRadio.setBounds(445, 15, 210, 23);

        socketGroup.add(onConnRadio);
        onConnRadio.setFont(new Font("Arial", Font.BOLD, 13));
        onConnRadio.setForeground(new Color(88, 99, 105));
        onConnRadio.setText(language[97]);
        onConnRadio.setOpaque(false);
        onConnRadio.setVerticalAlignment(SwingConstants.TOP);
        onConnRadio.setIcon(uncheck);
        onConnRadio.setSelectedIcon(check);
        jPanel3.add(onConnRadio);
        onConnRadio.setBounds(445, 35, 190, 50);

        loggers.setFont(new Font("Arial", Font.BOLD, 13));
        loggers.setForeground(new Color(88, 99, 105));
        // Set only here, from `ParseFiles`, and not reloaded when the window is shown. The save
        // writes "1" or "0" to `loggers.ini`.
        loggers.setSelected(ParseFiles.Loggirovanie());
        loggers.setText(language[111]);
        loggers.setOpaque(false);
        loggers.setIcon(new ImageIcon("pic/uncheck.png"));
        loggers.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel3.add(loggers);
        loggers.setBounds(445, 89, 160, 23);

        jPanel1.add(jPanel3, new AbsoluteConstraints(10, 490, 660, 130));

        jLabel14.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        jLabel14.setForeground(new Color(88, 99, 105));
        jLabel14.setText(language[91]);
        jPanel1.add(jLabel14, new AbsoluteConstraints(20, 475, 390, -1));

        jSeparator7.setBackground(new Color(251, 251, 251));
        jSeparator7.setOpaque(true);
        jSeparator7.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator7, new AbsoluteConstraints(20, 235, 600, -1));

        dbLabel.setFont(new Font("Arial", Font.BOLD, 13));
        dbLabel.setForeground(new Color(88, 99, 105));
        dbLabel.setText(language[92]);
        jPanel1.add(dbLabel, new AbsoluteConstraints(20, 250, 380, -1));

        dbHostLabel.setFont(new Font("Arial", Font.BOLD, 13));
        dbHostLabel.setForeground(new Color(88, 99, 105));
        // The database labels get " *" appended to their translated text; `setLanguage` appends it
        // again when relabelling.
        dbHostLabel.setText(language[93]+" *");
        jPanel1.add(dbHostLabel, new AbsoluteConstraints(20, 280, 178, -1));

        dbUserLabel.setFont(new Font("Arial", Font.BOLD, 13));
        dbUserLabel.setForeground(new Color(88, 99, 105));
        dbUserLabel.setText(language[94]+" *");
        jPanel1.add(dbUserLabel, new AbsoluteConstraints(20, 320, 178, -1));

        dbHostField.setFont(new Font("Arial", Font.PLAIN, 13));
        dbHostField.setForeground(new Color(88, 99, 105));
        // Shown only until `formComponentShown` fills in the stored host or its own default.
        dbHostField.setText("localhost");
        dbHostField.setToolTipText("");
        dbHostField.setPreferredSize(new java.awt.Dimension(138, 21));
        dbHostField.setUI(new RoundFieldUI());
        dbHostField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbHostField, new AbsoluteConstraints(210, 280, 155, -1));

        dbUserField.setFont(new Font("Arial", Font.PLAIN, 13));
        dbUserField.setForeground(new Color(88, 99, 105));
        dbUserField.setPreferredSize(new java.awt.Dimension(138, 21));
        dbUserField.setUI(new RoundFieldUI());
        dbUserField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbUserField, new AbsoluteConstraints(210, 320, 155, -1));

        dbPortLabel.setFont(new Font("Arial", Font.BOLD, 13));
        dbPortLabel.setForeground(new Color(88, 99, 105));
        dbPortLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dbPortLabel.setText(language[43]+" *");
        dbPortLabel.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(dbPortLabel, new AbsoluteConstraints(390, 280, -1, -1));

        dbPortField.setFont(new Font("Arial", Font.PLAIN, 13));
        dbPortField.setForeground(new Color(88, 99, 105));
        dbPortField.setPreferredSize(new java.awt.Dimension(100, 21));
        dbPortField.setUI(new RoundFieldUI());
        dbPortField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbPortField, new AbsoluteConstraints(460, 280, 130, -1));

        dbPasswordLabel.setFont(new Font("Arial", Font.BOLD, 13));
        dbPasswordLabel.setForeground(new Color(88, 99, 105));
        dbPasswordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dbPasswordLabel.setText(language[61]+" *");
        dbPasswordLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        dbPasswordLabel.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(dbPasswordLabel, new AbsoluteConstraints(371, 320, 80, -1));

        dbPasswordField.setText("");
        dbPasswordField.setPreferredSize(new java.awt.Dimension(100, 21));
        // Password variant of the rounded field UI, paired with the same compound border as the
        // text fields.
        dbPasswordField.setUI(new RoundPassFieldUI());
        dbPasswordField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbPasswordField, new AbsoluteConstraints(460, 320, 130, -1));

        jSeparator1.setOrientation(SwingConstants.VERTICAL);
        // Vertical separator between the new-device radios and the history block.
        jPanel1.add(jSeparator1, new AbsoluteConstraints(282, 370, -1, 80));

        jPanel4.setOpaque(false);
        jPanel4.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        histLab.setFont(new Font("Arial", Font.BOLD, 13));
        histLab.setForeground(new Color(88, 99, 105));
        histLab.setText(language[77]);
        histLab.setVerticalAlignment(SwingConstants.TOP);
        jPanel4.add(histLab, new AbsoluteConstraints(6, 0, 200, 50));

        // Replaced on show by the saved "histDays" setting or, failing that,
        // `DBHelper.defHistDays`.
        histDaysField.setText("7");
        histDaysField.setUI(new RoundFieldUI());
        histDaysField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel4.add(histDaysField, new AbsoluteConstraints(193, 3, 40, 21));

        daysLab.setFont(new Font("Arial", Font.BOLD, 13));
        daysLab.setForeground(new Color(88, 99, 105));
        daysLab.setText(language[78]);
        jPanel4.add(daysLab, new AbsoluteConstraints(238, 6, 70, -1));

        histWarnLab.setFont(new Font("Arial", Font.ITALIC, 11));
        histWarnLab.setForeground(new Color(88, 99, 105));
        histWarnLab.setText(language[79]);
        histWarnLab.setVerticalAlignment(SwingConstants.TOP);
        jPanel4.add(histWarnLab, new AbsoluteConstraints(6, 38, 250, 50));

        jPanel1.add(jPanel4, new AbsoluteConstraints(307, 370, 340, 90));

        support.setFont(new Font("Arial", Font.BOLD, 13));
        support.setForeground(new Color(88, 99, 105));
        support.setHorizontalAlignment(SwingConstants.RIGHT);
        support.setText(language[103]);
        support.setVerticalAlignment(SwingConstants.TOP);
        // A click opens the support page. Hovering darkens the text and shows a hand cursor, and
        // leaving restores both.
        support.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {supportMouseClicked(evt);}
            
                public void mouseEntered(MouseEvent evt) {supportMouseEntered(evt);}
            
                public void mouseExited(MouseEvent evt) {supportMouseExited(evt);}
        });
        jPanel1.add(support, new AbsoluteConstraints(400, 5, 230, 30));

        // `pack()` sizes the window to its preferred 650x700, since the frame cannot be resized.
        getContentPane().add(jPanel1, new AbsoluteConstraints(0, 0, 700, 670));

        pack();
    }

    /**
     * Saves in stages, and any stage can stop with fields marked red. First the endpoint, database
     * and history fields are checked; then the rules fields; then overlaps between endpoints and
     * against the port range. Only after all pass are the files written, `ParseFiles` and
     * `DBHelper` updated, and the service optionally restarted.
     */
    private void okButtonActionPerformed(ActionEvent evt) {

        // Clears red borders left by an earlier attempt, so that only the fields failing this time
        // are marked.
        showValid(devicesIpField, true);
        showValid(devicesAddressField, true);
        showValid(clientIpField, true);
        showValid(clientAddressField, true);
        showValid(devicesIpField1, true);
        showValid(devicesAddressField1, true);
        showValid(dbHostField, true);
        showValid(dbPortField, true);
        showValid(dbUserField, true);
        showValid(histDaysField, true);
        
        // All ten checks must pass. The second device IP and port use the optional variants, so
        // they may be left empty. On failure, the final else re-runs each check and marks only the
        // failing fields.
        if (Validation.isIP(devicesIpField.getText()) && Validation.isPort(devicesAddressField.getText())
                && Validation.isIP(clientIpField.getText()) && Validation.isPort(clientAddressField.getText())
                && Validation.isOptionalIP(devicesIpField1.getText())
                && Validation.isOptionalPort(devicesAddressField1.getText())
                && Validation.isPort(dbPortField.getText()) && Validation.isIP(dbHostField.getText())
                && Validation.isMySQLAuth(dbUserField.getText()) && Validation.isHistDays(histDaysField.getText())) {
            // The rules fields are read and reset only after the first group passes, so a failure
            // in the first group leaves their borders as they were.
            String ip1 = ipRange1Field.getText().trim();
            String port1 = portRange1Field.getText().trim();
            String port2 = portRange2Field.getText().trim();
            String comStart = comStartField.getText();
            showValid(ipRange1Field, true);
            showValid(portRange1Field, true);
            showValid(portRange2Field, true);
            showValid(comStartField, true);
            if (Validation.isIP(ip1) && Validation.isPort(port1) && Validation.isPort(port2)
                    && Validation.isComStart(comStart)) {
                // When `Validation.crossEachOther` reports a clash among the four endpoints, all
                // eight endpoint fields are marked and an error is shown. Nothing has been written
                // at this point.
                if (Validation.crossEachOther(devicesIpField.getText(), devicesAddressField.getText(),
                        clientIpField.getText(), clientAddressField.getText(), devicesIpField1.getText(),
                        devicesAddressField1.getText(), dbHostField.getText(), dbPortField.getText())) {
                    showValid(devicesIpField, false);
                    showValid(devicesAddressField, false);
                    showValid(clientIpField, false);
                    showValid(clientAddressField, false);
                    showValid(devicesIpField1, false);
                    showValid(devicesAddressField1, false);
                    showValid(dbHostField, false);
                    showValid(dbPortField, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }
                // Each of the three endpoints is tested in turn against the range `ip1` plus
                // `port1`..`port2`. The first clash marks that endpoint and the range fields, then
                // stops the save.
                if (Validation.confCross(devicesIpField.getText(), devicesAddressField.getText(), ip1, port1, port2)) {
                    showValid(devicesIpField, false);
                    showValid(devicesAddressField, false);
                    showValid(ipRange1Field, false);
                    showValid(portRange1Field, false);
                    showValid(portRange2Field, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }
                if (Validation.confCross(clientIpField.getText(), clientAddressField.getText(), ip1, port1, port2)) {
                    showValid(clientIpField, false);
                    showValid(clientAddressField, false);
                    showValid(ipRange1Field, false);
                    showValid(portRange1Field, false);
                    showValid(portRange2Field, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }
                if (Validation.confCross(devicesIpField1.getText(), devicesAddressField1.getText(), ip1, port1, port2)) {
                    showValid(devicesIpField1, false);
                    showValid(devicesAddressField1, false);
                    showValid(ipRange1Field, false);
                    showValid(portRange1Field, false);
                    showValid(portRange2Field, false);
                    new ErrorDialog().show(language[31], language[22]);
                    return;
                }
                // Records the values about to be saved in the tray log. The database password is
                // not included.
                Tray.LOGS("Сохранение настроек сервера");
                Tray.LOGS("Работа в режеиме главного сервера ? " + mainMode.isSelected() + " IP: " + devicesIpField.getText()
                        + " Порт: " + devicesAddressField.getText() + " Доп. IP: " + devicesIpField1.getText()
                        + " Доп. Порт: " + devicesAddressField1.getText());
                Tray.LOGS("IP для диспетчера: " + clientIpField.getText() + " Порт: " + clientAddressField.getText()
                        + " Com Порт: " + csdComboBox.getSelectedItem().toString());
                Tray.LOGS("MYSQL: IP: " + dbHostField.getText() + " Порт: " + dbPortField.getText() + " Логин: "
                        + dbUserField.getText());
                Tray.LOGS("Хранить историю за: " + histDaysField.getText());
                Tray.LOGS("Устройства: IP: " + ipRange1Field.getText() + " Диапозон портов: " + portRange1Field.getText()
                        + " - " + portRange2Field.getText() + " Стартовый Com Порт: " + comStartField.getText());
                // Writes "1" or "0". A failed write is ignored, and saving continues.
                try (OutputStream os = new FileOutputStream(ParseFiles.getAppDir()+"config\\loggers.ini");
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"))){
                    if(loggers.isSelected())pw.println("1");
                    else pw.println("0");
                } catch (IOException ex) {}
                // The confirmation is asked before any other file is written. Its answer only
                // decides the service restart at the end, because the settings are saved either
                // way.
                boolean res = Tray.conf.showDialog(language[48], language[49]);
                String devicesIp = devicesIpField.getText();
                // The port text is converted to `int`, so the file receives the number's plain
                // decimal form.
                int devices = Integer.parseInt(devicesAddressField.getText());
                String clientIp = clientIpField.getText();
                int client = Integer.parseInt(clientAddressField.getText());
                String secondDevicesIp = devicesIpField1.getText().trim();
                // Stays 0 when the optional port is empty or not a number, so "" and "abc" both
                // become 0.
                int secondDevices = 0;
                try {
                    secondDevices = Integer.parseInt(devicesAddressField1.getText().trim());
                } catch (NumberFormatException e) {
                }
                String com = "";
                // Index 0 is the blank entry, which is saved as an empty line, meaning no port.
                if (csdComboBox.getSelectedIndex() != 0) {
                    com = csdComboBox.getSelectedItem().toString();
                }
                // Uses the same mapping that `formComponentShown` reads back: auto 0, request 1,
                // no 2.
                int newMode = 1;
                if (autoRadio.isSelected()) {
                    newMode = 0;
                } else if (noRadio.isSelected()) {
                    newMode = 2;
                }
                // Writes "-" when the box is checked and "+" otherwise, the inverse of the state
                // shown.
                try (OutputStream os = new FileOutputStream(ParseFiles.getAppDir()+"config\\showCom.ini");
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"))){
                    if(comBoxWarn.isSelected())pw.println("-");
                    else pw.println("+");
                } catch (IOException ex) {}
                // Line layout read back by `formComponentShown`: device IP, device port, client
                // IP, client port, second IP, second port, two blank lines, COM port, a blank
                // line, then the mode.
                String fileName = ParseFiles.getAppDir()+"config\\ports.ini";
                try (OutputStream os = new FileOutputStream(fileName);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"))){
                pw.println(devicesIp);
                pw.println(devices);
                pw.println(clientIp);
                pw.println(client);
                pw.println(secondDevicesIp);
                pw.println(secondDevices);
                // Blank lines keep the later values at the positions the reader expects.
                pw.println("");
                pw.println("");
                pw.println(com);
                pw.println("");
                pw.println(newMode);
                } catch (IOException ex) {
                    // Nothing more is saved and the service is not restarted with the old ports.
                    new ErrorDialog().show(ex.getMessage(), language[22]);
                    // Returns before the mode, rules, database settings and restart are handled.
                    return;
                }
                // Holds a single key, "mode". `Properties.store` with a null comment still writes
                // its date line before the entries.
                Properties prop = new Properties();
                if(mainMode.isSelected())
                    prop.setProperty("mode", "main");
                else prop.setProperty("mode", "secondary");
                try (OutputStream os = new FileOutputStream(ParseFiles.getAppDir()+"config.properties")) {
                    prop.store(os, null);
                } catch (IOException ex) {}
                // Hands the rules fields to `ParseFiles`. `formComponentShown` reads them back
                // through `getRules()`.
                ParseFiles.rememberRulesSettings(ip1, ip1, port1, port2, comStart);
                ParseFiles.rememberDbParams(dbHostField.getText(), dbPortField.getText(),
                    dbUserField.getText(), new String(dbPasswordField.getPassword()));
                ParseFiles.rememberSocketsOnStart(onStartRadio.isSelected());
                ParseFiles.rememberSetting("histDays", histDaysField.getText());
                try {
                    // When `turnOnSchedulerIfOff` returns true, the message dialog is queued with
                    // `invokeLater`, so it opens after this handler finishes.
                    boolean sched = DBHelper.turnOnSchedulerIfOff();
                    DBHelper.updHistDays(Integer.valueOf(histDaysField.getText()));
                    if(sched) SwingUtilities.invokeLater(new Runnable() {public void run() {
                        new ErrorDialog().show(language[51], language[102]);
                    }});
                } catch (SQLException ex) {
                    // If the database call fails, the new day count is kept in
                    // `Tray.newHistDaysVal` instead of being applied now.
                    Tray.newHistDaysVal = Integer.valueOf(histDaysField.getText());
                }
                
                // Hides the window before any restart, so the dialogs below appear on their own.
                this.setVisible(false);
                // Restarts only when the confirmation was accepted. A stop failure shows its own
                // error, and start is still attempted afterwards.
                if (res) {
                    try {
                        ServiceControl.stop();
                    } catch (IOException ex) {
                        new ErrorDialog().show(language[88], language[22]);
                    }
                    try {
                        ServiceControl.start();
                    } catch (IOException e) {
                        new ErrorDialog().show(language[87], language[22]);
                    }
                }
            } else {
                // Marks only the rules fields that failed their checks.
                if (!Validation.isIP(ip1))
                    showValid(ipRange1Field, false);
                if (!Validation.isPort(port1))
                    showValid(portRange1Field, false);
                if (!Validation.isPort(port2))
                    showValid(portRange2Field, false);
                if (!Validation.isComStart(comStart))
                    showValid(comStartField, false);
            }
        } else {
            // Re-runs each first-stage check and marks the fields that fail. The untouched rules
            // fields keep their current borders.
            if (!Validation.isIP(devicesIpField.getText()))
                showValid(devicesIpField, false);
            if (!Validation.isPort(devicesAddressField.getText()))
                showValid(devicesAddressField, false);
            if (!Validation.isIP(clientIpField.getText()))
                showValid(clientIpField, false);
            if (!Validation.isPort(clientAddressField.getText()))
                showValid(clientAddressField, false);
            if (!Validation.isOptionalIP(devicesIpField1.getText()))
                showValid(devicesIpField1, false);
            if (!Validation.isOptionalPort(devicesAddressField1.getText()))
                showValid(devicesAddressField1, false);
            if (!Validation.isPort(dbPortField.getText()))
                showValid(dbPortField, false);
            if (!Validation.isIP(dbHostField.getText()))
                showValid(dbHostField, false);
            if (!Validation.isMySQLAuth(dbUserField.getText()))
                showValid(dbUserField, false);
            if (!Validation.isHistDays(histDaysField.getText()))
                    showValid(histDaysField, false);
        }
    }

    /**
     * Hides without saving. The next show reloads the stored values, so the edits are lost.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        this.setVisible(false);
    }

    /**
     * Fills the form each time it is shown. It first reads `ports.ini`; if that file is missing,
     * it writes a default one and calls itself to load it. It then applies the `ParseFiles`
     * settings, the database parameters and history days, resets all borders, and finally applies
     * the stored rules.
     */
    private void formComponentShown(java.awt.event.ComponentEvent evt) {
        String fileName = ParseFiles.getAppDir()+"config\\ports.ini";
        try {
            File ports = new File(fileName);
            if (ports.exists()) {
                // Reads the lines in the order the OK handler writes them.
                InputStream is = new FileInputStream(fileName);
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                String devicesIp;
                String devPort;
                String clientIp;
                String clPort;
                String secondDevicesIp;
                String secondDevPort;
                String com;
                int mode;
                try (BufferedReader br = new BufferedReader(isr)) {
                    devicesIp = br.readLine();
                    devPort = br.readLine();
                    clientIp = br.readLine();
                    clPort = br.readLine();
                    // If reading the second endpoint throws, both second-endpoint fields are set
                    // to empty text.
                    try{
                        secondDevicesIp = br.readLine();
                        secondDevPort = br.readLine();
                    } catch (Exception ex){
                        secondDevicesIp = "";
                        secondDevPort = "";
                    }
                    // Skips the two placeholder lines.
                    br.readLine();
                    br.readLine();
                    try{
                        com = br.readLine();
                    } catch (Exception ex) {
                        com = " ";
                    }
                    // Skips the placeholder line before the mode.
                    br.readLine();
                    try {
                        // Non-numeric text and end of file both give mode 1, because
                        // `Integer.parseInt(null)` throws `NumberFormatException`.
                        mode = Integer.parseInt(br.readLine());
                    } catch (IOException | NumberFormatException ex) {
                        mode = 1;
                    }
                }
                Tray.LOG(Inet4Address.getLocalHost().getHostAddress());
                // An empty stored device IP is replaced by this host's address from
                // `getLocalHost()`.
                if (devicesIp.isEmpty()) {
                    devicesIpField.setText(Inet4Address.getLocalHost().getHostAddress());
                    Tray.LOG(Inet4Address.getLocalHost().getHostAddress());
                } else {
                    devicesIpField.setText(devicesIp);
                    Tray.LOG(devicesIp);
                }
                devicesAddressField.setText(devPort);
                clientIpField.setText(clientIp);
                Tray.LOG(clientIp);
                clientAddressField.setText(clPort);
                devicesIpField1.setText(secondDevicesIp);
                devicesAddressField1.setText(secondDevPort);
                // `JComboBox` ignores an item that is not in its list when it is not editable, so
                // a saved port that has disappeared leaves the selection as it was.
                csdComboBox.setSelectedItem(com);
                // Values outside 0–2 leave whichever radio is currently selected.
                switch (mode) {
                case 0:
                    autoRadio.setSelected(true);
                    break;
                case 1:
                    requestRadio.setSelected(true);
                    break;
                case 2:
                    noRadio.setSelected(true);
                    break;
                }
            } else {
                // Writes default values and then calls itself, which now finds the file and loads
                // it through the branch above.
                ports.createNewFile();
                FileWriter portsWriter = new FileWriter(ports);
                portsWriter.write(Inet4Address.getLocalHost().getHostAddress() + "\n5000\n" + "127.0.0.1\n5009\n\n0\n\n\n\n1\n");
                portsWriter.close();
                formComponentShown(evt);
            }
        } catch (IOException ex) {
        }
        // Inverted mapping: the checkbox is unchecked when `ParseFiles.showComWarn()` is true,
        // matching the "-"/"+" file written on save.
        if(ParseFiles.showComWarn())
            comBoxWarn.setSelected(false);
        else comBoxWarn.setSelected(true);
        if(ParseFiles.getMainMode())
            mainMode.setSelected(true);
        else mainMode.setSelected(false);
        if(ParseFiles.openSocketsOnStart()) onStartRadio.setSelected(true);
        else onConnRadio.setSelected(true);
        // The array order is host, port, user, password. A null result falls back to fixed
        // defaults.
        String[] db = ParseFiles.getDbParams();
        if(db!=null){
            dbHostField.setText(db[0]);
            dbPortField.setText(db[1]);
            dbUserField.setText(db[2]);
            dbPasswordField.setText(db[3]);
        }else{
            dbHostField.setText("127.0.0.1");
            dbPortField.setText("3306");
            dbUserField.setText("admin");
            dbPasswordField.setText("DB_PASSWORD");
        }
        // A missing setting falls back to `DBHelper.defHistDays`, shown as text.
        String histDays = ParseFiles.getSetting("histDays");
        if(histDays == null) histDays = ""+DBHelper.defHistDays;
        histDaysField.setText(histDays);
        
        // Clears red borders from a failed save, so reopening the window starts with every field
        // unmarked.
        showValid(devicesIpField, true);
        showValid(devicesAddressField, true);
        showValid(clientIpField, true);
        showValid(clientAddressField, true);
        showValid(devicesIpField1, true);
        showValid(devicesAddressField1, true);
        showValid(dbHostField, true);
        showValid(dbPortField, true);
        showValid(dbUserField, true);
        showValid(dbPasswordField, true);
        showValid(histDaysField, true);
        showValid(ipRange1Field, true);
        showValid(portRange1Field, true);
        showValid(portRange2Field, true);
        showValid(comStartField, true);
        
        // Uses `s[0]` as the IP, `s[2]` and `s[3]` as the port range, and `s[4]` as the optional
        // start COM number; `s[1]` is not shown. A null result keeps the current field values.
        String[] s = ParseFiles.getRules();
        if(s != null){
            ipRange1Field.setText(s[0]);
            portRange1Field.setText(s[2]);
            portRange2Field.setText(s[3]);
            if(s[4]!=null) comStartField.setText(s[4]);
        }
    }

    /**
     * Wired to the field's action event in `initComponents`, and does nothing.
     */
    private void devicesIpFieldActionPerformed(ActionEvent evt) {
    }

    private void devicesIpField1ActionPerformed(ActionEvent evt) {
    }

    private void formComponentResized(ComponentEvent evt) {
    }

    private void portRange2FieldActionPerformed(ActionEvent evt) {
    }

    /**
     * Rescans serial ports just before the list opens, so ports plugged in after construction
     * appear, building the same blank-first array as the constructor.
     */
    private void csdComboBoxPopupMenuWillBecomeVisible(PopupMenuEvent evt) {
        ArrayList<String> comPorts = new ArrayList<>();
        Enumeration<CommPortIdentifier> portEnum;
        portEnum = CommPortIdentifier.getPortIdentifiers();
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = portEnum.nextElement();
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                comPorts.add(portIdentifier.getName());
            }
        }
        coms = new String[comPorts.size() + 1];
        coms[0] = " ";
        for (int i = 1; i < coms.length; i++) {
            coms[i] = comPorts.get(i - 1);
        }
        // The chosen port stays chosen while it is still listed.
        Object chosen = csdComboBox.getSelectedItem();
        // A new model replaces the old one, and the saved selection is then reapplied; an entry
        // that is no longer listed is not selected.
        csdComboBox.setModel(new DefaultComboBoxModel<>(coms));
        csdComboBox.setSelectedItem(chosen);
    }
    
    /**
     * Opens the support page in the default browser through `BareBonesBrowserLaunch`.
     */
    private void supportMouseClicked(MouseEvent evt) {
        BareBonesBrowserLaunch.openURL("http://support.example/contact/");
    }

    /**
     * Hover feedback: darker text and a hand cursor, reverted on exit to the colour every label
     * uses.
     */
    private void supportMouseEntered(MouseEvent evt) {
        support.setForeground(new Color(58, 69, 75));
        support.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    private void supportMouseExited(MouseEvent evt) {
        support.setForeground(new Color(88, 99, 105));
        support.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    /**
     * Sets `selectedLang`, reloads all 112 strings from `lang/<lang>.ini`, then pushes them to
     * this frame, the language frame, the tray popup and other dialogs. It reaches `Tray.tray`'s
     * frames and the dialogs' static buttons, so those must already exist, except the license
     * dialog, which is checked for null.
     */
    public void setLanguage(String lang){
        selectedLang = lang;
        String fileName = "lang/" +lang+".ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
                    for (int i = 0; i < language.length; i++) {
                        language[i] = br.readLine().trim().split(" ", 2)[1];
                    }
                } catch(IOException ex){Tray.LOG(ex.toString());}
        setTitle(language[2]);
        Tray.tray.langFrame.setTitle(language[0]);
        support.setText(language[103]);
        mainMode.setText(language[56]);
        pLabel.setText(language[43]);
        p2Label.setText(language[43]);
        p3Label.setText(language[43]);
        cancelButton.setText(language[6]);
        okButton.setText(language[5]);
        devicesAddressLabel.setText(language[3]);
        clientAddressLabel.setText(language[4]);
        devicesAddressLabel1.setText(language[24]);
        comBoxWarn.setText(language[47]);
        // Only the even popup indices 0 to 14 are relabelled, so the tray menu must keep its
        // labelled items at those positions.
        Tray.popup.getItem(0).setLabel(language[2]);
        Tray.popup.getItem(2).setLabel(language[0]);
        Tray.popup.getItem(4).setLabel(language[57]);
        Tray.popup.getItem(6).setLabel(language[104]);
        Tray.popup.getItem(8).setLabel(language[98]);
        Tray.popup.getItem(10).setLabel(language[90]);
        Tray.popup.getItem(12).setLabel(language[89]);
        Tray.popup.getItem(14).setLabel(language[1]);
        jLabel13.setText(language[29]);
        jLabel15.setText(language[30]);
        comStartLabel.setText(language[76]);
        csdComLabel.setText(language[27]);
        NewDevLabel.setText(language[41]);
        autoRadio.setText(language[38]);
        requestRadio.setText(language[39]);
        noRadio.setText(language[40]);
        jLabel14.setText(language[91]);
        ConfDialog.confOk.setText(language[7]);
        ConfDialog.confCancel.setText(language[8]);
        ErrorDialog.errOk.setText(language[5]);
        MessageDialog.messOk.setText(language[5]);
        // The license dialog's controls may not exist yet; a null `licenseOk` skips all four
        // updates.
        if(LicenseDialog.licenseOk != null){
            LicenseDialog.licenseOk.setText(language[53]);
            LicenseDialog.licenseCancel.setText(language[6]);
            LicenseDialog.licenseBox.setText(language[52]);
            LicenseDialog.licensePane.setText(LicenseDialog.getLicenseText());
        }
        // Passes the same shared array to these windows, which relabel themselves from it.
        Tray.tray.passDialog.setLanguage(language);
        Tray.tray.usersFrame.setLanguage(language);
        Tray.tray.dbFrame.setLanguage(language);
        // The database labels get " *" again, so they stay marked as in `initComponents`.
        dbLabel.setText(language[92]+" *");
        dbHostLabel.setText(language[93]+" *");
        dbUserLabel.setText(language[94]+" *");
        dbPasswordLabel.setText(language[61]+" *");
        dbPortLabel.setText(language[43]+" *");
        openSockLab.setText(language[95]);
        onStartRadio.setText(language[96]);
        onConnRadio.setText(language[97]);
        loggers.setText(language[111]);
        histLab.setText(language[77]);
        histWarnLab.setText(language[79]);
        daysLab.setText(language[78]);
    }
    
    /**
     * Sets a field's border to mark it valid or invalid. Text fields get a compound border with
     * 1/5 px padding; combo boxes get the bare border, `InvalidBorder(true)` when invalid. The
     * valid borders match those set in `initComponents`. It is static so other classes can mark
     * their own components.
     */
    public static void showValid(JComponent c, boolean valid) {
        boolean combo = c instanceof JComboBox;
        if (!valid)
            if (!combo) {
                c.setBorder(BorderFactory.createCompoundBorder(new InvalidBorder(),
                        BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            } else {
                c.setBorder(new InvalidBorder(true));
            }
        else if (!combo) {
            c.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));

        } else {
            c.setBorder(new RoundBorder());
        }
    }
    private JLabel NewDevLabel;
    private ButtonGroup socketGroup;
    private JRadioButton autoRadio;
    private JButton cancelButton;
    private JTextField clientAddressField;
    private JLabel clientAddressLabel;
    private JTextField clientIpField;
    private JCheckBox comBoxWarn;
    private JTextField comStartField;
    /**
     * Public static and reassigned each time a frame is built, so it refers to the most recently
     * built frame's label, as do `jLabel13`, `jLabel14` and `jLabel15`.
     */
    public static JLabel comStartLabel;
    private JLabel csdComLabel;
    /**
     * Raw combo type. Its items are the strings from `coms`, with a single space at index 0 for no
     * port.
     */
    private JComboBox csdComboBox;
    private JLabel daysLab;
    private JTextField dbHostField;
    private JLabel dbHostLabel;
    private JLabel dbLabel;
    private JPasswordField dbPasswordField;
    private JLabel dbPasswordLabel;
    private JTextField dbPortField;
    private JLabel dbPortLabel;
    private JTextField dbUserField;
    private JLabel dbUserLabel;
    private JTextField devicesAddressField;
    private JTextField devicesAddressField1;
    private JLabel devicesAddressLabel;
    private JLabel devicesAddressLabel1;
    private JTextField devicesIpField;
    private JTextField devicesIpField1;
    /**
     * Must hold text that `Validation.isHistDays` accepts. On save, the text is also parsed with
     * `Integer.valueOf` for `DBHelper` or for `Tray.newHistDaysVal`.
     */
    private JTextField histDaysField;
    private JLabel histLab;
    private JLabel histWarnLab;
    private JTextField ipRange1Field;
    public static JLabel jLabel13;
    public static JLabel jLabel14;
    public static JLabel jLabel15;
    private JLabel jLabel26;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JSeparator jSeparator1;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JSeparator jSeparator7;
    private JCheckBox loggers;
    private JCheckBox mainMode;
    private JRadioButton noRadio;
    private JButton okButton;
    private JRadioButton onConnRadio;
    private JRadioButton onStartRadio;
    private JLabel openSockLab;
    private JLabel p2Label;
    private JLabel p3Label;
    private JLabel pLabel;
    private JTextField portRange1Field;
    private JTextField portRange2Field;
    private JRadioButton requestRadio;
    private JLabel support;
    // End of variables declaration
}
