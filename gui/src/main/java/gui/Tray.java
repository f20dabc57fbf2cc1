/*
 * Runs the desktop tray front end: it builds a tray icon with a popup menu and its frames, then
 * prepares the database in a fixed order. main first constructs Tray, then starts two background
 * searches under SystemDrive\Program Files for mysqldump.exe and mysql.exe. It then runs one-time
 * file imports and the license prompt, and migrates SQLite data when a ChannelServer folder exists
 * but mysqlimp.ini does not. After that it waits for database settings, retries MySQL until
 * connected, then seeds an admin user and applies history settings. The users and database menu
 * items first go through processAuthorization, whose success is kept in the static authorized
 * flag. Most state is static so other classes can reach the icon, dialogs and configuration frame.
 */
package gui;

import channelserver.DBHelper;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.Com0Com;
import utils.ParseFiles;
import utils.ServiceControl;

//панель в трее
public class Tray {
	/**
	 * Assigned in the constructor. It stays null if the system tray is unsupported, because the
	 * constructor returns before reaching the assignment.
	 */
	public static ConfigurationFrame confFrame;
	public LanguageFrame langFrame;
	public UsersFrame usersFrame; 
	public DataBaseFrame dbFrame;
	public ComDialog comDialog;
	public InputDialog passDialog;
	public static PopupMenu popup = new PopupMenu();
	public static TrayIcon trayIcon = null;
	boolean firstConnect=true;
	public static ErrorDialog err;
	public static MessageDialog mess;
	public static ConfDialog conf;
	/**
	 * main polls ParseFiles.getDbParams until this is non-null, then passes elements 0 to 3 to
	 * connectMySqlDb, so the array needs at least four entries.
	 */
	public static String[] dbParams=null;
	private static SystemTray st;
	/**
	 * LOGS writes only when this equals "1".
	 */
	public static String Logg="0";
	public static Tray tray=null;
	/**
	 * Nothing in this class resets the flag, so after one correct password the protected menu
	 * items open without asking again until the process exits.
	 */
	public static boolean authorized=false;
	public static boolean serv64;
	/**
	 * A non-zero value makes main turn the scheduler on if it is off and store this many history
	 * days.
	 */
	public static int newHistDaysVal=0;
	/**
	 * Filled by SearchMysqlDump on background threads and null until a match is found. Readers
	 * must allow for the search still running.
	 */
	static String MysqlExport=null;
	static String MysqlImport=null;
	
	/**
	 * If the variable is unset, the concatenated path starts with "null", listFiles returns null
	 * for it, and the search ends at once.
	 */
	static String SystemDrivePath = System.getenv("SystemDrive");


	public static void main(String[] args) throws SQLException, ClassNotFoundException {
		
		// The tray UI is built before any database work, so the menu is usable while the
		// connection loops below wait.
		tray=new Tray();
		
		LOG("Start Programm");
		
		// Each thread searches for a different executable and writes to its own static field, so
		// the two searches do not overwrite each other's result.
		Runnable runnable = new Runnable() {
		     public void run() {
		    	 SearchMysqlDump(SystemDrivePath+"\\Program Files\\",0);
		     }
		};
		new Thread(runnable).start();
		Runnable runnable1 = new Runnable() {
		     public void run() {
		    	 SearchMysqlDump(SystemDrivePath+"\\Program Files\\",1);
		     }
		};
		new Thread(runnable1).start();
		
		
			// A failed import is only logged, and startup continues.
			if(ParseFiles.needImportWritables())
				try {
					ParseFiles.importWritables();
				} catch (IOException ex) {
					ex.printStackTrace();
					LOG(ex.toString());
				}
			
			serv64=ParseFiles.isServ64();
			
			if(ParseFiles.needAskLicense())
				(new LicenseDialog(null,true)).showDialog();
			boolean firstConnect=true;
		// SQLite data is migrated only when the old ChannelServer directory is present and the
		// mysqlimp.ini marker is absent.
		boolean needExportToMysql=new File(ParseFiles.getAppDir()+"ChannelServer").exists()&&
						 !new File(ParseFiles.getAppDir()+"mysqlimp.ini").exists();
		boolean needImportFromFiles=false;
		if(needExportToMysql)
			try {
				// The result decides whether reports are imported after MySQL connects.
				// DBHelper.close() in finally runs even when the connection or the dump fails.
				needImportFromFiles=DBHelper.connectSQLite();		
				DBHelper.dumpSqlite();			
			} catch (SQLException | IOException ex) {
				ex.printStackTrace();
				LOG(ex.toString());
			} finally {
				DBHelper.close();
			}
		//соединение с db	

		while(dbParams==null){
			// This polls once per second and never gives up, so main blocks here until database
			// settings exist.
			dbParams=ParseFiles.getDbParams();
			if(dbParams==null){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					LOG(ex.toString());
				}
			}
		}
		// The loop leaves only through break after a successful connect. Each failure waits 15 s,
		// and only the first failure shows an error dialog; for example, three failures mean one
		// dialog and about 45 s of waiting.
		while(true)	{
			try {
				DBHelper.connectMySqlDb(dbParams[0],dbParams[1],dbParams[2],dbParams[3]);
				break;
			} catch (IOException |SQLException e) {
				LOG(e.toString());
				if(firstConnect){
					(new ErrorDialog()).show(ConfigurationFrame. language[50],ConfigurationFrame. language[102]);
					firstConnect=false;			
				}
			}
			try {
				Thread.sleep(15000);
			} catch (InterruptedException ex) {
				LOG(ex.toString());
			}
		}
		// Seeds a default admin account only when the users table is empty, so existing accounts
		// are left untouched. Its password is the setting adminPassword (DBHelper.adminPass).
		if(DBHelper.isUsersEmpty())
			DBHelper.addUser("admin",DBHelper.adminPass(),0);
		if(newHistDaysVal!=0){
			// A true result means the scheduler had been off. The notice is posted with
			// invokeLater because main does not run on the Swing event thread.
			boolean need=DBHelper.turnOnSchedulerIfOff();
			DBHelper.updHistDays(newHistDaysVal);
			if(need)
               SwingUtilities.invokeLater(new Runnable() {
			           public void run() {
			        	    (new ErrorDialog()).show(ConfigurationFrame. language[51],ConfigurationFrame. language[22]);
			           }
               });
		}
		if(needImportFromFiles){
			// The 10 s pause runs on its own thread, so main returns without waiting for the
			// report import.
			new Thread(){
					 public void run() {
						 try {
								Thread.sleep(10000);
						} catch (InterruptedException e) {
							LOG(e.toString());
						}
						//если есть файлы, импортируем их в бд
						DBHelper.importRepsToDB();
	 		         }
			}.start();
		}
		
	}
	/**
	 * Searches depth-first: act 0 looks for mysqldump.exe and stores it in MysqlExport, any other
	 * act looks for mysql.exe and stores it in MysqlImport. The result goes only into those
	 * fields, since every return value is "". Once the field is set, later calls skip the search
	 * because of the null check, so the remaining directories are not walked.
	 */
	public static String SearchMysqlDump(String path,int act){
		if(act==0)
		{
		if(MysqlExport==null){
			
			
			   File root = new File(path);
		       File[] list = root.listFiles();
		       // listFiles returns null for an unreadable path or one that is not a directory,
		       // which ends only this branch.
		       if (list == null) return ""; 
			       for ( File f : list ) {
			           if ( f.isDirectory() ) {
			        	   SearchMysqlDump(f.getAbsolutePath(),act);
			           }
			           else  if("mysqldump.exe".equals(f.getName()))
			           {
			        	   MysqlExport=f.getAbsoluteFile().toString();
					        return "";
			           }
			           
			
	            }
		}
	    
	}
		else{
			if(MysqlImport==null){
				
				   File root = new File(path);
			       File[] list = root.listFiles();
			       if (list == null) return ""; 
				       for ( File f : list ) {
				           if ( f.isDirectory() ) {
				        	   SearchMysqlDump(f.getAbsolutePath(),act);
				        	   // Only the mysql.exe search prints, and it prints each directory
				        	   // after that directory's subtree has been searched.
				        	   System.out.println( "Dir:" + f.getAbsoluteFile() );
				           }
				           else  if("mysql.exe".equals(f.getName()))
				           {
				        	   MysqlImport=f.getAbsoluteFile().toString();
						       System.out.println( "File:" + f.getAbsoluteFile() +" - "+f.getName());
						        return "";
				           }
				           
				
		            }
			}
		    
		
		}
        return ""; 
	}
	/**
	 * Appends to a per-day file logs\dd-MM-yyyy.txt under the working directory, only when Logg is
	 * "1". Write errors are dropped. "HH" is the 24-hour clock.
	 */
	public static void LOGS(String message){
		if("1".equals(Logg)){
			try
			{
			DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
			String date_file = date.format(new Date());
			System.out.println(System.getProperty("user.dir")+"\\logs\\"+date_file+".txt");
			DateFormat df=new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
			String requiredDate = df.format(new Date());
			System.out.println(requiredDate+": "+message);
	    	// The file is opened in append mode under user.dir. If the logs folder is missing, the
	    	// writer throws and the message is dropped by the empty catch.
	    	FileWriter LOG = new FileWriter(new File(System.getProperty("user.dir")+"\\logs\\"+date_file+".txt"), true);		
			LOG.append(requiredDate+": "+message+"\n");
			LOG.close();
			}
			catch(IOException e)
			{
				
			}
		}
	}
	public static void LOG(String message){
		// no-op
	}
	public Tray(){
		ParseFiles.Loggirovanie();
		// These UIManager defaults must be set before the frames below are created so that their
		// tooltips, popups and separators pick them up.
		UIManager.put("ToolTip.foreground", new Color(122,121,121));
	    UIManager.put("ToolTip.background", new Color(242,242,242));
	    UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
	    UIManager.put("PopupMenu.background",new Color(241,241,241));
	    UIManager.put("Separator.foreground",new Color(172,168,153));
    // Returning here leaves confFrame, the other frames and trayIcon unset, and main still goes on
    // to the database steps.
    if (!SystemTray.isSupported()) {
        System.out.println("no tray supported");
        return;
    }
    
	// confFrame is created first because LanguageFrame and InputDialog receive it as an argument.
	confFrame = new ConfigurationFrame();	
	langFrame = new LanguageFrame(confFrame);
	passDialog = new InputDialog(confFrame,true);
	usersFrame = new UsersFrame(ConfigurationFrame. language);
	dbFrame=new DataBaseFrame(ConfigurationFrame. language);
	//logo
    Image image = Toolkit.getDefaultToolkit().getImage("pic/logo.png");
    trayIcon = new TrayIcon(image);
    st=SystemTray.getSystemTray();
    // Labels are read from the language array once, so a later language change does not rename
    // these items.
    MenuItem configureItem = new MenuItem(ConfigurationFrame. language[2]);
    MenuItem languageItem = new MenuItem(ConfigurationFrame. language[0]);
    MenuItem exitItem = new MenuItem(ConfigurationFrame. language[1]);
    MenuItem usersItem = new MenuItem(ConfigurationFrame. language[57]);
    MenuItem comItem = new MenuItem(ConfigurationFrame. language[98]); 
    // These are final so the mouse listener can enable and disable them.
    final MenuItem startService = new MenuItem(ConfigurationFrame. language[90]); 
    final MenuItem stopService = new MenuItem(ConfigurationFrame. language[89]); 
    MenuItem dataBaseItem = new MenuItem(ConfigurationFrame. language[104]);

    //попап меню
    popup.add(configureItem);
    popup.addSeparator();
    popup.add(languageItem);
    popup.addSeparator();  
    popup.add(usersItem);
    popup.addSeparator();  

    popup.add(dataBaseItem);
    popup.addSeparator();  
    popup.add(comItem);
    popup.addSeparator();  
    popup.add(startService);
    popup.addSeparator();
    popup.add(stopService);
    popup.addSeparator();
    popup.add(exitItem);

    trayIcon.setPopupMenu(popup);
    trayIcon.addMouseListener(new MouseAdapter() {
    		public void mousePressed(MouseEvent e) {
	          // Before the popup appears, each single press asks ServiceControl for the service
	          // state so that only the matching start or stop item is enabled.
	          if(e.getClickCount()==1){
	          	try {
					if(ServiceControl.isRunning()){
							startService.setEnabled(false);
							stopService.setEnabled(true);
							}
					else{
						startService.setEnabled(true);
						stopService.setEnabled(false);
					}
				} catch (IOException ex) {
					// If the state cannot be read, both items are enabled so the user can still
					// try either action.
					startService.setEnabled(true);
					stopService.setEnabled(true);
					LOG(ex.toString());
				}
	          }
    	}
    });
    if(LanguageFrame.selectedLang!=null)
    	confFrame.setLanguage(LanguageFrame.selectedLang);
   
	try {
	    // If the icon cannot be added, the process exits, because the tray is the only entry point
	    // to the menu.
	    st.add(trayIcon);
	} catch (AWTException e) {
	    e.printStackTrace();
	    LOG(e.toString());
	    System.exit(0);
	}
	dataBaseItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	// dbFrame opens only after processAuthorization returns true.
        	if(processAuthorization()){
        	dbFrame.setSize(dbFrame.getPreferredSize());
        	visibleAtScreenCenter(dbFrame);
        	}
        }
});
	configureItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        		visibleAtScreenCenter(confFrame);
        }
});
	
	languageItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            visibleAtScreenCenter(langFrame);
        }
});
	usersItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	if(processAuthorization()){
        	usersFrame.setSize(usersFrame.getPreferredSize());
        	visibleAtScreenCenter(usersFrame);
        	}
        }
});
	
	exitItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            System.exit(0);
        }
});
	stopService.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	// Stopping the service needs a confirmation through conf. That field is assigned near
        	// the end of this constructor, before any menu event can fire.
        	boolean res=conf.showDialog(ConfigurationFrame. language[9], ConfigurationFrame. language[10]);
        	if(res){
        		try {
					ServiceControl.stop();
				} catch (IOException ex) {
					LOG(ex.toString());
					(new ErrorDialog()).show(ConfigurationFrame. language[88],ConfigurationFrame. language[22]);
				}
        	}
        }
});
	startService.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	try {
				ServiceControl.start();
			} catch (IOException ex) {
				LOG(ex.toString());
				(new ErrorDialog()).show(ConfigurationFrame. language[87],ConfigurationFrame. language[22]);
			}
        }
});
	comItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	
        	try {
	        	// The port list is rebuilt each time the item is chosen: ports from Com0Com, then
	        	// busy ones marked from the database, then a free pair computed from that list.
	        	ArrayList<ComDialog.ComPair> coms=Com0Com.getComs();
	        	coms=DBHelper.markBusyComs(coms);
	        	comDialog=new ComDialog(confFrame, true,ConfigurationFrame. language);
	        	comDialog.setFreeComs(Com0Com.getFreePair(coms));
	        	comDialog.setComs(coms);
	        	comDialog.setSize(comDialog.getPreferredSize());
	        	visibleAtScreenCenter(comDialog);
        	}catch(IOException | SQLException ex){
        		ex.printStackTrace();
        		LOG(ex.toString());
        		(new ErrorDialog()).show(ConfigurationFrame. language[35],ex.toString());
        	}
        }
});

	trayIcon.setToolTip(ConfigurationFrame. language[44]+" "+ParseFiles.getServerVersion());
	mess=new MessageDialog();
	err=new ErrorDialog();
	conf=new ConfDialog(confFrame,true);
	String comStart=ParseFiles.getComStart();
	// A null, empty or non-numeric comStart leaves Com0Com at its own default start value.
	if(comStart!=null && !comStart.isEmpty())
		try{
		Com0Com.setComStart(Integer.parseInt(comStart));
		}catch(NumberFormatException ex){
			LOG(ex.toString());
		}
	}
	/**
	 * Centres from the preferred size: on a 1920x1080 screen a 250x150 frame gets x = 960-125 =
	 * 835 and y = 540-75 = 465.
	 */
	public static void visibleAtScreenCenter(Component jc){
		Dimension s=Toolkit.getDefaultToolkit().getScreenSize();
		jc.setBounds(s.width/2-jc.getPreferredSize().width/2, s.height/2-jc.getPreferredSize().height/2, jc.getPreferredSize().width, jc.getPreferredSize().height);
	    jc.setVisible(true);
	}
	// asks for the admin password once per session
	private boolean processAuthorization() {
		// The field is static and shared, so it is cleared first to keep an earlier entry from
		// being checked again.
		InputDialog.superPassField.setText("");
		if(!authorized){
			passDialog.setSize(passDialog.getPreferredSize());
			Dimension s=Toolkit.getDefaultToolkit().getScreenSize();
			passDialog.setBounds(s.width/2-passDialog.getPreferredSize().width/2,  s.height/2-passDialog.getPreferredSize().height/2, passDialog.getPreferredSize().width, passDialog.getPreferredSize().height);
		    passDialog.setVisible(true);
			// The password is read as soon as setVisible returns, so this relies on passDialog
			// blocking until it is closed.
			String pass=new String(InputDialog.superPassField.getPassword());
			if(!DBHelper.checkUser("admin", pass)){
				// A value of "-1" returns false without the wrong-password dialog.
				if(!pass.equals("-1"))
					(new ErrorDialog()).show(ConfigurationFrame. language[59],ConfigurationFrame. language[22]);
				return false;
			}
			else{
				authorized=true;
			}
		}
		return true;
	}
	
	/**
	 * Индикация на иконке трея наличие необработанных сообщений из чс
	 * @param message_available
	 */
	public static void setTrayIcon(boolean message_available) {
		// trayIcon must already be set by the constructor. Passing true shows pic/message.png and
		// false restores pic/logo.png.
		if(message_available){
		    Image image = Toolkit.getDefaultToolkit().getImage("pic/message.png");
	        trayIcon.setImage(image);
		}
		else{
		    Image image = Toolkit.getDefaultToolkit().getImage("pic/logo.png");
	        trayIcon.setImage(image);
		}
	}
}
