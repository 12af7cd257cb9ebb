/*
 * Socket client whose constructor sets the default port to 19 and whose openStream hands back the
 * inherited input field as is, without wrapping it.
 */
package com.velronia.cache2;

import java.io.InputStream;

public final class ByteStreamReader extends SocketClient {
   public static final int PRIMARY_CODE = 19;
   public static final int SECONDARY_CODE = 15;
   public static final int TERTIARY_CODE = 11;
   public static final int QUATERNARY_CODE = 17;
   public static final int DEFAULT_CODE = 19;

   public InputStream openStream() {
      return this.input;
   }

   public ByteStreamReader() {
      super.setDefaultPort(19);
   }
}
