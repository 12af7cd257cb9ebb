/*
 * Checks RouteTable.resolve against the route configuration for a set of sender and recipient
 * pairs. A system property is set before the first RouteTable.getInstance(), and the table loads
 * its routes once, in its constructor. Each case expects either a specific policy name or null,
 * meaning no route matched. Because the instance is shared, every case sees the same loaded
 * routes.
 */
package com.velronia.mail.attach;

import unnamed.StringDecoder;
import junit.framework.TestCase;

public class RouteResolverTest extends TestCase
{

	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	public void testRouteLookup()
	{
		// This must run before the first getInstance() call, since routes are read only when the
		// singleton is created.
		System.setProperty( StringDecoder.apply( "" ), StringDecoder.apply( "" ) );
		
		String senderUser = StringDecoder.apply( "" );
		String platformUser = StringDecoder.apply( "" );
		String senderDomain = null;
		
		String sender = StringDecoder.apply( "" );
		String toRecipient = StringDecoder.apply( "" );
		String policyName = RouteTable.getInstance().resolve( sender, toRecipient );
		assertTrue( policyName.endsWith( StringDecoder.apply( "" ) ) );
		// The last four characters are stripped; for example, a 10-character name leaves a
		// 6-character prefix, which must appear in the expected string.
		String prefix = policyName.substring( 0, policyName.length() - 4);
		assertTrue( StringDecoder.apply( "" ).contains( prefix ) );

		// This does not match anything
		sender = StringDecoder.apply( "" );
		toRecipient = StringDecoder.apply( "" );
		// Null means no loaded route accepted this pair, or no routes were loaded.
		assertEquals( null, RouteTable.getInstance().resolve( sender, toRecipient ) );
		
		sender = StringDecoder.apply( "" );
		toRecipient = StringDecoder.apply( "" );
		policyName = RouteTable.getInstance().resolve( sender, toRecipient );
		assertEquals( StringDecoder.apply( "" ), policyName );
		
		sender = StringDecoder.apply( "" );
		toRecipient = StringDecoder.apply( "" );
		policyName = RouteTable.getInstance().resolve( sender, toRecipient );
		assertEquals( StringDecoder.apply( "" ), policyName );
		
		sender = StringDecoder.apply( "" );
		toRecipient = StringDecoder.apply( "" );
		policyName = RouteTable.getInstance().resolve( sender, toRecipient );
		assertEquals( StringDecoder.apply( "" ), policyName );

		// An empty sender must resolve to no route.
		sender = "";
		toRecipient = StringDecoder.apply( "" );
		assertEquals( null, RouteTable.getInstance().resolve( sender, toRecipient ) );
		
		sender = StringDecoder.apply( "" );
		toRecipient = StringDecoder.apply( "" );
		assertEquals( null, RouteTable.getInstance().resolve( sender, toRecipient ) );
		
		sender = StringDecoder.apply( "" );
		toRecipient = StringDecoder.apply( "" );
		assertEquals( null, RouteTable.getInstance().resolve( sender, toRecipient ) );

		// Final positive case: the first matching route in file order supplies the expanded policy
		// name.
		sender = StringDecoder.apply( "" );
		toRecipient = StringDecoder.apply( "" );
		policyName = RouteTable.getInstance().resolve( sender, toRecipient );
		assertEquals( StringDecoder.apply( "" ), policyName );

	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

}
