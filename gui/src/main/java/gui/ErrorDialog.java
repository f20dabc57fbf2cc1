/*
 * Shows an error message in a small centered window with a red caption, an icon and an OK button.
 * The constructor lays out the controls from ConfigurationFrame's shared strings, colors and logo.
 * A caller then calls show with the message and title: show passes the message to Tray.LOG, sizes
 * and centers the window and makes it visible, and OK hides it again.
 */
package gui;

import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

public class ErrorDialog extends JFrame {

    /**
     * Creates new form ErrorDialog
     */
    public ErrorDialog() {
        initComponents();
    }

    public void show(String message, String title) {
        java.awt.Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        // Uses the preferred size fixed in initComponents, 480 by 205, for both size and position.
        // On a 1920 by 1080 screen the window goes to (1920 - 480) / 2 = 720 and (1080 - 205) / 2
        // = 437, with integer division dropping the half pixel.
        java.awt.Dimension window = this.getPreferredSize();
        this.setSize(window);
        Tray.LOG(message);
        // The HTML wrapper lets the label wrap long text within its 318 by 116 area and centers
        // each line.
        this.errMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        this.setBounds(
                (scr.width - window.width) / 2,
                (scr.height - window.height) / 2,
                window.width,
                window.height
        );

        this.setTitle(title);
        this.setVisible(true);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel11 = new javax.swing.JPanel();
        confIcon1 = new javax.swing.JLabel();
        errMessage = new javax.swing.JLabel();
        // Built with ConfigurationFrame.language[5] and the shared gradient colors, so those
        // statics must be set before any ErrorDialog is created.
        errOk = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        errLabel = new javax.swing.JLabel();

        setIconImage(ConfigurationFrame.logo);
        setMaximumSize(new java.awt.Dimension(480, 220));
        setPreferredSize(new java.awt.Dimension(480, 205));
        setResizable(false);

        jPanel11.setBackground(new java.awt.Color(242, 245, 236));
        jPanel11.setPreferredSize(new java.awt.Dimension(480, 177));
        jPanel11.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        confIcon1.setText("");
        confIcon1.setPreferredSize(new java.awt.Dimension(49, 88));
        // Loaded by file name, so the relative path is resolved against the working directory.
        confIcon1.setIcon(new javax.swing.ImageIcon("pic/conf.png")); // NOI18N
        jPanel11.add(confIcon1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 37, -1, -1));

        errMessage.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13)); // NOI18N
        errMessage.setForeground(new java.awt.Color(88, 99, 105));
        errMessage.setText("");
        errMessage.setPreferredSize(new java.awt.Dimension(318, 116));
        jPanel11.add(errMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(152, 11, -1, -1));

        errOk.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13)); // NOI18N
        errOk.setForeground(new java.awt.Color(88, 99, 105));
        errOk.setPreferredSize(new java.awt.Dimension(100, 21));
        errOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        errOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                errOkActionPerformed(evt);
            }
        });
        jPanel11.add(errOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 130, -1, -1));

        errLabel.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13)); // NOI18N
        errLabel.setForeground(new java.awt.Color(255, 0, 0));
        errLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // Caption language[45] followed by a colon, right-aligned to the left of the message.
        errLabel.setText(ConfigurationFrame.language[45] + ":");
        errLabel.setPreferredSize(new java.awt.Dimension(81, 116));
        jPanel11.add(errLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(65, 11, -1, -1));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel11, javax.swing.GroupLayout.PREFERRED_SIZE, 226, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void errOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_errOkActionPerformed
        // Only hides the window; DataBaseFrame creates a new instance for each error it shows.
        this.setVisible(false);
    }//GEN-LAST:event_errOkActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel confIcon1;
    private javax.swing.JLabel errLabel;
    private javax.swing.JLabel errMessage;
    /**
     * Static, so each new ErrorDialog overwrites it, and it refers to the button of the most
     * recently built instance.
     */
    public static javax.swing.JButton errOk;
    private javax.swing.JPanel jPanel11;
    // End of variables declaration//GEN-END:variables

}
