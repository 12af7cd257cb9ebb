/*
 * Socket client with default port 7 that returns the inherited input stream unchanged from
 * openStream.
 */
package com.velronia.cache2;

import java.io.InputStream;

public final class StreamReaderB extends SocketClient {
   public static final int CODE = 7;

   public InputStream openStream() {
      return this.input;
   }

   public StreamReaderB() {
      super.setDefaultPort(7);
   }
}
