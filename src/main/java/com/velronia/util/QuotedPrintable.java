package com.velronia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

public class QuotedPrintable
{
	final static String EMPTY = "";

	/**
	 * Creates a quoted printable string to a given text. In addition to standard quoted printable encoding this method
	 * also performs line folding.
	 *
	 * @param text the text to encode
	 * @return the QuotedPrintable string
	 */
	public static String encodeFolded(String text)
	{
		String ret = "";
		// Store the un-encoded text into a StringBuffer so that we can loop over
		// individual characters
		//
		StringBuffer token = new StringBuffer();

		// Current index.
		//
		int i = 0;

		// Current position in the input text.
		//
		int j = 0;

		while (j < text.length())
		{
			// Was the original line ended with a CRLF. If so, we need to preserve that.
			boolean trailingCRLF = false;

			int k;
			if ((k = text.substring(j).indexOf("\r\n")) != -1)
			{
				token = new StringBuffer(text.substring(j, j + k));
				j += k + 2;
				trailingCRLF = true;
			}
			else
			{

				token = new StringBuffer(text.substring(j));
				j = text.length();
			}

			for (i = 0; i < token.length(); i++)
			{
				int c = token.charAt(i);
				if (c < 0)
				{
					c = 256 - c;
				}

				// Everything except TAB and the printable characters other than '=' is escaped.
				if ((c < 32 || c > 60) && (c < 62 || c > 126) && c != 9)
				{
					// Skip over the inserted hex pair.
					escapeCharAt(token, i);
					i += 2;
				}
			}

			// Insert = sign to terminate the encoded white space or tab at the end of line.
			int counter = token.length();

			if (counter - 1 > 0
					&& isSpaceOrTab((int) token.charAt(token.length() - 1)))
			{
				counter = token.length() + 2;
				escapeCharAt(token, token.length() - 1);
			}

			// Now we have prepared our data string. We can write it out finally, but we want to fold
			// the line while it is longer than 76 characters.
			while (counter > 76)
			{
				if (isSpaceOrTab((int) token.charAt(72)))
				{
					escapeCharAt(token, 72);
					token.insert(75, StringDecoder.decode(""));
					ret += token.toString().substring(0, 78);
					token = new StringBuffer(token.toString().substring(78));
					counter = token.length();
				}
				else if (isSpaceOrTab((int) token.charAt(73)) || token.charAt(73) == '=')
				{
					token.insert(73, StringDecoder.decode(""));
					ret += token.toString().substring(0, 76);
					token = new StringBuffer(token.toString().substring(76));
					counter = token.length();
				}
				else if (isSpaceOrTab((int) token.charAt(74)) || token.charAt(74) == '=')
				{
					token.insert(74, StringDecoder.decode(""));
					ret += token.toString().substring(0, 77);
					token = new StringBuffer(token.toString().substring(77));
					counter = token.length();
				}
				else
				{
					token.insert(75, StringDecoder.decode(""));
					ret += token.toString().substring(0, 78);
					token = new StringBuffer(token.toString().substring(78));
					counter = token.length();
				}
			}

			ret += token.toString();

			if (trailingCRLF)
			{
				ret += "\r\n";
			}

		} // end of while
		return ret;

	}

	private static void advanceColumn(int column, long totalConsumed) {
		if (column >= 74) {
			column = 0;
			totalConsumed += 3L;
		}

		column += 3;
		totalConsumed += 3L;
	}

	/**
	 * Decodes the quoted printable
	 *
	 * @param in
	 *			  Reader that has the quoted printable
	 * @param limit
	 *			  the length of the string - a hint to this method so that we do not encounter end of stream errors.
	 * @param out
	 *			  the OutputStream where the result is written
	 *
	 * @throw IOException throws an IOException in case an invalid encoding is encountered.
	 */
	public static void decodeQuotedPrintable(Reader in, long limit, OutputStream out) throws IOException
	{
		int totalConsumed = 0;

		for (; totalConsumed < limit; totalConsumed++)
		{
			// Read only one character at a time, until the stream is consumed.
			int c = in.read();

			if (c == -1)
			{
				throw new IOException(StringDecoder.decode(""));
			}

			if (c == '=')
			{
				char[] tok = new char[2];

				// Read two characters immediately following the '='
				tok[0] = (char) in.read();
				totalConsumed++;

				if (Character.isLetterOrDigit(tok[0]))
				{
					tok[1] = (char) in.read();
					totalConsumed++;


					try
					{
						String s = new String(tok);
						out.write((char) Integer.parseInt(s, 16));
					}
					catch (NumberFormatException e)
					{
						throw new IOException(StringDecoder.decode("") + new String(tok) + "");
					}



					continue;
				}
				// Now is it CRLF?
				while (isSpaceOrTab((int) tok[0]))
				{
					tok[0] = (char) in.read();
					totalConsumed++;
				}

				if (tok[0] == '\r')
				{
					tok[0] = (char) in.read();

					if (tok[0] != '\n')
					{
						throw new IOException(StringDecoder.decode(""));
					}

					totalConsumed++;
					continue;
				}

				if (tok[0] == '\n')
				{
					totalConsumed++;
					continue;
				}

				throw new IOException(StringDecoder.decode(""));
			}

			// If end of line found, then check the next character to see if the character is a CR-LF
			else if (c == (int) '\r' || c == '\n')
			{
				int oneMore;
				if (c == (int) '\r')
				{
					oneMore = in.read();
					if ((char) oneMore != '\n')
					{
						throw new IOException(StringDecoder.decode(""));
					}
				}

				// Line ends are always written as CR+LF.
				totalConsumed++;
				out.write('\r');
				out.write('\n');
				continue;
			}
			else
			{
				// Other than any encoded characters contiguous characters are same -
				// simply copy one character at a time.
				out.write(c);
			} // if

		} // for

		// This is a case when we consumed exactly the amount of bytes
		// we were supposed to consume.
		// Let's consider the case when that is not possible.
		// If the incoming data has more content than what this method is called with,
		// we would not hit an end of stream. In that case, limit will be hit before end
		// of stream. If that that happens, we have a problem.
		if (totalConsumed > limit)
		{
			throw new IOException(StringDecoder.decode(""));
		}

	}

	/**
	 * Checks to see if the incoming character is a space character or tab
	 */
	protected static boolean isSpaceOrTab(int i)
	{
		switch (i)
		{
		case '\t':
		case ' ':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Decodes MIME encoded text and returns it as a String. On failure an error message is returned instead.
	 *
	 * @param in
	 * @return
	 */
	public static String decodeMimeText(String in)
	{
		String ret;
		try
		{
			byte[] bytes = FileUtils2.readBytes(MimeUtility.decode(FileUtils2.toStream(in),EMPTY));

			if (System.getProperty(EMPTY) != null)
			{
				FileUtils2.writeBytes(System.getProperty(EMPTY), bytes);
			}
			ret = new String(bytes,EMPTY);

		}
		catch (MessagingException e)
		{
			ret = StringDecoder.decode("") + e.getMessage();
		}
		catch (Exception e)
		{
			ret = StringDecoder.decode("") + e.getMessage();

		}

		return ret;
	}

	/**
	 * A simple utility to convert a given character into its upper case hexadecimal representation
	 */
	protected static String toHexPair(int i)
	{
		String s = Integer.toString(i, 16).toUpperCase();
		if (s.length() == 1)
		{
			s = EMPTY + s;
		}
		return s;
	}

	/**
	 * Converts the raw content of the InputStream in input data and converts the content into QuotedPrintable
	 *
	 * @param is
	 * @return the number of encoded characters produced in the process
	 * @throws IOException
	 */
	public static long encodeStream(InputStream is) throws IOException
	{
		return encodeStreamToWriter(null, -1, is);
	}

	/**
	 * Converts the QuotedPrintable value to the actual ASCII string.
	 *
	 * @param s
	 * @return returns a String with ASCII value
	 * @throws IOException
	 */
	public static String decodeString(String s) throws IOException
	{

		StringReader reader = new StringReader(s);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(s.length());

		decodeQuotedPrintable(reader, s.length(), baos);
		return baos.toString();
	}

	private static int writeToken(Writer out, String token, int column) throws IOException
	{

		if (column >= 74) {
			out.write(StringDecoder.decode(""));
			column = 0;
		}

		out.write(token);
		column += token.length();
		return column;
	}

	/**
	 * Converts the raw content of the InputStream into QuotedPrintable encoding and writes it to the Writer out.
	 *
	 * @param out
	 *			can be null. Null is specified when the calller needs to just count the number of encoded characters.
	 *
	 * @param inputLength
	 *
	 * @param is
	 *			inputstream that contains the actual raw content
	 *
	 * @return the number of encoded characters produced in the process
	 *
	 * @throws IOException
	 */
	public static long encodeStreamToWriter(Writer out, long inputLength, InputStream is) throws IOException
	{

		long totalConsumed = 0;
		byte[] b = new byte[1];
		StringBuffer token = new StringBuffer();
		BufferedInputStream bis = new BufferedInputStream(is);

		while (bis.available() > 0 && inputLength != 0 || token.length() != 0)
		{
			// Read only one character at a time, until the stream is consumed.
			// However, if a length parameter was passed, read that many and no
			// more.
			//
			while (token.length() < 78 && bis.available() > 0
					&& inputLength != 0)
			{
				bis.read(b, 0, 1);
				inputLength--; // keep decreasing to conclude
				int i = b[0];
				if (i < 0)
				{
					i = 256 - i;
				}

				// Printable characters other than '=', as well as TAB, CR and LF, are included as-is.
				if (i >= 32 && i <= 60 || i >= 62 && i <= 126 || i == (int) '\t' || i == (int) '\r' || i == '\n')
				{
					token.append(new Character((char) b[0]).toString());
				}
				else
				{
					token.append(StringDecoder.decode("") + toHexPair(i));
				}
			} // end of while

			// If there are one or more CR+LF characters, we can stop there
			int tokenBoundary;

			if ((tokenBoundary = token.toString().indexOf("\r\n")) == -1)
			{
				// Still haven't seen any cr+lf, we need to check again to see if there is any more
				// content to read. If there is not, then we need to write what we have.
				if (bis.available() == 0 || inputLength == 0)
				{
					tokenBoundary = token.length();
				}
			}

			// Insert = sign to terminate the encoded white space or tab at the end of line.
			char pos;
			if (tokenBoundary > 0 && isSpaceOrTab((int) (pos = token.charAt(tokenBoundary - 1))))
			{
				int tb = tokenBoundary;
				token.setCharAt(tokenBoundary - 1, '=');
				tokenBoundary = tokenBoundary + 2;
				token.insert(tb, toHexPair(pos));
			}

			if (tokenBoundary == -1)
			{
				tokenBoundary = token.length() - 1;
			}

			int i = token.toString().indexOf(StringDecoder.decode(""));
			while (i >= 0
					&& i < tokenBoundary - (
							(bis.available() == 0 || inputLength == 0) ? 0 : 1
					) // if this is the last line we need to be more
			// forgiving
			)
			{
				token.setCharAt(i, '=');
				tokenBoundary = tokenBoundary + 2;
				token.insert(i + 1, toHexPair((int) '\r'));
				i = token.toString().indexOf(StringDecoder.decode(""));
			}

			// Escape line feeds inside the current line.
			i = token.toString().indexOf("\n");
			while (i >= 0 && i < tokenBoundary)
			{
				token.setCharAt(i, '=');
				tokenBoundary = tokenBoundary + 2;
				token.insert(i + 1, toHexPair((int) '\n'));
				i = token.toString().indexOf("\n");
			}

			int crlfPos = token.toString().indexOf("\r\n");
			if (crlfPos > 76 || crlfPos < 0)
			{

				int spacePos = token.substring(0,
						76 > token.length() ? token.length()
								: 76).lastIndexOf(StringDecoder.decode(""));
				// The line was still too long, so we need to fold it as well
				if (spacePos > 72)
				{
					token.insert(spacePos, StringDecoder.decode(""));
					tokenBoundary = spacePos + 3;
				}
				else
				{
					int ax = 76 <= token.length() ? 76
							: token.length();

					// An extra long token (e.g. base 64 encoded) may arrive without any newline
					// characters. In that case the line is folded so that the output stays
					// compatible with the QuotedPrintable standard.
					//
					if (ax > 75)
					{
						token.insert(75, StringDecoder.decode(""));
						ax = 78;
					}
					tokenBoundary = ax;
				}
			}
			else
			{
				tokenBoundary = crlfPos + 2;
			}
			totalConsumed += tokenBoundary;
			if (out != null)
			{
				out.write(token.substring(0, tokenBoundary));
			}
			// delete tokenBoundary characters starting from position 0
			token = token.delete(0, tokenBoundary);

		} // end of while

		return totalConsumed;
	}

	public static void main(String[] args)
	{
		/*
		 * Check for correct number of arguments.
		 */
		if (args.length != 2)
		{
			// Print out the error message and exit.
			//
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));

			System.exit(0);
		}

		String encodedFilepath;
		String decodedFilepath;

		encodedFilepath = args[1];
		File i = new File(encodedFilepath);

		decodedFilepath = args[1] + StringDecoder.decode("");
		File j = new File(decodedFilepath);

		FileInputStream fis = null;
		FileOutputStream fos = null;

		/*
		 * Setup the file streams and process.
		 */
		if (args[0].equals(StringDecoder.decode("")))
		{

			byte[] buf;
			// Open the file and then get a byte array.
			try
			{
				System.out.println(StringDecoder.decode("") + args[1] + StringDecoder.decode(""));
				fis = new FileInputStream(j);
			}
			catch (FileNotFoundException q)
			{
				System.err.println(StringDecoder.decode("") + q);
			}
			buf = new byte[(int) j.length()];
			try
			{
				fis.read(buf, 0, (int) j.length());
			}
			catch (IOException z)
			{
				System.err.println(StringDecoder.decode("") + z);
			}

			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			try
			{
				decodeQuotedPrintable(new FileReader(j), j.length(), bo);
			}
			catch (IOException e)
			{
				System.err.println(StringDecoder.decode("") + e);
			}

			buf = bo.toByteArray();

			// Setup the output and then write the decoded data.
			try
			{
				System.out.println(StringDecoder.decode("") + args[1]);
				fos = new FileOutputStream(i);
			}
			catch (IOException e)
			{
				System.err.println(StringDecoder.decode("") + e);
			}
			try
			{
				fos.write(buf, 0, buf.length);
			}
			catch (IOException e)
			{
				System.err.println(StringDecoder.decode("") + e);
			}
		}
		else if (args[0].equals(StringDecoder.decode("")))
		{
			byte[] buf;
			// Open the file and then get a byte array.
			try
			{
				System.out.println(StringDecoder.decode("") + args[1]);
				fis = new FileInputStream(i);
			}
			catch (FileNotFoundException q)
			{
				System.err.println(StringDecoder.decode("") + q);
			}
			buf = new byte[(int) i.length()];
			try
			{
				fis.read(buf, 0, (int) i.length());
			}
			catch (IOException z)
			{
				System.err.println(StringDecoder.decode("") + z);
			}

			// Setup the output and then do the encoding.
			try
			{
				System.out.println(StringDecoder.decode("") + args[1] + StringDecoder.decode(""));
				Writer w = new FileWriter(new File(args[1] + StringDecoder.decode("")));
				encodeStreamToWriter(w, buf.length, new ByteArrayInputStream(buf));
				w.close();
			}
			catch (IOException e)
			{
				System.err.println(StringDecoder.decode("") + e);
			}
		}
	}

	protected static void escapeCharAt(StringBuffer token, int i)
	{
		int c = token.charAt(i);
		if (c < 0)
		{
			c = 256 - c;
		}
		token.setCharAt(i, '=');
		token.insert(i + 1, toHexPair(c));
	}

}
