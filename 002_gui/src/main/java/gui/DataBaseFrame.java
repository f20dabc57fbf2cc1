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
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import utils.ParseFiles;

public class DataBaseFrame extends javax.swing.JFrame {

    String[] language;
    /**
     * Creates new form DataBaseFrame
     */
    public DataBaseFrame(String[] language) {
        this.language = language;
        initComponents();
        jLabel1.setText(language[108]);
        // These listeners go on the file choosers themselves, which fire APPROVE_SELECTION or
        // CANCEL_SELECTION as their action command when the user confirms or dismisses the
        // chooser.
        ExportDB.addActionListener(SaveListener);
        // ImportDB also has the generated listener from initComponents, which does nothing, so
        // each import action reaches two listeners; only OpenListener acts on it.
        ImportDB.addActionListener(OpenListener);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jDialog1 = new javax.swing.JDialog();
        ExportDB = new javax.swing.JFileChooser();
        jDialog2 = new javax.swing.JDialog();
        ImportDB = new javax.swing.JFileChooser();
        jPanel1 = new javax.swing.JPanel();
        ExportLabel = new javax.swing.JButton();
        ImportLabel = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        jDialog1.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jDialog1.setTitle(language[106]);
        jDialog1.setMinimumSize(new java.awt.Dimension(500, 326));
        jDialog1.setResizable(false);
        jDialog1.setType(java.awt.Window.Type.UTILITY);

        ExportDB.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
        ExportDB.setApproveButtonText("Save");
        ExportDB.setApproveButtonToolTipText("");
        ExportDB.setDialogTitle("");

        javax.swing.GroupLayout jDialog1Layout = new javax.swing.GroupLayout(jDialog1.getContentPane());
        jDialog1.getContentPane().setLayout(jDialog1Layout);
        jDialog1Layout.setHorizontalGroup(
            jDialog1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog1Layout.createSequentialGroup()
                .addComponent(ExportDB, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jDialog1Layout.setVerticalGroup(
            jDialog1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog1Layout.createSequentialGroup()
                .addComponent(ExportDB, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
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
                .addComponent(ImportDB, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jDialog2Layout.setVerticalGroup(
            jDialog2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog2Layout.createSequentialGroup()
                .addComponent(ImportDB, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // The frame title is read from the static ConfigurationFrame.language, not the array
        // passed in, so a frame built with a different array shows that table's entry 105 until
        // setLanguage is called.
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
        jPanel1.setLayout(null);

        ExportLabel.setText(language[107]);
        ExportLabel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ExportLabelActionPerformed(evt);
            }
        });
        jPanel1.add(ExportLabel);
        ExportLabel.setBounds(200, 60, 160, 25);

        ImportLabel.setText(language[106]);
        ImportLabel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ImportLabelActionPerformed(evt);
            }
        });
        jPanel1.add(ImportLabel);
        ImportLabel.setBounds(20, 60, 160, 25);

        jLabel1.setForeground(new java.awt.Color(0, 0, 0));
        jLabel1.setText(language[108]);
        jLabel1.setToolTipText("");
        jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel1.setMaximumSize(new java.awt.Dimension(120, 15));
        jLabel1.setMinimumSize(new java.awt.Dimension(120, 15));
        jLabel1.setPreferredSize(new java.awt.Dimension(120, 15));
        jPanel1.add(jLabel1);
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
     * Centers on the primary screen size using the preferred size, so the minimum and maximum
     * sizes set just before have no effect on placement. Example: a 1920x1080 screen and a 510x355
     * preferred size put the corner at (705, 362).
     */
    public static void visibleAtScreenCenter(Component jc) {
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        jc.setBounds(s.width / 2 - jc.getPreferredSize().width / 2, s.height / 2 - jc.getPreferredSize().height / 2, jc.getPreferredSize().width, jc.getPreferredSize().height);
        jc.setVisible(true);
    }

    private void ExportLabelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ExportLabelActionPerformed
        // Dialog size is pinned at 510x355 on every open, larger than the 500x326 minimum set in
        // initComponents.
        jDialog1.setTitle(language[107]);
        jDialog1.setMaximumSize(new Dimension(510, 355));
        jDialog1.setMinimumSize(new Dimension(510, 355));
        visibleAtScreenCenter(jDialog1);
    }//GEN-LAST:event_ExportLabelActionPerformed

    private void ImportDBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ImportDBActionPerformed
    }//GEN-LAST:event_ImportDBActionPerformed

    private void ImportLabelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ImportLabelActionPerformed
        jDialog2.setTitle(language[106]);
        jDialog2.setMaximumSize(new Dimension(510, 355));
        jDialog2.setMinimumSize(new Dimension(510, 355));
        visibleAtScreenCenter(jDialog2);
    }//GEN-LAST:event_ImportLabelActionPerformed

    public void setLanguage(String[] language) {
        this.language = language;
        this.setTitle(language[105]);
        jLabel1.setText(language[108]);
        jDialog1.setTitle(language[107]);
        jDialog2.setTitle(language[106]);
        ExportLabel.setText(language[107]);
        ImportLabel.setText(language[106]);
    }

    /**
     * Export: runs the dump tool on a separate thread so the Swing event thread is not blocked
     * while it writes the file.
     */
    ActionListener SaveListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            String command = actionEvent.getActionCommand();
            JFileChooser chooser = ExportDB;
            if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                File file = ExportDB.getSelectedFile();
                // The chooser dialog is hidden before the work starts, so a second export can be
                // started while the first is still running.
                jDialog1.setVisible(false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            System.out.println("RUN CMD");
                            // The logged line masks the password; the command actually run on the
                            // next line carries it in plain form.
                            System.out.println("\"" + Tray.MysqlExport + "\"" + " -u" + Tray.dbParams[2] + " -p****" + " --result-file=\"" + file.getAbsolutePath() + "\" irzserver");
                            // An empty sqlPath selects the branch that runs the command as one
                            // string and reads its output to the end, so this call returns only
                            // when the tool's output stream closes. The file path is quoted for
                            // that reason, and Runtime.exec splits on whitespace without honouring
                            // the quotes.
                            runCmdWithProgress("\"" + Tray.MysqlExport + "\"" + " -u" + Tray.dbParams[2] + " -p" + Tray.dbParams[3] + " --result-file=\"" + file.getAbsolutePath() + "\" irzserver", "");
                            // The label is updated from the worker thread, not the event thread.
                            // On an IOException the label keeps its old text and nothing is
                            // reported.
                            jLabel1.setText(language[110]);
                        } catch (IOException ex) {
                        }
                    }
                }).start();

            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                jDialog1.setVisible(false);
            }
        }
    };

    /**
     * Import: feeds the chosen SQL file to the mysql client on a separate thread.
     */
    ActionListener OpenListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            String command = actionEvent.getActionCommand();
            System.out.println(command);
            JFileChooser chooser = ImportDB;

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
                            // The file path is passed separately so it is redirected to the
                            // process input instead of being split into arguments, which lets
                            // paths contain spaces. The command string itself is still split on
                            // whitespace, so a user name or password with spaces would break it.
                            runCmdWithProgress("mysql --user=" + Tray.dbParams[2] + " --password=" + Tray.dbParams[3] + " irzserver", file.getAbsolutePath());
                            // The process is started but not waited for, so this label text
                            // appears as soon as the client is launched, before the import has
                            // finished or whether it fails.
                            jLabel1.setText(language[109]);
                        } catch (IOException ex) {
                            System.out.println("RUN CMD2");
                        }
                    }
                }).start();

            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                jDialog2.setVisible(false);
            }
        }
    };

    // With an SQL file given, the file is redirected into the input of the command
    private void runCmdWithProgress(String args, String sqlPath) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        // Two modes: a non-empty sqlPath starts the process with that file as its standard input
        // and returns at once; an empty sqlPath runs the command and blocks until its output ends.
        if (!"".equals(sqlPath)) {
            // StringTokenizer splits on whitespace only, so no argument may contain a space.
            StringTokenizer st = new StringTokenizer(args);
            String[] cmdarray = new String[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                cmdarray[i] = st.nextToken();
            }
            ProcessBuilder pb = new ProcessBuilder(cmdarray);
            pb.redirectInput(new File(sqlPath));
            pb.start();

        } else {
            // Only standard output is read; standard error is not drained, and a tool that writes
            // a lot to it could stall.
            Process p = Runtime.getRuntime().exec(args);
            BufferedReader reader
                    = new BufferedReader(new InputStreamReader(p.getInputStream()));

            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            String result = builder.toString();
            System.out.println(result);

            String ss = null;

        }

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JFileChooser ExportDB;
    private javax.swing.JButton ExportLabel;
    private javax.swing.JFileChooser ImportDB;
    private javax.swing.JButton ImportLabel;
    private javax.swing.JDialog jDialog1;
    private javax.swing.JDialog jDialog2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}
