/*
 * Accepts TCP connections and passes each socket to a handler from the ConnectionFactory, starting
 * the handler with onCacheEvent. One of the listen methods opens the ServerSocket and then starts
 * a single accept thread. stop sets the stopped flag, closes the server socket so a blocked accept
 * fails, and interrupts that thread. main connects it to HandlerFactory, so each client gets a
 * CommandHandler.
 */
package com.velronia.control;

import com.velronia.cache3.CacheCallback;
import com.velronia.cache3.ConnectionFactory;
import com.velronia.license.log.PerfLog;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer
{
	/**
	 * The port main uses when no argument is given.
	 */
	public final int DEFAULT_PORT = 32786;
	protected ServerSocket serverSocket = null;
	protected boolean stopped;
	protected Thread acceptThread;
	protected ConnectionFactory handlerFactory;

	public void stop ()
	{
		// The flag is set before closing, so the accept loop treats the IOException thrown by the
		// closed socket as shutdown rather than logging it and retrying.
		stopped = true;
		if (serverSocket != null)
		{
			try
			{
				serverSocket.close ();
			}
			catch (IOException e)
			{
				PerfLog.log3 (PerfLog.INFO, this, unnamed.A.F ("") + 
						describe () + unnamed.A.F (""));
			}
		}

		if (acceptThread != null)
		{
			// An interrupt alone does not unblock ServerSocket.accept; the loop only sees it at
			// the Thread.interrupted check before the next accept.
			acceptThread.interrupt ();
		}
	}

	protected String describe ()
	{
		return unnamed.A.F ("");
	}
	
	public SocketServer (ConnectionFactory handlerFactory)
	{
		this.stopped = false;
		this.handlerFactory = handlerFactory;
	}

	/**
	 * Starts the admin console: one CommandHandler per connection, on the given port or DEFAULT_PORT.
	 */
	public static void main (String[] args)
	{
		SocketServer server = new SocketServer (new HandlerFactory ());
		// A non-numeric first argument throws NumberFormatException before any socket is opened;
		// with no arguments the server listens on 32786.
		server.listenOrExit (args.length > 0 ? Integer.parseInt (args[0]) : server.DEFAULT_PORT);
	}
	
	/**
	 * A BindException, such as a port already in use, ends the JVM with status 0. Any other
	 * IOException is logged and the accept thread still starts, so acceptLoop finds serverSocket
	 * null, logs an error and returns.
	 */
	public void listenOrExit (int port)
	{
		try
		{
			serverSocket = new ServerSocket (port);
		}
		catch (IOException e)
		{
			PerfLog.log2 (PerfLog.ERROR, this, 
				e.getMessage (), e);
			if (e instanceof BindException)
			{
				PerfLog.log3 (PerfLog.FATAL, this,
						unnamed.A.F (""));
				System.exit (0);
				return;
			}
		}
		startAcceptThread ();
	}

	/**
	 * Binds to one local address with a backlog of 50; failures go to the caller and no thread is
	 * started.
	 */
	public void listen (int port, InetAddress address) throws IOException
	{
		try
		{
			serverSocket = new ServerSocket (port, 50, address);
		}
		catch (IOException e)
		{
			throw e;
		}
		startAcceptThread ();
	}
	
	public void listenOnPort (int DEFAULT_PORT2) throws IOException
	{
		try
		{
			serverSocket = new ServerSocket (DEFAULT_PORT2);
		}
		catch (IOException e)
		{
			throw e;
		}
		startAcceptThread ();
	}
	
	private void startAcceptThread ()
	{
		final SocketServer SERVER = this;
		Runnable r = new Runnable ()
		{
			public void run ()
			{
				SERVER.acceptLoop ();
			}
		};
		
		acceptThread = new Thread (r);
		acceptThread.start ();
	}

	private void acceptLoop ()
	{
		if (serverSocket == null)
		{
			PerfLog.log3 (PerfLog.ERROR, this,
				unnamed.A.F (""));
			return;
		}

		PerfLog.log3 (PerfLog.INFO, this, 
				describe () + unnamed.A.F (""));
		
loop:	while (stopped == false)
		{
			CacheCallback handler = null;
			Socket theConnection = null;
			
        	try
			{
	        	// Checked once per iteration, before the blocking accept, so an interrupt during
	        	// accept only takes effect after accept returns or fails.
	        	if (Thread.interrupted ())
				{
	        		PerfLog.log3 (PerfLog.INFO, this, unnamed.A.F (""));
					break loop;
				}
	
        		theConnection = this.serverSocket.accept ();
                // A 300000 ms (five-minute) read timeout means an idle client's blocked read fails
                // with an IOException, which ends that handler's session.
                theConnection.setSoTimeout (300000);
        	}
        	catch (IOException e)
        	{
        		// After stop, the failure is the expected result of closing the server socket and
        		// ends the loop; before stop, it is logged and accepting continues.
        		if (stopped == false)
	            {
        			PerfLog.log3 (PerfLog.INFO, this, 
	            		unnamed.A.F ("") + e.getMessage ());
	            	continue;
	            }
        		else
        		{
        			break loop;
        		}
        	}
			catch (Exception e)
			{
				PerfLog.log3 (PerfLog.INFO, this, 
            		unnamed.A.F ("") + describe () + unnamed.A.F ("") + e.getMessage ());
            	continue;
			}
        	
    		// CommandHandler's onCacheEvent runs the session on its own thread, so the loop
    		// returns straight to accept.
    		handler = handlerFactory.createHandler (theConnection);
    		handler.onCacheEvent ();
        }
        
        PerfLog.log3 (PerfLog.INFO, this, describe () + unnamed.A.F (""));
	}
}
