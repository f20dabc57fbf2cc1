/*
 * Shows a small fixed-size window where the user picks an interface language and confirms it with
 * OK. The constructor stores the ConfigurationFrame, builds the components, and sets closing to
 * hide the window so one instance can be shown again and again. Pressing OK passes the choice to
 * ConfigurationFrame.setLanguage, writes it to lang\selected.ini and hides the window. Colours,
 * the icon, the language list and its images all come from static members of ConfigurationFrame,
 * so those must be filled before this frame is constructed.
 */
package gui;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.UIManager;

import utils.ParseFiles;

public class LanguageFrame extends JFrame {
	/**
	 * Static, so the assignment in the constructor sets one shared value for every LanguageFrame
	 * and for any code that reads LanguageFrame.confFrame.
	 */
	public static ConfigurationFrame confFrame;
	/**
	 * Tray's constructor reads this after building its frames and, when it is not null, passes it
	 * to setLanguage so a stored choice takes effect at startup.
	 */
	public static String selectedLang=null;

    public LanguageFrame(ConfigurationFrame confFrame) {
    	this.confFrame = confFrame;
    	// This is a global UIManager default, so it changes every button created after this call
    	// in the process, not only this frame's button.
    	UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        initComponents();
        // Hiding rather than disposing keeps the component state, so Tray can reopen the same
        // instance through visibleAtScreenCenter.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        languageBox = new javax.swing.JComboBox<String>();
        // The gradient end colours come from ConfigurationFrame statics, so the button matches the
        // other frames' buttons.
        okButton=new GradientButton("OK",null,ConfigurationFrame.lButStartCol,ConfigurationFrame.lButEndCol);

        setTitle("Change Language");
        setIconImage(ConfigurationFrame.logo);
        setMaximumSize(new java.awt.Dimension(250, 165));
        // Tray.visibleAtScreenCenter sizes the window from getPreferredSize, and an explicitly set
        // preferred size is returned unchanged, so the window opens at 250x150 whatever pack()
        // works out.
        setPreferredSize(new java.awt.Dimension(250, 150));
        setResizable(false);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setForeground(new java.awt.Color(242, 245, 236));
        jPanel1.setPreferredSize(new java.awt.Dimension(250, 145));

        languageBox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        languageBox.setForeground(new java.awt.Color(88, 99, 105));
        languageBox.setBackground(Color.WHITE);
        // The strings in langs are exactly what setLanguage receives and what is written to
        // selected.ini.
        languageBox.setModel(new javax.swing.DefaultComboBoxModel<String>(ConfigurationFrame.langs));
        languageBox.setMinimumSize(new java.awt.Dimension(30, 20));
        languageBox.setPreferredSize(new java.awt.Dimension(127, 20));
        languageBox.setUI(ColorArrowUI.createUI(languageBox));
        languageBox.setBorder(new RoundBorder());
        // The renderer gets both langpics and langs, so the two arrays must stay in step with the
        // model built from langs.
        languageBox.setRenderer(new ComboboxRenderer(ConfigurationFrame.langpics,ConfigurationFrame.langs));
        // Only the visible-event callback is forwarded, and it goes to an empty hook, so opening
        // the list currently has no side effect.
        languageBox.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {}
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {}
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                languageBoxPopupMenuWillBecomeVisible(evt);
            }
        });

       
        okButton.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 13));
        okButton.setForeground(new java.awt.Color(88, 99, 105));
        okButton.setPreferredSize(new java.awt.Dimension(80, 21));
        okButton.setBorder(BorderFactory.createCompoundBorder(
        		new RoundBorder(), 
        		BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                	okButtonActionPerformed(evt);
                }
        });
        
        
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Flexible container gaps on both sides of the combo box keep it horizontally centred. The
        // OK button sits 82 px from the left edge with a trailing gap of at least 88 px.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(languageBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(82, 82, 82)
                .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(88, Short.MAX_VALUE))
        );
        // From the top down: 27 px, the combo box, 30 px, the OK button, then a stretchable bottom
        // gap.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(27, 27, 27)
                .addComponent(languageBox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(30, 30, 30)
                .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(87, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 41, Short.MAX_VALUE)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // The panel is given a fixed height of 185 inside the content pane, with up to 22 px of
        // slack below it.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 185, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 22, Short.MAX_VALUE))
        );
        
        pack();
	}

    /**
     * The language is applied before the file is written, so the interface switches even if the
     * write fails. A failed write is shown, and the dialog still closes.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	// With an empty langs array, getSelectedItem() returns null and toString() throws, so
    	// neither the language nor the file changes.
    	confFrame.setLanguage(languageBox.getSelectedItem().toString());
		// The file is opened for overwrite, not append, so it always holds just the latest choice
		// on one UTF-8 line. getAppDir() is concatenated directly, so it must end with a
		// separator. Try-with-resources closes the writer before the stream.
		try (OutputStream os = new FileOutputStream(ParseFiles.getAppDir()+"lang\\selected.ini"); PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"))){
				pw.println(languageBox.getSelectedItem().toString());
				Tray.LOG(languageBox.getSelectedItem().toString());
		    } catch (IOException ex) {
		    	// The exception text is shown together with language[22]. The catch only covers
		    	// IOException, so other exceptions skip the setVisible(false) call below.
		    	new ErrorDialog().show(ex.getMessage(), ConfigurationFrame.language[22]);
		    }
        setVisible(false);
    }                                        

    /**
     * This is an empty hook tied to the component listener in initComponents, so showing the
     * window does nothing extra.
     */
    private void formComponentShown(java.awt.event.ComponentEvent evt) {  
    }                                   

    /**
     * This is an empty hook for the popup listener. Any refresh of the list before it opens would
     * go here.
     */
    private void languageBoxPopupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {  
    }                                                                           
   

    private javax.swing.JComboBox languageBox;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton okButton;

}
