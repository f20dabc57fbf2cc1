package gui;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

/**
 * Information window of the tray tool; messOk hides it. Its button text follows the language.
 */
public class MessageDialog extends JFrame {

    public MessageDialog() {
        initComponents();
    }

    private void initComponents() {
        jPanel11 = new javax.swing.JPanel();
        messMessage = new javax.swing.JLabel();
        messOk = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        setIconImage(ConfigurationFrame.logo);
        setPreferredSize(new java.awt.Dimension(480, 205));
        setResizable(false);
        jPanel11.setBackground(new java.awt.Color(242, 245, 236));
        jPanel11.setPreferredSize(new java.awt.Dimension(480, 177));
        jPanel11.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        messMessage.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        messMessage.setForeground(new java.awt.Color(88, 99, 105));
        messMessage.setPreferredSize(new java.awt.Dimension(400, 116));
        jPanel11.add(messMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 11, -1, -1));
        messOk.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        messOk.setForeground(new java.awt.Color(88, 99, 105));
        messOk.setPreferredSize(new java.awt.Dimension(100, 21));
        messOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        messOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        jPanel11.add(messOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 130, -1, -1));
        getContentPane().add(jPanel11);
        pack();
    }

    private javax.swing.JLabel messMessage;
    public static javax.swing.JButton messOk;
    private javax.swing.JPanel jPanel11;
}
