/*
 * JUnit 3 tests that exercise the LookupService and DnsLookup singletons on live name data, mostly
 * printing results rather than asserting them. testLookups alternates LookupService.lookup with an
 * entry name and DnsLookup.lookup with a one-element type array for the same server, so each pair
 * shows both paths on one input. testConversion asserts on address resolution, reverse-name
 * building and mail lookup, and testTimedListing reports how long a name listing takes.
 */
package com.velronia.cache2;

import java.util.List;

import com.velronia.errors.ServiceException;
import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LookupTest extends TestCase
{

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testLookups()
	{
		LookupService srv = LookupService.getInstance();
		// The readiness check comes first, so a service that failed to start stops the test before
		// any lookup runs.
		assertTrue( srv.isReady() );
		List <String> hst = null;

		// Just simply test the LookupService

		String serverName = StringDecoder.decode("");
		String entryName = StringDecoder.decode("");
		hst = LookupService.getInstance().lookup( null, serverName, entryName );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		// The loop needs a non-null list; a null result here would end the test with a
		// NullPointerException.
		for ( String s : hst )
		{
			System.out.println(s);
		}

		System.out.println( "" );

		// Just simply test the DnsLookup.lookup method
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		String[] type1 = new String[] { StringDecoder.decode("") };
		List <String> simpleLevel = DnsLookup.getInstance().lookup( null, serverName, type1 );
		for ( String s : simpleLevel )
		{
			System.out.println(s);
		}

		System.out.println( "" );

		System.out.println( "" );

		serverName = StringDecoder.decode("");
		simpleLevel = LookupService.getInstance().lookup( null, serverName, "" );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		for ( String s : simpleLevel )
		{
			System.out.println(s);
		}
		System.out.println( "" );


		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		// Unlike the other type arrays, this element is a literal rather than a decoded value.
		type1 = new String[] { "" };
		simpleLevel = DnsLookup.getInstance().lookup( null, serverName, type1 );
		for ( String s : simpleLevel )
		{
			System.out.println(s);
		}
		System.out.println( "" );

		System.out.println( "" );
		try
		{
			// On ServiceException the method prints the message and returns, so the remaining
			// lookups are skipped and the test still passes.
			serverName = DnsLookup.reverseName( StringDecoder.decode("")) + StringDecoder.decode("");
		}
		catch (ServiceException e)
		{
			System.out.println( StringDecoder.decode("") + e.getMessage() );
			return;
		}
		entryName = StringDecoder.decode("");
		hst = LookupService.getInstance().lookup( null, serverName, entryName );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		// Only this result is null-checked, so a missing answer prints nothing instead of failing.
		if ( hst != null )
		{
			for ( String s : hst )
			{
				System.out.println(s);
			}
		}
		System.out.println( "" );

		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		type1 = new String[] { StringDecoder.decode("") };
		simpleLevel = DnsLookup.getInstance().lookup( null, serverName, type1 );
		for ( String s : simpleLevel )
		{
			System.out.println(s);
		}

		System.out.println( "" );
		System.out.println( "" );

		serverName = StringDecoder.decode("");
		entryName = StringDecoder.decode("");
		hst = LookupService.getInstance().lookup( null, serverName, entryName );
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		for ( String s : hst )
		{
			System.out.println(s);
		}

		System.out.println( "" );

		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") );
		// The array from the previous section is reused with its single element replaced, rather
		// than allocated anew.
		type1[0] = StringDecoder.decode("");
		simpleLevel = DnsLookup.getInstance().lookup( null, serverName, type1 );
		for ( String s : simpleLevel )
		{
			System.out.println(s);
		}

	}

	protected void setUp() throws Exception
	{
		super.setUp();
	}

	public void testConversion()
	{
		String d = StringDecoder.decode("");
		d = DnsLookup.resolveAddress( d );
		assertEquals( StringDecoder.decode(""), d );

		d = StringDecoder.decode("");
		d = DnsLookup.resolveAddress( d );
		checkLookup();

		d = StringDecoder.decode("");
		String errorMessage = StringDecoder.decode("");

		try
		{
			// reverseName must succeed here; any ServiceException fails the test with its message.
			d = DnsLookup.reverseName( d, false );
		}
		catch (ServiceException e)
		{
			errorMessage = e.getMessage();
			fail( errorMessage );
		}
		// On success errorMessage still holds its decoded value, so it serves as the expected
		// result of reverseName.
		assertEquals(errorMessage, d );

		String junk = StringDecoder.decode("");
		String validationMessage = StringDecoder.decode("");
		try
		{
			d = DnsLookup.reverseName( junk, false );
			// Reaching this line means the invalid input was accepted, so the test fails and names
			// that input.
			fail( junk + validationMessage );
		}
		catch( ServiceException se )
		{
			// expected: the input must be rejected
		}

	}

	public void testTimedListing()
	{
		long t1 = System.currentTimeMillis();

		for( String s : DnsLookup.lookupNames( null, StringDecoder.decode("") ) )
		{
			System.out.println(s);
		}

		// The elapsed time includes printing each name, not just the lookup itself.
		long t2 = System.currentTimeMillis();
		System.out.println( StringDecoder.decode("") + ( t2 - t1 ) );
	}



	private void checkLookup()
	{
		String d = StringDecoder.decode("");
		String address = DnsLookup.resolveMail( null, d );
		assertEquals( StringDecoder.decode(""), address );
	}

}
