/*
 * Keeps OAuth server settings (enabled flag, server URL, client id and secret) in one lazily
 * created instance backed by an XML file in the application base directory. The private
 * constructor loads the file once, on the first getInstance call. Setters change only the
 * in-memory values, and saveConfig must be called to write them back. Later edits to the file are
 * not seen by the existing instance.
 */
package com.velronia.sradef.config;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlBuilder;
import com.velronia.lookup.XmlDocument;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Loads configuration parameters of a OAuth server
 * 
 *
 */
public class OAuthConfig {
	
    private static OAuthConfig instance = null;
    
    private static final String enabledKey = "Enabled";
    private static final String serverUrlKey = "OAuthServerUrl";
    private static final String clientIdKey = "ClientID";
    private static final String clientSecretKey = "ClientSecret";
    
    private String clientSecret;
    
    public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
    
    public String getClientSecret() {
		return clientSecret;
	}
    
    private boolean enabled;
    private String serverUrl;
    private String clientId;
    
    public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
    
    /**
     * Resolved fresh on each call from AppConfig's base directory, so load and save use the same
     * location.
     */
    File getConfigFile() {
		return new File(AppConfig.getBaseDir().getPath(), StringDecoder.decode(""));
	}
	
	public static OAuthConfig getInstance() {
		if(instance == null) {
			instance = new OAuthConfig();
		}
		return instance;
	}

	public String getClientId() {
		return clientId;
	}
	
	private OAuthConfig() {
		loadConfig();
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	private void loadConfig() {
		File fl = getConfigFile();
		// A missing file leaves the URL, client id and secret null, with enabled false.
		if (!fl.exists()) {
			enabled = false;
			return;
		}
		try {
	        String xmlContents = FileUtils2.readText(fl);
	        XmlDocument xml = new XmlDocument(xmlContents);
	        serverUrl = xml.queryText(serverUrlKey);
	        clientId = xml.queryText(clientIdKey);
	        // The secret is read with getRootValue while the other keys use queryText.
	        clientSecret = xml.getRootValue(clientSecretKey);
	        enabled = xml.queryText(enabledKey).equalsIgnoreCase(StringDecoder.decode(""));
			
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + fl + StringDecoder.decode(""));
		}
	}
	
	public void saveConfig() {
		XmlBuilder xb = new XmlBuilder(StringDecoder.decode(""));
		xb.addText(serverUrlKey, 	serverUrl);
		xb.addString(clientIdKey, 	clientId);
		xb.addBoolean(enabledKey, 	enabled);
		// A null secret is written as an empty string.
		xb.addOptional(clientSecretKey, clientSecret == null?"":clientSecret);
		xb.saveTo(getConfigFile());
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getServerUrl() {
		return serverUrl;
	}
	
}
