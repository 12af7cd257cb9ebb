/*
 * Starts the desktop client. The constructor loads extra system properties from a file, runs
 * certificate setup, reads a title and a log level from the arguments, and sets DEBUG on loggers
 * listed in a property. Showing the frame first logs in through the LoginDialog, unless
 * ServerConfig already holds a URL, user and password. It then loads the server icon, adds the
 * dialog as content with menus, centres the window and starts the SessionManager. Saved connection
 * details live in the user Preferences root. Closing the window or choosing the exit item shuts
 * the session down and ends the JVM.
 */
package com.velronia.wefmanager.gui;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.CertificateBypass;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MainFrame extends JFrame 
{
    /**
     * Shared settings, filled from preferences and arguments, then handed to the login and to the
     * content dialog.
     */
    private ServerConfig oSettings = new ServerConfig();
        
    private JMenuBar menuBar = new JMenuBar();
    private JMenu fileMenu = new JMenu();
    private JMenuItem exitItem = new JMenuItem();
    private JMenu helpMenu = new JMenu();
    private JMenuItem aboutItem = new JMenuItem();
    private String sTitle = "";
    private JMenuItem settingsItem = new JMenuItem();
    private LoginDialog oLoginDialog;
    
    /**
     * Runs once when the class loads, before any instance fields create Swing components.
     */
    static 
    {
        initLookAndFeel();
    }
    
    
    /**
     * Loads additional system properties from a file, if that file exists.
     */
    private void loadSystemProperties(){
        // The file sits in a directory named by a system property, with a default when that
        // property is unset.
        File file = new File(System.getProperty(unnamed.A.F(""), unnamed.A.F("")), unnamed.A.F(""));
        if (file.exists() == false){
            return;
        }
        try{
            FileInputStream fis = new FileInputStream(file);
            // Entries from the file are added to the system properties and replace any with the
            // same key.
            System.getProperties().load(fis);
            fis.close();
        }catch (IOException e){
            // A read failure only prints a message, and startup continues.
            System.err.println(unnamed.A.F(""));
        }
        
    }
    
    
    private static void initLookAndFeel()
    {
        try {
            String lookAndFeel = null;

            // lookAndFeel is always null here, so the system look and feel is always used.
            if (lookAndFeel == null)
            {
                lookAndFeel = UIManager.getSystemLookAndFeelClassName();
            }

            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception e) {
            // Any failure keeps the default look and feel and only prints the message.
            System.err.println(unnamed.A.F("") + e.getMessage());
        }
        
    }




    /**
     * Fills oSettings from saved preferences and runs the login through Authenticator2. It then
     * writes or blanks four preference entries. When login fails it calls exitApp and returns
     * false.
     */
    private boolean authenticate(RowOrderProvider checker)
    {
       Authenticator2 oAuth = new Authenticator2(this, checker);

       /**
        * Initially get url/account info from Java Prefs. 
        */
       Preferences oPrefs = Preferences.userRoot();
       String sKey = unnamed.A.F("");
       // A stored flag decides whether the saved details are reused, and the same value marks the
       // settings as logged in.
       boolean isViaConfigFile = oPrefs.get(sKey, unnamed.A.F("")).equals(unnamed.A.F(""))?true:false;
       oSettings.setLoggedIn(isViaConfigFile);
    		  
       if (isViaConfigFile) {
    	   try {
    		   oSettings.setBaseUrl(new URL(Preferences.userRoot().get(unnamed.A.F(""), "")));
    	   } catch(MalformedURLException e) {}
    
    	   oSettings.setClientId(Preferences.userRoot().get(unnamed.A.F(""), ""));
    	   sKey = Preferences.userRoot().get(unnamed.A.F(""), "");

    	   // A saved user id of 16 characters or fewer becomes empty. Longer ones are decoded with
    	   // the same length 16 that the save step passes to encode.
    	   if (sKey != null && sKey.length() > 16){
    		   sKey = FileUtils2.decode(sKey, 16); 
    	   }else{
    		   sKey = "";
    	   }
    	   oSettings.setUserId(sKey);
       }
       
       
       
       oSettings.getHeaders().setModified(false);
        
        if (!oAuth.login(oSettings)) {
            exitApp();
            return false;
        }
        
        /**
         * After a successful login, store the connection details in the
         * preferences or clear them.
         */
        if( oSettings.isLoggedIn()) {
        	Preferences prefs = Preferences.userRoot();
        	prefs.put(unnamed.A.F(""), oSettings.getUrl(false));
        	prefs.put(unnamed.A.F(""), oSettings.getClientId()); 
        	prefs.put(unnamed.A.F(""), FileUtils2.encode(oSettings.getUserId(), 16));
        	prefs.put(unnamed.A.F(""), unnamed.A.F(""));
        }else{
        	
        	Preferences.userRoot().put(unnamed.A.F(""), "");
        	Preferences.userRoot().put(unnamed.A.F(""), "");
        	Preferences.userRoot().put(unnamed.A.F(""), "");
        	Preferences.userRoot().put(unnamed.A.F(""), "");
        }			        
        
        return true;

    }

    /**
     * Only main creates the frame. System properties are loaded first, so the properties read by
     * the later steps can come from that file.
     */
    private MainFrame(String [] args) {   
        this.loadSystemProperties();
        initFramework();
        LogWindow.getInstance();        
        oLoginDialog = new LoginDialog(this, true);
        String sLogLevel = null;

        loop:for (int i = 0; i < args.length; i ++){
        	// The title option consumes its value by advancing i, so an argument pair (option, "My
        	// Title") sets sTitle and the loop moves past the value.
        	if (args[i].equals(unnamed.A.F("")) && i + 1 < args.length){
                sTitle = args[++ i];
        	}
        	if (args[i].equals(unnamed.A.F("")) && i + 1 < args.length){
        		// The log level value is not skipped, so it is checked as an option on the next
        		// pass; if the option repeats, the last value wins.
        		sLogLevel = args[i + 1];
        		continue loop;
        	}
        }
        if (sLogLevel != null){
        	oSettings.setLogLevel(sLogLevel);
        }
        configureLogging();
    }
    
    public void setVisible(boolean b) {
    	if (b == true){
            // Preconfigured settings skip the login. After a failed login the method returns
            // without showing the frame, since exitApp has already been called.
            if (oSettings.isPreconfigured() == false){
                if (!authenticate(oLoginDialog)){
                    return;
                }
            }    		
    		loadIcon();
    		// The dialog gets the settings before it is added as content and before its current
    		// folder is reloaded.
    		oLoginDialog.initialize(oSettings, oSettings.isPreconfigured());
    		layoutContent();
    		FileUtils2.centerWindow((Container) this, (Container) null);
    		oLoginDialog.reloadCurrentFolder();
    		
    		// The session starts only after the content is laid out and the folder is loaded.
    		SessionManager.getInstance(null).start();
    	}
        super.setVisible(b);
    }
    

    
    /**
     * Sets the log level to DEBUG for every logger named in the
     * comma-separated list held by a system property.
     */

    private void configureLogging() {
        String loggers = System.getProperty(unnamed.A.F("")); 
        if (loggers == null || loggers.isEmpty()){
            return ;
        }
        
        // Splits on commas: "a,b" sets loggers a and b to DEBUG and prints each name.
        ArgumentTokenizer tokList = new ArgumentTokenizer(loggers, ',', false);
        String s;
        for (Iterator i = tokList.iterator(); i.hasNext();) {
            s = (String)i.next();
            Logger.getLogger(s).setLevel(Level.DEBUG);
            System.out.println(unnamed.A.F("") + s);
        }
    }
    

    
    
    public static void main(String[] args) {
     	new MainFrame(args).setVisible(true);
    }

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // The superclass handles the event first, then a closing window triggers exitApp.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            exitApp();
        }
    }

    
    protected void exitApp() {
        // The session shuts down before System.exit, which ends the JVM.
        SessionManager.getInstance(null).shutdown(false);
        System.exit(0);    	
    }
    

    
    
    /**
     * Load the custom icon from the server URL and set it as the frame image
     */
    private void loadIcon() {
        
        // Without a base URL no icon is fetched.
        if (oSettings == null || oSettings.getBaseUrl() == null){
            return;
        }
        
        String sIconName = unnamed.A.F("");
        // The icon name is appended directly to the text of the base URL.
        String sCustomIcon = oSettings.getBaseUrl().toString() + sIconName;
        
        try {
            
            URL url = new URL(sCustomIcon);
            if (url == null) return;
            
            // Cache it
            IconCache.getInstance().load(url);
            // After loading from the full URL, the icon is looked up in the cache by its name
            // alone.
            ImageIcon icon = IconCache.getInstance().getIcon("" + sIconName);
                               
            if (icon == null) return;
            setIconImage(icon.getImage());
            
        }catch(Exception e){
            // Any failure leaves the default frame icon and logs a warning.
            PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
        }        
    }
        
    

    private void initFramework(){
    	try{
    		CertificateBypass cb = new CertificateBypass();
    		cb.disableCertificateChecks(null);
      	}catch(Throwable ex){
     		// Any Throwable from this setup is logged as an error, and startup continues.
     		PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + ex.getMessage());
     	}    	
    }

    
    //Build the menu 
    private void buildMenus() {
        // The title comes from the command-line option, or stays empty.
        this.setTitle(sTitle);
        fileMenu.setText(unnamed.A.F(""));
        exitItem.setText(unnamed.A.F(""));
        this.settingsItem.setText(unnamed.A.F(""));
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                exitApp();
            }
        });
        // The settings item opens the log window.
        this.settingsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) 
            {
               LogWindow.getInstance().showWindow();
              }
            });
         
        helpMenu.setText(unnamed.A.F(""));
        aboutItem.setText(unnamed.A.F(""));
        fileMenu.add(settingsItem);
        fileMenu.add(exitItem);
        helpMenu.add(aboutItem);
        menuBar.add(fileMenu);
        
        setJMenuBar(menuBar);
    } // end buildMenus.    
    
    

    
    
    
    /**
     * Called from setVisible(true); each further call would add the dialog and the menu again.
     */
    private void layoutContent() {
        getContentPane().add(oLoginDialog);
        
    
        // Build Menus
        buildMenus();
        pack();
    }
}
