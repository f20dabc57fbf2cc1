/*
 * Manages user accounts in a fixed-size window. The user combo box lists a blank entry, an add
 * entry and every name returned by DBHelper.getUsers, and the chosen entry decides the form below:
 * disabled, ready to add a new account, or filled with an existing account to edit. Each time the
 * window is shown, refreshUsers reloads the list and resets the form through
 * userBoxActionPerformed. The OK button checks the fields with Validation, then edits or adds the
 * account through DBHelper; the clear button empties the add form or deletes the selected account.
 * After a save, a short-lived thread shows a message for three seconds, while every change to the
 * form runs on the event thread.
 */
package gui;

import channelserver.DBHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.Validation;

public class UsersFrame
extends JFrame {
    /**
     * Entries of the access combo box; it holds one entry, so model.length - 1 is always 0, the
     * index used to reset the access choice.
     */
    String[] model = new String[1];
    String[] language;
    /**
     * Rows from DBHelper.getUsers: element 0 is the name, element 1 the value put into both
     * password fields, element 2 the access index as text.
     */
    ArrayList<String[]> users;
    /**
     * Display list for userBox: a blank entry at 0, the add entry at 1, then one name per row of
     * users, so name i sits at index i + 2.
     */
    String[] names;
    private JComboBox accessBox;
    private JLabel accessLabel;
    private JTextPane accountsPane;
    private JButton clearButton;
    private JPanel jPanel1;
    private JPanel jPanel4;
    private JTextField nameField;
    private JLabel nameLabel;
    private JButton okButton;
    private JPasswordField passField1;
    private JPasswordField passField2;
    private JLabel passLabel;
    private JLabel passLabel2;
    private JLabel savedLabel;
    private JComboBox userBox;
    private JLabel userLabel;

    /**
     * language must be stored and model filled before initComponents, because that method reads
     * this.language for the saved message and the header text, and builds the access box from
     * model.
     */
    public UsersFrame(String[] language) {
        this.language = language;
        this.model[0] = language[63];
        this.initComponents();
    }

    /**
     * Reloads the accounts and rebuilds the user list. A DefaultComboBoxModel built from an array
     * selects its first item, so after this call the blank entry is chosen and the form is cleared
     * and disabled.
     */
    private void refreshUsers() {
        this.users = DBHelper.getUsers();
        // Two slots more than the row count; with 3 users the array has 5 entries and the users
        // fill indexes 2 to 4.
        this.names = new String[this.users.size() + 2];
        this.names[0] = " ";
        this.names[1] = "+ " + this.language[33];
        for (int i = 2; i < this.users.size() + 2; ++i) {
            this.names[i] = this.users.get(i - 2)[0];
        }
        this.userBox.setModel(new DefaultComboBoxModel<String>(this.names));
        // The handler is called directly so the form matches the new selection; the handler never
        // reads the event, so a synthetic one is enough.
        this.userBoxActionPerformed(new ActionEvent(this.userBox, 0, ""));
    }

    /**
     * Builds the form on a panel with no layout manager, so every component is placed by absolute
     * setBounds coordinates after it is added.
     */
    private void initComponents() {
        this.jPanel1 = new JPanel();
        this.userBox = new JComboBox();
        this.nameLabel = new JLabel();
        this.passLabel = new JLabel();
        this.accessLabel = new JLabel();
        this.nameField = new JTextField();
        this.accessBox = new JComboBox();
        this.passField1 = new JPasswordField();
        this.passField2 = new JPasswordField();
        // Button captions come from ConfigurationFrame.language here; userBoxActionPerformed and
        // setLanguage later replace them from this.language.
        this.okButton = new GradientButton(ConfigurationFrame.language[64], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        this.clearButton = new GradientButton(ConfigurationFrame.language[65], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        this.passLabel2 = new JLabel();
        this.userLabel = new JLabel();
        this.savedLabel = new JLabel();
        this.jPanel4 = new JPanel();
        this.accountsPane = new JTextPane();
        this.setTitle(ConfigurationFrame.language[57]);
        this.setIconImage(ConfigurationFrame.logo);
        this.setPreferredSize(new Dimension(577, 415));
        this.setResizable(false);
        // Reloads the accounts each time the window becomes visible, not just once, so changes
        // made elsewhere appear when it is reopened.
        this.addComponentListener(new ComponentAdapter(){

            @Override
            public void componentShown(ComponentEvent evt) {
                UsersFrame.this.formComponentShown(evt);
            }
        });
        this.jPanel1.setBackground(new Color(242, 245, 236));
        this.jPanel1.setPreferredSize(new Dimension(600, 330));
        this.jPanel1.setLayout(null);
        this.userBox.setFont(new Font("Arial", Font.PLAIN, 12));
        this.userBox.setForeground(new Color(88, 99, 105));
        this.userBox.setUI(ColorArrowUI.createUI(this.userBox));
        this.userBox.setBorder(new RoundBorder());
        this.userBox.setRenderer(new IndentedRenderer(false));
        this.userBox.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent evt) {
                UsersFrame.this.userBoxActionPerformed(evt);
            }
        });
        this.jPanel1.add(this.userBox);
        this.userBox.setBounds(280, 120, 161, 24);
        this.nameLabel.setFont(new Font("Arial", Font.BOLD, 13));
        this.nameLabel.setForeground(new Color(88, 99, 105));
        this.nameLabel.setText(ConfigurationFrame.language[60]);
        this.jPanel1.add(this.nameLabel);
        this.nameLabel.setBounds(20, 170, 135, 15);
        this.passLabel.setFont(new Font("Arial", Font.BOLD, 13));
        this.passLabel.setForeground(new Color(88, 99, 105));
        this.passLabel.setText(ConfigurationFrame.language[61]);
        this.jPanel1.add(this.passLabel);
        this.passLabel.setBounds(20, 210, 135, 15);
        this.accessLabel.setFont(new Font("Arial", Font.BOLD, 13));
        this.accessLabel.setForeground(new Color(88, 99, 105));
        this.accessLabel.setText(ConfigurationFrame.language[62]);
        this.jPanel1.add(this.accessLabel);
        this.accessLabel.setBounds(20, 250, 135, 15);
        this.nameField.setUI(new RoundFieldUI());
        this.nameField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        this.nameField.setFont(new Font("Arial", Font.PLAIN, 12));
        this.nameField.setForeground(new Color(88, 99, 105));
        this.nameField.setText("");
        // Name and password fields start disabled and are enabled only when an add or edit entry
        // is selected.
        this.nameField.setEnabled(false);
        this.nameField.setDisabledTextColor(new Color(150, 150, 150));
        this.jPanel1.add(this.nameField);
        this.nameField.setBounds(170, 170, 170, 19);
        this.accessBox.setFont(new Font("Arial", Font.PLAIN, 12));
        this.accessBox.setForeground(new Color(88, 99, 105));
        this.accessBox.setModel(new DefaultComboBoxModel<String>(this.model));
        this.accessBox.setUI(ColorArrowUI.createUI(this.accessBox));
        this.accessBox.setBorder(new RoundBorder());
        this.accessBox.setRenderer(new IndentedRenderer(false));
        ((JTextField)this.accessBox.getEditor().getEditorComponent()).setDisabledTextColor(new Color(230, 230, 230));
        this.jPanel1.add(this.accessBox);
        this.accessBox.setBounds(170, 250, 174, 24);
        this.passField1.setText("");
        this.passField1.setEnabled(false);
        this.passField1.setUI(new RoundPassFieldUI());
        this.passField1.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        this.jPanel1.add(this.passField1);
        this.passField1.setBounds(170, 210, 120, 19);
        this.passField2.setText("");
        this.passField2.setEnabled(false);
        this.passField2.setUI(new RoundPassFieldUI());
        this.passField2.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        this.jPanel1.add(this.passField2);
        this.passField2.setBounds(430, 210, 120, 19);
        this.okButton.setFont(new Font("Arial", Font.BOLD, 13));
        this.okButton.setForeground(new Color(88, 99, 105));
        this.okButton.setPreferredSize(new Dimension(120, 23));
        this.okButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        this.okButton.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent evt) {
                UsersFrame.this.okButtonActionPerformed(evt);
            }
        });
        this.jPanel1.add(this.okButton);
        this.okButton.setBounds(130, 330, 120, 23);
        this.clearButton.setFont(new Font("Arial", Font.BOLD, 13));
        this.clearButton.setForeground(new Color(88, 99, 105));
        this.clearButton.setPreferredSize(new Dimension(120, 23));
        this.clearButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        this.clearButton.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent evt) {
                UsersFrame.this.clearButtonActionPerformed(evt);
            }
        });
        this.jPanel1.add(this.clearButton);
        this.clearButton.setBounds(320, 330, 120, 23);
        this.passLabel2.setFont(new Font("Arial", Font.BOLD, 13));
        this.passLabel2.setForeground(new Color(88, 99, 105));
        // The label sits flush against passField2.
        this.passLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        this.passLabel2.setText(ConfigurationFrame.language[66]);
        this.jPanel1.add(this.passLabel2);
        this.passLabel2.setBounds(300, 210, 120, 15);
        this.userLabel.setFont(new Font("Arial", Font.BOLD, 13));
        this.userLabel.setForeground(new Color(88, 99, 105));
        this.userLabel.setText(ConfigurationFrame.language[67]);
        this.jPanel1.add(this.userLabel);
        this.userLabel.setBounds(130, 120, 130, 15);
        this.savedLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 13));
        this.savedLabel.setForeground(new Color(88, 99, 105));
        this.savedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.savedLabel.setText(this.language[68]);
        // Hidden until a save succeeds; the save threads show it and hide it again.
        this.savedLabel.setVisible(false);
        this.jPanel1.add(this.savedLabel);
        this.savedLabel.setBounds(140, 290, 300, 15);
        this.jPanel4.setBackground(new Color(230, 230, 230));
        this.jPanel4.setBorder(BorderFactory.createLineBorder(new Color(154, 154, 154)));
        this.jPanel4.setPreferredSize(new Dimension(825, 50));
        this.accountsPane.setEditable(false);
        this.accountsPane.setBackground(new Color(230, 230, 230));
        this.accountsPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.accountsPane.setContentType("text/html");
        this.accountsPane.setForeground(new Color(88, 99, 105));
        // The text pane uses HTML content, so font, size and colour are set by markup rather than
        // by setFont.
        this.accountsPane.setText("<html><font size=\"3\" face=\"Arial\" color=\"#586369\">" + this.language[70] + "</font></html>");
        GroupLayout jPanel4Layout = new GroupLayout(this.jPanel4);
        this.jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup().addContainerGap().addComponent(this.accountsPane, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE).addContainerGap()));
        jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup().addGap(8, 8, 8).addComponent(this.accountsPane, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE).addGap(8, 8, 8)));
        this.jPanel1.add(this.jPanel4);
        this.jPanel4.setBounds(30, 20, 510, 80);
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // The content pane keeps the absolutely laid-out panel at 600 pixels wide and lets it
        // stretch only vertically.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(this.jPanel1, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.jPanel1, GroupLayout.DEFAULT_SIZE, 406, Short.MAX_VALUE));
        // Sizes the frame from the preferred sizes set above.
        this.pack();
    }

    private void formComponentShown(ComponentEvent evt) {
        this.refreshUsers();
        // Marks both password fields valid again, so an error mark left by an earlier visit is
        // cleared when the window reopens.
        ConfigurationFrame.showValid(this.passField1, true);
        ConfigurationFrame.showValid(this.passField2, true);
    }

    /**
     * Sets the form to match the userBox selection: index above 1 edits the account at users[ind -
     * 2], index 1 prepares an empty add form, and anything else (the blank entry, or -1 for no
     * selection) disables and empties it.
     */
    private void userBoxActionPerformed(ActionEvent evt) {
        int ind = this.userBox.getSelectedIndex();
        if (ind > 1) {
            this.nameField.setEnabled(false);
            this.passField1.setEnabled(true);
            this.passField2.setEnabled(true);
            // The account whose name is "admin" keeps the clear (delete) button disabled, so it
            // cannot be removed from this form; every other selection re-enables the button.
            if (this.userBox.getSelectedItem().toString().equals("admin")) {
                this.clearButton.setEnabled(false);
            } else {
                this.clearButton.setEnabled(true);
            }
            // With index 4 selected, row 2 of users is shown. The name cannot be changed in edit
            // mode, and both password fields get the stored value so that an unchanged save passes
            // the match check in okButtonActionPerformed.
            this.nameField.setText(this.users.get(ind - 2)[0]);
            this.passField1.setText(this.users.get(ind - 2)[1]);
            this.passField2.setText(this.users.get(ind - 2)[1]);
            // The stored access value is parsed as an integer and used as the box index; text that
            // is not a number throws NumberFormatException.
            this.accessBox.setSelectedIndex(Integer.parseInt(this.users.get(ind - 2)[2]));
            // In edit mode the buttons read as save and delete; in add mode they read as add and
            // clear; the blank entry leaves the captions as they were.
            this.okButton.setText(this.language[64]);
            this.clearButton.setText(this.language[34]);
        } else if (ind == 1) {
            this.nameField.setEnabled(true);
            this.passField1.setEnabled(true);
            this.passField2.setEnabled(true);
            this.clearButton.setEnabled(true);
            this.nameField.setText("");
            this.passField1.setText("");
            this.passField2.setText("");
            this.accessBox.setSelectedIndex(this.model.length - 1);
            this.okButton.setText(this.language[33]);
            this.clearButton.setText(this.language[65]);
        } else {
            this.nameField.setEnabled(false);
            this.passField1.setEnabled(false);
            this.passField2.setEnabled(false);
            this.clearButton.setEnabled(true);
            this.nameField.setText("");
            this.passField1.setText("");
            this.passField2.setText("");
            this.accessBox.setSelectedIndex(this.model.length - 1);
        }
    }

    /**
     * In add mode the button only empties the form. For a selected account it deletes that name
     * through DBHelper and reloads the list, which returns the selection to the blank entry. On
     * the blank entry it does nothing.
     */
    private void clearButtonActionPerformed(ActionEvent evt) {
        if (this.userBox.getSelectedIndex() == 1) {
            this.nameField.setText("");
            this.passField1.setText("");
            this.passField2.setText("");
            this.accessBox.setSelectedIndex(this.model.length - 1);
        } else if (this.userBox.getSelectedIndex() != 0) {
            DBHelper.deleteUser(this.userBox.getSelectedItem().toString());
            this.refreshUsers();
            this.userBoxActionPerformed(evt);
        }
    }

    /**
     * Saves the form: index above 1 edits the selected account, index 1 adds a new one, and the
     * blank entry does nothing.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        if (this.userBox.getSelectedIndex() > 1) {
            // getPassword returns a char array, so each field is turned into a String for
            // comparison.
            String entered = new String(this.passField1.getPassword());
            String entered2 = new String(this.passField2.getPassword());
            String hashedInDB = DBHelper.getHashedPassword(this.userBox.getSelectedItem().toString());
            // Both fields must match, and the password must either equal the value
            // DBHelper.getHashedPassword returns for this user or pass Validation.isUserPassword.
            // A value loaded into the fields and left unchanged is therefore accepted even if it
            // would fail the password rules.
            if (entered.equals(entered2) && (hashedInDB.equals(entered) || Validation.isUserPassword(entered))) {
                ConfigurationFrame.showValid(this.passField1, true);
                ConfigurationFrame.showValid(this.passField2, true);
                // The access level saved is the index of the access box selection.
                DBHelper.editUser(this.userBox.getSelectedItem().toString(), new String(this.passField1.getPassword()), this.accessBox.getSelectedIndex());
                // Shows the "saved" message for three seconds, then hides it; an interrupt only
                // cuts the wait short. The thread only waits: the form is changed on the event
                // thread.
                new Thread(){

                    @Override
                    public void run() {
                        // refreshUsers here also resets the selection to the blank entry, so after
                        // a save the form is cleared and disabled while the message shows.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                UsersFrame.this.savedLabel.setText(UsersFrame.this.language[68]);
                                UsersFrame.this.refreshUsers();
                                UsersFrame.this.savedLabel.setVisible(true);
                            }
                        });
                        try {
                            Thread.sleep(3000L);
                        }
                        catch (InterruptedException ex) {
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                UsersFrame.this.savedLabel.setVisible(false);
                            }
                        });
                    }
                }.start();
            } else {
                ConfigurationFrame.showValid(this.passField1, false);
                ConfigurationFrame.showValid(this.passField2, false);
            }
        } else if (this.userBox.getSelectedIndex() != 0) {
            // Adding needs matching passwords, a name accepted by Validation.isUser and a password
            // accepted by Validation.isUserPassword; on failure only the failing fields are
            // marked.
            if (!new String(this.passField1.getPassword()).equals(new String(this.passField2.getPassword())) || !Validation.isUser(this.nameField.getText()) || !Validation.isUserPassword(new String(this.passField1.getPassword()))) {
                // Password fields are marked invalid for a mismatch or a rejected password; the
                // name field is checked separately below, so both errors can be shown at once.
                if (!new String(this.passField1.getPassword()).equals(new String(this.passField2.getPassword())) || !Validation.isUserPassword(new String(this.passField1.getPassword()))) {
                    ConfigurationFrame.showValid(this.passField1, false);
                    ConfigurationFrame.showValid(this.passField2, false);
                }
                if (!Validation.isUser(this.nameField.getText())) {
                    ConfigurationFrame.showValid(this.nameField, false);
                }
            } else {
                // All three fields are marked valid only when every check passed.
                ConfigurationFrame.showValid(this.passField1, true);
                ConfigurationFrame.showValid(this.passField2, true);
                ConfigurationFrame.showValid(this.nameField, true);
                try {
                    // The name is trimmed only when stored; the check above ran on the untrimmed
                    // text.
                    DBHelper.addUser(this.nameField.getText().trim(), new String(this.passField1.getPassword()), this.accessBox.getSelectedIndex());
                    new Thread(){

                        @Override
                        public void run() {
                            // language[69] replaces the "saved" text with the "added" text for
                            // this message. The form is changed on the event thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    UsersFrame.this.savedLabel.setText(UsersFrame.this.language[69]);
                                    UsersFrame.this.refreshUsers();
                                    UsersFrame.this.savedLabel.setVisible(true);
                                }
                            });
                            try {
                                Thread.sleep(3000L);
                            }
                            catch (InterruptedException ex) {
                            }
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    UsersFrame.this.savedLabel.setVisible(false);
                                }
                            });
                        }
                    }.start();
                }
                catch (SQLException e) {
                    // A uniqueness violation (SQLite's "not unique", MySQL's "Duplicate entry")
                    // means the name already exists; any other SQLException is shown as it is.
                    if (!e.getMessage().contains("not unique") && !e.getMessage().contains("Duplicate entry")) {
                        // Any other database error is shown with its own message, and the method
                        // returns without showing the duplicate-name message.
                        new ErrorDialog().show(e.getMessage(), ConfigurationFrame.language[22]);
                        return;
                    }
                    // A duplicate name shows the fixed message from language[71].
                    new ErrorDialog().show(ConfigurationFrame.language[71], ConfigurationFrame.language[22]);
                }
            }
        }
    }

    /**
     * Replaces every visible text with the new language table. The access box model is rebuilt,
     * which selects its single entry again, and the button captions return to their defaults
     * whatever mode the form is in.
     */
    public void setLanguage(String[] language) {
        this.language = language;
        this.setTitle(language[57]);
        this.accountsPane.setText("<html><font size=\"3\" face=\"Arial\" color=\"#586369\">" + language[70] + "</font></html>");
        this.userLabel.setText(language[67]);
        this.nameLabel.setText(language[60]);
        this.passLabel.setText(language[61]);
        this.passLabel2.setText(language[66]);
        this.accessLabel.setText(language[62]);
        this.savedLabel.setText(language[68]);
        this.okButton.setText(language[64]);
        this.clearButton.setText(language[65]);
        this.model[0] = language[63];
        this.accessBox.setModel(new DefaultComboBoxModel<String>(this.model));
        // names stays null until refreshUsers first runs when the window is shown; after that only
        // the add entry's caption changes and the list is rebuilt in place.
        if (this.names != null) {
            this.names[1] = "+ " + language[33];
            this.userBox.setModel(new DefaultComboBoxModel<String>(this.names));
        }
    }

}
