package com.velronia.wefmanager.gui;

import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Holds the credentials used to connect to the server, together with
 * helpers that build the server URLs.
 */
public class ServerConfig {
	
    private boolean isLoggedIn = false;

    /** Base Server URL */
    private URL baseUrl;
    
    private String clientId;
    
    /** Base user name */
    private String userId;
	
    private AccountSettings headers = new AccountSettings();

    private String password;

    private Account account = new Account();
	
	/**
	 * Constructor
	 */
	public ServerConfig(){
		
	}
	
	public boolean isLoggedIn(){
		return this.isLoggedIn;
	}

	/**
	 * Retrieves the base server URL, optionally with a suffix appended
	 */
	public String getUrl(boolean b){
		
		if (baseUrl == null) return "";
		String url = baseUrl.toString(); 
		
		if (b == false) return url;
		
		if (url.endsWith(unnamed.A.F(""))) return url;
		if (url.endsWith("")){
			return url + unnamed.A.F("");
		}else{
			return url + unnamed.A.F("");
		}
	}
	
	/**
	 * Retrieves the client id.
	 */
	public String getClientId(){
		return this.clientId;
	}
	
	/**
	 * Replaces backslashes with forward slashes when the platform check
	 * requires it; otherwise returns the string unchanged.
	 */
	public String toForwardSlashes(String str){
		if (OperatingSystem.isWindows() == false){
			return str;
		}
		StringBuffer sb = new StringBuffer();
		char[] cArray = str.toCharArray();
		for (int i = 0; i < cArray.length; i ++){
			if (cArray[i] == '\\'){
				sb.append('/');
			}else{
				sb.append(cArray[i]);
			}
		}
		return sb.toString();
	}
	
	public String buildAuthUrl(String secretKey){
		try{
			secretKey = URLEncoder.encode(secretKey, "UTF-8") + unnamed.A.F("");
		}catch (UnsupportedEncodingException e2){
			secretKey = secretKey + unnamed.A.F("");
		}
		
		String sTemp = "";
		try{
			sTemp = this.getUrl(true) + 
			unnamed.A.F("") + 11 + 
			unnamed.A.F("") + this.getClientId() + 
			unnamed.A.F("") + URLEncoder.encode(this.getUserId(), "UTF-8") + 
			unnamed.A.F("") + secretKey;
		}catch (UnsupportedEncodingException e){
			sTemp = this.getUrl(true) + 
			unnamed.A.F("") + 11 + 
			unnamed.A.F("") + this.getClientId() + 
			unnamed.A.F("") + this.getUserId() + 
			unnamed.A.F("") + secretKey;
		}
		return sTemp;
	}

	/**
	 * Returns the account settings.
	 */
	public AccountSettings getHeaders(){
		return this.headers;
	}
	

    public void setLoggedIn( boolean b){
    	this.isLoggedIn = b;
    }
	
    
    /**
     * Sets the user id to be used when logging in. 
     * @param id
     */
    public void setUserId( String id){
    	this.userId = id;
    }
    
    /**
     * Sets the client id.
     * @param id
     */
    public void setClientId( String id){
    	this.clientId = id;
    }
    
    
    /** The login token and its time that the server hands the desktop client with its address. */
    private String token, timestamp;

    public void setToken( String token){ this.token = token; }

    public void setTimestamp( String timestamp){ this.timestamp = timestamp; }

    /** The address, token and time as the lines "baseUrl=...", "token=...", "timestamp=...". */
    public String serialize(){
        return "baseUrl=" + (baseUrl == null ? "" : baseUrl) + "\ntoken=" + (token == null ? "" : token)
                + "\ntimestamp=" + (timestamp == null ? "" : timestamp) + "\n";
    }

    /**
     * Sets the base server URL. 
     * @param url
     */
    public void setBaseUrl( URL url){
    	this.baseUrl = url;
    }
    
    public String buildPath(String rootPath, String sLocalPath){
		if (sLocalPath != null && sLocalPath.startsWith("")){
			sLocalPath = sLocalPath.substring(1);
		}

		sLocalPath = this.toForwardSlashes(sLocalPath);
    	sLocalPath = FileUtils2.urlEncode(rootPath, "UTF-8") + 
    	unnamed.A.F("") +			  
    	FileUtils2.urlEncode(sLocalPath, "UTF-8");
    	
    	sLocalPath = getUrl(true) +
    	unnamed.A.F("") +
    	sLocalPath;
    	
    	return sLocalPath;
    }
        

    /**
     * Builds a URL from the operation mode, root path, local path and target name.
     * @param operationMode
     * @param rootPath
     * @param sLocalPath
     * @param renameTo
     */
    public String buildQuery(int operationMode, String rootPath, String sLocalPath, String renameTo) {
		if (sLocalPath != null && sLocalPath.startsWith("")){
			sLocalPath = sLocalPath.substring(1);
		}

		sLocalPath = this.toForwardSlashes(sLocalPath);
    	
        rootPath =  FileUtils2.urlEncode(rootPath, "UTF-8") +			  
					unnamed.A.F("");
        sLocalPath =  FileUtils2.urlEncode(sLocalPath, "UTF-8");
        renameTo =  FileUtils2.urlEncode(renameTo, "UTF-8");
        return getUrl(true) +
			   unnamed.A.F("") +
			   rootPath + 
			   unnamed.A.F("") +
			   operationMode +
			   unnamed.A.F("") +
			   sLocalPath + 
			   unnamed.A.F("") +
			   renameTo;
    }



    public String buildResource( String id, String accountName, String fileName){

		if (accountName != null && accountName.startsWith("")){
			accountName = accountName.substring(1);
		}

		accountName = this.toForwardSlashes(accountName);
		fileName = this.toForwardSlashes(fileName);
		
		id =  FileUtils2.urlEncode(id, "UTF-8") +			  
					unnamed.A.F("") +
        FileUtils2.urlEncode(accountName, "UTF-8") +				
					""  + 
		FileUtils2.urlEncode(fileName, "UTF-8");
    	
		return getUrl(true) + unnamed.A.F("") + id;
    	
    }
    
    public String getUserId(){
    	return userId;
    }
    
    public URL getBaseUrl(){
    	return baseUrl;
    }
    


    public void setPassword(String password){
    	this.password = password;
    }

    public String getPassword(){
    	return password;
    }

    /**
     * Sets the level of the client's log.
     */
    public void setLogLevel(String level){
    	org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.toLevel(level));
    }

    /**
     * True when the URL, the user and the password are all known, so no login dialog is needed.
     */
    public boolean isPreconfigured(){
    	return baseUrl != null && userId != null && userId.length() > 0 && password != null;
    }

    public Account getAccount(){
    	return account;
    }

    public String encodePath(String path){
    	return FileUtils2.urlEncode(path, "UTF-8");
    }

    public String toRemotePath(String path){
    	return FileUtils2.urlEncode(toForwardSlashes(path), "UTF-8");
    }

    public String buildRemotePath(String site, String folder, String name){
    	return buildPath(site, folder + name);
    }

}
