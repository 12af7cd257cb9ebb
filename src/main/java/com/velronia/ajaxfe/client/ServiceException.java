/*
 * Checked exception that FileManagerService methods can throw across GWT RPC, with a fatal flag
 * the client can test; the no-argument constructor lets GWT deserialize it and leaves fatal false
 * and the message null.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ServiceException extends Exception implements Serializable  {

   boolean fatal = false;
   
   public boolean isFatal() {
      return fatal;
   }
   
   public ServiceException(String message, boolean isFatal){
      super(message);
      this.fatal = isFatal;
   }
   public ServiceException(){}
}
