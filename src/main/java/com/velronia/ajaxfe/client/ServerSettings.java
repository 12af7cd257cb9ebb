/*
 * Serializable bean returned by getServerInfo, holding host, protocol, encoding, home directory,
 * time zone, user name, password, a quota and a root path. It holds no logic: every field is only
 * set and read through its accessors, and unset strings stay null.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ServerSettings implements Serializable {

   private String host;
   private String protocol;
   private String encoding;
   private String homeDir;
   private String timeZone;   
   private String username;
   private String password;
   /**
    * The only numeric field, a double that defaults to 0.0 when never set.
    */
   private double quota;
   private String rootPath;
   
   public void setHost(String host) {
      this.host = host;
   }

   public double getQuota() {
      return quota;
   }

   public void setQuota(double quota) {
      this.quota = quota;
   }

   public void setRootPath(String rootPath) {
      this.rootPath = rootPath;
   }

   public String getHomeDir() {
      return homeDir;
   }

   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public String getTimeZone() {
      return timeZone;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public String getHost() {
      return host;
   }

   public void setProtocol(String protocol) {
      this.protocol = protocol;
   }

   public void setHomeDir(String homeDir) {
      this.homeDir = homeDir;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getProtocol() {
      return protocol;
   }

   public String getEncoding() {
      return encoding;
   }

   public String getRootPath() {
      return rootPath;
   }

   public String getPassword() {
      return password;
   }

   public void setTimeZone(String timeZone) {
      this.timeZone = timeZone;
   }

}
