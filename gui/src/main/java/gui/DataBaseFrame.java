/*
 * Lets the user export the server database to a file or import one from a file by running the
 * database's command-line tools. Two hidden dialogs each hold a file chooser. The Import and
 * Export buttons center and show them, and each chooser's approve or cancel action reaches
 * OpenListener or SaveListener. On approve, a new thread runs the tool through runCmdWithProgress,
 * which waits for the process and throws on a non-zero exit, and showResult then posts the outcome
 * back to the event thread as label text or as an ErrorDialog. Most visible text is looked up by
 * index in the language array.
 */
package gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import utils.ParseFiles;

public class DataBaseFrame extends javax.swing.JFrame {

    /**
     * Localized strings read by fixed index: 105 is the frame title, 106 import, 107 export, 108
     * the label prompt, 109 and 110 the import and export success texts, and 22 the error title.
     */
    String[] language;
    /**
     * Creates new form DataBaseFrame
     */
    public DataBaseFrame(String[] language) {
        // Must be assigned before initComponents, which already reads language[106] to
        // language[108].
        this.language = language;
        initComponents();
        jLabel1.setText(language[108]);
        // SaveListener and OpenListener are field initializers, which run before this constructor
        // body, so both are set here. The choosers fire them with APPROVE_SELECTION or
        // CANCEL_SELECTION when their own buttons are pressed.
        ExportDB.addActionListener(SaveListener);
        ImportDB.addActionListener(OpenListener);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // jDialog1 and ExportDB form the export window, and jDialog2 and ImportDB the import
        // window; each dialog only wraps its chooser.
        jDialog1 = new javax.swing.JDialog();
        ExportDB = new javax.swing.JFileChooser();
        jDialog2 = new javax.swing.JDialog();
        ImportDB = new javax.swing.JFileChooser();
        jPanel1 = new javax.swing.JPanel();
        ExportButton = new javax.swing.JButton();
        ImportButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        jDialog1.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Starts with the import title; ExportButtonActionPerformed and setLanguage change it to
        // language[107].
        jDialog1.setTitle(language[106]);
        jDialog1.setMinimumSize(new java.awt.Dimension(500, 326));
        jDialog1.setResizable(false);
        jDialog1.setType(java.awt.Window.Type.UTILITY);

        // Save mode lets the chooser accept the name of a file that does not exist yet.
        ExportDB.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
        ExportDB.setApproveButtonText("Save");
        ExportDB.setApproveButtonToolTipText("");
        ExportDB.setDialogTitle("");

        javax.swing.GroupLayout jDialog1Layout = new javax.swing.GroupLayout(jDialog1.getContentPane());
        jDialog1.getContentPane().setLayout(jDialog1Layout);
        jDialog1Layout.setHorizontalGroup(
            jDialog1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog1Layout.createSequentialGroup()
                .addComponent(ExportDB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jDialog1Layout.setVerticalGroup(
            jDialog1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog1Layout.createSequentialGroup()
                .addComponent(ExportDB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        jDialog2.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jDialog2.setTitle(language[106]);
        jDialog2.setMinimumSize(new java.awt.Dimension(500, 326));
        jDialog2.setResizable(false);
        jDialog2.setType(java.awt.Window.Type.UTILITY);

        ImportDB.setDialogTitle("");
        ImportDB.setDoubleBuffered(true);
        ImportDB.setInheritsPopupMenu(true);
        ImportDB.setRequestFocusEnabled(false);
        ImportDB.setVerifyInputWhenFocusTarget(false);
        ImportDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ImportDBActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jDialog2Layout = new javax.swing.GroupLayout(jDialog2.getContentPane());
        jDialog2.getContentPane().setLayout(jDialog2Layout);
        jDialog2Layout.setHorizontalGroup(
            jDialog2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog2Layout.createSequentialGroup()
                .addComponent(ImportDB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jDialog2Layout.setVerticalGroup(
            jDialog2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog2Layout.createSequentialGroup()
                .addComponent(ImportDB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Uses the shared ConfigurationFrame.language at build time; setLanguage later applies
        // this frame's own array.
        setTitle(ConfigurationFrame.language[105]);
        setIconImage(ConfigurationFrame.logo);
        setResizable(false);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setPreferredSize(new java.awt.Dimension(380, 100));
        // With no layout manager, each child needs explicit setBounds after add or it keeps a zero
        // size.
        jPanel1.setLayout(null);

        ExportButton.setText(language[107]);
        ExportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ExportButtonActionPerformed(evt);
            }
        });
        jPanel1.add(ExportButton);
        // In the 380-wide panel, Import spans x 20 to 180 and Export spans 200 to 360, both 160
        // wide, with 20-pixel margins at each side and between them.
        ExportButton.setBounds(200, 60, 160, 25);

        ImportButton.setText(language[106]);
        ImportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ImportButtonActionPerformed(evt);
            }
        });
        jPanel1.add(ImportButton);
        ImportButton.setBounds(20, 60, 160, 25);

        jLabel1.setForeground(new java.awt.Color(0, 0, 0));
        jLabel1.setText(language[108]);
        jLabel1.setToolTipText("");
        jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel1.setMaximumSize(new java.awt.Dimension(120, 15));
        jLabel1.setMinimumSize(new java.awt.Dimension(120, 15));
        jLabel1.setPreferredSize(new java.awt.Dimension(120, 15));
        jPanel1.add(jLabel1);
        // 120 wide from x 130, so its middle lies at 190, half of the 380-pixel panel.
        jLabel1.setBounds(130, 20, 120, 15);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 380, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
    }//GEN-LAST:event_formComponentShown

    /**
     * Centers by preferred size, not current size, then makes the component visible. For a 1920 by
     * 1080 screen and a preferred size of 510 by 355, x is 960 - 255 = 705 and y is 540 - 177 =
     * 363, with integer division dropping the half pixel.
     */
    public static void visibleAtScreenCenter(Component jc) {
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        jc.setBounds(s.width / 2 - jc.getPreferredSize().width / 2, s.height / 2 - jc.getPreferredSize().height / 2, jc.getPreferredSize().width, jc.getPreferredSize().height);
        jc.setVisible(true);
    }

    private void ExportButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ExportButtonActionPerformed
        // The dialog was built without an owner or modality, so this call returns at once; the
        // export only runs when SaveListener sees the chooser's approve action.
        jDialog1.setTitle(language[107]);
        jDialog1.setMaximumSize(new Dimension(510, 355));
        jDialog1.setMinimumSize(new Dimension(510, 355));
        visibleAtScreenCenter(jDialog1);
    }//GEN-LAST:event_ExportButtonActionPerformed

    private void ImportDBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ImportDBActionPerformed
    }//GEN-LAST:event_ImportDBActionPerformed

    private void ImportButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ImportButtonActionPerformed
        // As with export, the import itself starts from OpenListener, not here.
        jDialog2.setTitle(language[106]);
        jDialog2.setMaximumSize(new Dimension(510, 355));
        jDialog2.setMinimumSize(new Dimension(510, 355));
        visibleAtScreenCenter(jDialog2);
    }//GEN-LAST:event_ImportButtonActionPerformed

    /**
     * Swaps in a new string array and reapplies every indexed text, with the same indices that
     * initComponents and the button handlers use.
     */
    public void setLanguage(String[] language) {
        this.language = language;
        this.setTitle(language[105]);
        jLabel1.setText(language[108]);
        jDialog1.setTitle(language[107]);
        jDialog2.setTitle(language[106]);
        ExportButton.setText(language[107]);
        ImportButton.setText(language[106]);
    }

    ActionListener SaveListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            // The chooser reports which of its buttons was pressed through the action command; any
            // other command is ignored.
            String command = actionEvent.getActionCommand();
            if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                File file = ExportDB.getSelectedFile();
                // Hidden before the work starts. The tool runs on a new thread so the event thread
                // stays free while the dump is written.
                jDialog1.setVisible(false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            System.out.println("RUN CMD");
                            // The logged line leaves the password out, and so does the command:
                            // runCmdWithProgress hands it over in the environment.
                            System.out.println("\"" + Tray.MysqlExport + "\"" + " -u" + Tray.dbParams[2] + " --result-file=\"" + file.getAbsolutePath() + "\" irzserver");
                            // No dump tool was found at start-up.
                            if (Tray.MysqlExport == null) {
                                throw new FileNotFoundException("mysqldump.exe");
                            }
                            // Each argument is passed on its own, so a file path with spaces stays
                            // one argument. The call returns when the tool has ended, and throws
                            // when it failed.
                            runCmdWithProgress(new String[]{Tray.MysqlExport, "-u" + Tray.dbParams[2], "--result-file=" + file.getAbsolutePath(), "irzserver"}, "");
                            // Reached only when the tool exited with status zero; the label then
                            // shows language[110].
                            showResult(language[110], null);
                        } catch (IOException | InterruptedException ex) {
                            // A missing tool path, a failed start or a non-zero exit all end here.
                            // The message, which for a failed run is the tool's collected output,
                            // goes to an ErrorDialog.
                            showResult(null, ex);
                        }
                    }
                }).start();

            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                // Cancel only hides the dialog, and the same chooser is shown again on the next
                // click.
                jDialog1.setVisible(false);
            }
        }
    };

    ActionListener OpenListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            String command = actionEvent.getActionCommand();
            // Every chooser action command is printed, approve and cancel included.
            System.out.println(command);

            if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                File file = ImportDB.getSelectedFile();
                System.out.println(file.getAbsolutePath());
                jDialog2.setVisible(false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        System.out.println("RUN CMD1");
                        try {
                            System.out.println("RUN CMD3");
                            // The file is redirected to the process input instead of being an
                            // argument. The call returns when the import has ended, and throws
                            // when the client could not start or the import failed.
                            runCmdWithProgress(new String[]{"mysql", "--user=" + Tray.dbParams[2], "irzserver"}, file.getAbsolutePath());
                            // Runs only after the client exited with status zero; language[109]
                            // then replaces the label text.
                            showResult(language[109], null);
                        } catch (IOException | InterruptedException ex) {
                            System.out.println("RUN CMD2");
                            // Also covers a client that cannot be found, because the program name
                            // is passed without a path and starting the process then throws an
                            // IOException.
                            showResult(null, ex);
                        }
                    }
                }).start();

            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                jDialog2.setVisible(false);
            }
        }
    };

    /**
     * Shows on the event thread how an export or import ended: the text in the label, or the
     * error in a dialog.
     */
    private void showResult(final String text, final Exception ex) {
        // Both callers run on worker threads, and Swing components belong to the event thread,
        // hence the hand-off. Each call from the listeners passes exactly one of text and ex as
        // non-null.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (ex == null) {
                    jLabel1.setText(text);
                } else {
                    // The exception message becomes the dialog text, under the title language[22].
                    new ErrorDialog().show(ex.getMessage(), language[22]);
                }
            }
        });
    }

    // With an SQL file given, the file is redirected into the input of the command
    private void runCmdWithProgress(String[] args, String sqlPath) throws IOException, InterruptedException {
        // The arguments go to the tool as they are. The database password is handed over in the
        // environment, where other users cannot read it, instead of on the command line.
        ProcessBuilder pb = new ProcessBuilder(args);
        // Index 3 of Tray.dbParams supplies the password; both callers pass index 2 as the user
        // name.
        pb.environment().put("MYSQL_PWD", Tray.dbParams[3]);
        // Merges error output into standard output so one reader drains both streams. A tool that
        // filled an unread pipe could otherwise block before it exits.
        pb.redirectErrorStream(true);
        // An empty sqlPath means no redirection, as for the export; the import passes the chosen
        // file's path.
        if (!"".equals(sqlPath)) {
            pb.redirectInput(new File(sqlPath));
        }
        Process p = pb.start();
        // The output, error messages included, is read to its end, then the exit status tells
        // whether the tool succeeded; a failure throws with the tool's output as its message.
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line = null;
            // Each line is rejoined with the platform separator, so two lines of output end as two
            // lines followed by a trailing separator.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
        }
        String result = builder.toString();
        System.out.println(result);
        // waitFor is reached only after the output has ended. Any non-zero status, for example 1,
        // throws with the whole collected output as the message.
        if (p.waitFor() != 0) {
            throw new IOException(result);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JFileChooser ExportDB;
    private javax.swing.JButton ExportButton;
    private javax.swing.JFileChooser ImportDB;
    private javax.swing.JButton ImportButton;
    /**
     * jDialog1 holds the export chooser and jDialog2 the import chooser. The listeners only hide
     * them, so the same dialogs are reused on each button click.
     */
    private javax.swing.JDialog jDialog1;
    private javax.swing.JDialog jDialog2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}
