package gui;

import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JDialog;

import utils.ParseFiles;

/**
 * Licence agreement shown on the first start. Accept is enabled by the check box and recorded by
 * ParseFiles.licenseAsked(); refusing, or closing the window, ends the program.
 */
public class LicenseDialog extends JDialog {

    /**
     * When modal is true, the setVisible call in showDialog blocks until Accept disposes the
     * dialog. Refusing ends the process instead of returning.
     */
    public LicenseDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * The agreement in the selected language, from ../license/.
     */
    public static String getLicenseText() {
        // ConfigurationFrame.selectedLang must be set before the dialog is built, because the text
        // is loaded in initComponents.
        return ParseFiles.getLicenseText(ConfigurationFrame.selectedLang);
    }

    public void showDialog() {
        java.awt.Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Dimension window = getPreferredSize();
        // Example: a 1920x1080 screen and the 600x500 preferred size give a top-left corner of
        // (660, 290).
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setVisible(true);
    }

    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        licensePane = new javax.swing.JTextPane();
        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(licensePane);
        licenseBox = new javax.swing.JCheckBox(ConfigurationFrame.language[52]);
        licenseOk = new GradientButton(ConfigurationFrame.language[53], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        licenseCancel = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        // The default close is turned off so that the window listener decides. Closing the window
        // then ends the whole process.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                // The exit status is 0 even though the licence was not accepted.
                System.exit(0);
            }
        });
        setIconImage(ConfigurationFrame.logo);
        setPreferredSize(new java.awt.Dimension(600, 500));
        setResizable(false);
        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        licensePane.setEditable(false);
        licensePane.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12)); // NOI18N
        licensePane.setText(getLicenseText());
        // Moving the caret to the start keeps the scroll pane at the top of the text.
        licensePane.setCaretPosition(0);
        scroll.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        scroll.getVerticalScrollBar().setUI(new MyScrollBarUI());
        jPanel1.add(scroll, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 570, 380));
        licenseBox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13)); // NOI18N
        licenseBox.setForeground(new java.awt.Color(88, 99, 105));
        licenseBox.setOpaque(false);
        licenseBox.setIcon(ConfigurationFrame.box);
        licenseBox.setSelectedIcon(ConfigurationFrame.boxChecked);
        licenseBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                // Accept follows every change of the check box, so unticking it disables Accept
                // again.
                licenseOk.setEnabled(licenseBox.isSelected());
            }
        });
        jPanel1.add(licenseBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 395, 570, -1));
        for (javax.swing.JButton b : new javax.swing.JButton[]{licenseOk, licenseCancel}) {
            b.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13)); // NOI18N
            b.setForeground(new java.awt.Color(88, 99, 105));
            b.setPreferredSize(new java.awt.Dimension(120, 23));
            b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        }
        // Accept starts disabled, so the check box must be ticked before it can be used.
        licenseOk.setEnabled(false);
        licenseOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Acceptance is recorded before dispose, which also releases a blocked modal
                // showDialog call.
                ParseFiles.licenseAsked();
                dispose();
            }
        });
        licenseCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                System.exit(0);
            }
        });
        // With 120-pixel buttons, Accept spans x 160 to 280 and Cancel spans x 310 to 430, leaving
        // a 30-pixel gap.
        jPanel1.add(licenseOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 430, -1, -1));
        jPanel1.add(licenseCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 430, -1, -1));
        getContentPane().add(jPanel1);
        pack();
    }

    private javax.swing.JPanel jPanel1;
    /**
     * These fields are static, so each new LicenseDialog replaces them. The listeners above read
     * the fields, so they act on the controls of the most recently created dialog.
     */
    public static javax.swing.JButton licenseOk;
    public static javax.swing.JButton licenseCancel;
    public static javax.swing.JCheckBox licenseBox;
    public static javax.swing.JTextPane licensePane;
}
