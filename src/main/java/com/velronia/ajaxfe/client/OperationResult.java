/*
 * Serializable result returned by saveFile, carrying a success flag, a message and a recoverable
 * flag; both booleans default to false, so an unset result reads as unsuccessful and not
 * recoverable.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class OperationResult implements Serializable {

   private boolean success;
   private String message;
   private boolean recoverable;
   public void setMessage(String message) {
      this.message = message;
   }
   public boolean isSuccess() {
      return success;
   }
   public boolean isRecoverable() {
      return recoverable;
   }
   public String getMessage() {
      return message;
   }
   public void setSuccess(boolean success) {
      this.success = success;
   }
   public void setRecoverable(boolean recoverable) {
      this.recoverable = recoverable;
   }
}
