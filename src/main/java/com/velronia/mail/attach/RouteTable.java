/*
 * Loads routing rules from an XML config file when the singleton is first created, and maps a
 * sender and recipient pair to the first matching rule's target. loadRoutes turns each element
 * child of the Routes node into a RouteEntry and drops entries lacking a target, sender or
 * recipient. resolve walks the entries in file order. RouteEntry.matchRoute checks the entry's
 * sender rule, then either its recipient rule or ANY with an exceptions list, and expands the
 * target through PatternMatcher.
 */
package com.velronia.mail.attach;

import unnamed.StringDecoder;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.cache2.PatternMatcher;
import com.velronia.lookup.XmlReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RouteTable extends XmlReader
{
	
	/**
	 * Stays null until a successful load; resolve checks `loaded` first, so it never iterates a
	 * null list.
	 */
	private List<RouteEntry> routes;
	private boolean loaded = false;
	private static final String blank = "";
	private static final String senderTag = "sender";
	/**
	 * Created on the first getInstance(); because routes load in the constructor, later changes to
	 * the file or property are not seen.
	 */
	private static RouteTable instance = null;
	private static final String recipientExceptionsTag = "recipientExceptions";
	private static final String recipientTag = "recipient";
	private static final String routesTag = "Routes";
	
	public static RouteTable getInstance()
	{
		if( instance == null )
		{
			instance  = new RouteTable();
		}
		return instance;
	}
	
	private void loadRoutes()
	{
		File f = this.getConfigFile();
		// A missing file leaves `loaded` false, so resolve returns null for every pair.
		if( f.exists() == false ) return;
		
		// A parse failure is logged, and `loaded` stays false.
		if( load(  f ) == false )
		{
			PerfLog.log3( PerfLog.ERROR, this, new StringBuilder( StringDecoder.apply( "" ) ).append( f.getAbsolutePath() ).append( StringDecoder.apply( "" ) ).toString() );
			return;
		}
		routes = new ArrayList<RouteEntry>(); 
		Node routesNode = findNode( routesTag, 2 );
		NodeList nl = routesNode.getChildNodes();
		Node routeNode = null;
		for( int index = 0 ; index < nl.getLength() ; index++ )
		{
			routeNode = nl.item( index );
			// Only element children become routes; text and comment nodes between them are
			// skipped.
			if( routeNode.getNodeType() == Node.ELEMENT_NODE )
			{
				RouteEntry entry = new RouteEntry();
				
				entry.target = this.readValue( routeNode, blank );
				entry.sender = this.readValue( routeNode, senderTag );
				entry.recipient = this.readValue( routeNode, recipientTag );
				// Exceptions are optional and are only consulted when the recipient rule is ANY.
				entry.exceptions = this.readValue( routeNode, recipientExceptionsTag );
				
				// Only add routes that specify the target, the sender, the recipient
				if( entry.target == null || entry.target.length() <= 0 ) continue;
				if( entry.sender == null || entry.sender.length() <= 0 ) continue;
				if( entry.recipient == null || entry.recipient.length() <= 0 ) continue;
				
				routes.add( entry );
			}
		}
		// Set even when no entry passed validation; resolve then finds nothing and returns null.
		loaded = true;
	}
	
	public String resolve( String sender, String recipient )
	{
		if( loaded == false ) return null;
		
		// The first entry that returns a target wins, and later entries are not consulted.
		for( RouteEntry entry : routes )
		{
			String candidate = entry.matchRoute( sender, recipient );
			if( candidate != null ) return candidate;
		}
		return null;
	}
	
	private File getConfigFile()
	{
		// The directory comes from a system property and defaults to "config" when it is unset.
		return new File( System.getProperty(StringDecoder.apply( "" ), "config" ), StringDecoder.apply( "" ));
	}
	
	private RouteTable() { loadRoutes(); }
	
	private static class RouteEntry
	{
		String target;
		String sender;
		String recipient;
		String exceptions;

		public String matchRoute( String sender, String recipient)
		{
			// A null sender or recipient never matches.
			if( sender == null || recipient == null ) return null;
			
			String senderAddress = AddressUtils.normalizeAddress( sender );
			String recipientAddress = AddressUtils.normalizeAddress( recipient );
			
			// You can't send from the same recipient
			if( recipientAddress.equalsIgnoreCase(senderAddress) ) return null;
			
			// See if this matches the sender
			if( this.sender.startsWith( StringDecoder.apply( "" ) ))
			{
				// A prefixed sender rule is compared, ignoring case, with the prefix plus the
				// normalized recipient argument.
				String domain =(new StringBuilder( StringDecoder.apply( "" ) ).append( recipientAddress ).toString());
				if( domain.equalsIgnoreCase( this.sender ) == false ) return null;
			}
			else
			{
				// Otherwise the raw recipient argument must equal the entry's sender value,
				// ignoring case.
				if( recipient.equalsIgnoreCase( this.sender ) == false ) return null;
			}
			
			// Now see if the recipient matches
			
			// Here we expect an additional list of recipients that will be used for matching
			if( this.recipient.equals( anyTag ) )
			{
				// Go through the list of exceptions
				String candidate = null;;
				// Any exception token that matches vetoes the route. Prefixed tokens are compared
				// with the prefix plus the normalized sender, and other tokens with the raw
				// sender.
				for( String target: FileUtils2.tokenize( exceptions, StringDecoder.apply( "" ) ))
				{
					if( target.startsWith( StringDecoder.apply( "" ) ) )
					{
						 candidate = new StringBuilder( StringDecoder.apply( "" ) ).append( senderAddress ).toString();
						 if( candidate.equalsIgnoreCase( target) ) return null;
					}
					else
					{
						candidate = sender;
						if( candidate.equalsIgnoreCase( target ) ) return null;
					}
				}
				// No exception matched, so an ANY rule accepts the pair.
				return resolveTarget();
			}
			else 
			 if( this.recipient.startsWith( StringDecoder.apply( "" ) ))
			{
				// A prefixed recipient rule is compared with the prefix plus the normalized
				// sender.
				String domain = new StringBuilder( StringDecoder.apply( "" ) ).append( AddressUtils.normalizeAddress( sender ) ).toString();
				if( domain.equalsIgnoreCase( this.recipient ) )
				{
					return resolveTarget();
				}
			}
			else
			{
				// A plain recipient rule must equal the raw sender argument, ignoring case.
				if( sender.equalsIgnoreCase( this.recipient) ) 
				{
					return resolveTarget();
				}
			}
				
			return null;
		}
		/**
		 * Compared with equals, so only the exact upper-case value selects the exceptions branch.
		 */
		static final String anyTag = "ANY";
		@Override
		public String toString()
		{
			return new StringBuilder( StringDecoder.apply( "" ) ).append( recipient ).append( StringDecoder.apply( "" ) ).append( sender ).append( StringDecoder.apply( "" ) ).append( target ).toString();
		}
		private String resolveTarget()
		{
			// The target is expanded on each successful match, not once at load time.
			PatternMatcher matcher = new PatternMatcher();
			return matcher.expandPattern( target, true );
		}
	}

}
