/*
 * Holds mail server settings in mutable fields and turns them into two outputs. toProperties
 * builds JavaMail session Properties from serverName, timeout, encryption, mode, authRequired and
 * the extra properties. buildUrl builds a connection URL string from hostName, port, protocol,
 * encryption and URL-encoded credentials. The full constructor gives hostName and serverName,
 * userName and loginName, and password and originalPassword the same starting values, but each
 * setter changes only its own field. isConfigured checks the serverName and timeout that
 * toProperties reads, and isComplete checks the fields that buildUrl reads.
 */
package com.velronia.mail.attach;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * The class holds all the SMTP settings.
 */
public class SmtpSettings {
  /**
   * Applied last in toProperties through putAll, so an entry here replaces any computed entry with
   * the same key.
   */
  private Properties extraProperties;
  
  private String serverName;
  private int port;
  private boolean authRequired;
  private String domain;
  private String userName;
  private String password;
  private String hostName;
  private String localName;
  private String loginName;
  private int timeout;
  private int mode;
  /**
   * Expected to be PROTOCOL_POP or PROTOCOL_IMAP. isComplete rejects other values, and buildUrl
   * treats any value other than IMAP like POP.
   */
  private char protocol;
  private String originalPassword;
  
  /**
   * One of the SECURITY_ constants; toProperties handles any value other than SSL or STARTTLS in
   * the same branch as SECURITY_NONE.
   */
  private int encryption;
  private boolean enabled;

  public static final char PROTOCOL_POP = 'P';
  public static final char PROTOCOL_IMAP = 'I';

  public static final int SECURITY_NONE = 0;
  public static final int SECURITY_STARTTLS = 1;
  public static final int SECURITY_SSL = 2;

  public SmtpSettings() {
    enabled = true;
  }
  /**
   * Calls this() first so that enabled starts true; authRequired stays false and extraProperties
   * stays null until they are set.
   */
  public SmtpSettings(String hostName, int port, String domain, String userName, String password, 
      String localName, char protocol, int timeout, int encryption, int mode) {
    this();
    this.hostName = hostName;
    this.serverName = hostName;
    this.port = port;
    this.timeout = timeout;
    this.protocol = protocol;
    this.userName = userName;
    this.loginName = userName;
    this.password = password;
    this.originalPassword = password;
    this.encryption = encryption;
    this.localName = localName;
    this.mode = mode;
    this.domain = domain;
  }
  public void setProtocol(char protocol) {
    this.protocol = protocol;
  }
  public char getProtocol() {
    return protocol;
  }
  public void setHostName(String hostName) {
    this.hostName = hostName;
  }
  public String getHostName() {
    return hostName;
  }
  public int getPort() {
    return port;
  }
  public void setPort(int port) {
    this.port = port;
  }
  public void setUserName(String userName) {
    this.userName = userName;
  }
  public String getUserName() {
    return userName;
  }

  public void setPassword(String password) {
    this.password = password;
  }
  public String getPassword() {
    return password;
  }
  /**
   * For example, serverName smtp with timeout 0 gives false. setHostName does not touch
   * serverName, so this check can still fail after only the host was set.
   */
  public boolean isConfigured() {
    if(this.serverName == null) {
      return false;
    } else if(this.serverName.isEmpty()) {
      return false;
    } else if(this.timeout <= 0) {
      return false;
    } else {
      return true;
    }
  }
  public boolean isComplete() {
    if(this.hostName == null) {
      return false;
    } else if(this.hostName.isEmpty()) {
      return false;
    } else if(this.port <= 0) {
      return false;
    } else if(this.protocol != 'P' && protocol != 'I') {
      return false;
    } else if(this.userName == null) {
      return false;
    } else if(this.userName.isEmpty()) {
      return false;
    } else if(this.password == null) {
      return false;
    } else if(this.password.isEmpty()) {
      return false;
    } else {
      return true;
    }
  }

  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }

  public int getEncryption() {
    return encryption;
  }
  public void setEncryption(int encryption) {
    this.encryption = encryption;
  }
  public boolean isEnabled() {
    return enabled;
  }
  public void setLocalName(String localName) {
    this.localName = localName;
  }
  public String getLocalName() {
    return localName;
  }
  public String getOriginalPassword() {
    return originalPassword;
  }
  public void setOriginalPassword(String originalPassword) {
    this.originalPassword = originalPassword;
  }
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  public void setTimeout(int timeout2) {
    this.timeout = timeout2;
  }

  public int getTimeout() {
    return timeout;
  }
  public void setExtraProperties(Properties extraProperties) {
    this.extraProperties = extraProperties;
  }
  public Properties getExtraProperties() {
    return extraProperties;
  }
  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }
  public void setAuthRequired(boolean authRequired) {
    this.authRequired = authRequired;
  }
  public boolean isAuthRequired() {
    return authRequired;
  }
  public void setServerName(String serverName) {
    this.serverName = serverName;
  }
  public String getServerName() {
    return serverName;
  }

  public String getDomain() {
    return domain;
  }
  
  public String getLoginName() {
    return loginName;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }
  
  /**
   * Builds the JavaMail session properties for these settings.
   */
  public Properties toProperties() {
    Properties props = new Properties();
    // This local hides the protocol field. It depends only on mode, with 2 choosing the first
    // literal, and forms the middle of the key names below.
    String protocol = mode == 2 ? "" : "" ;
    
    props.put(unnamed.A.F("") + protocol + unnamed.A.F(""), serverName);
    // Stored as a String because Properties.getProperty returns null for values that are not
    // Strings.
    props.put(unnamed.A.F("") + protocol + unnamed.A.F(""), String.valueOf(timeout));
    props.put(unnamed.A.F("") + protocol + unnamed.A.F(""), unnamed.A.F(""));
    
    props.put(unnamed.A.F("") + protocol + unnamed.A.F(""), unnamed.A.F(""));
    
    // Exactly one of the three branches runs, chosen by encryption.
    if(encryption == SECURITY_SSL) {
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), "");
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), "");
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      
    } else if(encryption == SECURITY_STARTTLS) {
      props.put(unnamed.A.F(""), "");
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), "");
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
    } else {
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
      props.put(unnamed.A.F(""), unnamed.A.F(""));
    }
    if (mode == 1) {
      // The default argument keeps equalsIgnoreCase from being called on null when the system
      // property is unset.
      if(System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equalsIgnoreCase(unnamed.A.F(""))) {
        props.put(unnamed.A.F(""), ""); 
        props.put(unnamed.A.F(""), unnamed.A.F(""));  
      }
      
      props.put(unnamed.A.F("") + protocol + unnamed.A.F(""), unnamed.A.F(""));
    }
    
    // Read without a default, so the null and length checks keep an unset or empty system property
    // out of the result.
    String str = System.getProperty(unnamed.A.F("")); 
    if(str != null && str.length() > 0) {
      props.put(unnamed.A.F("") + protocol + unnamed.A.F(""), str);
    }
    
    // set only when the server requires authentication
    if(this.authRequired) {
      props.put(unnamed.A.F("") + protocol + unnamed.A.F(""), unnamed.A.F(""));
    }
    
    if(extraProperties != null && extraProperties.size() > 0) {
      props.putAll(extraProperties);
    }
    return props;
  }
  public String buildUrl() {
    String hostPort = hostName + unnamed.A.F("") + port;
    String urlPortion = protocol == PROTOCOL_IMAP ? (encryption == SECURITY_SSL ? "" : "") : 
      (encryption == SECURITY_SSL ? "" : "");
    String password;
    String userName;
    try {
      // Encoding keeps characters such as @ or : in the credentials from breaking the URL; for
      // example, a@b becomes a%40b. Both values must be non-null, which isComplete checks. If the
      // encoding is unsupported, the raw values are used instead.
      password = URLEncoder.encode(this.password, "");
      userName = URLEncoder.encode(this.userName, "");
    } catch (UnsupportedEncodingException ex) {
      userName = this.userName;
      password = this.password;
    }
    // The result joins the scheme prefix chosen above, the user name, the password and hostPort,
    // each separated by fixed pieces.
    return urlPortion + unnamed.A.F("") + userName + unnamed.A.F("") + password + unnamed.A.F("") + hostPort; 
  }
}
