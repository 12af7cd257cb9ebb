package com.velronia.cache2;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class DefaultSocketFactory implements DatagramSocketFactory {
   @Override
   public DatagramSocket create() throws SocketException {
      return new DatagramSocket();
   }

   @Override
   public DatagramSocket create(int port) throws SocketException {
      return new DatagramSocket(port);
   }

   @Override
   public DatagramSocket create(int port, InetAddress laddr) throws SocketException {
      return new DatagramSocket(port, laddr);
   }
}
