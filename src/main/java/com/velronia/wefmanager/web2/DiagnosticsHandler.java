/*
 * Builds and sends a diagnostics report from a web form, or shows that form with the current
 * config and log paths. process picks the path from an action parameter: a matching action runs
 * sendReport, anything else runs showDefaults. sendReport checks the required fields, starts the
 * body with the user's text and lets appendReport add diagnostic lines and fill the attachment
 * list. It then tries ServerRequest and falls back to MailSender when that attempt does not return
 * 1 or 2. Either way the outcome is reported through forwardError.
 */
package com.velronia.wefmanager.web2;

import static unnamed.StringCodec.decode;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.AppContext;
import com.velronia.util.CancelCheck;
import com.velronia.util.ServerRequest;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.wefmanager.cache.MailSender;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class DiagnosticsHandler extends ActionBase {

  private static final String NEWLINE = "\r\n";

  /**
   * Writes into sb and adds files to the caller's attachments list, which the send paths then
   * reuse. A failure while zipping the logs does not abort the report; its message is kept and
   * printed among the diagnostic lines.
   */
  private void appendReport (StringBuffer sb, String reason, boolean attachConfig, boolean attachLogFiles, boolean includeJvmProperties, List<File> attachments) {

    if (attachConfig) {
      File configFile = new File (AppConfig.getInstance().getPath(), "");
      attachments.add (configFile);
    }
    // Holds the message of a log-compression failure; stays null when logs are not attached or
    // compression succeeds.
    String e = null;
    //=======================================
    // Create .ZIP from log files
    //=======================================
    if ( attachLogFiles ) {
      File folder = new File( decode(""));
      // The current time in milliseconds is added to the file name, so each report gets its own
      // zip file.
      File zipFile = AppContext.getInstance().createFile( decode("")  + System.currentTimeMillis(), true, decode(""));
      try {
        ZipUtil.compressDirectory( folder.getAbsolutePath(), zipFile.getAbsolutePath(), new FilenameFilter() {
          @Override
          public boolean accept( File directory, String name ) {
            // Only files whose names end with the decoded suffix are put into the archive.
            return name.endsWith( decode("") ); 
          }
        });
        // Reached only if compressDirectory returns normally, so a failed zip is never attached.
        attachments.add( zipFile );
      }
      catch ( CodedException e1 ) {
        e = decode("")  + e1.getMessage();
      }
      catch ( IOException e1 ) {
        e = decode("")  + e1.getMessage();
      }
      catch ( ServiceException e1 ) {
        e = decode("")  + e1.getMessage();
      }
    }

    //=======================================
    // Append Diagnostics Information
    //=======================================
    sb.append( decode(""))
    .append( NEWLINE );

    sb.append( decode(""))
    .append( SettingsStore.getInstance().getString( "" ))
    .append( NEWLINE );

    // --
    sb.append( decode(""))
    .append( UpdateTask.getInstance().describe())
    .append( NEWLINE );

    sb.append( decode(""))
    .append( reason )
    .append( NEWLINE );

    // Catching Throwable means a failure while reading the catalog adds one line with the
    // exception's class name and message instead of stopping the report.
    try {
      sb.append( decode(""))
      .append( com.velronia.wefmanager.catalog.ItemRegistry.getCatalog().getFiles().size())
      .append( NEWLINE );
      sb.append( decode(""))
      .append( com.velronia.wefmanager.catalog.ItemRegistry.getCatalog().getFolders().size())
      .append( NEWLINE );;
    }
    catch ( Throwable t ) {
      sb.append( new StringBuilder( decode(""))
      .append( t.getClass().getName())
      .append( decode(""))
      .append( t.getMessage())
      .toString())
      .append( NEWLINE );
    }

    // Any error from compressing the log files is appended here
    if ( e != null ) {
      sb.append( e )
      .append( NEWLINE );
    }

    sb.append( decode(""))
    .append( NEWLINE );

    //-----------------------------------------------
    // Attach JVM properties
    //-----------------------------------------------
    if ( includeJvmProperties ) {
      sb.append( NEWLINE ).append( NEWLINE );
      sb.append( decode(""))
      .append( NEWLINE );
      sb.append( decode(""))
      .append( NEWLINE );
      sb.append( decode(""))
      .append( NEWLINE );

      Properties p = System.getProperties();

      //-------------------------------------------
      // Append system properties
      //-------------------------------------------
      for ( Enumeration e1 = p.keys(); e1.hasMoreElements(); ) {
        String key = e1.nextElement().toString();
        String value = System.getProperty( key );
        sb.append( key )
        .append( decode("") )
        .append( value )
        .append( NEWLINE );
      }
    }
  }

  /**
   * Also reached from sendReport when required fields are missing, after a message attribute has
   * been set, so the form is shown again.
   */
  private void showDefaults () {

    File configFile = new File (AppConfig.getInstance().getPath(), ""); 
    File logFolder = new File( decode("") ); 

    request.setAttribute( decode(""), configFile.getAbsolutePath());
    request.setAttribute( decode(""), logFolder.getAbsolutePath());
    request.setAttribute( "", SettingsStore.getInstance().getString( "" ));

    forward( decode("") );
  }

  private void sendReport() {
    String toEmailId = request.getParameter( decode("") );
    String fromEmailId = request.getParameter( decode("") );
    String SMTPServer = request.getParameter( decode("") );
    String subject = request.getParameter( decode("") );
    // These are checkboxes: a present parameter means checked, and its value is ignored.
    boolean attachConfigFile = request.getParameter( decode("") ) != null;
    boolean attachLogFiles = request.getParameter( decode("") ) != null;
    boolean attachJVMProperties = request.getParameter( decode("") ) != null;
    String reason = request.getParameter( decode("") );

    // The SMTP server is not checked here; any of these four missing sends the user back to the
    // form.
    if ( toEmailId == null || fromEmailId == null || subject == null || reason == null ) {
      request.setAttribute( "", decode("") );
      showDefaults();
      return;
    }

    //------------------------------------
    // Compose the diagnostics report
    //------------------------------------
    StringBuffer sb = new StringBuffer();
    sb.append( reason )
    .append( NEWLINE )
    .append( NEWLINE );
    // The list starts empty and is filled by appendReport with the config file and/or the log zip
    // before either send path uses it.
    ArrayList attachments = new ArrayList();
    appendReport( sb, SMTPServer, attachConfigFile, attachLogFiles, attachJVMProperties, attachments);

    //------------------------------------
    // Send through the server request first
    //------------------------------------
    ServerRequest sr = new ServerRequest();
    // Return codes 1 and 2 count as success; any other value triggers the direct-mail fallback
    // below.
    int iRet = sr.sendRequest( 2, decode(""), "",
        fromEmailId, toEmailId, decode(""), subject, sb.toString(), false, new CancelCheck() {@Override public boolean isCancelled() { return true;}}, attachments );

    //------------------------------------
    // Fall back to direct email sending
    //------------------------------------
    if ( iRet != 1 && iRet != 2 ) {
      MailSender mailer = new MailSender();	
      try {
        int iRet2 = mailer.deliverMail ( fromEmailId, toEmailId, decode(""), "", "", subject, sb.toString(), attachments, false, false, false );
        // The mailer's result is judged by the same rule, where 1 or 2 means success.
        if ( iRet2 == 1 || iRet2 == 2 )
          forwardError( decode(""), decode("") );
        else
          forwardError( decode(""), decode("") );
      }
      catch ( CodedException ce ) {
        // The exception is logged and turned into an error page rather than passed to the caller.
        PerfLog.log( PerfLog.ERROR, this , decode("") + ce.getMessage());
        forwardError( decode(""), decode("") );
      }
    }
    else {
      forwardError( decode(""), decode("") );
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean process () {

    // Result and table are set before dispatching, so both branches run with them.
    setResult( decode("") );
    setTable(new String[][] {{"", decode("") },
      {decode(""), decode("") },
    });

    //----------------------------------------
    // Perform the necessary action
    //----------------------------------------
    {
      String action = request.getParameter( decode("") );

      // A missing or unknown action falls through to showing the defaults.
      if ( action != null && action.equals( decode("") )) {
        sendReport();
      }
      else
        showDefaults ();
    }

    //----------------------------------------
    // Done
    //----------------------------------------
    return true;
  }
}
