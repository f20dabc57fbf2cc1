package gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import channelserver.Device;
import clientapp.DBHelper;
import clientapp.HostConnection;
import clientapp.MainWindow;
import utils.Validation;

/**
 * Edits one device: description, IP address and port or the COM port pair, phones, password,
 * device type, delivery and callback. The free COM pairs come from the server
 * (HostConnection.getFreeComs answers through setComPairs). Save goes through
 * DBHelper.editDevice, with the EDIT pair of the devices report when anything changed.
 */
public class ChangeDialog extends JDialog {
    /**
     * The last dialog opened. setComPairs sends the server's answer here, and dispose clears it.
     */
    private static ChangeDialog open;

    private final Device device;
    final JTextField descrField = new JTextField();
    final JRadioButton ipRadio = new JRadioButton();
    final JRadioButton comRadio = new JRadioButton();
    final JTextField ipField = new JTextField();
    final JTextField portField = new JTextField();
    final JComboBox<String> comBox = new JComboBox<>();
    final JTextField phone1Field = new JTextField();
    final JTextField phone2Field = new JTextField();
    final JTextField passField = new JTextField();
    final JComboBox<String> typeBox = new JComboBox<>();
    final JCheckBox deliveryBox = new JCheckBox();
    final JCheckBox callbackBox = new JCheckBox();
    final JButton saveButton;

    public ChangeDialog(Frame parent, Device device) {
        super(parent, true);
        this.device = device;
        open = this;
        saveButton = new GradientButton(MainWindow.language[21], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        JButton cancelButton = new GradientButton(MainWindow.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        setTitle(MainWindow.language[46] + " " + device.getImei());
        setIconImage(MainWindow.logo);
        JPanel panel = new JPanel(null);
        panel.setBackground(new Color(242, 245, 236));
        // Each row call places one line at y and returns y + 30, starting from 15. The buttons sit
        // 10 below the last row, and the window is y + 85 high.
        int y = 15;
        y = row(panel, y, MainWindow.language[206], descrField, null);
        ButtonGroup group = new ButtonGroup();
        group.add(ipRadio);
        group.add(comRadio);
        ipRadio.setText(MainWindow.language[35]);
        comRadio.setText(MainWindow.language[36]);
        for (JRadioButton r : new JRadioButton[]{ipRadio, comRadio}) {
            r.setOpaque(false);
            r.addActionListener(e -> connectionTypeChanged());
        }
        y = row(panel, y, MainWindow.language[253], ipRadio, comRadio);
        y = row(panel, y, MainWindow.language[254], ipField, portField);
        y = row(panel, y, MainWindow.language[36], comBox, null);
        y = row(panel, y, MainWindow.language[101], phone1Field, null);
        y = row(panel, y, MainWindow.language[102], phone2Field, null);
        y = row(panel, y, MainWindow.language[233], passField, null);
        typeBox.setModel(new DefaultComboBoxModel<>(new String[]{MainWindow.language[190], MainWindow.language[189]}));
        y = row(panel, y, MainWindow.language[208], typeBox, null);
        deliveryBox.setOpaque(false);
        callbackBox.setOpaque(false);
        y = row(panel, y, MainWindow.language[258], deliveryBox, null);
        y = row(panel, y, MainWindow.language[400], callbackBox, null);
        for (JButton b : new JButton[]{saveButton, cancelButton}) {
            b.setFont(new Font("Arial", Font.BOLD, 13));
            b.setForeground(new Color(88, 99, 105));
            b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            panel.add(b);
        }
        saveButton.setBounds(90, y + 10, 120, 23);
        cancelButton.setBounds(230, y + 10, 120, 23);
        saveButton.addActionListener(e -> save());
        cancelButton.addActionListener(e -> dispose());
        setContentPane(panel);
        setSize(450, y + 85);
        setResizable(false);
        setLocationRelativeTo(parent);
        fill();
    }

    /**
     * The label goes at x 15. The first component is 250 wide when alone, or 150 wide when a
     * second component sits at x 330 with width 90.
     */
    private static int row(JPanel panel, int y, String label, JComponent first, JComponent second) {
        JLabel l = new JLabel(label);
        l.setFont(new Font("Arial", Font.BOLD, 13));
        l.setForeground(new Color(88, 99, 105));
        l.setBounds(15, y, 150, 21);
        panel.add(l);
        first.setBounds(170, y, second == null ? 250 : 150, 21);
        panel.add(first);
        if (second != null) {
            second.setBounds(330, y, 90, 21);
            panel.add(second);
        }
        return y + 30;
    }

    private void fill() {
        descrField.setText(device.getDescription());
        ipRadio.setSelected(device.isIp());
        comRadio.setSelected(!device.isIp());
        // For a COM device the IP and port values hold the COM pair, which setComPairs shows in
        // the COM box instead.
        if (device.isIp()) {
            ipField.setText(device.getIP() == null ? "" : device.getIP());
            portField.setText(device.getPort() == null ? "" : String.valueOf(device.getPort()));
        }
        phone1Field.setText(device.getPhone1() == null ? "" : device.getPhone1());
        phone2Field.setText(device.getPhone2() == null ? "" : device.getPhone2());
        passField.setText(device.getPassword() == null ? "" : device.getPassword());
        typeBox.setSelectedIndex(device.isTC65() ? 1 : 0);
        deliveryBox.setSelected(device.getDelivery());
        callbackBox.setSelected(device.getCallback());
        // Before any server answer this still lists the device's own COM pair, so the box is not
        // empty.
        setComPairs(new int[0]);
        connectionTypeChanged();
    }

    private void connectionTypeChanged() {
        ipField.setEnabled(ipRadio.isSelected());
        portField.setEnabled(ipRadio.isSelected());
        comBox.setEnabled(comRadio.isSelected());
        if (comRadio.isSelected()) {
            // The server's answer arrives later through setComPairs, which replaces the box's
            // list.
            HostConnection.getFreeComs();
        }
    }

    /**
     * The free COM pairs the server reported, two numbers a pair; the device's own pair is kept
     * first in the list.
     */
    public static void setComPairs(int[] pairs) {
        // Read once, so the queued task fills the dialog that was open at call time, even if open
        // changes before the task runs.
        ChangeDialog dialog = open;
        if (dialog == null) {
            return;
        }
        // The combo box is changed on the Swing event thread, whichever thread calls this.
        SwingUtilities.invokeLater(() -> {
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
            Device d = dialog.device;
            if (!d.isIp() && d.getIP() != null && !d.getIP().isEmpty()) {
                // A COM pair with IP "3" and port 4 is shown as "3 (4)". save parses this form
                // back.
                model.addElement(d.getIP() + " (" + d.getPort() + ")");
            }
            // An odd count drops the last number: {1, 2, 5} gives only "1 (2)".
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                model.addElement(pairs[i] + " (" + pairs[i + 1] + ")");
            }
            dialog.comBox.setModel(model);
        });
    }

    private void save() {
        // Clears the marks left by an earlier attempt, so only current errors are shown.
        for (JComponent c : new JComponent[]{descrField, ipField, portField, comBox, passField}) {
            ConfigurationFrame.showValid(c, true);
        }
        boolean valid = true;
        if (descrField.getText().contains(";")) {
            ConfigurationFrame.showValid(descrField, false);
            valid = false;
        }
        if (ipRadio.isSelected()) {
            if (!Validation.isIP(ipField.getText(), true)) {
                ConfigurationFrame.showValid(ipField, false);
                valid = false;
            }
            if (!Validation.isPort(portField.getText(), true)) {
                ConfigurationFrame.showValid(portField, false);
                valid = false;
            }
        } else if (comBox.getSelectedItem() == null) {
            ConfigurationFrame.showValid(comBox, false);
            valid = false;
        }
        if (passField.getText().trim().isEmpty()) {
            ConfigurationFrame.showValid(passField, false);
            valid = false;
        }
        // Every check runs before this return, so all invalid fields are marked at once.
        if (!valid) {
            return;
        }
        Device newDev;
        try {
            // The changes go to a copy made by a serialization round trip. device keeps the old
            // values, which the report entry and the password check compare against.
            newDev = Device.deserialize(device.serialize());
        } catch (IOException | ClassNotFoundException ex) {
            MainWindow.showError(MainWindow.language[14] + ": " + device.getImei(), MainWindow.language[12]);
            return;
        }
        newDev.setDescription(descrField.getText().trim());
        newDev.setIp(ipRadio.isSelected());
        if (ipRadio.isSelected()) {
            newDev.setIP(ipField.getText().trim());
            newDev.setPort(Integer.parseInt(portField.getText().trim()));
        } else {
            // "3 (4)" becomes "3 (4" and is then split into "3" and "4".
            String[] pair = comBox.getSelectedItem().toString().replace(")", "").split(" \\(");
            newDev.setIP(pair[0]);
            newDev.setPort(Integer.parseInt(pair[1]));
        }
        newDev.setPhone1(phone1Field.getText().trim());
        newDev.setPhone2(phone2Field.getText().trim());
        newDev.setPassword(passField.getText().trim());
        newDev.setTC65(typeBox.getSelectedIndex() == 1);
        newDev.setDelivery(deliveryBox.isSelected());
        newDev.setCallback(callbackBox.isSelected());
        try {
            // The report entry is written first. If that fails, the device is not saved and the
            // dialog stays open.
            DBHelper.editDeviceReportEntry(newDev, device);
        } catch (SQLException ex) {
            MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
            return;
        }
        // The flag is true only when the password text changed.
        DBHelper.editDevice(newDev, !newDev.getPassword().equals(device.getPassword()));
        dispose();
    }

    @Override
    public void dispose() {
        // A newer dialog may already have replaced open, and it is left in place.
        if (open == this) {
            open = null;
        }
        super.dispose();
    }
}
