package gui;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

/**
 * Information window of the tray tool; messOk hides it. Its button text follows the language.
 */
public class MessageDialog extends JFrame {

    public MessageDialog() {
        messOk = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        setIconImage(ConfigurationFrame.logo);
        messOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        messOk.addActionListener(e -> setVisible(false));
        getContentPane().add(messOk);
        pack();
    }

    public static javax.swing.JButton messOk;
}
