/*
 * UDP client that sends byte arrays through the inherited socket. A single packet object is
 * refilled and reused on each send.
 */
package com.velronia.cache2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class UdpSender extends UdpClient {
   public static final int DEFAULT_PORT = 9;
   /**
    * Starts empty and has its data, length, address and port overwritten on each send.
    */
   DatagramPacket packet = new DatagramPacket(new byte[0], 0);

   public void send(byte[] data, int length, InetAddress host, int port) throws IOException {
      this.packet.setData(data);
      this.packet.setLength(length);
      this.packet.setAddress(host);
      this.packet.setPort(port);
      this.socket.send(this.packet);
   }

   public void send(byte[] data, int length, InetAddress host) throws IOException {
      // Port 9 here matches DEFAULT_PORT.
      this.send(data, length, host, 9);
   }

   public void send(byte[] data, InetAddress host) throws IOException {
      this.send(data, data.length, host, 9);
   }
}
