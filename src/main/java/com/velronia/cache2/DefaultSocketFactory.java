/*
 * Creates plain JDK datagram and stream sockets for the two factory interfaces it implements. Each
 * method maps to one java.net constructor, except the timeout overload, which connects in a
 * separate step.
 */
package com.velronia.cache2;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.InetAddress;
import java.net.SocketException;

public class DefaultSocketFactory implements DatagramSocketFactory, ClientSocketFactory {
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

   @Override
   public Socket createSocket(String host, int port) throws IOException {
      return new Socket(host, port);
   }

   @Override
   public Socket createSocket(String host, int port, int timeout) throws IOException {
      // An unconnected socket is needed so the connect step can take a timeout; the
      // constructor-based overloads block for as long as the platform allows.
      Socket s = new Socket();
      // Timeout is in milliseconds, and zero means wait without limit; an expired wait throws
      // SocketTimeoutException, an IOException.
      s.connect(new InetSocketAddress(host, port), timeout);
      return s;
   }

   @Override
   public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
      return new Socket(host, port, localAddr, localPort);
   }

   @Override
   public Socket createSocket(InetAddress address, int port) throws IOException {
      return new Socket(address, port);
   }

   @Override
   public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
      return new Socket(address, port, localAddr, localPort);
   }
}
