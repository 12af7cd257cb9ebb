/*
 * Tests EmailFileProcessor in two ways. One test copies a notices file, inserts a notice after a
 * marker and expects the file to grow by exactly the notice length. The other parses sample
 * messages and runs an identity TagTransform, which must not report anything suspicious. It then
 * runs a second transform that rewrites HTML attributes through a StringMapper, which replaces
 * URL-like values, and saves the rewritten message beside the source.
 */
package com.velronia.mail.attach;

import unnamed.StringDecoder;
import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.util.HtmlRewriter;
import com.velronia.util.StringMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

public class MessageProcessorTest extends TestCase
{


	public void testAppendToFile()
	{
		// Create a file with the notice 
		String content = StringDecoder.apply( "" );
		File sourceFile = new File( StringDecoder.apply( "" ), StringDecoder.apply( "" ) );
		File notices = new File( StringDecoder.apply( "" ), StringDecoder.apply( "" ) );
		// The notices file is only written when missing, so an existing file keeps its current
		// content and `content` is not used.
		if( notices.exists() == false )
		{
			FileUtils2.writeFile( notices, content );
		}
		// Any earlier copy is removed so the size measured below belongs to a fresh copy of the
		// notices file.
		if( sourceFile.exists() )
		{
			sourceFile.delete();
		}
		
		try
		{
			FileUtils2.copyFile( notices, sourceFile );
		}
		catch( IOException e )
		{
			// A failed copy is only printed, and the test then measures whatever sourceFile holds.
			e.printStackTrace();
		}
		
		long originalSize = sourceFile.length();
		
		EmailFileProcessor p = new EmailFileProcessor();
		
		String notice = StringDecoder.apply( "" );
		// The expected growth is the notice's character count; for example, a 1000-byte copy and a
		// 30-character notice must end at 1030 bytes.
		long noticeSize = notice.length();
		
		try
		{
			// If the insert reports false or throws, the test returns without reaching the size
			// assertion.
			if( p.insertAfterMarker( sourceFile, notice ) == false ) return;
		}
		catch( CodedException e )
		{
			return;
		}
		
		long newSize = sourceFile.length();
		assertTrue( StringDecoder.apply( "" ), newSize == originalSize + noticeSize );
	}

	private void processMessage( String sourceFile )
	{

		File source = null;
		// The assignment inside assertTrue both builds the File and checks that it exists before
		// parsing.
		assertTrue( ( source  = new File( StringDecoder.apply( "" ), sourceFile ) ).exists() );
		
		try
		{
			InputStream in = new FileInputStream( source );
			
			EmailFileProcessor p = new EmailFileProcessor();
			
			MimeMessage msg = p.parseMessage( in );

			// Identity transform: both directions return the input unchanged, and the result must
			// be false.
			boolean suspicious = p.applyReplacements( msg, new TagTransform(){

				@Override
				public String apply( String in )
				{
					return in;
				}

				@Override
				public String revert( String in )
				{
					return in;
				}
				
			} );
			in.close();

			assertFalse( suspicious );
			// Now find out if this file can be encoded and written back out
			
			final StringMapper mapper = new StringMapper(){

				@Override
				public String transform( String in )
				{
					// A null attribute value maps to an empty string.
					if( in == null )
					{
						return "";
					}
					if( in.toLowerCase().startsWith( StringDecoder.apply( "" ) ) || in.toLowerCase().startsWith( StringDecoder.apply( "" ) ) )
					{
						try
						{
							// The URL is built only to validate the value; a malformed one is
							// printed and returned unchanged.
							URL url = new URL( in );
						}
						catch( MalformedURLException e )
						{
							System.out.println( new StringBuilder( StringDecoder.apply( "" ) ).append( e.getMessage() ).toString() );
							return in;
						}
						// Any well-formed value with one of the two prefixes is replaced by a
						// fixed string.
						return StringDecoder.apply( "" );
					}
					else
					{
						return in;
					}
				}
				
			};
			
			boolean result = false;
			// The second pass, with attribute rewriting, must report true.
			assertTrue( result = p.applyReplacements( msg, new TagTransform(){

				@Override
				public String apply( String in )
				{
					return new HtmlRewriter().rewriteAttributes( in, mapper );
				}

				@Override
				public String revert( String in )
				{
					return in;
				}
				
			} ) );
			
			// The output file is named after the source file plus a suffix, so the input is not
			// overwritten.
			File destination = new File( StringDecoder.apply( "" ), new StringBuilder( String.valueOf( sourceFile ) ).append( StringDecoder.apply("") ).toString() );
			
			AddressUtils.saveMessage( msg, destination );
			
			
		}
		catch( Exception e )
		{
			// Exceptions are printed rather than rethrown, so they do not fail the test.
			e.printStackTrace();
		}
		
	}
	
	public void testProcessMessages()
	{
		
		processMessage( StringDecoder.apply( "" ) );
		processMessage( StringDecoder.apply( "" ) );
		processMessage( StringDecoder.apply( "" ) );
		processMessage( StringDecoder.apply( "" ) );
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		
	}

	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

}
