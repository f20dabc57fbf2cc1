/*
 * Shows a list of command report entries in a fixed-size Swing window as a table whose columns
 * depend on the report type given at construction, and exports that table to an Excel or an XML
 * file. The inner CommandTableModel reads the outer data list and report type on every call and
 * turns each entry's raw command bytes and answer bytes into display text, decoding port states,
 * ADC readings, error codes and signal values. addData and updData change the list and then fire a
 * model event, after which the column widths and renderers are reapplied later on the event
 * thread. For the mixed type, the title shows completed versus total counts and is refreshed by
 * setLanguage and updData, and closing the window clears the static reference MainWindow.crd.
 */
package gui;

import channelserver.Command;

import clientapp.DBHelper;
import clientapp.MainWindow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import jxl.write.WriteException;

import reports.CommandReportEntry;
import reports.GPRSReportEntry;
import reports.GeneralTableModel;
import reports.WriteExcel;
import reports.WriteXML;

import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import gui.MyScrollBarUI;
import gui.RoundBorder;

/**
 * One report window. reportType never changes after construction and selects both the header set
 * and the column widths, so the two must stay in step: GPIO has 6 columns, state 4, settings 5 and
 * mixed 7.
 */
public class CommandsReportDialog extends javax.swing.JFrame {

    // <editor-fold defaultstate="collapsed">
    private int reportType;
    /**
     * The constructor keeps the caller's list itself, so addData appends to that same list, while
     * updData swaps in a new one; the table model reads whichever list this field holds at the
     * time of the call.
     */
    private ArrayList<CommandReportEntry> data;
    /**
     * Four-byte scratch buffer that getIOVal reuses to read big-endian 2- and 4-byte values from
     * answers. Each read does put, flip, get and then clear, and the clear is needed because a
     * second put into an uncleared buffer would run past its 4-byte limit.
     */
    private ByteBuffer buf = ByteBuffer.allocate(4);
    /**
     * An entry whose attempts exceed this value, so 3 or more, is shown with the language[382]
     * text and counts as complete in getCompleteCount even without an answer.
     */
    public static final int maxRemAttempts = 2;
    // </editor-fold>
    public static final int GPIOREPORTTYPE = 1;
    /**
     * The type constants are compared with ==; customizeTableLook applies the five settings widths
     * to any value other than mixed, GPIO and state.
     */
    public static final int STATEREPORTTYPE = 2;
    public static final int SETTINGSREPORTTYPE = 3;
    /**
     * Mixed reports list commands across devices, so they get IMEI, description and queue-time
     * columns and a close listener.
     */
    public static final int MIXEDREPORTTYPE = -1;
    
    /**
     * The same model instance is installed on the table and handed to both exporters, so an export
     * writes the rows and headers that the table currently shows.
     */
    private CommandTableModel tableModel;
    
    // <editor-fold defaultstate="collapsed">
     public void setLanguage(String[] language) {
        // Relabels both buttons and, for mixed reports, the title, then has the model rebuild its
        // headers from the same language array.
        commandsToExcelButton.setText(language[81]);
        commandsToXmlButton.setText(language[135]);
        // The title reads the label, then the complete count, then the total in brackets; with 3
        // of 5 entries complete it ends in "3(5)".
        if (reportType==MIXEDREPORTTYPE) this.setTitle(language[386]+" "+getCompleteCount()+"("+getAllCount()+")");
        ((CommandTableModel)commandsTable.getModel()).setLanguage(language);
    }
    
    /**
     * reportType and data are assigned before initComponents on purpose: the model constructor
     * called there builds its headers from reportType, and customizeTableLook reads reportType to
     * choose the widths.
     */
    public CommandsReportDialog(int type, ArrayList<CommandReportEntry> data) {
        reportType = type;
        this.data = data;
        initComponents();
        // Same size as set in initComponents; pack has already run there, so this value only
        // matters to a later pack.
        this.setPreferredSize(new Dimension(1190,570));
        // Only mixed reports register the close listener, so only they clear MainWindow.crd when
        // closed.
        if (reportType==MIXEDREPORTTYPE)
            this.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        try {
                            // The block locks on the object held in MainWindow.crd. If that field
                            // is already null, entering synchronized throws NullPointerException,
                            // and the catch below still sets the field to null.
                            synchronized (MainWindow.crd) {
                               DBHelper.setRefreshCommandsToNull();
                            }
                            MainWindow.crd = null;
                        } catch (NullPointerException ee) {
                            MainWindow.crd = null;
                        }
                    }
            });
    }
    
    
    public int getAllCount() {
        return data.size();
    }

    /**
     * Counts entries that have an answer time or have used up their attempts. For entries with
     * (ansDate 0, attempts 1), (ansDate set, attempts 0) and (ansDate 0, attempts 3) the result is
     * 2.
     */
    public int getCompleteCount() {
        int c = 0;
        CommandReportEntry cre;
        for (int i=0; i<data.size(); i++) {
            cre = data.get(i);
            if (cre.ansDate!=0 || cre.attempts>maxRemAttempts) c++;
        }
        return c;
    }
    // </editor-fold>
    
    
    
    
    

    
    // <editor-fold defaultstate="collapsed">
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel16 = new javax.swing.JPanel();
        jScrollPane6 = new javax.swing.JScrollPane();
        // Anonymous JTable that paints every cell itself: grey text, alternating light grey and
        // white row backgrounds by row parity, and a tooltip holding the cell's text.
        commandsTable = new javax.swing.JTable(){
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                c.setForeground(new java.awt.Color(88, 99, 105));
                c.setBackground((row % 2 == 0 ? new java.awt.Color(231,233,234) : java.awt.Color.white));
                
                JComponent jc = (JComponent) c;
                // The tooltip lets a value cut off by the fixed column width still be read in
                // full; the cast to JComponent holds for the DefaultTableCellRenderer that
                // customizeTableLook installs on every column.
                jc.setToolTipText(getValueAt(row, column).toString());
                return jc;
            }
        };
        // The buttons take their labels from MainWindow.language at construction; setLanguage
        // relabels them later.
        commandsToExcelButton = new gui.GradientButton(MainWindow.language[81],null,new java.awt.Color(239, 239, 239),new java.awt.Color(202, 202, 202),true);
        commandsToXmlButton = new gui.GradientButton(MainWindow.language[135],null,new java.awt.Color(239, 239, 239),new java.awt.Color(202, 202, 202),true);

        // With DISPOSE_ON_CLOSE the window is disposed after the close listeners run, so the
        // mixed-report listener sees windowClosing first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setPreferredSize(new Dimension(1190, 570));
        this.setResizable(false);

        jPanel16.setBackground(new java.awt.Color(242, 245, 236));
        jPanel16.setPreferredSize(new java.awt.Dimension(700, 600));

        jScrollPane6.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 1, 1, 0, new java.awt.Color(160, 159, 159)));
        // No horizontal bar and a permanent vertical one: the fixed column widths are sized to fit
        // the remaining viewport width.
        jScrollPane6.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane6.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane6.setPreferredSize(new java.awt.Dimension(580, 402));

        // Custom scroll bar look, widened to 23 pixels while keeping its own preferred height.
        jScrollPane6.getVerticalScrollBar().setUI(new MyScrollBarUI());
        java.awt.Dimension scrollBarDim = new java.awt.Dimension(23, jScrollPane6.getVerticalScrollBar().getPreferredSize().height);
        jScrollPane6.getVerticalScrollBar().setPreferredSize(scrollBarDim);

        // Colored panel that fills the corner above the vertical scroll bar, next to the table
        // header.
        javax.swing.JPanel corner = new javax.swing.JPanel();
        corner.setBackground(new java.awt.Color(17, 79, 143));
        corner.setPreferredSize(new java.awt.Dimension(20, 20));
        corner.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 1, 0, 0,new java.awt.Color(129, 128, 128)));
        jScrollPane6.setCorner(JScrollPane.UPPER_RIGHT_CORNER,corner);

        commandsTable.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10)); // NOI18N
        commandsTable.setForeground(new java.awt.Color(88, 99, 105));
        
        // The model constructor already fires a structure change and queues customizeTableLook;
        // the direct call below styles the table now, before the queued call runs on the event
        // thread.
        tableModel = new CommandTableModel();
        commandsTable.setModel(tableModel);
        commandsTable.setRowSelectionAllowed(false);
        commandsTable.setShowHorizontalLines(false);
        customizeTableLook();
        
        jScrollPane6.setViewportView(commandsTable);

        commandsToExcelButton.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12)); // NOI18N
        commandsToExcelButton.setForeground(new java.awt.Color(70, 68, 68));
        commandsToExcelButton.setPreferredSize(new java.awt.Dimension(175, 23));
        commandsToExcelButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // Each button only forwards to its handler method below.
        commandsToExcelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                commandsToExcelButtonActionPerformed(evt);
            }
        });

        commandsToXmlButton.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12)); // NOI18N
        commandsToXmlButton.setForeground(new java.awt.Color(70, 68, 68));
        commandsToXmlButton.setPreferredSize(new java.awt.Dimension(175, 23));
        commandsToXmlButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        commandsToXmlButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                commandsToXmlButtonActionPerformed(evt);
            }
        });

        // The buttons sit 332 pixels in with a 137-pixel gap between them, under a table pane
        // fixed at 1160 by 450 pixels.
        javax.swing.GroupLayout jPanel16Layout = new javax.swing.GroupLayout(jPanel16);
        jPanel16.setLayout(jPanel16Layout);
        jPanel16Layout.setHorizontalGroup(
            jPanel16Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel16Layout.createSequentialGroup()
                .addGroup(jPanel16Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel16Layout.createSequentialGroup()
                        .addGap(332, 332, 332)
                        .addComponent(commandsToExcelButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(137, 137, 137)
                        .addComponent(commandsToXmlButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel16Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane6, javax.swing.GroupLayout.PREFERRED_SIZE, 1160, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(28, Short.MAX_VALUE))
        );
        jPanel16Layout.setVerticalGroup(
            jPanel16Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel16Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane6, javax.swing.GroupLayout.PREFERRED_SIZE, 450, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(25, 25, 25)
                .addGroup(jPanel16Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(commandsToExcelButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(commandsToXmlButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(84, Short.MAX_VALUE))
        );

        // The content pane holds the panel at a fixed width of 1200.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel16, javax.swing.GroupLayout.PREFERRED_SIZE, 1200, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel16, javax.swing.GroupLayout.DEFAULT_SIZE, 593, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Proposes a file named after the window title plus ".xls" in the chooser shared through
     * MainWindow. If the file exists and the user declines to overwrite, the handler calls itself
     * so the chooser opens again; cancelling the chooser ends the loop.
     */
    private void commandsToExcelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_commandsToExcelButtonActionPerformed
        MainWindow.saveConfFCh.setSelectedFile(new File(getTitle() + ".xls"));
        int returnVal = MainWindow.saveConfFCh.showDialog(this, MainWindow.language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfFCh.getSelectedFile();
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
                if (!res) {
                    commandsToExcelButtonActionPerformed(evt);
                    return;
                }
            }
            // The Excel writer reads rows and headers from tableModel, so the file matches what
            // the table shows; an I/O or write failure only shows the generic error message.
            WriteExcel comRep = new WriteExcel();
            comRep.setOutputFile(file.getAbsolutePath());
            try {
                comRep.writeCommandReport(tableModel);
            } catch (IOException | WriteException ex) {
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }//GEN-LAST:event_commandsToExcelButtonActionPerformed

    /**
     * Same choose-and-confirm flow as the Excel export, with ".xml" appended to the title and the
     * same recursion when overwriting is declined.
     */
    private void commandsToXmlButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_commandsToXmlButtonActionPerformed
        MainWindow.saveConfFCh.setSelectedFile(new File(getTitle() + ".xml"));
        int returnVal = MainWindow.saveConfFCh.showDialog(this, MainWindow.language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfFCh.getSelectedFile();
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
                if (!res) {
                    commandsToXmlButtonActionPerformed(evt);
                    return;
                }
            }
            // WriteXML is used only through static calls, so the output path is set on the class
            // before the write call. The writer also gets the report type and the raw entry list,
            // not just the model, and only FileNotFoundException is handled here.
            WriteXML.setOutputFile(file.getAbsolutePath());
            try {
                WriteXML.writeCommandsReport(reportType, tableModel, data);
            } catch (FileNotFoundException ex) {
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }//GEN-LAST:event_commandsToXmlButtonActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    public javax.swing.JTable commandsTable;
    private javax.swing.JButton commandsToExcelButton;
    private javax.swing.JButton commandsToXmlButton;
    private javax.swing.JPanel jPanel16;
    /**
     * This field is static, so every dialog's initComponents overwrites it and it holds the scroll
     * pane of the most recently built dialog.
     */
    public static javax.swing.JScrollPane jScrollPane6;
    // End of variables declaration//GEN-END:variables
// </editor-fold>

    private void customizeTableLook() {
        commandsTable.getTableHeader().setBackground(new java.awt.Color(160, 166, 170));
        commandsTable.getTableHeader().setForeground(java.awt.Color.WHITE);
        commandsTable.getTableHeader().setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12)); // NOI18N
        int[] columnWidths;
        // Each width set fits the table width. Mixed and GPIO add up to 1135 pixels, state and
        // settings to 1132, which leaves them inside the 1160-pixel pane once the 23-pixel scroll
        // bar is taken off.
        if (reportType==MIXEDREPORTTYPE) columnWidths =new int[]{104,183,120,120,223,140,245};
        else if (reportType == GPIOREPORTTYPE) columnWidths = new int[]{120, 260, 70, 317, 120, 248};
        else if (reportType == STATEREPORTTYPE)  columnWidths = new int[]{166,200,166,600};
        else  columnWidths = new int[]{170,280,210,170,302};
        
        // AUTO_RESIZE_OFF keeps the widths below as given instead of stretching columns to fill
        // the view.
        commandsTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // The width array must be no longer than the model's column count for this report type,
        // because getColumn fails for an index past the last column.
        for (int i = 0; i < columnWidths.length; i++) {
            commandsTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
            // Both the preferred and the current width are set so the width takes effect at once
            // rather than at the next layout pass.
            commandsTable.getColumnModel().getColumn(i).setWidth(columnWidths[i]);
        }
        commandsTable.getTableHeader().setResizingAllowed(false);
        commandsTable.getTableHeader().setReorderingAllowed(false);
        
        // One centered renderer is shared by all columns; the table's prepareRenderer then
        // overrides its colors and tooltip per cell.
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        for (int i = 0; i < commandsTable.getColumnModel().getColumnCount(); i++) {
            commandsTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }

        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
        for (int i = 0; i < commandsTable.getColumnModel().getColumnCount(); i++) {
            commandsTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }
        
        // setCellSelectionEnabled(true) allows both row and column selection, so a click selects a
        // single cell.
        commandsTable.setCellSelectionEnabled(true);
    }

    /**
     * Appends in place, so the caller's original list grows too, and then notifies the table.
     * Unlike updData, this does not refresh the mixed-report title counts.
     */
    public synchronized void addData(ArrayList<CommandReportEntry> data) {
        this.data.addAll(data);
        tableModel.dataChanged();
    }

    /**
     * Replaces the list reference, refreshes the mixed-report title with the new counts and
     * notifies the table. Both methods are synchronized on the dialog.
     */
    public synchronized void updData(ArrayList<CommandReportEntry> data) {
        this.data = data;
        if (reportType==MIXEDREPORTTYPE) this.setTitle(MainWindow.language[386]+" "+getCompleteCount()+"("+getAllCount()+")");
        tableModel.dataChanged();
    }
    
    // <editor-fold defaultstate="collapsed" desc="CommandTableModel">
     public class CommandTableModel extends AbstractTableModel implements GeneralTableModel {

        private String columnNames[];
        /**
         * Date-time format in the default locale; getDate uses it to format every timestamp.
         */
        private DateFormat dt = DateFormat.getDateTimeInstance();

        public CommandTableModel() {
            setLanguage(MainWindow.language);
        }

        /**
         * A data change keeps the columns, but the look is still reapplied later on the event
         * thread, as after a structure change.
         */
        public void dataChanged() {
            fireTableDataChanged();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    customizeTableLook();
                }
            });
        }
        
        /**
         * Returns the header array itself, not a copy, so callers see any later language change.
         */
        @Override
        public String[] getHeaders() {
            return columnNames;
        }


        /**
         * Builds the headers for the report type from fixed positions in the language array: 6 for
         * GPIO, 4 for state, 5 for settings and 7 for mixed, matching the width arrays in
         * customizeTableLook.
         */
        private void setLanguage(String[] language) {
            if (reportType == GPIOREPORTTYPE) {
                columnNames = new String[]{
                    language[355],
                    language[356],
                    language[370],
                    language[337],
                    language[358],
                    language[359]
                };
            } else if (reportType == STATEREPORTTYPE) {
                columnNames = new String[]{
                    language[355],
                    language[356],
                    language[358],
                    language[359]
                };
            } else if (reportType == SETTINGSREPORTTYPE) {
                columnNames = new String[]{
                    language[355],
                    language[356],
                    language[380],
                    language[358],
                    language[359]
                };
            } else if (reportType == MIXEDREPORTTYPE) {
                columnNames = new String[]{
                    language[22],
                    language[78],
                    language[383],
                    language[355],
                    language[356],
                    language[384],
                    language[359]
                };
            }
            
            // The structure change makes the table rebuild its columns with the new header count
            // and names, which discards the widths and renderers, so customizeTableLook is queued
            // to run after the rebuild.
            fireTableStructureChanged();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    customizeTableLook();
                }
            });
        }

        @Override
        public int getColumnCount() {
            // The column count follows the header array, so it changes whenever setLanguage
            // rebuilds it.
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            // Rows are read live from the outer list, so the count follows whichever list updData
            // last installed.
            return data.size();
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * Picks the cell text by report type, then by column; any type or column with no match,
         * including an unhandled state command, ends in the empty string at the bottom.
         */
        @Override
        public Object getValueAt(int row, int col) {
            CommandReportEntry entry = data.get(row);
            // GPIO columns: send time, command name, port, value, answer time and status.
            if (reportType == GPIOREPORTTYPE) {
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescr(entry.comId, entry.com);
                    case 2:
                        return getIOPart(entry);
                    case 3:
                        return getIOVal(entry, entry.ans);
                    case 4:
                        return getDate(entry.ansDate);
                    case 5:
                        // Status rules in order: an error flag shows the error text for code
                        // ans[0]; more than maxRemAttempts attempts shows language[382]; no answer
                        // yet shows nothing; an empty answer shows language[114]; any other answer
                        // shows nothing.
                        if (entry.error) {
                            return getErrorDescr(entry.ans[0]);
                        }
                        if (entry.attempts > maxRemAttempts) {
                            return MainWindow.language[382];
                        }
                        if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        }
                        if (entry.ans.length == 0) {
                            return MainWindow.language[114];
                        }
                        return "";
                }
            } else if (reportType == STATEREPORTTYPE) {
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescr(entry.comId, entry.com);
                    case 2:
                        return getDate(entry.ansDate);
                    case 3:
                        if (entry.error) {
                            return getErrorDescr(entry.ans[0]);
                        }
                        // Unlike the other types, used-up attempts are shown here only while no
                        // answer has arrived, so a late answer is still decoded.
                        if (entry.attempts > maxRemAttempts && (entry.ans == null || entry.ansDate == 0)) {
                            return MainWindow.language[382];
                        }
                        if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        }
                        // Decodes the answer by command. LBS and USSD answers are shown as text in
                        // the platform default charset.
                        switch (entry.comId) {
                            case Command.CSQID:
                                // Signal quality answers carry one signal byte, shown as a label with
                                // its raw value.
                                return GPRSReportEntry.getSignalLabel(entry.ans[0]) + " (" + entry.ans[0] + ")";
                            case Command.LBSID:
                                return new String(entry.ans);
                            case Command.TEMPID:
                                System.out.println(" TEMP: " + entry.ans[0]);
                                // The raw byte is read as unsigned and then offset by 100. For
                                // byte -106 (0x96 = 150), this gives 50.
                                return "" + ((entry.ans[0] & 0xff) - 100);
                            case Command.USSDID:
                                return new String(entry.ans);
                        }
                }
            } else if (reportType == SETTINGSREPORTTYPE) {
                // Settings columns: send time, command name, the value from the command text,
                // answer time and the answer.
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescr(entry.comId, entry.com);
                    case 2:
                        // The wait command carries no value in its text, so the cell is left
                        // empty.
                        if (entry.comId == Command.WAITID) {
                            return "";
                        }
                        String c;
                        try {
                            c = new String(entry.com, "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            c = new String(entry.com);
                        }
                        // Takes the text after the first '=' and drops the last character, so
                        // "a=12X" gives "12". With no '=', indexOf returns -1 and the whole text
                        // without its last character is returned.
                        return c.substring(c.indexOf("=") + 1, c.length() - 1);
                    case 3:
                        return getDate(entry.ansDate);
                    case 4:
                        if (entry.error) {
                            return getErrorDescr(entry.ans[0]);
                        }
                        if (entry.attempts > maxRemAttempts) {
                            return MainWindow.language[382];
                        }
                        if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        }
                        if (entry.ans.length == 0) {
                            return MainWindow.language[114];
                        }
                        // A non-empty answer to a settings command is shown as plain text.
                        return new String(entry.ans);
                }
            } else if (reportType == MIXEDREPORTTYPE) {
                // Mixed columns: IMEI, description, queue time, send time, command name,
                // parameters and result.
                switch (col) {
                    case 0:
                        return entry.imei;
                    case 1:
                        return entry.description;
                    case 2:{
                        return getDate(entry.queued);
                    }
                    case 3:{ 
                        if (entry.comDate == 0) return "";
                        else return getDate(entry.comDate);
                    }
                    case 4:
                        return getCommandDescr(entry.comId, entry.com);
                    case 5: {
                        System.out.println(entry.comId);
                        String c;
                        // Parameters come from the command text; ids without a case here show
                        // nothing.
                        switch (entry.comId) {
                            case Command.SETGPIOID:
                            case Command.SETDCDID:
                            case Command.SETDSRID:
                            case Command.SETCTSID:
                            case Command.SETRIID: {
                                // The set commands show the port and the value, both parsed
                                // from the command text.
                                return MainWindow.language[370] + " " + getIOPart(entry) + ", " + MainWindow.language[385] + " " + getIOVal(entry, entry.ans);
                            }
                            // Port queries send no parameters, so the column is empty.
                            case Command.GETGPIOID:
                            case Command.GETCOMID:
                                return "";
                            case Command.IPRID: {
                                try {
                                c = new String(entry.com, "UTF-8");
                                } catch (UnsupportedEncodingException ex) {
                                    c = new String(entry.com);
                                }
                                // Keeps the text after "ipr" up to the last character and turns
                                // each '=' into ", ", so a text ending in "ipr10=20X" gives the
                                // language[36] label followed by "10, 20".
                                return MainWindow.language[36] + c.substring(c.indexOf("ipr") + 3, c.length() - 1).replace("=", ", ");
                            }
                            case Command.SIMID: {
                                try {
                                c = new String(entry.com, "UTF-8");
                                } catch (UnsupportedEncodingException ex) {
                                    c = new String(entry.com);
                                }
                                // Same rule as the settings value column: text after the first
                                // '=', without the last character.
                                return c.substring(c.indexOf("=") + 1, c.length() - 1);
                            }
                            case Command.DELCOUNTERID: {
                                // Counter deletion shows only the port, parsed by getIOPart from
                                // the "del c" text.
                                return MainWindow.language[370] + " " + getIOPart(entry);
                            }
                            // The exact text "ussd_sms" is shown as "SMS"; any other text loses
                            // its first seven characters, so "abcdefg*100#" shows "*100#". The
                            // text must therefore hold at least seven characters.
                            case Command.USSDID: {
                                String ussd = new String(entry.com);
                                if ("ussd_sms".equals(ussd)) {
                                    return "SMS";
                                } else {
                                    ussd = ussd.substring(7);
                                }
                                return ussd;
                            }
                        }
                        return "";
                    }
                    // The result column uses the same order as the GPIO status, first error, then
                    // used-up attempts, then no answer. After that it decodes signal and
                    // temperature answers and port queries, then shows the success text for an
                    // empty answer or the answer as plain text.
                    case 6:
                        if (entry.error) {
                            return getErrorDescr(entry.ans[0]);
                        }
                        if (entry.attempts > maxRemAttempts) {
                            return MainWindow.language[382];
                        }
                        if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        }
                        if (entry.comId == Command.CSQID) {
                            return GPRSReportEntry.getSignalLabel(entry.ans[0]) + " (" + entry.ans[0] + ")";
                        }
                        if (entry.comId == Command.TEMPID) {
                            System.out.println(" TEMP: " + Arrays.toString(entry.ans));
                            return "" + ((entry.ans[0] & 0xff) - 100);
                        }
                        // Port query answers are decoded into per-port text by getIOVal, the same
                        // routine the GPIO report uses for its value column.
                        if (entry.comId == Command.GETGPIOID || entry.comId == Command.GETCOMID) {
                            System.out.println("GPIO: " + Arrays.toString(entry.ans));
                            return getIOVal(entry, entry.ans);
                        }
                        if (entry.ans.length == 0) {
                            return MainWindow.language[114];
                        }
                        return new String(entry.ans);
                }
            }
            return "";
        }

        /**
         * Zero marks an event that has not happened yet, such as an answer still pending, and is
         * shown as an empty cell.
         */
        private String getDate(long l) {
            if (l == 0) return "";
            return dt.format(new Date(l));
        }

        /**
         * Gives the value part of a port command: set commands read it from the command text,
         * queries and change reports from the answer bytes.
         */
        private String getIOVal(CommandReportEntry entry, byte[] ans) {
            int ind;
            String state;
            // The port queries read their values from the answer, which is missing or
            // empty until the device has answered.
            if (entry.comId >= Command.GETGPIOID && entry.comId <= Command.COMCHANGEID && (ans == null || ans.length == 0)) {
                return "";
            }
            switch (entry.comId) {
                case Command.SETGPIOID:
                case Command.SETDCDID:
                case Command.SETDSRID:
                case Command.SETCTSID:
                case Command.SETRIID: {
                    String c;
                    try {
                        c = new String(entry.com, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        c = new String(entry.com);
                    }
                    // Only the single character after the first '=' is returned, so the text "x=1"
                    // gives "1", and a longer value is cut to its first character.
                    return c.substring(c.indexOf("=") + 1, c.indexOf("=") + 2);
                }
                // Each port is described by a flag byte. Bit 7 marks the port as reported, bit 6
                // selects output or input, and bits 2 to 4 give the mode, which decides how many
                // value bytes follow. The port number rises for every flag byte, reported or not,
                // so the numbering stays in place.
                case Command.GETGPIOID:
                    ind = 0;
                    state = "";
                    int gnum = 1;
                    while (ind < ans.length) {
                        // The shifts work on the sign-extended byte, but each result is masked, so
                        // only the intended bit counts.
                        if (((ans[ind] >> 7) & 1) == 1) {
                            state += gnum + "(" + (((ans[ind] >> 6) & 1) == 1 ? "O" : "I") + "): ";
                            // bits 2-4 select how the value is encoded
                            if (((ans[ind] >> 2) & 7) == 0) {
                                // Mode 0 carries a digital value in bit 1. The byte 0xC2 gives
                                // "1(O): 1. ", and the final trim turns it into "1(O): 1.".
                                state += ((ans[ind] >> 1) & 1) + ". ";
                            } else if (((ans[ind] >> 2) & 7) == 1) {
                                // Mode 1 reads the next two bytes as an unsigned big-endian
                                // number: the bytes 0x84 0x01 0x2C give "1(I): 300" plus the
                                // language[371] unit, and ind moves past both value bytes.
                                buf.put(ans, ind + 1, 2);
                                buf.flip();
                                state += (buf.getShort() & 0xffff) + " " + MainWindow.language[371] + ". ";
                                ind += 2;
                                buf.clear();
                            } else if (((ans[ind] >> 2) & 7) == 2) {
                                buf.put(ans, ind + 1, 2);
                                buf.flip();
                                state += (buf.getShort() & 65535) + " " + MainWindow.language[372] + ". ";
                                ind += 2;
                                buf.clear();
                            } else if (((ans[ind] >> 2) & 7) == 3) {
                                // Mode 3 is only decoded when the protocol version string compares
                                // above "1.0"; the comparison is by characters, not by number.
                                // Otherwise the whole result is cleared and the loop stops.
                                if (entry.protVer.compareTo("1.0") <= 0) {
                                    state = "";
                                    break;
                                }
                                buf.put(ans, ind + 1, 4);
                                buf.flip();
                                // The four bytes are read as a signed int and masked into a long,
                                // so they show as an unsigned 32-bit value.
                                state += (buf.getInt()&0xffffffffL) + " " + MainWindow.language[398] + " ";
                                ind += 4;
                                buf.clear();
                            } else {
                                // Any other mode clears everything decoded so far and stops the
                                // loop, so the cell is empty.
                                state = "";
                                break;
                            }
                        }
                        ind++;
                        gnum++;
                    }
                    // Each part ends with a space, so removing the last character trims only that
                    // trailing space.
                    if (!state.isEmpty()) {
                        state = state.substring(0, state.length() - 1);
                    }
                    return state;
                // One byte per serial port, with bits 5 down to 0 giving DCD, DTR, DSR, RTS, CTS
                // and RI. The byte 0x21 gives "1: DCD=1, DTR=0, DSR=0, RTS=0, CTS=0, RI=1". Ports
                // are separated by "\r", and the last one is trimmed.
                case Command.GETCOMID:
                    ind = 0;
                    state = "";
                    int cnum = 1;
                    while (ind < ans.length) {
                        state += cnum + ": DCD=" + ((ans[ind] >> 5) & 1) + ", DTR=" + ((ans[ind] >> 4) & 1) + ", DSR=" + ((ans[ind] >> 3) & 1) + ", RTS=" + ((ans[ind] >> 2) & 1) + ", CTS=" + ((ans[ind] >> 1) & 1) + ", RI=" + (ans[ind] & 1) + "\r";
                        ind++;
                        cnum++;
                    }
                    if (!state.isEmpty()) {
                        state = state.substring(0, state.length() - 1);
                    }
                    return state;
                case Command.GPIOCHANGEID:
                    // Change reports carry the port in byte 0 and the value in byte 1, which is
                    // printed as a signed byte.
                    return "" + ans[1];
                case Command.ADCPERIODVOLTID:
                case Command.ADCPERIODCURID:
                case Command.ADCCHANGEVOLTID:
                case Command.ADCCHANGECURID:
                    // ADC reports carry an unsigned big-endian value in bytes 1 and 2; the bytes
                    // 0x00 and 0xEB give 235.
                    buf.put(ans, 1, 2);
                    buf.flip();
                    state = "" + (buf.getShort() & 0xffff);
                    buf.clear();
                    if (entry.comId == Command.ADCPERIODVOLTID || entry.comId == Command.ADCCHANGEVOLTID) {
                        // Voltage values are shown whole with the language[371] unit; current
                        // values get a decimal point and the language[372] unit.
                        state = state + " " + MainWindow.language[371];
                    } else {
                        // Current readings report tenths. A decimal point goes before the last
                        // digit, so 235 becomes "23.5" and 5 is padded to "0.5".
                        if (state.length() == 1) {
                            state = "0" + state;
                        }
                        state = state.substring(0, state.length() - 1) + "." + state.substring(state.length() - 1) + " " + MainWindow.language[372];
                    }
                    return state;
                case Command.COMCHANGEID:
                    return "" + ans[1];
                case Command.DELCOUNTERID:
                    // After a counter deletion the value shown is always "0".
                    return "0";
            }
            return "";
        }

        /**
         * Gives the port for a port command, parsed from the command text for set and delete
         * commands, or taken from answer byte 0 for change reports.
         */
        private String getIOPart(CommandReportEntry entry) {
            String c;
            // The change tables name their port in the answer, once there is one.
            if (entry.comId >= Command.GPIOCHANGEID && entry.comId <= Command.COMCHANGEID && (entry.ans == null || entry.ans.length == 0)) {
                return "";
            }
            switch (entry.comId) {
                case Command.SETGPIOID:
                    try {
                        c = new String(entry.com, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        c = new String(entry.com);
                    }
                    // The GPIO set command has a 3-character prefix before the port name; the
                    // other set commands have a 1-character prefix.
                    return c.substring(3, c.indexOf("="));
                case Command.SETDCDID:
                case Command.SETDSRID:
                case Command.SETCTSID:
                case Command.SETRIID:
                    try {
                        c = new String(entry.com, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        c = new String(entry.com);
                    }
                    // Returns the text between the first character and the first '=', so "X12=1"
                    // gives "12".
                    return c.substring(1, c.indexOf("="));
                case Command.GETGPIOID:
                    return "";
                case Command.GETCOMID:
                    return "";
                case Command.GPIOCHANGEID:
                    // The port number is answer byte 0, printed as a signed byte.
                    return "" + entry.ans[0];
                case Command.ADCPERIODVOLTID:
                    return "" + entry.ans[0];
                case Command.ADCPERIODCURID:
                    return "" + entry.ans[0];
                case Command.ADCCHANGEVOLTID:
                    return "" + entry.ans[0];
                case Command.ADCCHANGECURID:
                    return "" + entry.ans[0];
                case Command.COMCHANGEID:
                    return "" + entry.ans[0];
                case Command.DELCOUNTERID: {
                    try {
                        c = new String(entry.com, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        c = new String(entry.com);
                    }
                    // Returns the one character after the first "del c", so a text ending in "del
                    // c3" gives "3".
                    return c.substring(c.indexOf("del c") + 5, c.indexOf("del c") + 6);
                }
            }
            return "";
        }

        /**
         * Codes 1 to 3 have their own text, and any other code, including 0, falls back to
         * language[376]. Callers pass a signed byte, so answer bytes from 0x80 upward arrive
         * negative and also fall back.
         */
        private String getErrorDescr(int code) {
            switch (code) {
                case 1:
                    return MainWindow.language[373];
                case 2:
                    return MainWindow.language[374];
                case 3:
                    return MainWindow.language[375];
                default:
                    return MainWindow.language[376];
            }
        }

        /**
         * Maps command ids to display names. USSD has a fixed literal, and an unknown id shows the
         * raw command bytes as text in the platform default charset.
         */
        private String getCommandDescr(int comId, byte[] com) {
            switch (comId) {
                case Command.SETGPIOID:
                    return MainWindow.language[360];
                case Command.SETDCDID:
                case Command.SETDSRID:
                case Command.SETCTSID:
                case Command.SETRIID:
                    return MainWindow.language[361];
                case Command.GETGPIOID:
                    return MainWindow.language[362];
                case Command.GETCOMID:
                    return MainWindow.language[363];
                case Command.GPIOCHANGEID:
                    return MainWindow.language[364];
                case Command.ADCPERIODVOLTID:
                    return MainWindow.language[365];
                case Command.ADCPERIODCURID:
                    return MainWindow.language[366];
                case Command.ADCCHANGEVOLTID:
                    return MainWindow.language[367];
                case Command.ADCCHANGECURID:
                    return MainWindow.language[368];
                case Command.COMCHANGEID:
                    return MainWindow.language[369];
                case Command.CSQID:
                    return MainWindow.language[344];
                case Command.LBSID:
                    return MainWindow.language[377];
                case Command.TEMPID:
                    return MainWindow.language[378];
                case Command.IPRID:
                    return MainWindow.language[332];
                case Command.SIMID:
                    return MainWindow.language[333];
                case Command.WAITID:
                    return MainWindow.language[394];
                case Command.DELCOUNTERID:
                    return MainWindow.language[397];
                case Command.USSDID:
                    return "USSD";
                default: {
                    return new String(com);
                }
            }
        }

        /**
         * Takes the class from the value in row 0, so it relies on the list holding at least one
         * entry whenever the table asks.
         */
        @Override
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }
    }
    // </editor-fold>
}
