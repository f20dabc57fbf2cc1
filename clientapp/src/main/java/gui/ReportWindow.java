/*
 * Shows a report as a styled Swing table in a window that cannot be resized, and exports the
 * report to Excel or XML files. The constructor stores the report data and totals, then
 * initComponents builds the widgets and an inner AllConnectionsTableModel that reads those stored
 * fields, so they must be set first. The model serves one row per report entry plus a final totals
 * row, and each structure change it fires re-applies customizeTableLook later on the event thread.
 * Both export buttons share MainWindow's file chooser, ask before overwriting, and report write
 * failures through MainWindow.showError.
 */
package gui;

import clientapp.GPRSTableModel;
import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import jxl.write.WriteException;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import reports.AllConnectionsReportEntry;
import reports.GeneralTableModel;
import reports.WriteExcel;
import reports.WriteXML;

import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import gui.GradientButton;
import gui.MyScrollBarUI;
import gui.RoundBorder;

public class ReportWindow extends javax.swing.JFrame {

    /**
     * ALLCONNECTIONSTYPE
     * Equals to 0
     */
    public static final int ALLCONNECTIONSTYPE = 0;
    /**
     * Report kind; ALLCONNECTIONSTYPE is the only kind handled by the constructor layout, the
     * model's column names, the column widths and the Excel export.
     */
    private int type;
    /**
     * Raw report entries, shared by reference with the table model and passed unchanged to the XML
     * export; the model reads them as AllConnectionsReportEntry.
     */
    private ArrayList data;
    /**
     * Totals for the model's last row and the XML export; allTime is formatted through
     * GPRSTableModel.formatTimeLength, while allTraffic is shown as a raw number.
     */
    private long allTime;
    private long allTraffic;

    /**
     * Creates new form ReportWindow
     * @param type Type of report
     * @param data Arraylist with report data
     * @param allTime Total time of all connections
     * @param allTraffic Total traffic of all connections
     */
    public ReportWindow(int type, ArrayList data, long allTime, long allTraffic) {
        // These assignments must come before initComponents, which builds a model from data,
        // allTime and allTraffic; with data still null, getRowCount would throw once the table
        // reads its rows.
        this.type = type;
        this.allTime = allTime;
        this.data = data;
        this.allTraffic = allTraffic;

        initComponents();

        // For the all-connections report, a second model replaces the one initComponents
        // installed, the export buttons move to y=520, and the traffic note under the table
        // becomes visible.
        if (type == ReportWindow.ALLCONNECTIONSTYPE) {
            jScrollPane6.setSize(642, 450);
            gprsTable.setModel(new AllConnectionsTableModel(data, allTime, allTraffic));
            gprsToExcelButton.setBounds(70, 520, gprsToExcelButton.getWidth(), gprsToExcelButton.getHeight());
            gprsToXmlButton.setBounds(360, 520, gprsToXmlButton.getWidth(), gprsToXmlButton.getHeight());
            trafficWarning.setVisible(true);
            setPreferredSize(new Dimension(662, 600));
        }

        // The window takes its preferred size: 662x600 for the all-connections report, otherwise
        // the size derived from the 1130x620 content panel plus the frame decorations.
        setSize(getPreferredSize());
        setIconImage(MainWindow.logo);
    }

    /**
     * Customize table sizes and appearance
     */
    private void customizeTableLook() {
        //head color
        gprsTable.getTableHeader().setBackground(new Color(160, 166, 170));
        gprsTable.getTableHeader().setForeground(Color.WHITE);
        gprsTable.getTableHeader().setFont(new Font("Arial", Font.PLAIN, 12));
        //columns width
        if (type == ReportWindow.ALLCONNECTIONSTYPE) {
            // Only four widths for five columns; the fifth keeps its default width. All columns
            // are fitted to the view in these proportions, so the traffic column stays visible.
            int[] columnWidths = new int[]{151, 140, 181, 140};
            gprsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            for (int i = 0; i < columnWidths.length; i++) {
                gprsTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
            }
        }
        gprsTable.getTableHeader().setResizingAllowed(false);
        gprsTable.getTableHeader().setReorderingAllowed(false);
        //cells of all columns in the central alignment
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        // One renderer instance is shared by every column; the prepareRenderer override in
        // initComponents then sets the colours per cell.
        for (int i = 0; i < gprsTable.getColumnModel().getColumnCount(); i++) {
            gprsTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }
        //headers in bold Arial
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new Font("Arial", Font.BOLD, 12));
        for (int i = 0; i < gprsTable.getColumnModel().getColumnCount(); i++) {
            gprsTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }

        //row selection is disabled
        gprsTable.setRowSelectionAllowed(false);
    }

    /**
     * Initialize components
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jScrollPane6 = new JScrollPane();
        // Runs after whichever renderer configured the cell, so every cell gets the same text
        // colour and striped background regardless of its renderer.
        gprsTable = new JTable() {
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                c.setForeground(new java.awt.Color(88, 99, 105));
                // Stripes follow the view row index: row 0 is grey, row 1 white, and the totals
                // row takes the colour its index gives.
                c.setBackground((row % 2 == 0) ? new java.awt.Color(231, 233, 234) : Color.white);
                return c;
            }
        };

        // Captions and label text are looked up in MainWindow.language by index, so they follow
        // the loaded language table.
        gprsToExcelButton = new GradientButton(MainWindow.language[81], null, new java.awt.Color(239, 239, 239), new java.awt.Color(202, 202, 202), true);

        gprsToXmlButton = new GradientButton(MainWindow.language[135], null, new java.awt.Color(239, 239, 239), new java.awt.Color(202, 202, 202), true);

        trafficWarning = new JLabel();

        // Closing disposes only this window, and the fixed frame size keeps the absolute pixel
        // layout intact.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new AbsoluteLayout());

        jScrollPane6.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, new java.awt.Color(160, 159, 159)));
        // No horizontal bar is needed because the columns are auto-resized to the viewport; the
        // vertical bar is always shown, so the viewport width and the column widths do not change
        // as rows are added.
        jScrollPane6.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane6.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane6.setPreferredSize(new Dimension(580, 402));
        jScrollPane6.getVerticalScrollBar().setUI(new MyScrollBarUI());
        // Widens the custom vertical scroll bar to 23 pixels while keeping its default preferred
        // height.
        Dimension scrollBarDim = new Dimension(23, jScrollPane6.getVerticalScrollBar().getPreferredSize().height);
        jScrollPane6.getVerticalScrollBar().setPreferredSize(scrollBarDim);
        // Coloured panel that fills the corner above the vertical scroll bar, next to the table
        // header.
        JPanel corner = new JPanel();
        corner.setBackground(new java.awt.Color(17, 79, 143));
        corner.setPreferredSize(new Dimension(20, 20));
        corner.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new Color(129, 128, 128)));
        jScrollPane6.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, corner);

        gprsTable.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
        gprsTable.setForeground(new java.awt.Color(88, 99, 105));
        // The model constructor reads type and the table data, both already stored by the window
        // constructor, and queues customizeTableLook to run later on the event thread.
        gprsTable.setModel(new AllConnectionsTableModel(data, allTime, allTraffic));
        gprsTable.setShowHorizontalLines(false);
        // Also applied at once, because the queued call runs only after the current event has
        // finished.
        customizeTableLook();
        jScrollPane6.setViewportView(gprsTable);

        jPanel1.add(jScrollPane6, new AbsoluteConstraints(10, 11, 636, 450));

        gprsToExcelButton.setFont(new Font("Arial", Font.BOLD, 12));
        gprsToExcelButton.setForeground(new java.awt.Color(70, 68, 68));
        gprsToExcelButton.setPreferredSize(new Dimension(175, 23));
        gprsToExcelButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        gprsToExcelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                gprsToExcelButtonActionPerformed(evt);
            }
        });
        // A width and height of -1 make AbsoluteLayout use the preferred 175x23 set above.
        jPanel1.add(gprsToExcelButton, new AbsoluteConstraints(63, 521, -1, -1));

        gprsToXmlButton.setFont(new Font("Arial", Font.BOLD, 12));
        gprsToXmlButton.setForeground(new java.awt.Color(70, 68, 68));
        gprsToXmlButton.setPreferredSize(new Dimension(175, 23));
        gprsToXmlButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        gprsToXmlButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                gprsToXmlButtonActionPerformed(evt);
            }
        });
        jPanel1.add(gprsToXmlButton, new AbsoluteConstraints(361, 521, -1, -1));

        trafficWarning.setFont(new Font("Arial", Font.PLAIN, 13));
        trafficWarning.setForeground(new java.awt.Color(88, 99, 105));
        trafficWarning.setText(MainWindow.language[392]);
        trafficWarning.setVisible(false);
        trafficWarning.setVerticalAlignment(JLabel.TOP);

        // Hidden by default; only the all-connections branch of the constructor makes it visible.
        jPanel1.add(trafficWarning, new AbsoluteConstraints(10, 472, 640, 38));

        getContentPane().add(jPanel1, new AbsoluteConstraints(0, 0, 1130, 620));

        // pack sizes the frame from the content panel; the constructor then replaces that size
        // with setSize.
        pack();
    }

    /**
     * Action helper for Excel export
     */
    private void gprsToExcelButtonActionPerformed(ActionEvent evt) {

        // Proposes a file named after the window title with an .xls extension, in the chooser
        // shared through MainWindow.
        MainWindow.saveConfFCh.setSelectedFile(new File(getTitle() + ".xls"));

        int returnVal = MainWindow.saveConfFCh.showDialog(this, MainWindow.language[90]);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfFCh.getSelectedFile();
            // An existing file needs confirmation. Declining re-enters this handler to reopen the
            // chooser and then returns, so the outer call never writes; each refusal adds one
            // nested call.
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
                if (!res) {//user doesn't want to replace file
                    gprsToExcelButtonActionPerformed(evt);
                    return;
                }
            }

            // Exports the table's current model, cast to GeneralTableModel, which
            // AllConnectionsTableModel implements.
            WriteExcel comRep = new WriteExcel();
            comRep.setOutputFile(file.getAbsolutePath());
            try {
                // For any other report type a file is chosen but no write method is called.
                if (type == ReportWindow.ALLCONNECTIONSTYPE) {
                    comRep.writeCommandReport((GeneralTableModel) gprsTable.getModel());
                }

            } catch (IOException | WriteException ex) {
                // Both exception types show the same error message pair; a cancelled chooser does
                // nothing.
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }

    /**
     * Action helper for XML export
     */
    private void gprsToXmlButtonActionPerformed(ActionEvent evt) {

        // Same choose-and-confirm flow as the Excel export, with an .xml name.
        MainWindow.saveConfFCh.setSelectedFile(new File(getTitle() + ".xml"));

        int returnVal = MainWindow.saveConfFCh.showDialog(this, MainWindow.language[90]);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfFCh.getSelectedFile();
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
                if (!res) {//user doesn't want to replace file
                    gprsToXmlButtonActionPerformed(evt);
                    return;
                }
            }

            // WriteXML is used through static calls, first the output path and then the write.
            // Unlike the Excel export, this writes the raw data list and totals rather than the
            // table model, and it does not check type.
            WriteXML.setOutputFile(file.getAbsolutePath());
            try {
                WriteXML.writeAllConnectionsReport(data, allTime, allTraffic);
            } catch (FileNotFoundException ex) {
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }

    /**
     * An inner, non-static class, so it reads the enclosing window's type and calls its
     * customizeTableLook. Rows are the report entries followed by one totals row.
     */
    public class AllConnectionsTableModel extends AbstractTableModel implements GeneralTableModel {

        private String[] columnNames;
        /**
         * Held by reference; changes to the list appear only after dataChanged or another table
         * event.
         */
        private ArrayList<AllConnectionsReportEntry> data;
        private long allTime;
        private long allTraffic;

        public AllConnectionsTableModel(ArrayList<AllConnectionsReportEntry> data, long allTime, long allTraffic) {
            this.data = data;
            this.allTime = allTime;
            this.allTraffic = allTraffic;

            // Runs before the model is attached to any table, so the structure event reaches no
            // listener; the customizeTableLook it queues restyles the columns after setModel
            // rebuilds them, which the second model set by the window constructor relies on.
            setLanguage(MainWindow.language);
        }

        /**
         * Refreshes the table after the shared list changes, then restyles it on the event thread
         * once the current event ends.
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
         * Returns the header array itself, not a copy, so changing it changes the table's column
         * names.
         */
        @Override
        public String[] getHeaders() {
            return columnNames;
        }

        private void setLanguage(String[] language) {
            // Five headers for the all-connections report, matching columns 0-4 in getValueAt; for
            // other types columnNames stays unset.
            if (type == ReportWindow.ALLCONNECTIONSTYPE) {
                columnNames = new String[]{language[22], language[78], language[389], language[390], language[391]};
            }
            // By default JTable recreates its columns on a structure change, which drops custom
            // renderers and widths; that is why customizeTableLook is queued again.
            fireTableStructureChanged();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    customizeTableLook();
                }
            });
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            // One extra row holds the totals: with three entries there are four rows, and row 3 is
            // the totals row.
            return data.size() + 1;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Totals row: the label in column 0, the total duration formatted like the entry
            // durations in column 3, the raw total traffic in column 4, and empty strings in
            // columns 1 and 2.
            if (row == data.size()) {
                switch (col) {
                    case 0:
                        return MainWindow.language[388];
                    case 3:
                        return GPRSTableModel.formatTimeLength(allTime);
                    case 4:
                        return allTraffic;
                    default:
                        return "";
                }
            }

            // Regular rows map entry fields to columns in order: imei, description, count,
            // formatted duration, traffic.
            AllConnectionsReportEntry entry = data.get(row);
            switch (col) {
                case 0:
                    return entry.imei;
                case 1:
                    return entry.description;
                case 2:
                    return entry.count;
                case 3:
                    return GPRSTableModel.formatTimeLength(entry.duration);
                case 4:
                    return entry.traffic;
                default:
                    return "";
            }
        }

        /**
         * Column types come from row 0. With entries that is the first entry; with an empty list
         * it is the totals row, so columns 1 and 2 report String and column 4 reports Long.
         */
        @Override
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }
    }

    // Variables declaration; each window has its own table
    public JTable gprsTable;

    public JScrollPane jScrollPane6;

    private JButton gprsToExcelButton;

    private JButton gprsToXmlButton;

    private JLabel trafficWarning;

    private JPanel jPanel1;

}
