/*
 * Serves a line-based text console over one accepted socket. onCacheEvent starts a thread that
 * opens the socket's streams and runs processCommands, which reads lines until end of stream, an
 * I/O error or a closing command. Each line is compared with built-in command strings that write
 * runtime status, a thread dump, a garbage-collection report or a header, or end the JVM. Other
 * lines go to handleCustomCommand, a hook for subclasses, and are otherwise echoed back. The
 * closed flag and the socket field are shared by the loop and close: close ends the loop and drops
 * the socket.
 */
package com.velronia.control;

import com.velronia.cache3.CacheCallback;
import com.velronia.util.AppContext;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.util.ThreadDump;
import com.velronia.license.log.PerfLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;

public class CommandHandler implements CacheCallback
{
	/**
	 * Set once at class initialisation; writeStatus reports it next to the current time.
	 */
	public static final long startTime = System.currentTimeMillis ();
	
	
    protected static final String HEADER_TEXT = "";

    protected static final String FOOTER_TEXT = "";

	/** The client connection */
	protected Socket socket;
	
	/** Set once the streams and the socket have been closed */
	protected boolean closed;
	
	/**
	 * Builds five CRLF-terminated lines from FileUtils2 values into one buffer, then sends it with
	 * a single write and a flush. A write failure is logged and not rethrown, so callers carry on
	 * as if it succeeded.
	 */
	protected void writeStatus (OutputStream out)
	{
		StringBuffer sb = new StringBuffer (512);
		String crlf = "\r\n";
		
		sb.append (unnamed.A.F (""))           	.append (FileUtils2.formatDate (System.currentTimeMillis ())).append (crlf);
		sb.append (unnamed.A.F (""))           	.append (FileUtils2.formatDate (startTime)).append          (crlf);
		sb.append (unnamed.A.F (""))          	.append (FileUtils2.getRuntimeInfo ())          .append                (crlf);
		sb.append (unnamed.A.F (""))         	.append (FileUtils2.getMemoryInfo ())          .append                (crlf);
		sb.append (unnamed.A.F (""))         	.append (FileUtils2.getFreeMemoryInfo ())  .append                (crlf);
        
        try
		{
			out.write (sb.toString ().getBytes ());
			out.flush ();
		}
		catch (IOException e)
		{
			PerfLog.log3 (PerfLog.ERROR, this,
				unnamed.A.F ("") + e.getMessage ());
		}
	}
	
	protected void exitProcess (OutputStream out)
	{
		// Only a peer that NetworkUtils.isLocalAddress accepts may end the process; any other peer
		// gets no reply and the command loop prompts again.
		if (NetworkUtils.isLocalAddress (getRemoteAddress ()) == false)
		{
			return;
		}
		
		PerfLog.log3 (PerfLog.INFO, this,
			unnamed.A.F ("") + socket.getRemoteSocketAddress ());
			
		// Status 0 ends the whole JVM, including the accept thread and every other open
		// connection.
		System.exit (0);
	}
	
	/** Collect unused memory */
	protected void collectGarbage (OutputStream out)
	{
		// A status block is written before and after the collection requests so the client can
		// compare the two readings; IOExceptions here are ignored.
		String firstLine  = unnamed.A.F ("");
		String lastLine   = unnamed.A.F ("");
		
		try
		{ 
			out.write (firstLine.getBytes ());
			writeStatus (out);
			
			// System.gc is only a request to the JVM, so repeating it makes a collection more
			// likely before the second status block.
			System.gc ();
			System.gc ();
			System.gc ();
			
			out.write (lastLine.getBytes ());
			writeStatus (out);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Only stores the socket; no stream is opened and nothing runs until onCacheEvent is called.
	 */
	public CommandHandler (Socket socket)
	{
		this.socket = socket;
		this.closed = false;
	}

	/** CacheCallback.onCacheEvent */
	@Override
	public void onCacheEvent ()
	{
		// Each call starts a new thread running serve, so the caller, such as the accept loop, is
		// not blocked by this connection.
		Runnable r = new Runnable ()
		{ public void run () { serve (); } };
		
		new Thread (r).start ();
	}
	
	protected void serve ()
	{
		BufferedReader in = null;
		OutputStream out = null;
		
		try
		{
			in = new BufferedReader (new InputStreamReader (socket.getInputStream  ()));
			// With a 255-byte buffer, output goes out only when the buffer fills or is flushed,
			// which is why the command methods flush after writing.
			out =                               new BufferedOutputStream  (socket.getOutputStream (), 255);
		}
		catch (IOException e)
		{
			PerfLog.log3 (PerfLog.ERROR, this,
				unnamed.A.F ("") + e.getMessage ());
			// No stream exists yet, so only the flag and the socket are closed.
			close (null, null);
			return;
		}
		
		try
		{
			processCommands (in, out);
		}
		catch (Exception e)
		{
			// Only unchecked exceptions can reach this point, because processCommands handles
			// IOException itself.
			PerfLog.log2 (PerfLog.ERROR, this,
				e.getMessage (), e);
		}
	}
	
	/**
	 * Subclasses return true when they handled the line, which makes the loop prompt again, or
	 * false to have the line echoed. They may read more input from in.
	 */
	protected boolean handleCustomCommand (String command, BufferedReader in, OutputStream out) throws IOException
	{
		return false;
	}
		
	/**
	 * Lets subclasses put text ahead of the fixed lines that writeHeader appends.
	 */
	protected void appendHeader (StringBuffer sb)
	{
	}
		
	/**
	 * Called for a blank line after a non-empty one; the result becomes the command. With this
	 * default, blank after "x" gives "", which is stored as lastLine and shows the status.
	 */
	protected String repeatCommand (String lastCommand)
	{
		return "";
	}
		
	/**
	 * Sends the ThreadDump.dumpThreads text; dumpPropertiesToFile reuses this to write that text
	 * into a file.
	 */
	protected void writeHelp (OutputStream out) throws IOException
	{
		out.write (ThreadDump.dumpThreads ().getBytes ());
		out.flush ();
	}

	/**
	 * appendHeader runs first, so subclass text comes before the nine fixed lines. Write errors
	 * are logged and not rethrown.
	 */
	protected void writeHeader (OutputStream out)
	{
		StringBuffer sb = new StringBuffer (512);
		String crlf = "\r\n";
		
		appendHeader (sb);
		
		sb.append (unnamed.A.F (""))           .append (crlf);
		sb.append (unnamed.A.F (""))           .append (crlf);
		sb.append (unnamed.A.F (""))           .append (crlf);
		sb.append (unnamed.A.F (""))           .append (crlf);
		sb.append (unnamed.A.F (""))           .append (crlf);
		sb.append (unnamed.A.F (""))           .append (crlf);
		sb.append (unnamed.A.F (""))           .append (crlf);
		sb.append (unnamed.A.F (""))           .append (crlf);
		sb.append (unnamed.A.F (""))           .append (crlf);
		
		try
		{
			out.write (sb.toString ().getBytes ());
			out.flush ();
		}
		catch (IOException e)
		{
			PerfLog.log3 (PerfLog.ERROR, this,
				unnamed.A.F ("") + e.getMessage ());
		}
	}
	
	protected void processCommands (BufferedReader in, OutputStream out)
	{
		// A status block is sent as soon as serving begins, before the first prompt.
		writeStatus (out);
		String lastLine = "";
		
loop:
        while (closed == false)
        {
        	try
			{
        		// The prompt is written and flushed before each blocking readLine, so the client
        		// sees it while the server waits.
        		out.write (unnamed.A.F ("").getBytes ());
            	out.flush ();
            	
        		String line = null;
				// readLine returns null at end of stream, that is, when the client has closed its
				// side.
				if ((line = in.readLine ()) == null)
				{
					close (in, out);
					return;
				}
				
				// A whitespace-only line repeats the previous command through repeatCommand. If
				// there was no previous command, it falls through to the status display.
				if (line.trim ().length () == 0)
				{
					if (lastLine.equals (""))
					{
						line = "";
					}
					else
					{
						line = repeatCommand (lastLine);
					}
				}
				
				// Stored after substitution, so the next blank line repeats whatever actually ran.
				lastLine = line;
					
				if (line.equals (""))
				{
					writeStatus (out);
					continue;
				}
				
				if (line.equals (unnamed.A.F ("")))
				{
					close (in, out);
					return;
				}
				
				// Unlike the other built-in commands, this one leaves the loop after sending the
				// dump, and serve then returns.
				if (line.equals (unnamed.A.F ("")))
				{
					writeHelp (out);
					return;
				}
				
				if (line.equals (unnamed.A.F ("")))
				{
					collectGarbage (out);
					continue;
				}
				
				if (line.equals (unnamed.A.F ("")))
				{
					// exitProcess only returns when the peer is not local, and the loop then
					// prompts again.
					exitProcess (out);
					continue;
				}
				
				if (line.equals (unnamed.A.F ("")))
				{
					writeHeader (out);
					continue;
				}
				
				// Checked after every built-in command, so a subclass cannot take over those names
				// here.
				if (handleCustomCommand (line, in, out))
				{
					continue;
				}
				
				// Anything unrecognised is echoed back with a fixed suffix.
				out.write ((line + unnamed.A.F ("")).getBytes ());
				out.flush ();
			}
			catch (IOException e)
			{
				// Any read or write failure, including a socket timeout, ends the session and
				// releases the socket.
				close (in, out);
				return;
			}
        }
	}
	
	/**
	 * Sets closed first, so processCommands stops looping even if a close call throws. Either
	 * stream may be null, as when serve could not open them. Exceptions are swallowed, and the
	 * socket field always ends as null.
	 */
	protected void close (BufferedReader in, OutputStream out)
	{
		try
		{
			closed = true;
			if (in != null)
			{
				in.close ();
			}
			try
			{
				if (out != null)
				{
					out.close ();
				}
			}
			finally
			{
				out = null;
			}
			
			try
			{
				if (socket != null)
				{
					socket.close ();
					socket = null;
				}
			}
			finally
			{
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
	 * Expects a four-character command word followed by a path. Non-local peers, and commands of
	 * four characters or fewer, get an empty reply. For an existing file it writes the absolute
	 * path, then the date padded to 23, the size padded to 16 and the name.
	 */
	protected void sendFile (OutputStream out, String command) throws IOException
	{
		if (NetworkUtils.isLocalAddress (getRemoteAddress ()) == false)
		{
			out.write ("".getBytes ());
			out.flush ();
			return;
		}
		
		if (command != null && command.length () <= 4)
		{
			out.write ("".getBytes ());
			out.flush ();
			return;
		}
		
		// For "xxx /var/log/app.log", substring(4) plus trim gives "/var/log/app.log"; a relative
		// path resolves against the process working directory.
		File file = new File (command.substring (4).trim ());
		
		if (file.exists () == false)
		{
			out.write (unnamed.A.F ("").getBytes ());
			out.flush ();
			return;
		}
		else if (file.isFile ())
		{
			// Write file name
			command = unnamed.A.F ("") + file.getAbsolutePath () + unnamed.A.F ("");
			
			out.write (command.getBytes ());
			command = FileUtils2.pad (FileUtils2.formatDate (file.lastModified ()), 23, ' ')
				+                  unnamed.A.F ("")
				+                  FileUtils2.pad (FileUtils2.formatSize (file.length ()), 16, ' ')
				+                  unnamed.A.F ("") 
				+                  file.getName ()
				+                  "\r\n";
			out.write (command.getBytes ());
			StringBuffer sb = new StringBuffer ();
			
			if (file.canRead () == false)
			{
				command += unnamed.A.F ("");
			}
			else if (isReadable (file, sb) == false)
			{
				command += unnamed.A.F ("") + sb.toString () + "\r\n";
			}
			
			out.flush ();
			return;
		}
		else
		{
			// Anything that exists but is not a plain file, such as a directory, is handed to
			// FileUtils.writeListing together with out.
			FileUtils.writeListing (file, out);
		}
	}
	
	/**
	 * Tests readability by opening the file and reading one byte. An IOException, including
	 * FileNotFoundException from the constructor, appends its message and CRLF to sb and returns
	 * false.
	 */
	protected boolean isReadable (File file, StringBuffer sb) throws IOException
	{
		try
		{
			FileInputStream fis = new FileInputStream (file);
			FileInputStream in = fis;
			fis.read ();
			fis.close ();
			return true;
		}
		catch (IOException e)
		{
			sb.append (e.getMessage ()).append ("\r\n");
			return false;
		}
	}
	
	
	/**
	 * Returns the numeric host address for an IP socket, the toString of any other address type,
	 * or null once close has dropped the socket or when it is unconnected.
	 */
	protected String getRemoteAddress ()
	{
		if (this.socket == null)
		{
			return null;
		}
		
		SocketAddress sa = this.socket.getRemoteSocketAddress ();
		if (sa == null)
		{
			return null;
		}
		
		if (sa instanceof InetSocketAddress)
		{
			return ((InetSocketAddress) sa).getAddress ().getHostAddress ();
		}
		
		return sa.toString ();
	}
	
	/**
	 * Writes one key, separator and value line per system property into a new file from
	 * File.createTempFile, then replies with that file's path. The incoming command value is not
	 * read; the variable only carries the reply.
	 */
	protected void dumpPropertiesToTempFile (OutputStream out, String command) throws IOException
	{
		Enumeration e = System.getProperties ().keys ();
		StringBuffer sb = new StringBuffer ();
		
		for ( ; e.hasMoreElements ( ) ; )
		{
			String key = e.nextElement ().toString ();
			// Properties.getProperty returns the default when a value is not a String or was
			// removed after the keys were enumerated.
			String val = System.getProperty (key, unnamed.A.F (""));
			sb.append (key).append (unnamed.A.F ("")).append (val).append ("\r\n");
		}
		
		File tmpDir = File.createTempFile (unnamed.A.F (""), null);
		command = unnamed.A.F ("") + tmpDir.getAbsolutePath ();
		FileUtils2.writeFile (tmpDir, sb.toString ());
		out.write (command.getBytes ());
		out.flush ();
	}
	
	/**
	 * Writes the writeHelp text into a file that AppContext resolves, then replies with the file's
	 * absolute path.
	 */
	protected void dumpPropertiesToFile (OutputStream out) throws IOException
	{
		File file = AppContext.getInstance ().getFile (unnamed.A.F (""));
		FileOutputStream fOut = new FileOutputStream (file);
		writeHelp (fOut);
		fOut.close ();
		
		out.write ((unnamed.A.F ("") + file.getAbsolutePath ()).getBytes ());
		out.flush ();
	}
	
	/**
	 * With text after the first four characters, the rest is the key: "xxx user.home" prints
	 * user.home, or a not-found line if it is unset. Otherwise every property is listed, one write
	 * per line and a single flush at the end.
	 */
	protected void writeProperty (OutputStream out, String command) throws IOException
	{
		if (command.length () > 4)
		{
			String key = command.substring (4).trim ();
			String val = System.getProperty (key);
			if (val == null)
			{
				command = unnamed.A.F ("") + key + unnamed.A.F ("") + "\r\n";
			}
			else
			{
				command = key + unnamed.A.F ("") + val + "\r\n";
			}
			out.write (command.getBytes ());
			out.flush ();
			return;
		}

		Enumeration e = System.getProperties ().keys ();
		
		for ( ; e.hasMoreElements ( ) ; )
		{
			String key = e.nextElement ().toString ();
			String val = System.getProperty (key, unnamed.A.F (""));			
			command = key + unnamed.A.F ("") + val + "\r\n";
			out.write (command.getBytes ());
		}
		out.flush ();
	}
}
