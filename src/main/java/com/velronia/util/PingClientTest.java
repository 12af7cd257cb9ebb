/*
 * Sends a request made of two ints to a loopback TCP port and prints how many bytes came back
 * along with the response buffer in hex.
 */
package com.velronia.util;

import java.io.IOException;
import java.net.InetAddress;

import junit.framework.TestCase;

public class PingClientTest extends TestCase {

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  protected void setUp() throws Exception {
    super.setUp();
  }

  public void t4testPing() {

    TcpLineClient tlc = new TcpLineClient();

    // The request holds the values 1 and 50000, joined in that order.
    byte[] req = FileUtils2.concat(ByteArrays.fromInt(1),
        ByteArrays.fromInt(50000));
    
    // The reply buffer holds 8 bytes.
    byte[] resp = new byte[8];
    try {

      // The target is port 31000 on the loopback address; read is printed as returned.
      int read = tlc.sendAndReceiveBytes(InetAddress.getLoopbackAddress(), 31000, req, resp);
      System.out.println(unnamed.A.F("") + read + unnamed.A.F("") + ByteArrays.toHex(resp));

    } catch (IOException e) {
      e.printStackTrace();
    }



  }
}
