/*
 * Base class for TCP clients that open a socket through a replaceable factory. Each connect
 * variant records the host and creates the socket, then calls initStreams. initStreams applies
 * defaultTimeout, keeps the socket's streams in input and output for subclasses, and marks the
 * client connected. The socket-option methods, except setTimeout, use the live socket, so they
 * need a connect first. close releases everything and resets that state.
 */
package com.velronia.cache2;

import com.velronia.license.log.PerfLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import unnamed.StringDecoder;

public abstract class SocketClient {
	public static final String CRLF = "\r\n";
	protected int defaultPort;
	protected String host;
	protected Socket socket = null;
	protected Socket innerSocket;
	/**
	 * Read timeout in milliseconds, applied in initStreams; 0 leaves reads without a timeout. When
	 * it is positive it is also passed to the factory.
	 */
	protected int defaultTimeout;
	/**
	 * Shared by all instances. setSocketFactory(null) restores it.
	 */
	private static final ClientSocketFactory DEFAULT_FACTORY = new DefaultSocketFactory();
	protected ClientSocketFactory socketFactory;
	protected InputStream input = null;
	protected OutputStream output = null;
	protected long connectedAt;
	protected boolean connected;
	public SocketClient() {
		defaultTimeout = 0;
		defaultPort = 0;
		connected = false;
		socketFactory = DEFAULT_FACTORY;
	}
	/**
	 * Needs a prior connect, because socket, input and output are used without null checks.
	 * Afterwards the option methods fail until the next connect.
	 */
	public void close() throws IOException {
		socket.close();
		if (innerSocket != null) {
			if (!innerSocket.isClosed()) {
				innerSocket.close();
			}
		}
		input.close();
		output.close();
		socket = null;
		input = null;
		output = null;
		connected = false;
	}
	public int getLinger() throws SocketException {
		return socket.getSoLinger();
	}
	public int getLocalPort() {
		return socket.getLocalPort();
	}
	/**
	 * Before connect this only sets defaultTimeout for the next initStreams. After connect it
	 * changes only the live socket, so a later reconnect goes back to defaultTimeout.
	 */
	public void setTimeout(int timeout) throws SocketException {
		if (socket == null) {
			defaultTimeout = timeout;
		}else {
			socket.setSoTimeout(timeout);
		}
	}
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}
	public int getTimeout() throws SocketException {
		return socket.getSoTimeout();
	}
	/**
	 * When the system property names a local address, the socket is bound to it with local port 0,
	 * meaning any free port, and no timeout is passed. If that fails, including when the name
	 * cannot be resolved, the error is logged and the socket is created without binding.
	 */
	public void connect(String host, int port) throws SocketException, IOException {
		this.host = host;
		String localAddress = System.getProperty(StringDecoder.decode(""));
		if (localAddress != null) {
			try {
				InetAddress local = InetAddress.getByName(localAddress);
				socket = socketFactory.createSocket(host, port, local, 0);
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + localAddress + StringDecoder.decode("") + e.getMessage());
				if (defaultTimeout > 0 ) {
					socket = socketFactory.createSocket(host, port, defaultTimeout);
				} else {
					socket = socketFactory.createSocket(host, port);
				}
			}
		} else {
			if (defaultTimeout > 0 ) {
				socket = socketFactory.createSocket(host, port, defaultTimeout);
			} else {
				socket = socketFactory.createSocket(host, port);
			}
		}
		initStreams();
	}
	/**
	 * Unlike connect, this has no timeout and no fallback if binding fails.
	 */
	public void connectFromLocal(String host, int port, InetAddress localAddr, int localPort) throws SocketException, IOException {
		this.host = host;
		socket = socketFactory.createSocket(host, port, localAddr, localPort);
		initStreams();
	}
	public void setSocketFactory(final ClientSocketFactory factory) {
		if (factory == null) {
			this.socketFactory = DEFAULT_FACTORY;
		} else {
			this.socketFactory = factory;
		}
	}
	public void connect(InetAddress ipAddr, int port) throws SocketException, IOException {
		this.host = ipAddr.getHostAddress();
		socket = socketFactory.createSocket(ipAddr, port);
		initStreams();
	}
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}
	public void connectFromLocal(InetAddress ipAddr, int port, InetAddress localAddr, int localPort) throws SocketException, IOException {
		this.host = ipAddr.getHostAddress();
		socket = socketFactory.createSocket(ipAddr, port, localAddr, localPort);
		initStreams();
	}
	public int getRemotePort() {
		return socket.getPort();
	}
	public int getDefaultTimeout() {
		return defaultTimeout;
	}
	public void setDefaultTimeout(int defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}
	/**
	 * Uses defaultPort, which is 0 unless a subclass or caller sets it.
	 */
	public void connect(String host) throws SocketException, IOException {
		connect(host, defaultPort);		
	}
	public void setDefaultPort(int defaultPort) {
		this.defaultPort = defaultPort;
	}
	public void setSoLinger(boolean state, int lingerTime) throws SocketException {
		socket.setSoLinger(state, lingerTime);
	}
	public int getDefaultPort() {
		return defaultPort;
	}
	public void setTcpNoDelay(boolean r) throws SocketException {
		socket.setTcpNoDelay(r);
	}
	/**
	 * Compares the given socket's remote address with this client's. This client must be
	 * connected.
	 */
	public boolean isRemoteAddress(Socket socket) {
		InetAddress remote = socket.getInetAddress();
		InetAddress myRemote = getInetAddress();
		return remote.equals(myRemote) ;
	}
	
	/**
	 * Sets the timeout before any stream is used, and records the connect time in milliseconds.
	 */
	protected void initStreams() throws IOException {
		socket.setSoTimeout(defaultTimeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		connected = true;
		connectedAt = System.currentTimeMillis();
	}
	public void connect(InetAddress ipAddr) throws SocketException, IOException {
		connect(ipAddr, defaultPort);
	}
	/**
	 * Reflects only connect and close calls, not whether the peer has closed.
	 */
	public boolean isConnected() { return connected; }
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

}
