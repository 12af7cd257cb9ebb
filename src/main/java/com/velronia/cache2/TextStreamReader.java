/*
 * Socket client with default port 13 that reads the whole text sent on its input stream into one
 * String.
 */
package com.velronia.cache2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class TextStreamReader extends SocketClient {
   private char[] buffer = new char[64];
   public static final int RECORD_TYPE = 13;

   public TextStreamReader() {
      super.setDefaultPort(13);
   }

   public String readText() throws IOException {
      StringBuffer sb = new StringBuffer(this.buffer.length);
      BufferedReader reader = new BufferedReader(new InputStreamReader(this.input));

      int len;
      // Reads until read returns -1 at end of stream; the 64-char buffer field is reused by every
      // call, so a call only returns once the peer closes.
      while((len = reader.read(this.buffer, 0, this.buffer.length)) > 0) {
         sb.append(this.buffer, 0, len);
      }

      return sb.toString();
   }
}
