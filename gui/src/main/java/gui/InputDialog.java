/*
 * Asks for a password in a modal dialog and leaves the answer in the static superPassField. OK, or
 * Enter in the field, only hides the dialog and keeps the typed text. Cancel and closing the
 * window hide it and overwrite the text with "-1". Because the dialog is toolkit-modal, a caller's
 * setVisible(true) blocks until one of these paths hides it, after which the field can be read.
 */
package gui;

import javax.swing.BorderFactory;

public class InputDialog extends javax.swing.JDialog {
    
    
    
    /**
     * Creates new form InputDialog
     */
    public InputDialog(java.awt.Frame parent, boolean modal) {
        // The modality set here is replaced by the TOOLKIT_MODAL type in initComponents, so the
        // dialog is modal whatever value modal has.
        super(parent, modal);
        initComponents();
        // Title from the shared array at construction; setLanguage can replace it later.
        setTitle(ConfigurationFrame.language[58]);
        
    }
    /**
     * Reapplies the indices used at construction: 5 for OK, 6 for Cancel and 58 for the title.
     */
    public void setLanguage(String[] language){
        this.enterPassButton.setText(language[5]);
        this.cancelPassButton.setText(language[6]);
        setTitle(language[58]);
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        superPassField = new javax.swing.JPasswordField();
        // Both buttons take their first captions from ConfigurationFrame.language, so that array
        // must be filled before this dialog is built.
        enterPassButton = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        cancelPassButton = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setModalityType(java.awt.Dialog.ModalityType.TOOLKIT_MODAL);
        setPreferredSize(new java.awt.Dimension(270, 160));
        setResizable(false);
        // The closing and the closed events both lead to formWindowClosed, so a title-bar close is
        // handled like Cancel even before DISPOSE_ON_CLOSE disposes the dialog.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        superPassField.setUI(new RoundPassFieldUI());
        superPassField.setText("");
        // Inside the RoundBorder, the compound border adds 1 pixel above and below and 5 pixels at
        // each side.
        superPassField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // Enter in the field fires this action, which confirms exactly like the OK button.
        superPassField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                superPassFieldActionPerformed(evt);
            }
        });
        jPanel1.add(superPassField, new org.netbeans.lib.awtextra.AbsoluteConstraints(64, 29, 138, -1));

        enterPassButton.setPreferredSize(new java.awt.Dimension(100, 23));
        enterPassButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        enterPassButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enterPassButtonActionPerformed(evt);
            }
        });
        jPanel1.add(enterPassButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 78, -1, -1));

        cancelPassButton.setPreferredSize(new java.awt.Dimension(100, 23));
        cancelPassButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        cancelPassButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelPassButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelPassButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(148, 78, -1, -1));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 143, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 37, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void enterPassButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_enterPassButtonActionPerformed
        // Hides without touching the field, so the caller sees the typed password.
        this.setVisible(false);
    }//GEN-LAST:event_enterPassButtonActionPerformed

    private void cancelPassButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelPassButtonActionPerformed
        // Hides and then writes "-1" within the same event handler, so the cancel marker replaces
        // anything typed.
        this.setVisible(false);
        superPassField.setText("-1");
    }//GEN-LAST:event_cancelPassButtonActionPerformed

    private void superPassFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_superPassFieldActionPerformed
      enterPassButtonActionPerformed(evt);
    }//GEN-LAST:event_superPassFieldActionPerformed

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
       this.setVisible(false);
       // Same outcome as Cancel: the dialog is hidden and the field set to "-1".
       superPassField.setText("-1");
    }//GEN-LAST:event_formWindowClosed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelPassButton;
    private javax.swing.JButton enterPassButton;
    private javax.swing.JPanel jPanel1;
    /**
     * Static, so the text outlives the dialog instance; each newly built InputDialog replaces it
     * with its own field.
     */
    public static javax.swing.JPasswordField superPassField;
    // End of variables declaration//GEN-END:variables
}
