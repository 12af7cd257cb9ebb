/*
 * Listens to JavaMail transport and connection events and writes each one as a DEBUG entry under
 * the SMTP_TRANSPORT tag. The three connection callbacks share logConnectionEvent, which picks a
 * text by event type. The three delivery callbacks share logTransportEvent, which logs the
 * invalid, sent and unsent address lists together with the message subject.
 */
package com.velronia.mail.attach;

import com.velronia.license.log.PerfLog;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class SmtpEventLogger implements TransportListener, ConnectionListener {
  public void closed(ConnectionEvent event) {
    logConnectionEvent(event);
  }

  public void messagePartiallyDelivered(TransportEvent event) {
    logTransportEvent(event);
  }

  public void logMessage(String msg, String path) {
    PerfLog.log(PerfLog.DEBUG, "SMTP_TRANSPORT", unnamed.A.F("") + msg + unnamed.A.F(""));
  }

  public void disconnected(ConnectionEvent event) {
    logConnectionEvent(event);
  }

  private void logConnectionEvent(ConnectionEvent event) {
    // Event types other than these three produce no entry.
    if(event.getType() == ConnectionEvent.CLOSED) {
      PerfLog.log(PerfLog.DEBUG, "SMTP_TRANSPORT", unnamed.A.F(""));
    } else if(event.getType() == ConnectionEvent.DISCONNECTED) {
      PerfLog.log(PerfLog.DEBUG, "SMTP_TRANSPORT", unnamed.A.F(""));
    } else if(event.getType() == ConnectionEvent.OPENED) {
      PerfLog.log(PerfLog.DEBUG, "SMTP_TRANSPORT", unnamed.A.F(""));
    }
  }
  
  /**
   * A separator goes only between addresses, so the array [a, b] yields a, then the separator,
   * then b. A null array logs nothing and returns false; an empty array still logs a line with an
   * empty list.
   */
  private boolean logAddresses(Address[] addrs, String type, String subject) {
    if(addrs != null) {
      StringBuffer buffer = new StringBuffer();
      for(int ii = 0; ii < addrs.length; ii++ ) {
        if(ii == 0) buffer.append(addrs[ii].toString());
        else buffer.append(unnamed.A.F("")).append(addrs[ii].toString());
      }
      PerfLog.log(PerfLog.DEBUG, "SMTP_TRANSPORT", type + unnamed.A.F("") + buffer.toString() + unnamed.A.F("") + subject + unnamed.A.F(""));
      return true;
    } else {
      return false;
    }
  }

  public void messageDelivered(TransportEvent event) {
    logTransportEvent(event);
  }

  private void logTransportEvent(TransportEvent event) {
    String label;
    try {
      label = event.getMessage().getSubject();
    } catch(Throwable ex) {
      // any failure reading the subject is logged in its place
      label = unnamed.A.F("") + ex.getMessage();
    }
    
    // The three lists are logged in this order, and logAddresses skips any list that is null.
    logAddresses(event.getInvalidAddresses(), unnamed.A.F(""), label);
    logAddresses(event.getValidSentAddresses(), unnamed.A.F(""), label);
    logAddresses(event.getValidUnsentAddresses(), unnamed.A.F(""), label);
  }

  public void opened(ConnectionEvent event) {
    logConnectionEvent(event);
  }

  public void messageNotDelivered(TransportEvent event) {
    logTransportEvent(event);
  }
}
