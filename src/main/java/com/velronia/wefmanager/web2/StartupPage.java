/*
 * Chooses the start page for a request. It first checks the integrity of the web application,
 * repairing it once and showing an error if it is still out of sync. Logged-in users are
 * dispatched straight away, and others may be redirected for an expired password. The rest are
 * routed by login level: level 2 goes through a license check, odd levels go through portal and
 * database-integration flags, and all others get a default page. process returns true on every
 * path.
 */
package com.velronia.wefmanager.web2;

import com.velronia.util.BitOps;
import com.velronia.util.FileUtils2;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.cache.TrialTimer;
import com.velronia.wefmanager.cache.WebappIntegrityChecker;
import com.velronia.wefmanager.catalog.UserFlagsStore;
import com.velronia.wefmanager.license.LicenseManager;

import java.io.File;

import unnamed.StringDecoder;

/**
 * <p>Title: StartupPage</p>
 * <p>Description: Transfers the user to the start page that fits the login
 * state and the security level of the installation.</p>
 */
public class StartupPage extends BaseServlet{
	
	@Override
	public boolean process() {
	    
	    // The timer is created only for its constructor, and the instance is discarded.
	    new TrialTimer ();
        // Repair is attempted only when the check reports out of sync. The second check decides
        // whether an error page is shown.
        if ( WebappIntegrityChecker.getInstance().isOutOfSync() ){
            WebappIntegrityChecker.getInstance().checkAndRepair(false);
        }
 
        if ( WebappIntegrityChecker.getInstance().isOutOfSync() ){
            String formattedProductHome = FileUtils2.resolvePath( StringDecoder.decode("") );
            this.forwardError(StringDecoder.decode(""), 
                    formattedProductHome );
            return true;
        }
	    
		// is there a user signed in?
		if (dispatcher.isLoggedIn(request)){
			String dest = StringDecoder.decode("");
			dispatcher.dispatchPage(dest, request, response);
			return true;
		}
        
        // Runs only for requests without a signed-in user.
        if ( redirectIfExpired() ){
            return true;
		}
		
		if (dispatcher.getLoginLevel() == 2) {
			String startupLicenseFile = FileUtils2.resolvePath(StringDecoder.decode(""));
			String startupLicenseLevel = SettingsStore.getInstance().getStringOrDefault(startupLicenseFile,"");
			String startupLicense = SettingsStore.getInstance().getStringOrDefault(FileUtils2.resolvePath(StringDecoder.decode("")),"");
			LicenseManager lm = new LicenseManager();
			int liu = lm.getUserCount();
			LicenseChecker lc = new LicenseChecker();
			// The license level and key come from settings keyed by resolved paths. They are
			// verified against the current user count.
			int rc = lc.verify(startupLicenseLevel,startupLicense,liu);

			// A non-blank level with a non-zero result gets one page, and every other combination
			// gets another.
			if (startupLicenseLevel != null && startupLicenseLevel.trim().length() != 0 && rc != 0) {
				dispatcher.dispatchPage(StringDecoder.decode(""),request,response);
			} else {
                dispatcher.dispatchPage(StringDecoder.decode(""),request,response);
			}
			// This runs after dispatch. A result below 2, including 0, deletes the license file
			// and resets branding. For example, rc=1 with level "x" shows the first page and then
			// clears the file.
			if (rc < 2 ) {
				clearLicenseFile();
			}

		} else if ((dispatcher.getLoginLevel() & 1) == 1) {
            
            // This branch handles login levels with bit 1 set. Level 2 was handled above. Portal
            // mode is bit 256 of a long setting.
            boolean isPortal =  BitOps.hasLongBits( 
                    SettingsStore.getInstance().getLong ( "", 0L), 256L);

            // Integration is required unless the setting is enabled and the flag is not set.
            boolean dbIntegrationRequired =  !(SettingsStore.getInstance().isEnabled("")
                && ! SettingsStore.getInstance().isFlagSet(""));

            
            
		    // The first matching branch wins: the portal check uses user flag 2, the integration
		    // check uses user flag 1, and everything else gets the regular page.
		    if ( isPortal && ! UserFlagsStore.getInstance().isFlagSet ( dispatcher.getUserName(), 2L ) ){
	            dispatcher.dispatchPage(StringDecoder.decode(""),request,response);
		    } else
		    if ( dbIntegrationRequired && ! UserFlagsStore.getInstance().isFlagSet( dispatcher.getUserName(), 1L ) ){
                dispatcher.dispatchPage(StringDecoder.decode(""),request,response);
            } else {
			// registered regular user, go to their respective start page
			    dispatcher.dispatchPage(StringDecoder.decode(""),request,response);
			}
			
		} else {
		    dispatcher.dispatchPage(StringDecoder.decode(""),request,response);
		}
		return true;
	}
    
    /**
     * Deletes the resolved license file, ignoring the result of delete, then resets branding with
     * true.
     */
    private void clearLicenseFile() {
        
        String licenseFile = FileUtils2.resolvePath(StringDecoder.decode(""));
        new File(licenseFile).delete();

        BrandingSettings.getInstance().reset ( true );
    }


    /**
     * Redirect the user if the stored password has expired. Return true if so. False otherwise. 
     */
    private boolean redirectIfExpired (){

        String user = dispatcher.getUserName();

        String storedPassword = UserManager.getInstance().getPassword(user);
        // Returns false early for the stored password values tested here, so such accounts are
        // never redirected.
        if ( storedPassword.equals("")  || storedPassword.equals("") ) {
        	return false;
        }

        long lastModified = UserManager.getInstance().getLastModified(user);
        // A lastModified of 1 marks a new account. A value of 0 or below means no expiry check at
        // all.
        boolean newAccount = lastModified == 1L;
        if ( lastModified <= 0 ){
        	return false;
        }

        if ( OAuthConfig.getInstance().isEnabled() ){
        	return false;
        }
        
        // A new account skips both expiry tests, so it is always redirected once it passes the
        // OAuth check.
        int expiry = SettingsStore.getInstance().getInt("", 0);
        if ( ! newAccount && expiry <= 0){

            // Password doesn't expire
            return false;
        }

        // The expiry is counted in days of 86,400,000 ms. With expiry 90, the password is still
        // valid until lastModified plus 7,776,000,000 ms.
        if ( ! newAccount && lastModified + 86400000L * expiry >= System.currentTimeMillis()){

            // Password hasn't expired
            return false;
        }

        // Redirects to the full current URL plus a decoded suffix.
        redirect ( this.getFullRequestUrl() 
                   + StringDecoder.decode("")
                   );
        return true;
    }
	
}
