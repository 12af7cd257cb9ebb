/*
 * Rewrites the text bodies of MIME messages with a TagEncoder: plain text goes through revert,
 * HTML goes through apply, and a null result from either leaves that body as it was.
 * filterMessageBytes parses raw bytes, applies header rules, runs filterMimeMessage and serializes
 * the message only when a body changed. filterMimeMessage rewrites a single-part body itself and
 * hands a multipart body to filterMultipart, which recurses into nested multiparts.
 */
package com.velronia.mail.attach;

import com.velronia.http.client.HeaderRule;
import com.velronia.license.log.PerfLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class MessageContentFilter {
  /**
   * Returns true when any part at any depth was rewritten. Parts with a disposition, such as
   * attachments, and parts that are not MimeBodyPart are skipped. Text parts are cast to String,
   * so their content must decode to one.
   */
  public boolean filterMultipart(Multipart content, TagEncoder encoder) throws MessagingException, IOException {
    boolean applied = false;
    for(int ii = 0; ii < content.getCount(); ii++) {
      BodyPart part = content.getBodyPart(ii);
      if(part.getDisposition() == null && part instanceof MimeBodyPart) {
        MimeBodyPart mbp = (MimeBodyPart)part;
        if(mbp.getContent() instanceof Multipart) {
          if(filterMultipart((Multipart)mbp.getContent(), encoder)) {
            applied = true;
          }
        } else if (mbp.isMimeType("text/plain")) {
          String str = encoder.revert((String)mbp.getContent());
          if(str != null) {
            mbp.setContent(str, "text/plain");
            applied = true;
          }
        } else if (mbp.isMimeType("text/html")) {
          String str = encoder.apply((String)mbp.getContent());
          if(str != null) {
            mbp.setContent(str, "text/html");
            applied = true;
          }
        }
      }
    }
    return applied;
  }
  
  public byte[] filterMessageBytes(byte[] msg, TagEncoder encoder, List<HeaderRule> rules) {
    ByteArrayInputStream bais = new ByteArrayInputStream(msg);
    try {
      MimeMessage message = AddressUtils.parseMessage(bais);
      
      if(rules != null && rules.size() > 0) {
        for(HeaderRule hr : rules) {
          // getHeader with a delimiter returns all values joined, or null when the header is
          // absent. Absent headers are added; present ones are replaced by setHeader, which drops
          // every earlier value.
          String str = message.getHeader(hr.getName(), unnamed.A.F(""));
          if(str == null) {
            message.addHeader(hr.getName(), EmailMessage.encodeUtf8(hr.getValue()));
          } else {
            message.setHeader(hr.getName(), EmailMessage.encodeUtf8(hr.getValue()));
          }
        }
      }
      
      // When no body changed, the result is null even if header rules were applied, so header
      // edits alone are never returned.
      if(!filterMimeMessage(message, encoder)) {
        return null;
      } else {
        return AddressUtils.toBytes(message);
      }
    } catch (MessagingException e) {
      PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
    }
    return null;
  }

  
  public boolean filterMimeMessage(MimeMessage msg, TagEncoder encoder) {
    boolean saveChanges = false;
    try {

      Object object = msg.getContent();
      
      if(object instanceof String) {
        String contentType = msg.getContentType();
        if(contentType == null) {
          contentType = "text/plain";
        }
        String content = null;
        // Matching is a case-insensitive substring test, so a type such as Text/HTML;
        // charset=UTF-8 takes the apply branch. Other string types keep their text, but because
        // that text is non-null it is still set back and counted as a change.
        if(contentType.toLowerCase().indexOf("text/plain") >= 0) {
          content = encoder.revert((String)object);
        } else if(contentType.toLowerCase().indexOf("text/html") >= 0) {
          content = encoder.apply((String)object);
        } else {
          content = (String)object;
        }
        if(content != null) {
          msg.setContent(content, contentType);
          saveChanges = true;
        }
        
      } else  /* otherwise filter the parts of a multipart body */
        
      if(object instanceof Multipart) {
        Multipart multipart = (Multipart)object;
        saveChanges = filterMultipart(multipart, encoder);
      }
      if(saveChanges) {
        msg.saveChanges();
      }
    } catch (IOException e) {
      // Errors are logged and the method returns whatever saveChanges held at that point, so a
      // failure inside msg.saveChanges can still report true.
      PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
    } catch (MessagingException e) {
      PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
    }
    return saveChanges;
  }


}
