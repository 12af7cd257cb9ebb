/*
 * Saves the server settings form into the shared SettingsStore and then dispatches to a result
 * view. Most keys first try setValue and, when that returns false, fall back to set with a
 * key-specific short code. Other keys go straight through update. Two cross-field rules adjust
 * values: file locking depends on license level, and locking forces the overwrite setting. A
 * ServiceException skips the rest, including save, and an error message is put in its place, but
 * dispatch happens in every case.
 */
package com.velronia.wefmanager.web2;

import static unnamed.StringCodec.decode;

import com.velronia.errors.ServiceException;
import com.velronia.util.BitOps;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;

public class ServerSettingsHandler extends ActionBase {

  @Override
  public boolean process() {
    try {

      // Pattern used throughout: setValue is tried first, and set is only called when it returns
      // false. The short code is 1 for these text values and 4 for the boolean flags.
      if ( !SettingsStore.getInstance().setValue( "publicIPForUrl", request.getParameter( "publicIPForUrl" ))) {
        SettingsStore.getInstance().set( "publicIPForUrl", request.getParameter( "publicIPForUrl" ), (short) 1);
      }
      if ( !SettingsStore.getInstance().setValue( "privateIPForUrl", request.getParameter( "privateIPForUrl" ))) {
        SettingsStore.getInstance().set( "privateIPForUrl", request.getParameter( "privateIPForUrl" ), (short) 1);
      }

      String httpIp = request.getParameter( "httpIP" );
      String userHomeRoot = request.getParameter( decode("") );
      // Checkbox parameters: presence means true. Booleans are stored as the text "true" or
      // "false" through + "".
      boolean useSSLForPublicLinks = request.getParameter( "useSSLForPublicLinks" ) != null;
      boolean enablePublicLinks = request.getParameter( "enablePublicLinks" ) != null;
      boolean showForgotPasswordLink = request.getParameter( decode("") ) != null;
      boolean allowBrowserSwitching = request.getParameter( "allowBrowserSwitching" ) != null;
      boolean enableNotes = request.getParameter( "enableNotes" ) != null;
      boolean allowSubDirs = request.getParameter( "allowSubDirs4PublicFolders" ) != null;
      boolean overwriteExistingFile = request.getParameter( decode("") ) != null;
      boolean enableFileLocking = request.getParameter( decode("") ) != null;
      boolean autoRestart = request.getParameter( "autoRestart" ) != null;
      boolean enableDragDropUpload = request.getParameter( decode("") ) == null; // -- Enabled if the checkbox is not checked
      boolean autoUpdate = request.getParameter( decode("") ) != null;
      boolean runCAS2RegistryCleanup = request.getParameter( decode("") ) != null;
      boolean showIntroVideo = request.getParameter( "showIntroVideo" ) != null;

      // A value matching the decoded text, case-insensitively, is stored as an empty string.
      if ( httpIp.equalsIgnoreCase( decode("") ))
        httpIp = "";

      if ( !SettingsStore.getInstance().setValue( "httpIP", httpIp )) {
        SettingsStore.getInstance().set( "httpIP", httpIp, (short) 1);
      }

      if ( !SettingsStore.getInstance().setValue( "useSSLForPublicLinks", useSSLForPublicLinks + "" )) {
        SettingsStore.getInstance().set( "useSSLForPublicLinks", useSSLForPublicLinks + "", (short) 4);
      }

      if ( !SettingsStore.getInstance().setValue( "enablePublicLinks", enablePublicLinks + "" )) {
        SettingsStore.getInstance().set( "enablePublicLinks", enablePublicLinks + "", (short) 4);
      }

      if ( !SettingsStore.getInstance().setValue( "allowBrowserSwitching", allowBrowserSwitching + "" )) {
        SettingsStore.getInstance().set( "allowBrowserSwitching", allowBrowserSwitching + "", (short) 4);
      }

      if ( !SettingsStore.getInstance().setValue( "enableNotes", enableNotes + "" )) {
        SettingsStore.getInstance().set( "enableNotes", enableNotes + "", (short) 4);
      }

      if ( !SettingsStore.getInstance().setValue( "disableDragDropUpload", enableDragDropUpload + "" )) {
        SettingsStore.getInstance().set( "disableDragDropUpload", enableDragDropUpload + "", (short) 4);
      }

      if ( !SettingsStore.getInstance().setValue( "allowSubDirs4PublicFolders", allowSubDirs + "" )) {
        SettingsStore.getInstance().set( "allowSubDirs4PublicFolders", allowSubDirs + "", (short) 4);
      }

      // These keys use update directly, without the setValue attempt.
      SettingsStore.getInstance().update( "", showForgotPasswordLink + "", (short) 4);
      SettingsStore.getInstance().update( "autoRestart", autoRestart + "", (short) 4);
      SettingsStore.getInstance().update( "showIntroVideo", showIntroVideo + "", (short) 4);
      SettingsStore.getInstance().update( "acdHomeDir", request.getParameter( decode("") ), (short) 2);

      String msg = decode("");

      // Below license level 3, a requested lock is stored as false and the message replaced. At
      // level 3 or above, or when locking is unchecked, the flag is stored as given.
      if ( LicenseLimits.getInstance().getLicenseLevel() < 3 && enableFileLocking ) {
        msg = decode("");
        SettingsStore.getInstance().update( "fileLockingEnabled", "false", (short) 4);
      }
      else {
        if ( !SettingsStore.getInstance().setValue( "fileLockingEnabled", enableFileLocking + "" )) {
          SettingsStore.getInstance().set( "fileLockingEnabled", enableFileLocking + "", (short) 4);
        }
      }

      if ( !SettingsStore.getInstance().setValue( "overwriteExistingFileWhenUploading", overwriteExistingFile + "" )) {
        SettingsStore.getInstance().set( "overwriteExistingFileWhenUploading", overwriteExistingFile + "", (short) 4);
      }

      SettingsStore.getInstance().update( "AutoUpdate", autoUpdate + "", (short) 4);


      // You can't have file locking enable and not overwrite file
      if ( enableFileLocking && !overwriteExistingFile ) {
        SettingsStore.getInstance().setValue( "overwriteExistingFileWhenUploading", decode(""));
        msg = decode("");
      }

      // flags defaults to 0 when absent. The checkbox decides whether the 256 mask is set or
      // cleared, and the result is written back as decimal text.
      long settingsFlags = SettingsStore.getInstance().getLong( "flags", 0 );
      if ( runCAS2RegistryCleanup )
        settingsFlags = BitOps.setLongBits( settingsFlags, 256L );
      else
        settingsFlags = BitOps.clearLongBits( settingsFlags, 256L );

      SettingsStore.getInstance().update( "flags", settingsFlags + "", (short) 2);

      // -- Store the root directory for user home folders
      if ( !SettingsStore.getInstance().setValue( "userHomeRoot", userHomeRoot )) {
        SettingsStore.getInstance().set( "userHomeRoot",  userHomeRoot, (short) 1);
      }

      // -- Persist the settings
      SettingsStore.getInstance().save();
      request.setAttribute( decode(""), msg );
    }
    catch ( ServiceException se ) {
      // Logged with the exception itself, then the message is shown to the user. The dispatch
      // below still runs.
      PerfLog.log2( PerfLog.ERROR, this, se.getMessage(), se );
      request.setAttribute( decode(""), decode("") + se.getMessage());
    }
    dispatcher.dispatch( decode(""), request, response );
    return true;
  }
}
