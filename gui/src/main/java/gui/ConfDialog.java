package gui;

import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JDialog;

/**
 * Modal yes/no question. showDialog blocks until a button is pressed and returns true for
 * confOk; closing the window counts as confCancel.
 */
public class ConfDialog extends JDialog {
    /**
     * Reset to false on each showDialog call and set to true only by the confOk listener.
     */
    private boolean answer;

    public ConfDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public boolean showDialog(String title, String text) {
        answer = false;
        confMessage.setText("<html><div align=\"center\">" + text + "</div></html>");
        setTitle(title);
        java.awt.Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Dimension window = getPreferredSize();
        // Centres the dialog on screen. A 1920 by 1080 screen and the 480 by 205 preferred size
        // give x = 720 and y = 437.
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        // Blocks only if the dialog was built modal. Otherwise answer is returned before any
        // button can be pressed, and it is false.
        setVisible(true);
        return answer;
    }

    private void initComponents() {
        jPanel11 = new javax.swing.JPanel();
        confIcon = new javax.swing.JLabel();
        confMessage = new javax.swing.JLabel();
        confOk = new GradientButton(ConfigurationFrame.language[7], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        confCancel = new GradientButton(ConfigurationFrame.language[8], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        // Closing only hides the window and leaves answer untouched, so the result is false and
        // the dialog can be shown again.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setIconImage(ConfigurationFrame.logo);
        setPreferredSize(new java.awt.Dimension(480, 205));
        setResizable(false);
        jPanel11.setBackground(new java.awt.Color(242, 245, 236));
        jPanel11.setPreferredSize(new java.awt.Dimension(480, 177));
        jPanel11.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        confIcon.setIcon(new javax.swing.ImageIcon("pic/conf.png")); // NOI18N
        jPanel11.add(confIcon, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 37, 49, 88));
        confMessage.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13)); // NOI18N
        confMessage.setForeground(new java.awt.Color(88, 99, 105));
        confMessage.setPreferredSize(new java.awt.Dimension(390, 116));
        jPanel11.add(confMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 11, -1, -1));
        for (javax.swing.JButton b : new javax.swing.JButton[]{confOk, confCancel}) {
            b.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13)); // NOI18N
            b.setForeground(new java.awt.Color(88, 99, 105));
            b.setPreferredSize(new java.awt.Dimension(100, 21));
            b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        }
        confOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                answer = true;
                setVisible(false);
            }
        });
        confCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        jPanel11.add(confOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 130, -1, -1));
        jPanel11.add(confCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 130, -1, -1));
        getContentPane().add(jPanel11);
        pack();
    }

    private javax.swing.JLabel confIcon;
    private javax.swing.JLabel confMessage;
    private javax.swing.JPanel jPanel11;
    /**
     * These are static, so each new ConfDialog replaces them. ConfigurationFrame.setLanguage
     * relabels whichever pair was created last.
     */
    public static javax.swing.JButton confOk;
    public static javax.swing.JButton confCancel;
}
