/*
 * Shows a dialog that lists virtual COM port pairs, lets the user delete a pair that is not in
 * use, and lets the user create a new pair from two port numbers. The caller hands over the pair
 * list through setComs and a suggested free pair through setFreeComs. setComs keeps the same list
 * object, so later creates and deletes change it in place. Create checks both numbers against a
 * range, against each other, against ports the serial library reports, against existing pairs and
 * against the configuration frame's port names, and only then calls Com0Com.install; delete calls
 * Com0Com.remove. After either succeeds, the list model is rebuilt and a fresh free pair is
 * requested, while a custom selection model and renderer keep rows flagged used greyed out and
 * unselectable.
 */
package gui;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.Com0Com;

/**
 * COM pairs dialog
 */
public class ComDialog extends JDialog {
    
    /**
     * Localized strings looked up by fixed index, for example language[98] for the title and
     * language[99] for the create button.
     */
    private String[] language;
    /**
     * Pairs shown in the list; the list model, selection model, renderer and button handlers all
     * index into it by row, so it must be set through setComs before rows are rendered or
     * selected.
     */
    private ArrayList<ComPair> coms;
    
    /**
     * language is stored before initComponents runs because every label and button text is read
     * from it there.
     */
    public ComDialog(java.awt.Frame parent, boolean modal, String[] language) {
        super(parent, modal);
        this.language = language;
        initComponents();
    }
    
    public void setComs( ArrayList<ComPair> coms ) {
        this.coms = coms;
        // A new model is installed on each call so the list repaints. Rows are built lazily from
        // the live list; a pair (3, 4) shows as "COM3 (COM4)".
        comList.setModel(new AbstractListModel() {
            public int getSize() { return coms.size(); }
            public Object getElementAt(int i) { return "COM" + coms.get(i).com0 + " (COM" + coms.get(i).com1 + ")"; }
        });
    }
    
    /**
     * A null array means no free pair is available, so the fields are cleared and creation is
     * disabled. Otherwise the first two entries prefill the fields, for example {5, 6} gives "5"
     * and "6".
     */
    public void setFreeComs( int[] nums ) {
        if (nums != null) {
            com0Field.setText(String.valueOf(nums[0]));
            com1Field.setText(String.valueOf(nums[1]));
            com0Field.setEnabled(true);
            com1Field.setEnabled(true);
            createBut.setEnabled(true);
        } else {
            com0Field.setText("");
            com1Field.setText("");
            com0Field.setEnabled(false);
            com1Field.setEnabled(false);
            createBut.setEnabled(false);
        }
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jSeparator1 = new JSeparator();
        existLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        comList = new JList();
        delBut = new GradientButton(language[34], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        createLabel = new JLabel();
        jLabel3 = new JLabel();
        com0Field = new JTextField();
        jLabel4 = new JLabel();
        com1Field = new JTextField();
        createBut = new GradientButton(language[99], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        okBut = new GradientButton(language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(language[98]);
        setPreferredSize(new java.awt.Dimension(380, 455));
        setResizable(false);
        // Fires each time the dialog becomes visible, resetting field markers and the delete
        // button state.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        
        // Main panel
        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        
        jSeparator1.setPreferredSize(new java.awt.Dimension(200, 10));
        jPanel1.add(jSeparator1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 270, 334, -1));
        
        existLabel.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        existLabel.setForeground(new java.awt.Color(88, 99, 105));
        existLabel.setText(language[101]);
        jPanel1.add(existLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 310, -1));
        
        comList.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 13));
        comList.setForeground(new java.awt.Color(88, 99, 105));
        // Empty placeholder model so the list can be built before setComs supplies real rows.
        comList.setModel(new AbstractListModel() {
            String[] strings = new String[0];
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        comList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // This second call replaces the single-selection mode set just before; the custom
        // selection model installed next decides what a click really selects, one pair at a time,
        // as the delete button removes one.
        comList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        comList.setSelectionModel(new DisabledItemSelectionModel());
        // JList forwards the mode to whichever selection model is current, so the mode is set
        // again here on the custom model just installed.
        comList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The custom renderer draws used pairs greyed out and paints its own selection colors.
        comList.setCellRenderer(new DisabledItemListCellRenderer());
        comList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                comListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(comList);
        jScrollPane1.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), 
                javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jScrollPane1.getVerticalScrollBar().setUI(new MyScrollBarUI());
        // Widens the custom scroll bar to 23 pixels and keeps its default height.
        Dimension scrollBarDim = new Dimension(23, jScrollPane1.getVerticalScrollBar().getPreferredSize().height);
        jScrollPane1.getVerticalScrollBar().setPreferredSize(scrollBarDim);
        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(87, 50, 200, 150));
        
        delBut.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        delBut.setForeground(new java.awt.Color(88, 99, 105));
        delBut.setText(language[34]);
        delBut.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), 
                javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        delBut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                delButActionPerformed(evt);
            }
        });
        jPanel1.add(delBut, new org.netbeans.lib.awtextra.AbsoluteConstraints(127, 220, 120, 23));
        
        createLabel.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        createLabel.setForeground(new java.awt.Color(88, 99, 105));
        createLabel.setText(language[100]);
        jPanel1.add(createLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 290, 330, -1));
        
        jLabel3.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        jLabel3.setForeground(new java.awt.Color(88, 99, 105));
        jLabel3.setText("COM");
        jPanel1.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 325, -1, -1));
        
        com0Field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 13));
        com0Field.setForeground(new java.awt.Color(88, 99, 105));
        com0Field.setText("");
        com0Field.setPreferredSize(new java.awt.Dimension(83, 23));
        com0Field.setUI(new RoundFieldUI());
        com0Field.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), 
                javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(com0Field, new org.netbeans.lib.awtextra.AbsoluteConstraints(55, 320, 35, -1));
        
        jLabel4.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        jLabel4.setForeground(new java.awt.Color(88, 99, 105));
        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText("COM");
        jPanel1.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(105, 325, 40, -1));
        
        com1Field.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 13));
        com1Field.setForeground(new java.awt.Color(88, 99, 105));
        com1Field.setText("");
        com1Field.setPreferredSize(new java.awt.Dimension(83, 23));
        com1Field.setUI(new RoundFieldUI());
        com1Field.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), 
                javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(com1Field, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 320, 35, -1));
        
        createBut.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        createBut.setForeground(new java.awt.Color(88, 99, 105));
        createBut.setText(language[99]);
        createBut.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), 
                javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        createBut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createButActionPerformed(evt);
            }
        });
        jPanel1.add(createBut, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 320, 100, 23));
        
        okBut.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        okBut.setForeground(new java.awt.Color(88, 99, 105));
        okBut.setText(language[5]);
        okBut.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), 
                javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okBut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButActionPerformed(evt);
            }
        });
        jPanel1.add(okBut, new org.netbeans.lib.awtextra.AbsoluteConstraints(127, 375, 120, 23));
        
        jLabel1.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        jLabel1.setForeground(new java.awt.Color(88, 99, 105));
        jLabel1.setText("(");
        jPanel1.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 324, -1, -1));
        
        jLabel2.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        jLabel2.setForeground(new java.awt.Color(88, 99, 105));
        jLabel2.setText(")");
        jPanel1.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(187, 324, -1, -1));

        // The panel is fixed at 424 by 475 in the content pane, and the trailing gaps absorb any
        // extra space.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 424, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 475, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }

    private void createButActionPerformed(ActionEvent evt) {
        // Both markers are reset first so a mark left by an earlier attempt clears. Each check
        // below marks only the field at fault and returns at the first failure.
        ConfigurationFrame.showValid(com0Field, true);
        ConfigurationFrame.showValid(com1Field, true);
        int[] nums = new int[2];
        try {
            // Non-numeric text and numbers outside 1 to 256 both land in the catch. For example,
            // "abc" or "0" marks only com0Field.
            nums[0] = Integer.valueOf(com0Field.getText().trim());
            if (nums[0] < 1 || nums[0] > 256) throw new IllegalArgumentException("wrong number");
        } catch (Exception ex) {
            ConfigurationFrame.showValid(com0Field, false);
            return;
        }
        try {
            nums[1] = Integer.valueOf(com1Field.getText().trim());
            if (nums[1] < 1 || nums[1] > 256) throw new IllegalArgumentException("wrong number");
        } catch (Exception ex) {
            ConfigurationFrame.showValid(com1Field, false);
            return;
        }
        
        // A pair needs two different ports, e.g. 5 and 5 marks both fields.
        if (nums[0] == nums[1]) {
            ConfigurationFrame.showValid(com0Field, false);
            ConfigurationFrame.showValid(com1Field, false);
            return;
        }
        
        try {
            // A successful lookup means a port with that name already exists, so the number is
            // taken. Only NoSuchPortException lets the check continue.
            CommPortIdentifier.getPortIdentifier("COM" + nums[0]);
            ConfigurationFrame.showValid(com0Field, false);
            return;
        } catch (NoSuchPortException ex) {}
        try {
            CommPortIdentifier.getPortIdentifier("COM" + nums[1]);
            ConfigurationFrame.showValid(com1Field, false);
            return;
        } catch (NoSuchPortException ex) {}
        
        // Rejects a number already used on either side of an existing pair; within one pair,
        // com0Field is checked before com1Field.
        for (ComPair cp : coms) {
            if (cp.com0 == nums[0] || cp.com1 == nums[0]) {
                ConfigurationFrame.showValid(com0Field, false);
                return;
            }
            if (cp.com0 == nums[1] || cp.com1 == nums[1]) {
                ConfigurationFrame.showValid(com1Field, false);
                return;
            }
        }
        
        // Only names starting with "COM" are compared; the digits after the prefix are parsed, so
        // "COM12" gives 12.
        for (String c : Tray.confFrame.coms) if (c.startsWith("COM")) {
            int com = Integer.valueOf(c.substring(3));
            if (com == nums[0]) {
                ConfigurationFrame.showValid(com0Field, false);
                return;
            }
            if (com == nums[1]) {
                ConfigurationFrame.showValid(com1Field, false);
                return;
            }
        }

        try {
            // The pair is added to the list only after install returns without an IOException. The
            // free-pair suggestion is then recomputed from the updated list.
            Com0Com.install(nums[0], nums[1]);
            coms.add(new ComPair(nums[0], nums[1]));
            setComs(coms);
            setFreeComs(Com0Com.getFreePair(coms));
        } catch (IOException ex) {
            // The error texts come from ConfigurationFrame's static strings, not from this
            // dialog's language array.
            new ErrorDialog().show(ConfigurationFrame.language[36], ConfigurationFrame.language[22]);
        }
    }

    // OK button
    private void okButActionPerformed(ActionEvent evt) {
        // Disposing releases the dialog's window resources; the pair list keeps whatever changes
        // were made.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dispose();
    }

    // delete button
    private void delButActionPerformed(ActionEvent evt) {
        // comListValueChanged enables this button only while a row that is not in use is selected,
        // so the index here comes from such a row.
        int ind = comList.getSelectedIndex();
        ComPair cp = coms.get(ind);
        System.out.println(cp.com0 + " - " + cp.com1);

        try {
            // A false result is turned into an IOException so both failure kinds reach the same
            // error dialog. The row is removed only after removal succeeds.
            if (!Com0Com.remove(cp.com0, cp.com1)) throw new IOException("unable to delete pair");
            coms.remove(ind);
            setComs(coms);
            setFreeComs(Com0Com.getFreePair(coms));
        } catch (IOException ex) {
            new ErrorDialog().show(ConfigurationFrame.language[37], ConfigurationFrame.language[22]);
        }
    }

    // selection
    private void comListValueChanged(ListSelectionEvent evt) {
        int ind = comList.getSelectedIndex();
        // Short-circuiting keeps coms from being indexed with -1 when nothing is selected, which
        // is also the case while coms has not been set.
        delBut.setEnabled(ind > -1 && !coms.get(ind).used);
    }

    // dialog shown
    private void formComponentShown(ComponentEvent evt) {
        ConfigurationFrame.showValid(com0Field, true);
        ConfigurationFrame.showValid(com1Field, true);
        // The event argument is ignored, so null is passed just to refresh the delete button
        // state.
        comListValueChanged(null);
    }

    // --- data ---
    public static class ComPair {
        /**
         * Port numbers of the two ends of the pair, shown as "COM" plus the number.
         */
        public int com0;
        public int com1;
        /**
         * Starts false. When true, the renderer greys the row, the selection model skips it, and
         * the delete button stays disabled.
         */
        public boolean used;
        
        public ComPair( int com0, int com1 ) {
            this.com0 = com0;
            this.com1 = com1;
            used = false;
        }
    }
    
    /**
     * Redirects any selection that lands on a used pair to the nearest free pair. The search goes
     * in the direction of movement from the anchor, and only one row is ever added.
     */
    private class DisabledItemSelectionModel extends DefaultListSelectionModel {
        @Override
        public void addSelectionInterval( int index0, int index1 ) {
            // index1 is ignored, so a range request selects just index0 when that pair is free.
            if (!coms.get(index0).used) super.addSelectionInterval(index0, index0);
            else if (getAnchorSelectionIndex() < index0) {
                for (int i = index0; i < coms.size(); i++) {
                    if (coms.get(i).used) continue;
                    super.addSelectionInterval(i, i);
                    break;
                }
            } else {
                // Otherwise the search runs backward. With anchor 2 and target 1 in the same rows,
                // row 0 is selected. If every row in that direction is used, nothing is added.
                for (int i = index0; i >= 0; i--) {
                    if (coms.get(i).used) continue;
                    super.addSelectionInterval(i, i);
                    break;
                }
            }
        }
    }
    
    /**
     * Renders used pairs as disabled light-grey text and draws its own highlight for the selected
     * row.
     */
    private class DisabledItemListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The default highlight and focus border are suppressed by passing false for both
            // flags, so the colors below are the only selection styling.
            Component comp = super.getListCellRendererComponent(list, value, index, false, false);
            if (coms.get(index).used) {
                comp.setForeground(new java.awt.Color(230, 230, 230));
                comp.setEnabled(false);
            } else if (isSelected & cellHasFocus) {
                comp.setForeground(Color.WHITE);
                comp.setBackground(new Color(17, 79, 143));
            } else comp.setForeground(new java.awt.Color(88, 99, 105));
            return comp;
        }      
    }
    

    // ========================== VARIABLES ====================================

    private JTextField com0Field;
    private JTextField com1Field;
    private JList comList;
    private JButton createBut;
    private JLabel createLabel;
    private JButton delBut;
    private JLabel existLabel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JButton okBut;
    // End of variables declaration
}
