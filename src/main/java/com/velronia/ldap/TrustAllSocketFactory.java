/*
 * An SSLSocketFactory that forwards every socket and cipher-suite call to the factory of a TLS
 * SSLContext built in its constructor. create returns a new instance typed as a plain
 * SocketFactory. Only the overload taking a host name and a port adds logging; the other overloads
 * pass their results and exceptions straight through.
 */
package com.velronia.ldap;

import com.velronia.license.log.PerfLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import unnamed.StringDecoder;

public class TrustAllSocketFactory extends SSLSocketFactory {

   // This is the SSL socket factory of the SSL context
   // that is initialised with the platform's default trust managers.
   private SSLSocketFactory delegate;

   public Socket createSocket(final String a_host, final int a_port, final InetAddress a_localHost, final int a_localPort) throws IOException, UnknownHostException {
      return delegate.createSocket(a_host, a_port, a_localHost, a_localPort);
   }

   public Socket createSocket(InetAddress host, int port, InetAddress localHost, final int localPort) throws IOException {
      return delegate.createSocket(host, port, localHost, localPort);
   }

   public Socket createSocket(Socket s, String host, final int port, boolean autoClose) throws IOException {
      return delegate.createSocket(s, host, port, autoClose);
   }

   public String[] getDefaultCipherSuites() {
      return delegate.getDefaultCipherSuites();
   }

   public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
   }

   public TrustAllSocketFactory() {
      try {
         final SSLContext sslContext = SSLContext.getInstance("TLS");
         // Null key and trust managers make init use the platform defaults, together with a fresh
         // SecureRandom.
         sslContext.init(null, null, new SecureRandom());

         delegate = sslContext.getSocketFactory();
      } catch (final Exception e) {
         // A failure here is only logged, and the constructor still returns normally.
         PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
      }
   }

   public Socket createSocket(final InetAddress host, final int port) throws IOException {
      return delegate.createSocket(host, port);
   }

   /**
    * Each call builds a new context and factory; nothing is cached.
    */
   public static SocketFactory create() {
      SocketFactory factory;
      factory = new TrustAllSocketFactory();
      return factory;
   }

   public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {

      Socket s;
      try {
         // Both failures are logged and rethrown unchanged, so callers see the same exception the
         // delegate raised; UnknownHostException is caught first because it is a subclass of
         // IOException.
         s = delegate.createSocket(host, port);
      } catch (final UnknownHostException e) {
         PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
         throw e;
      } catch (final IOException e) {
         PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
         throw e;
      }
      return s;
   }
}
