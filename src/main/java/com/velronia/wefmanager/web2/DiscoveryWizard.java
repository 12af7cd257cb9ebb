/*
 * Runs the discovery wizard pages. process picks a handler from the wizard-completed flag and one
 * request parameter. Each handler builds a URL from getDiscoveryHost plus decoded segments,
 * fetches an XML reply and reads fields from it. It then forwards to a page, and on success it
 * also writes settings. The domain check in validateParameter runs first, and only a matching
 * status leads to registerDomain, which saves the registration and then shows it. fetchServerInfo
 * keeps its result in static fields that every request shares, for two minutes.
 */
package com.velronia.wefmanager.web2;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlDocument;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.cache.ConfigCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

/**
 * Runs the discovery wizard: registers a domain for this server with the
 * discovery host, checks an existing registration and shows the resulting pages.
 * The registration is stored as part of the machine settings.
 */
public class DiscoveryWizard extends ActionBase{
	
    public static final String discoveryPortKey = "discoveryPort";
    /**
     * Time in milliseconds of the last successful fetchServerInfo query. Its start value of 0
     * never falls inside the two-minute window, so the first call always queries the host.
     */
    public static long cacheTime = 0;
    public static final String wizardCompletedKey = "discWizardCompleted";
    public static final String discoveryIdKey = "discoveryID";
    public static final String discoveryHostKey = "DiscoveryHost";
    public static final String discoveryDomainKey = "discoveryDomain";

    /**
     * Builds the port part of the displayed address from the lower of the two configured ports.
     */
    private String portSuffix (){
        int port_http  = SettingsStore.getInstance().getInt("httpPort", -1);
        int port_https = SettingsStore.getInstance().getInt("httpPort2",-1);
        
        // A missing or non-positive port becomes 100000, which is above any valid port, so the
        // other port wins the comparison below.
        if ( port_http <= 0){
            port_http = 100000;
        }
        if ( port_https <=0){
            port_https = 100000;
        }
        
        // With httpPort=8080 and httpPort2=443, 443 is lower, so this returns the decoded prefix
        // plus "443". With httpPort=-1 and httpPort2=80, port 80 is chosen and the suffix is
        // empty.
        if ( port_http == 100000 && port_https == 100000){
            return "";
        }
    
        if ( port_http < port_https ){
            if ( port_http == 80 ){
                return "";
            }
            return StringDecoder.decode("") + port_http;
        }
    
        // else 
        if ( port_https == 80 ){
            return "";
        }

        return StringDecoder.decode("") + port_https;
    }

    
    /**
     * Reads the registered domain back from the settings store, wraps it between two decoded
     * strings, stores it as a request attribute and forwards.
     */
    private void publishDomain (){
        String fqdn = StringDecoder.decode("") + 
            SettingsStore.getInstance().getString("discoveryDomain") +
            StringDecoder.decode("") ;
        request.setAttribute(StringDecoder.decode(""), fqdn);
        this.forward(StringDecoder.decode(""));
    }

    private void publishHostname (){
        
        String fqdn = NetworkUtils.getHostName2();
        // Falls back to a decoded default when the host name is null or blank, so the code below
        // always has text to work on.
        if( fqdn == null || fqdn.trim().length() == 0 ){
            fqdn = StringDecoder.decode("");
        }
        
        // Keeps only the first label, so "node1.corp.local" becomes "node1". A name without a dot
        // is used whole.
        int pos = fqdn.indexOf('.');
        if ( pos >= 0 ) {
            fqdn = fqdn.substring(0, pos);
        }
        
        String display_fqdn = FileUtils2.formatDomain( fqdn, "", "" );
        request.setAttribute(StringDecoder.decode(""), display_fqdn );
        this.forward(StringDecoder.decode(""));
    }
    
    /**
     * Returns the configured discovery host, or the default URL when the setting is absent.
     */
    public static String getDiscoveryHost (){
        return SettingsStore.getInstance()
                .getStringOrDefault( discoveryHostKey, "http://discovery.example/");
    }
    
    private void finish (){
        this.forward(StringDecoder.decode(""));
    }

    /**
     * URL-encodes a value for use in a discovery request. A null value is returned unchanged.
     */
    private static String encodeParam(String value) {
        if ( value == null ){
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    
    /**
     * @param domain the domain to register
     */
    private void registerDomain(String domain) {
        
        // The port is the text after the first colon of a request header. "host:8443" gives 8443,
        // while a value with no colon, or with a colon at position 0, keeps 80.
        String portStr = request.getHeader(StringDecoder.decode(""));
        int port = 80;
        if ( portStr.indexOf(':') > 0 ){
            port = Integer.parseInt( portStr.substring(portStr.indexOf(':')+1) );
        }
        
        String collectorId = FileUtils2.getServerId();
        
        // Joins the host, server id, port and URL-encoded domain with decoded separators. The
        // server id and port are not encoded.
        String url = getDiscoveryHost()
                      + StringDecoder.decode("") + collectorId
                      + StringDecoder.decode("") + port
                      + StringDecoder.decode("") + encodeParam(domain);

        try {
            String returnedXml = FileUtils2.fetchUrl(url);
            XmlDocument doc    = new XmlDocument ( returnedXml );

            String status    = doc.queryText(StringDecoder.decode(""));
            String id        = doc.queryText(StringDecoder.decode(""));
            String msg       = doc.queryText("message");
            
            // On success each of the four settings is first tried with updateIfChanged. When that
            // returns false, it is written with setValue and the short argument shown. A single
            // save then follows all four writes.
            if ( status.equals(StringDecoder.decode("")) ){
                // Discovery succeeded. Save to settings and move forward

                // Save discovery ID and flags
                if ( ! SettingsStore.getInstance().updateIfChanged( discoveryIdKey, id ) ){
                    SettingsStore.getInstance().setValue(discoveryIdKey, id, (short) 1);
                }
                if ( ! SettingsStore.getInstance().updateIfChanged( wizardCompletedKey, StringDecoder.decode("") ) ){
                    SettingsStore.getInstance().setValue(wizardCompletedKey, StringDecoder.decode(""), (short) 4);
                }
                if ( ! SettingsStore.getInstance().updateIfChanged( discoveryDomainKey, domain ) ){
                    SettingsStore.getInstance().setValue(discoveryDomainKey, domain, (short) 1);
                }
                
                if ( ! SettingsStore.getInstance().updateIfChanged( discoveryPortKey, "" + port ) ){
                    SettingsStore.getInstance().setValue(discoveryPortKey, "" + port, (short) 2);
                }
                
                // publishDomain reads discoveryDomain back from the settings store, so it must run
                // after the domain is stored. The cached configuration is reloaded only after the
                // page has been forwarded.
                SettingsStore.getInstance().save();
                
                // Show the registered domain
                publishDomain ();
                
                // Reload the cached configuration
                ConfigCache.getInstance().reload(false);
                
            } else if ( status.equals("false") ){
                // Discovery failed. 
                forwardError(StringDecoder.decode(""), StringDecoder.decode("") + msg );
            } else {
                // Unexpected result
                sendDefaultError();
            }
                        
        } catch (CodedException e) {
            // Both exception types are logged with their stack trace and answered with the default
            // error, so no settings are written.
            PerfLog.log2 ( PerfLog.ERROR, this, e.getMessage(), e);
            sendDefaultError();
        } catch ( ServiceException e){
            PerfLog.log2 ( PerfLog.ERROR, this, e.getMessage(), e);
            sendDefaultError();
        }
    }

    /**
     * Static, so the cached name and info are shared by all requests and instances. They are
     * replaced only by a successful fetchServerInfo.
     */
    public static String cachedServerName = "";
    public static String cachedServerInfo;
    private static final String loggerName = "com.velronia.wefmanager.u.p";

    /**
     * Queries the discovery host for the server name and info and appends them to the given buffers.
     * Results are cached for two minutes.
     * @param catName Receives the server name
     * @param response Receives the server info
     * @return false if no server name could be retrieved
     */
    public static boolean fetchServerInfo(StringBuffer catName, StringBuffer response) {

    	// Cache results for a short time. 
        long now = System.currentTimeMillis();
        // Example: after a fetch at t=1,000,000 ms, a call at t=1,100,000 (100 s later) reuses the
        // cache, and a call at t=1,130,000 (130 s later) queries again. The cached name must also
        // be non-null and pass isValid.
        if ( cacheTime > now - 2 * 60 * 1000 && cachedServerName != null && FileUtils2.isValid(cachedServerName)) {
            // Use cache. We don't accept serverName=Unknown
           
            catName.append(cachedServerName);
            response.append(cachedServerInfo);
            return true;
        }

        // Cache hasn't been set or cache has expired. Query the server
        String url = getDiscoveryHost() + StringDecoder.decode("");
        
        // "Unknown" stays when the document does not load or a CodedException is caught. The
        // method then returns false and leaves the cache unchanged.
        String serverName = "Unknown", info = "";
        try {
        	PerfLog.log3(PerfLog.DEBUG, loggerName, StringDecoder.decode(""));
        	String returnedXml = FileUtils2.fetchUrl(url);
			XmlDocument doc = new XmlDocument(returnedXml);
			if ( doc.isLoaded() ){ 
				serverName = doc.queryText(StringDecoder.decode(""));
				info       = doc.queryText(StringDecoder.decode(""));
			}
        } catch (CodedException e) {
        	PerfLog.log3(PerfLog.ERROR, loggerName, e.getMessage());
        }
        // A host reply that literally names the server "Unknown" is also treated as a failure.
        if ( serverName.equals("Unknown")){
            return false;
        }
        cachedServerName = serverName;
        cachedServerInfo = info;
        cacheTime = System.currentTimeMillis();

        catName.append(serverName);
        response.append(info);
        return true;
    }
    
    /**
     * Check the stored discovery with the discovery host. 
     */
    private void verifyDiscovery (){
    	// Sends the stored domain URL-encoded and the stored discovery id as it is.
    	String domain       = SettingsStore.getInstance().getString(discoveryDomainKey);
        String discoveryId = SettingsStore.getInstance().getString(discoveryIdKey);
        
        String url = getDiscoveryHost()
					+ StringDecoder.decode("") + encodeParam(domain) 
		            + StringDecoder.decode("") + discoveryId;
        
        try {
            String returnedXml = FileUtils2.fetchUrl(url);
            XmlDocument doc = new XmlDocument(returnedXml);
            if ( doc.isLoaded() ){
                String status = doc.queryText(StringDecoder.decode(""));
                // For the matching status, the local registration is cleared, the wizard flag is
                // set to "false" and the settings are saved before the error page is forwarded.
                // process then follows the not-completed branch on later requests.
                if ( status.equals(StringDecoder.decode("")) ){
                    // Clear the local discovery settings
                    SettingsStore.getInstance().updateIfChanged(discoveryDomainKey, "");
                    SettingsStore.getInstance().updateIfChanged(discoveryIdKey, "");
                    SettingsStore.getInstance().updateIfChanged(wizardCompletedKey, "false");
                    SettingsStore.getInstance().save();
                    forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
                } else {
                    // For any other status the local settings stay as they are. Only a log entry
                    // and an error page result.
                    PerfLog.log3 ( PerfLog.ERROR, this, StringDecoder.decode(""));
                    forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            } else {
                forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (CodedException e) {
            PerfLog.log2 ( PerfLog.ERROR, this, e.getMessage(), e);
            forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
        } catch ( ServiceException e){
            PerfLog.log2 ( PerfLog.ERROR, this, e.getMessage(), e);
            forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    /**
     * Validate the domain supplied by the user, check it with the discovery
     * host and register it if the check succeeds.
     */
    private void validateParameter () {
    	
    	// Verify valid domain
    	String domain = request.getParameter(StringDecoder.decode(""));
    	// Rejects a null or blank domain, or one with an inner space after trimming, such as "my
    	// domain". It sets a request attribute and shows the host-name page again instead of
    	// contacting the host.
    	if ( domain == null || domain.trim().length()==0 || domain.trim().indexOf(' ')>=0 ){
    		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    		publishHostname ();
    		return;
    	}
    	
        // Create a request URL
        String url = getDiscoveryHost() + StringDecoder.decode("") + encodeParam(domain);

        try {
			
			String returnedXml = FileUtils2.fetchUrl(url);
			XmlDocument doc = new XmlDocument ( returnedXml );
			// Only a loaded document is checked. A matching status calls registerDomain, which
			// makes a second request to the discovery host.
			if ( doc.isLoaded() ){
			    String status = doc.queryText("status");
			    
			    if ( status.equals(StringDecoder.decode("")) ){
			    	registerDomain ( domain );
			    } else {
		            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	                publishHostname ();
			    }
			} else {
			    // Document couldn't be parsed
				this.forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} catch (CodedException e) {
	        // Invalid request 
	        this.forward(StringDecoder.decode(""));
		}
    }
    
    @Override
    public boolean process(){
    	// The base processing runs before this class sets its attribute and chooses a handler.
    	super.process();
    	request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
    	// After the wizard is completed, only two outcomes remain: verifying the registration or
    	// showing the stored domain.
    	boolean wizardCompleted = SettingsStore.getInstance().isFlagSet(wizardCompletedKey);
        String str = request.getParameter(StringDecoder.decode(""));
        if ( wizardCompleted ){

            
            if ( str != null && str.equals(StringDecoder.decode("")) ){
                verifyDiscovery ();
            } else {
                publishDomain (); 
            }
        } else {
            // Before completion, four parameter values each select a handler, and a missing or
            // unrecognized parameter leads to finish.
            if ( str != null && str.equals(StringDecoder.decode("")) ){
                publishServerInfo (); 
            } else if ( str != null && str.equals(StringDecoder.decode("")) ){
                publishHostname (); 
            } else if ( str != null && str.equals(StringDecoder.decode("")) ){
                validateParameter (); 
            } else if ( str != null && str.equals(StringDecoder.decode("")) ){
                verifyDiscovery (); 
            } else {
                finish ();
            }
            
        }
        
        // Returns true on every path. Each handler has already forwarded or set an error by this
        // point.
        return true;
    }

	/**
	 * Show the server name and info retrieved from the discovery host.
	 */
	public void publishServerInfo () {
		
    	StringBuffer serverName = new StringBuffer();
    	StringBuffer serverInfo = new StringBuffer();
    	// On failure, returns early to a separate page, so none of the server attributes below are
    	// set.
    	if ( ! DiscoveryWizard.fetchServerInfo(serverName, serverInfo) ){
    		this.forward(StringDecoder.decode(""));
    		return;
    	}
    	
        // For server name "srv" with 8080 as the lower configured port, this gives the decoded
        // prefix, "srv", then portSuffix's decoded separator and "8080".
        String fqdn = StringDecoder.decode("") + serverName.toString() + 
                                        portSuffix() ;
        
        request.setAttribute(StringDecoder.decode(""), fqdn);
        request.setAttribute(StringDecoder.decode(""), serverName.toString());
        request.setAttribute(StringDecoder.decode(""), serverInfo.toString());
        this.forward(StringDecoder.decode(""));
		
	}
	
}
