package ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import gui.GradientButton;
import gui.RoundBorder;

/**
 * Modal yes/no question; the caller sets title and question (MainWindow.prepareConfirm), then
 * showDialog blocks until it is answered and returns true for yes.
 */
public class ConfirmDialog extends JDialog {
    /**
     * Shows the question as HTML so long text wraps inside the 400-pixel label.
     */
    private final JLabel message = new JLabel();
    public final JButton yesButton;
    public final JButton noButton;
    /**
     * Reset to false by showDialog and set only by the yes button, so "no" and closing the window
     * both answer false.
     */
    private boolean answer;

    public ConfirmDialog(Frame parent, String yes, String no) {
        // Modal, so setVisible(true) in showDialog blocks until a button hides the dialog again.
        super(parent, true);
        JPanel panel = new JPanel(null);
        panel.setBackground(new Color(242, 245, 236));
        message.setFont(new Font("Arial", Font.BOLD, 13));
        message.setForeground(new Color(88, 99, 105));
        message.setHorizontalAlignment(SwingConstants.CENTER);
        message.setBounds(10, 10, 400, 80);
        panel.add(message);
        yesButton = new GradientButton(yes, null, new Color(250, 250, 250), new Color(210, 210, 210));
        noButton = new GradientButton(no, null, new Color(250, 250, 250), new Color(210, 210, 210));
        // The buttons sit at x = 90 and x = 220. Each is 110 wide, which leaves a 20-pixel gap
        // between them in the 420-pixel dialog.
        int x = 90;
        for (JButton b : new JButton[]{yesButton, noButton}) {
            b.setFont(new Font("Arial", Font.BOLD, 13));
            b.setForeground(new Color(88, 99, 105));
            b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            b.setBounds(x, 100, 110, 23);
            panel.add(b);
            x += 130;
        }
        yesButton.addActionListener(e -> {
            answer = true;
            setVisible(false);
        });
        noButton.addActionListener(e -> setVisible(false));
        setContentPane(panel);
        setSize(420, 170);
        setResizable(false);
    }

    public void setMessage(String text) {
        // The text is put between the HTML tags as given, so any markup in it is rendered.
        message.setText("<html><div align=\"center\">" + text + "</div></html>");
    }

    public boolean showDialog() {
        // Reset before showing, so a yes from an earlier showing does not carry over.
        answer = false;
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return answer;
    }
}
