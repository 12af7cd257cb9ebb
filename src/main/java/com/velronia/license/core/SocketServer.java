package com.velronia.license.core;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A generic socket server that hands every accepted connection to a client session
 */
public class SocketServer {
	
	/**
	 * The port on which the server should be started
	 */
	private int port;
	
	/**
	 * The host IP address to bind to. This option makes it possible to run the server 
	 * under multiple interfaces. If this option is not provided, the server binds
	 * to all the available connections
	 * 
	 */
	private String bindAddress;
				
	/**
	 * Whether the server socket is created with SSL
	 */
	private boolean ssl;
	
	/**
	 * The following flag tells this server whether to enable authentication or not
	 */
	private boolean enabled = true;
	
    /**
     * Current state of the server: STATE_RUNNING while the accept loop runs,
     * STATE_STOPPED once it has ended.
     */
    private int state;
    
    /**
     * the thread on which this server runs.
     */
	private Thread serverThread;
    
    private boolean stopRequested;
    
    
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = 2;
    
    
    
	/**
	 * Constructor. It does not start the server and does not use SSL
	 */
	public SocketServer() {
		this(false);
	}
	
	/**
	 * Constructor. It does not start the server
	 * This constructor can be used for SSL connections
	 * @param ssl whether the SSL server
	 */
	public SocketServer(boolean ssl) {
		this.ssl = ssl;
	}	
	
	/**
	 * @return Returns the port on which this server will listen
	 */
	 public int getPort() {
	 	return port;
	 }
	 
	
	
	/**
	 * Stops the server
	 * @return true if successful or if the server socket was never created
	 */
	public boolean stop() {
	    try {
	        // if server running
	        if (serverSocket != null) {
	        	this.stopRequested = true;
	            serverSocket.close();
	            if (serverThread != null) 
	            	serverThread.interrupt();
	        }
	        return true;
	    } catch (IOException e) {
	    	PerfLog.log(PerfLog.ERROR, this,
					unnamed.A.F(""));
	    }
	    return false;
	}
	

	/**
	 * Main program
	 * @param args
	 */
	public static void main(String[] args) {
		SocketServer server = new SocketServer();
		server.start(25, new ConsoleMessenger());
		FileUtils2.prompt(unnamed.A.F(""), "");
		server.stop();
		System.exit(0);
	}
	
	/**
	 * @return true if this server is using SSL
	 */
	 public boolean isSsl() {
	 	return ssl;
	 }
	 
	 public boolean isEnabled() {
		 return enabled;
	 }
	 
	 public int getState() {
		 return state;
	 }

	
		

	/**
	 * Starts the server
	 * @param port port on which to start the server
	 * @param bindAddr the host IP address to bind to
	 * @param messenger where to send notifications, error messages, etc. It could be the console screen, list box, etc.
	 * @return true if successful
	 */
	public boolean start(final int port, final String bindAddr, final Messenger messenger) {
		this.port = port;
		this.bindAddress = bindAddr;

		if (openServerSocket(messenger, ssl) == false)
			return false;

		Runnable serverRunnable = new Runnable() {
			@Override
			public void run() {
				runAcceptLoop(messenger);
			}
		};

		this.serverThread = new Thread(serverRunnable);
		this.serverThread.start();

		return true;
	}
	
	/**
	 * Starts the server on all available interfaces
	 * @see #start(int, String, Messenger)
	 */
	public boolean start(int port, Messenger messenger) {
		return start(port, null, messenger);
	}
	
	
	private ServerSocket serverSocket = null;			

	/**
	 * Creates the server socket, bound to the bind address if one is set and valid.
	 * 
	 * @return false if the server socket could not be created. Also sends an error
	 *         message to 'm' if it is not null.
	 */
	private boolean openServerSocket(Messenger m, boolean ssl) {
		try {
			InetAddress ip = null;
			if (bindAddress != null && bindAddress.trim().length() > 0 
					&& FileUtils2.isValidAddress(bindAddress)) {
				try {
					ip = InetAddress.getByName(bindAddress);
				} catch (UnknownHostException e) {
					PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
				}
			}

			final int BACKLOG = 10000;

			if (ssl) {
				ServerSocketFactory sslServerSocketFact = SSLServerSocketFactory.getDefault();
				serverSocket = sslServerSocketFact.createServerSocket(port, BACKLOG, ip);
			} else {
				ServerSocketFactory serverSocketFact = ServerSocketFactory.getDefault();
				serverSocket = serverSocketFact.createServerSocket(port, BACKLOG, ip);
			}

			PerfLog.log(PerfLog.INFO, this, unnamed.A.F("") + port
					+ (ssl ? unnamed.A.F("") : ""));
		} catch (IOException e) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + port);
			if (m != null) {
				m.printError(unnamed.A.F("") + port + unnamed.A.F("") + FileUtils2.LN + unnamed.A.F("") + e.getMessage());
			}
			return false;
		}

		return true;
	}
	
	private void runAcceptLoop(Messenger messenger) {
		this.stopRequested = false;

		String hostName = "";
		try {
			String osName = InetAddress.getLocalHost().getHostName();
			hostName = System.getProperty(unnamed.A.F(""), osName);
			if (hostName.indexOf(unnamed.A.F("")) == -1) {
				hostName += unnamed.A.F("");
			}
		} catch (UnknownHostException e1) {
			hostName = unnamed.A.F("");
		}

		this.state = STATE_RUNNING;

		while (true) {
			if (stopRequested)
				break;

			Socket clientSocket = null;

			// Exit if interrupted by a different thread
			if (Thread.interrupted()) {
				PerfLog.log(PerfLog.INFO, this, unnamed.A.F(""));
				break;
			}

			try {
				clientSocket = serverSocket.accept();
			} catch (IOException e) {
				if (!stopRequested) {
					PerfLog.log(PerfLog.INFO, this,
							unnamed.A.F("") + e.getMessage());
					continue;
				} else {
					break;
				}
			}

			ClientSession session = new ClientSession(clientSocket, messenger);
			session.setAuthEnabled(this.enabled);
			session.dispatch();
		}

		// Log message
		PerfLog.log(PerfLog.INFO, this, unnamed.A.F(""));
		this.state = STATE_STOPPED;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
