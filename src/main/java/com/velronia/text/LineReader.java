package com.velronia.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Helps read a line at a time from an input stream
 */

public class LineReader
{	
	
	/*
	 * Reads and returns a line. Strips the \r\n termination.
	 * If the stream was terminated in between, then returns
	 * whatever was read. If nothing was read before the
	 * terminator, this function returns null. 
	 */
	public static final char[] readLine (InputStream istream, String prompt) throws IOException
	{
		char[] lineBufferOld= null;	
		char[] lineBufferNew= null;		
		InputStream internalInputStream= istream;		
		Spinner spinner= new Spinner (prompt);
		new Thread (spinner).start ();
		lineBufferNew= new char[128];
		lineBufferOld= lineBufferNew;
		int count= lineBufferNew.length;
		int i=0;
		int b=0;
		readLoop:
		while (true) 
		{
			b= internalInputStream.read ();
			switch (b) 
			{
			case '\n':
			case -1:
				break readLoop;

			case '\r':
				// A following \n or the end of the stream ends the line;
				// any other character is pushed back and the \r is kept
				int next= istream.read ();
				if ((next == '\n') || (next == -1)) 
				{
					break readLoop;
				}
				if (!(istream instanceof PushbackInputStream)) 
				{
					istream= new PushbackInputStream (istream);
				}
				((PushbackInputStream)istream).unread (next);
				break;

			default:
				break;
			}
			count--;
			if (count < 0) 
			{
				lineBufferNew= new char [i + 128];
				count= lineBufferNew.length - i - 1;
				System.arraycopy (lineBufferOld, 0, lineBufferNew, 0, i);
				Arrays.fill (lineBufferOld, ' ');
				lineBufferOld= lineBufferNew;
			}
			lineBufferOld[i++]= (char)b;				
			internalInputStream= istream;
		}
		spinner.stopSpinning ();
		if (i==0) 
		{
			return null;
		}
		char[] lineBuffer= new char [i];
		System.arraycopy (lineBufferOld, 0, lineBuffer, 0, i);
		Arrays.fill (lineBufferOld, ' ');
		return lineBuffer;
	}

	
}
