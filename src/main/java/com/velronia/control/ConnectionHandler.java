package com.velronia.control;

import com.velronia.cache3.CacheCallback;
import com.velronia.errors.CodedException;
import com.velronia.util.ByteArrays;
import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ConnectionHandler implements CacheCallback
{
	protected Socket socket;
	protected InetAddress remoteAddress;
	
	/** Set once the streams and the socket have been closed */
	protected boolean closed;

	/* ---------------------------------------------------------------------- */
	/* Protocol: */
	/* */
	/* The client first sends 4 bytes that encode a number. The number must */
	/* lie between 1 and maxMessageLength. The handler then replies with the */
	/* current time in milliseconds and closes the connection. */
	/* ---------------------------------------------------------------------- */
	protected int messageLength;
	protected int maxMessageLength = 1;
	public static final int ERROR_PROTOCOL = 1001;

	public ConnectionHandler (Socket socket)
	{
		this.socket = socket;
		this.closed = false;
	}
	
	@Override
	public void onCacheEvent ()
	{
		Runnable runnable = new Runnable ()
		{ 
			public void run ()
			{
				handle ();
			}
		};
		
		new Thread (runnable).start ();
	}
	
	protected void handle ()
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
	
		try
		{
			remoteAddress = ((InetSocketAddress) socket.getRemoteSocketAddress ()).getAddress ();			
			socket.setSoTimeout (2000);
			in  = new BufferedInputStream  (socket.getInputStream  ());
			out = new BufferedOutputStream (socket.getOutputStream (), 255);
		}
		catch (IOException e)
		{
			PerfLog.log3 (PerfLog.ERROR, this, 
				unnamed.A.F ("") + e.getMessage ());
			closeStreams (null, null);
			return;
		}

		try
		{
			readLength (in);
			writeTimestamp (in, out);
			
			out.flush ();
			closeStreams (in, out);
		}
		catch (SocketTimeoutException e)
		{
			PerfLog.log3 (PerfLog.INFO, this, 
					unnamed.A.F ("") + remoteAddress.getHostAddress ());
		}
		catch (IOException e)
		{
			PerfLog.log2 (PerfLog.ERROR, this, 
					e.getMessage (), e);
		}
		catch (CodedException e)
		{
			PerfLog.log2 (PerfLog.ERROR, this, 
					e.getMessage (), e);
		}
		finally
		{
			closeStreams (in, out);
		}
	}

	protected void writeTimestamp (BufferedInputStream in, BufferedOutputStream out) throws IOException
	{
		out.write (("" + System.currentTimeMillis ()).getBytes ());
	}
	
	protected void closeStreams (BufferedInputStream in, OutputStream out)
	{
		try
		{
			closed = true;
			if (in != null)
			{
				in.close ();
			}
			if (out != null)
			{
				out.close ();
			}
			if (socket != null)
			{
				socket.close ();
				socket = null;
			}
		}
		catch (Exception e)
		{
			socket = null;
		}
		finally
		{
			socket = null;
		}
	}
	/**
	 * Reads the 4 leading bytes sent by the client and checks that the number
	 * they encode lies between 1 and maxMessageLength.
	 *
	 * @param in stream the socket is connected to
	 * @throws CodedException if fewer than 4 bytes arrive or the number is out of range
	 */
	protected void readLength (BufferedInputStream in) throws IOException, CodedException 
	{
		byte[] bytes = new byte[4];
		int count;
		
		if ((count = in.read (bytes, 0, bytes.length)) != 4)
		{
			throw new CodedException (unnamed.A.F ("") + count, ERROR_PROTOCOL);
		}

		messageLength = ByteArrays.toInt (bytes);
		if (messageLength <= 0 || messageLength > maxMessageLength)
		{
			throw new CodedException (unnamed.A.F ("") + messageLength, ERROR_PROTOCOL);
		}
	}
}
