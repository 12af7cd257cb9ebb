/*
 * Authenticates web logins in two ways: when the session already holds an OAuth user, it makes
 * sure that user has a catalog entry and returns its account type; otherwise it validates the name
 * and password against the configured Active Directory or LDAP server, then against each server
 * from HostEntryStore. tryAdServer applies the gates in order (license level, adEnabled,
 * allowed-users file, directory lookup, group membership) and ends in ensureUserExists, which
 * creates a catalog entry on first login. After a successful directory login,
 * configureMappedDrives decides whether the password is stored with DownstreamPasswordManager.
 * handle is a separate callback that sends a templated mail.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.oauth.OAuthUser;
import com.velronia.license.log.PerfLog;
import com.velronia.ldap.ConnectorFactory;
import com.velronia.ldap.ConnectorType;
import com.velronia.ldap.LdapDirectory;
import com.velronia.ldap.LdapEntry;
import com.velronia.ldap.LdapService;
import com.velronia.security.DownstreamPasswordManager;
import com.velronia.sradef.api.RequestValueValidator;
import com.velronia.sradef.config.CallbackEvent;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.OAuthCallbackHandler;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.BitOps;
import com.velronia.util.RequestUtils;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.coyote.Constants;

import unnamed.StringDecoder;

/**
 * Active Directory Authentication.
 */
public class ActiveDirectoryAuthDelegate implements RequestValueValidator, OAuthCallbackHandler {
    /**
     * When this file exists in the data directory, only the user names listed in it may
     * authenticate through a directory server.
     */
    private static final String ALLOWED_AD_USERS_FILE = "AllowedADUsers.txt";
    public static final String UNKNOWN_USER = "Unknown";
    public static final String EMPTY_USER = "";
    private static final String LOG_TAG = "SynaManSecurityDelegate";

    /**
     * Ignores the user name and returns UNKNOWN_USER in every case.
     */
    @Override
    public String getExpectedValue(String username) {
        return UNKNOWN_USER;
    }

    /**
     * Verifies the user's password. Users coming from an OAuth session are
     * checked against the catalog; all others are validated against the
     * configured Active Directory/LDAP server and then against any
     * additional servers.
     * 
     * @return the account type (at least 1) if success, -1 otherwise
     */
    @Override
    public int checkValue( String user1, String password, String user2, HttpServletRequest request ) {
        // OAuth path: the identity was established before this call, so the password argument is
        // not checked here at all.
        if( request.getSession().getAttribute("sv_OAuthUser") != null ) {
            OAuthUser oAuth = (OAuthUser)request.getSession().getAttribute("sv_OAuthUser");
            // ensureUserExists returns false only when the user has no entry and the registry is
            // full, so an existing OAuth user always gets past this point.
            boolean isValid = ensureUserExists(oAuth.getUserId(),oAuth.getFullName(),oAuth.getEmail());
            if( isValid ) {
                // Setting the account type here. 1 is lowest.
                CacheFolder folder = ItemRegistry.getInstance().findByUser(oAuth.getUserId());
                if( folder != null ) {
                    // The account type is clamped to at least 1, so an entry holding 0 or -2
                    // yields 1 and an entry holding 3 yields 3; -1 stays reserved for failure.
                    return folder.getAccountType() <=1 ?1 : folder.getAccountType(); // give a minimum value of 1 to the user
                }
                else {
                    // The entry was not found even after ensureUserExists. The error is logged and
                    // the login still succeeds with the lowest account type.
                    PerfLog.log3( PerfLog.ERROR, this,  StringDecoder.decode(""));
                    return 1;
                }
            }
            else {
                return -1;
            }
        }

        // The settings are read again from SettingsStore on every call, so configuration changes
        // apply to the next login attempt.
        AdSettings settings = new AdSettings();

        settings.adHost = SettingsStore.getInstance().getString( "adHost"  );
        settings.adDomain = SettingsStore.getInstance().getString(  "adDomain"  );
        settings.searchBase = SettingsStore.getInstance().getString( StringDecoder.decode("")  );
        settings.memberOf = SettingsStore.getInstance().getString( "adMemberOf"  );
        settings.ldapType = SettingsStore.getInstance().getString( "ldapType"  );
        settings.userRdnAttr = SettingsStore.getInstance().getString( "ldapUserRDNAttr"  );
        settings.ouFilter = SettingsStore.getInstance().getString( "ldapUOFilter" );
        settings.userNameAttr = SettingsStore.getInstance().getString( "ldapUserNameAttr"  );
        
        // The password is re-decoded only when the request declared no character encoding and the
        // convert.pwd.to.utf8.for.ldap system property, compared against a fixed value, allows it.
        if( request.getCharacterEncoding() == null && System.getProperty("convert.pwd.to.utf8.for.ldap", StringDecoder.decode("")).equals(StringDecoder.decode("")) ) {
            /*
             * If the browser did not send us the encoding,
             * attempt to decode as UTF-8. 
             */
            password = toUtf8(password);
        }
        
        // The primary server is tried first. The HostEntryStore servers are consulted only if it
        // rejects the user and that store is configured.
        if( tryAdServer( user1, password, settings ) ) {
            configureMappedDrives(user1, password);
            return 1;
        }
        else if( HostEntryStore.isConfigured() ) {
            // Try other default servers, if available. 
            HostEntryStore store = new HostEntryStore();
            List<AdSettings> servers = store.getServers();
            // Servers are tried in the order getServers returns them, and the first one that
            // accepts the user ends the loop.
            for( AdSettings s : servers ) {
                if( tryAdServer( user1, password, s ) ) {
                    configureMappedDrives(user1, password);
                    return 1;
                }
            }
            // No fallback server accepted the credentials.
            return -1;
        }
        else {
            return -1;
        }
    }

    /**
     * Encodes the string to bytes with the container's default body charset, then reads those
     * bytes back as UTF-8. This reverses text whose UTF-8 bytes were decoded as single-byte
     * characters; with ISO-8859-1, for example, the two characters "Ã©" become "é".
     */
    protected String toUtf8( String in ) {
        String out;
        try {
            out = new String(in.getBytes(Constants.DEFAULT_BODY_CHARSET), "UTF-8" );
        }
        catch( UnsupportedEncodingException eve ) {
            // On failure the input is returned unchanged, so a password is never lost through this
            // conversion.
            out = in;
        }
        return out;
    }
    
    /**
     * Returns true only when every gate below passes and ensureUserExists succeeds. Any false
     * result makes checkValue move on to the next server or return -1.
     */
    private boolean tryAdServer(String user1, String password, AdSettings settings ) {

        // The license check runs once for each server, so with a license level below 3 no server
        // can accept a user.
        if( LicenseLimits.getInstance().getLicenseLevel() < 3 ) {
            // if code level is below 3, then it is not allowed to authenticate against LDAP/AD
            return false;
        }

        // adEnabled is a global switch. Because it is checked on every call, it also disables the
        // fallback servers.
        if( !SettingsStore.getInstance().getBoolean( "adEnabled"  ) ) {
            return false;
        }

        PerfLog.log3( PerfLog.DEBUG, LOG_TAG, StringDecoder.decode("")+settings.toString() );
        // Check if we are only going to allow Specific AD users
        File file = new File( AppConfig.getInstance().getDataDir(), ALLOWED_AD_USERS_FILE );
        // If the file exists but cannot be read, every user is rejected rather than the list being
        // skipped.
        if( file.exists() )
        {
            Collection<String> map = new HashSet<String>();
            if( FileUtils2.readLines( map, file, true) )
            {
                // The user name is lower-cased before the lookup, so it matches only if the entry
                // appears in the set in lower case.
                if( !map.contains(user1.toLowerCase()) )
                {
                    PerfLog.log3( PerfLog.INFO, this,  StringDecoder.decode("")
                            +user1+StringDecoder.decode("")
                            +ALLOWED_AD_USERS_FILE+StringDecoder.decode("") );
                    return false;
                }
            }
            else {
                return false;
            }
        }

        LdapService service = null;
        // A missing or empty ldapType, or one equal to a fixed name, selects the Active Directory
        // connector. Any other value selects the generic LDAP connector, configured with the name,
        // RDN and OU filter attributes.
        if( settings.ldapType == null || settings.ldapType.isEmpty() || settings.ldapType.equalsIgnoreCase(StringDecoder.decode("")) ) {
            service = ConnectorFactory.getInstance().createConnector( ConnectorType.ACTIVE_DIRECTORY );
        }
        else {
            LdapDirectory dir = (LdapDirectory)ConnectorFactory.getInstance().createConnector( ConnectorType.LDAP );
            dir.configure( settings.userNameAttr, settings.userRdnAttr, settings.ouFilter );
            service = dir;
        }
        // A null entry means the bind or lookup failed, and the user is rejected.
        LdapEntry user = service.findEntry( user1, password, settings.adDomain, settings.adHost, settings.searchBase );

        if( user == null )
        {
            return false;
        }

        // An empty memberOf means no group is required, so a successful lookup is enough.
        if( settings.memberOf == null || settings.memberOf.isEmpty() )
        {
            // Great at this point we have validated . We don't really care if the user is a
            // member of some group. There is no require for the group membership
        }
        else {
            boolean isInGroup = false;
            // We have to validate if user is part of the following group
            if( user.getGroups().size() > 0 )
            {
                // memberOf may name several groups joined by a separator. Each name is trimmed and
                // compared case-insensitively with the user's groups, and one match is enough.
                String[] groups = settings.memberOf.split(StringDecoder.decode(""));
                for( String g : groups )
                {
                    for( String userThat : user.getGroups() )
                    {
                        if( g.trim().equalsIgnoreCase(userThat) )
                        {
                            isInGroup = true;
                        }
                    }
                }
            }
            if( !isInGroup )
            {
                PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+user1+StringDecoder.decode("")+settings.memberOf+StringDecoder.decode("") );
                return false;
            }
        }

        // The full name and email from the directory are used only when a new catalog entry must
        // be created.
        String fullName = user.getFullName();
        String email = user.getEmail();
        return ensureUserExists(user1, fullName, email);
    }

    /**
     * Returns true when the user already has an entry or one was just created. It returns false
     * only when the registry is full. An existing entry is never updated with new name or email
     * values.
     */
    private boolean ensureUserExists(String user1, String fullName, String email) {
        boolean isValid;
        // It looks like the password was valid, but we need to verify that this user does
        // exists in our catalog. If the user does not exist, add a catalog entry for this user
        if( ItemRegistry.getInstance().findByUser( user1 ) == null )
        {
            if( ItemRegistry.getInstance().isFull() )
            {
                PerfLog.log3( PerfLog.ERROR, this,  StringDecoder.decode("")+user1 );
                return false;
            }
            PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+email );

            // Create the user folder.
            String userFolder = ItemRegistry.getInstance().createUserFolder(user1,true) ;
            String folderSetting = StringDecoder.decode("");
            if( SettingsStore.getInstance().isSet(StringDecoder.decode("")) )
            {
                folderSetting = SettingsStore.getInstance().getString(StringDecoder.decode(""));
            }

            // Home-folder encryption is enabled only when the property matches a fixed value. The
            // property defaults to "false".
            String sDefEnc = System.getProperty("home.folder.encrypted.by.default","false");
            boolean bDefEnc = sDefEnc.equals(StringDecoder.decode("")) ? true:false;

            String sNewRecycling = System.getProperty("recycling.bin.enabled.for.new.users.and.folders",StringDecoder.decode(""));
            boolean bNewRecycling = sNewRecycling.equals(StringDecoder.decode("")) ? true:false;

            ItemRegistry.getInstance().addEntry( fullName, user1, user1,"","", email, 0,
                    userFolder, folderSetting, bDefEnc, bNewRecycling, 0 );
            // The registry is saved right after the entry is added, so the new entry is written
            // before the login returns.
            ItemRegistry.getInstance().save();
        }
        isValid = true;
        return isValid;

    }

    /**
     * Called only after a directory login succeeds, never on the OAuth path. It does nothing
     * unless allowMappedDrives is set.
     */
    private void configureMappedDrives( String user1, String password) {
        if( !SettingsStore.getInstance().getBoolean( "allowMappedDrives"  ) ) {
            return;
        }

        // The credentials are stored only when neither bit 32 nor bit 64 is set in the flags
        // setting. If either bit is set, the stored password is invalidated instead.
        if( (!BitOps.hasLongBits(SettingsStore.getInstance().getLong("flags", 0L ),32L)) &&
                (!BitOps.hasLongBits(SettingsStore.getInstance().getLong("flags", 0L ),64L)) ) {
            DownstreamPasswordManager.getInstance().clear();
            DownstreamPasswordManager.getInstance().store( user1, password );
        }
        else {
            DownstreamPasswordManager.getInstance().invalidate();
        }
    }

    /**
     * Returns an empty string for every user.
     */
    @Override
    public String getRequestAttr(String user) {
        return "";
    }

    /**
     * Acts only on MAIL_REQUESTED events with a non-null request. Any Throwable is caught and
     * logged, so this callback never passes a failure to its caller.
     */
    @Override
    public void handle( HttpServletRequest request, CallbackEvent type, String userEmail ) {
        try {
            if( type != CallbackEvent.MAIL_REQUESTED || request == null ) {
                return;
            }
            ReportMailer rm = ReportMailer.getInstance();
            rm.sendTemplatedMail(RequestUtils.getRemoteAddress(request), userEmail);
        }
        catch( Throwable eve ) {
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+eve.getMessage());
        }
    }
}
