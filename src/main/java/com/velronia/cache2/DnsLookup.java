package com.velronia.cache2;

import com.velronia.errors.ServiceException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.Name;
import org.xbill.DNS.ReverseMap;

public class DnsLookup {
	
	public static final String ERROR = "ERROR";
	public static final String NOT_FOUND = "NOTFOUND";
	public static final String USE_ARECORD_PROPERTY = "use.ARec.whenMX.notfound";
	
	private static DnsLookup instance = null;
	private static RecordComparator comparator = new RecordComparator();
	private static final String CLASS_NAME = "com.velronia.k.e.e.x";
	
	/**
	 * Computes the reverse lookup name for the given address.
	 * 
	 * @param hostname, Address to be reversed
	 * @param absoluteNaming, <code>true</code> to return the reverse name without removing a suffix
	 * @return The reverse lookup name
	 * @throws ServiceException, if the address is not valid
	 */
	public static String reverseName(final String hostname, final boolean absoluteNaming) throws ServiceException {
		
		Name reverse = null;
		
		try {
			reverse =  ReverseMap.fromAddress(hostname);
		} catch (UnknownHostException e) {
			throw new ServiceException(hostname + unnamed.A.F("") + e.getMessage());
		}
			
		String hostname1 = reverse.toString(true);
		
		if ( absoluteNaming) {
			return hostname1;
		}
			
		String firstSuffix = unnamed.A.F("");
		String secondSuffix = unnamed.A.F("");
		
		if ( hostname1.endsWith(secondSuffix) ) {
			return hostname1.substring(0, hostname1.length() - secondSuffix.length());
				
		} else if ( hostname1.endsWith(firstSuffix) ) {
			return hostname1.substring(0, hostname1.length() - firstSuffix.length());
		}
			
		return hostname1;
	}
	
	/**
	 * Looks up two attributes for the given <code>domain</code> and returns the first value found.
	 * 
	 * @param dns, DNS server (could be NULL)
	 * @param domain, domain to look up
	 * @return First value found
	 */
	public String lookupEither(final String dns, final String domain) {
		String key = "";
		return lookupFirst(dns, domain, new String[] { key, unnamed.A.F("") });
	}
	
	/**
	 * Calculates the reverse name for a given IP Address.
	 *
	 * @param hostname, IP Address to resolve
	 * @throws ServiceException
	 * @return Reverse Name
	 */
	public static String reverseName(final String hostname) throws ServiceException {
		try {
			return reverseName(hostname, false);
		} catch (Throwable t) {
			throw new ServiceException(t.getMessage());
		}
	}
	
	/**
	 * An example of usage
	 * @param args all ignored
	 */
	public static void main(final String[] args) {
		System.out.println(joinServers(unnamed.A.F("")));
		if ( System.currentTimeMillis() > 0 ){ return; }
		
		System.out.println(unnamed.A.F(""));
		System.out.println(resolveAddress(unnamed.A.F("")));

		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F("") + getDefaultServer());
		
		String resolved = resolveMail("", unnamed.A.F(""));
		System.out.println(unnamed.A.F("") + resolved);
		List<DnsRecord> lookupRecords = lookupRecords("", unnamed.A.F(""));
		
		System.out.println(unnamed.A.F(""));
		int size = lookupRecords.size();
		for ( int i = 0; i < size; i++) {
			System.out.println( lookupRecords.get(i).toString() );
		}
		
		String startFrom = unnamed.A.F("");
		boolean fineEnough = true;
		while( fineEnough ) {
			startFrom = FileUtils2.readInput(unnamed.A.F(""), startFrom);
			if ( startFrom.equals(unnamed.A.F("")) ) {
				break;
			}
 
			List<DnsRecord> list = lookupRecords("", startFrom);
			int listSize = list.size();
			for ( int i = 0; i < listSize; i++) {
				DnsRecord record = list.get(i);
				System.out.println( unnamed.A.F("") + (i+1) + unnamed.A.F("") + list.size() + unnamed.A.F("") + startFrom);
				System.out.println(unnamed.A.F("") + record.getDomain());
				System.out.println(unnamed.A.F("") + record.getHost());
				System.out.println(unnamed.A.F("") + record.getAddress());
				System.out.println(unnamed.A.F("") + record.getPriority());
			}	
		}
	}
	
	/**
	 * Looks up a single attribute for the given domain and returns the first value found.
	 * 
	 * @param dnsServer, DNS Server to use for the lookup. Can be <code>null</code> or zero
	 *        length String. Then the default server is used.
	 * @param domain, Name of the domain
	 * @return First value found
	 */
	public String lookupPrimary(final String dnsServer, final String domain) {
		return lookupFirst(dnsServer, domain, new String[] {unnamed.A.F("")});
	}
	
	/**
	 * Looks up the given address on the default DNS Server. If it could be resolved to 
	 * a host name, returns its name. Otherwise returns the same (trimmed) string that was provided.
	 *
	 * If more than one name was found, they all are returned joined by a separator.
	 * 
	 * @param address, address to be resolved
	 * @return Name(s) of the input address
	 */
	public static String resolveAddress(final String address) {
		if ( address == null ) return "";
		
		String addressTrimmed = address.trim();
		String key = unnamed.A.F("");
		String result = null;
		
		// Calculate the reverse name
		String reverseName = "";
		try {
			reverseName = reverseName(addressTrimmed, true);
		} catch (ServiceException e1) {
			// If not resolvable, the trimmed address is returned 
			return addressTrimmed;
		}
		
		// Lookup the reverse domain
		List<String> results = DnsLookup.getInstance().lookupWithCache("", reverseName, new String[] {key}, false);
		if ( results == null || results.size() == 0 ) {
			
			// If nothing found, the trimmed address is returned
			return addressTrimmed;
			
		} else {

			StringBuffer all = new StringBuffer(512);
			int size = results.size();

			for( int i = 0; i < size; i++) {
				
				// If not found or an error, return the original address
				String current = results.get(i);
				if ( current.equals(NOT_FOUND) || current.equals(ERROR)) {
					return addressTrimmed;
				}
				
				if ( i > 0 ) {
					all.append(FileUtils2.SEPARATOR);
				}
				
				// Remove the last character when it ends with the marker
				String processed = results.get(i);
				if ( processed != null && processed.endsWith(unnamed.A.F("")) ) {
					processed = processed.substring(0, processed.length()-1);
				}
				all.append(processed);
			}
			
			result = all.toString();
		}

		return result;
	}
	
	/**
	 * Returns the current default DNS Servers, joined by given <code>separator</code>
	 *
	 * @param separator, String that separates multiple DNS servers 
	 * @return String containing default DNS Servers, separated by the given separator
	 */
	public static String joinServers(final String separator) {

		String all = getDefaultServer();

		if ( all == null || all.trim().length() == 0 ) {
			return all;
		} else {

			StringBuffer sb = new StringBuffer();
			ArgumentTokenizer at = new ArgumentTokenizer(all, unnamed.A.F(""));

			for( int i = 0, size = at.countTokens(); i < size; i++) {
				if ( i > 0 ) { sb.append(separator); }
				// Skip the six leading characters of each entry
				sb.append(at.getToken(i).substring(6));
			}
			
			return sb.toString();
		}
	}
	
	
	/**
	 * Resolves a domain to an address.
	 * <ul>
	 *   <li>If a fixed entry exists for the domain, it is returned.</li>
	 *   <li>If a record is already an address, then it is returned as is.</li>
	 *   <li>Otherwise the record is looked up further.</li>
	 * </ul>
	 *
	 * @param dnsServer, DNS server to use, or <code>null</code> for default
	 * @param domain, domain to be resolved
	 * @return resolvedName, or an empty string if nothing could be resolved
	 */
	public static String resolveMail(final String dnsServer, String domain) {
		
		// A fixed entry takes precedence over the lookup
		String fixed = LocalDnsResolver.getInstance().resolve(domain);
		if ( fixed.length() > 0 ) {
			return fixed;
		}
		
		// The actual lookup. The return can be any number of entries (from 0 to many!!)
		List<String> records = DnsLookup.getInstance().lookupSorted(dnsServer, domain);

		if ( records.size() == 1 && records.get(0).equals(NOT_FOUND)
				&& System.getProperty(USE_ARECORD_PROPERTY, unnamed.A.F("")).equalsIgnoreCase(unnamed.A.F(""))) {
			records.clear();
			records.add(domain);
		}
		
		for(String current: records) {
			
			if ( current == null ) continue;
			if ( current.isEmpty() ) {
				continue;
			}
			
			// Keep only the part after the separator
			String cleanedAddress = current.substring(current.indexOf(unnamed.A.F(""))+1, current.length());
			
			PerfLog.log(PerfLog.DEBUG, CLASS_NAME, unnamed.A.F("") + cleanedAddress);
			
			// Remove the last character when it ends with the marker
			String safeAddress = cleanedAddress;
			if ( safeAddress.endsWith(unnamed.A.F("")) ) {
				safeAddress = safeAddress.substring(0, safeAddress.length()-1);
			}
			
			// If invalid name, try next name (if any)
			if (safeAddress.equals(unnamed.A.F("")) || safeAddress.equals("")) {
				PerfLog.log(PerfLog.DEBUG, CLASS_NAME, unnamed.A.F("") + cleanedAddress + unnamed.A.F("") + safeAddress);
				continue;
			} 
			
			// If a numeric address, return it as is
			if ( FileUtils2.isIpAddress(safeAddress)) {
				return safeAddress;
			}
			
			//
			// Try further resolving, if such a record exist
			//
			
			String further = getInstance().lookupValue(dnsServer, cleanedAddress);			
			if ( further == null || further.length() == 0 || further.equals(ERROR) || further.equals(NOT_FOUND)) {
				PerfLog.log(PerfLog.DEBUG, CLASS_NAME, unnamed.A.F("") + cleanedAddress);
				continue;
			} else {
				PerfLog.log(PerfLog.DEBUG, CLASS_NAME, unnamed.A.F("") + further);
				return further;
			}	
		}
		
		if ( System.currentTimeMillis() > 0 ) {
			return "";
		}

		String resolvedName = records.size() == 0 ? "" : records.get(0);
		if ( resolvedName == null || resolvedName.length() == 0 
				|| resolvedName.equals(ERROR) || resolvedName.equals(NOT_FOUND)) {
			return "";
		} else {

			// Keep only the part after the separator
			String cleanedAddress = resolvedName.substring(resolvedName.indexOf(unnamed.A.F(""))+1, resolvedName.length());
			PerfLog.log(PerfLog.DEBUG, CLASS_NAME, unnamed.A.F("") + cleanedAddress);
			
			// Remove the last character when it ends with the marker
			String safeAddress = cleanedAddress;
			if ( safeAddress.endsWith(unnamed.A.F("")) ) {
				safeAddress = safeAddress.substring(0, safeAddress.length()-1);
			}
			
			if (safeAddress.equals(unnamed.A.F("")) || safeAddress.equals("")) {
				PerfLog.log(PerfLog.DEBUG, CLASS_NAME, unnamed.A.F("") + cleanedAddress + unnamed.A.F("") + safeAddress);
				return "";
			} 
			
			// If a numeric address, return it as is
			if ( FileUtils2.isIpAddress(safeAddress)) {
				return safeAddress;
			}
			
			String further = getInstance().lookupValue(dnsServer, cleanedAddress);			
			if ( further == null || further.length() == 0 || further.equals(ERROR) || further.equals(NOT_FOUND)) {
				PerfLog.log(PerfLog.DEBUG, CLASS_NAME, unnamed.A.F("") + cleanedAddress);
				return "";
			} else {
				PerfLog.log(PerfLog.DEBUG, CLASS_NAME, unnamed.A.F("") + further);
				return further;
			}
		}
	}
	
	private List<String> query(final String dnsServer, final String domain, final String attributes[], final boolean cache, final int mode) {
		
		List<String> keyValues = new ArrayList<String>(); 
		
		try {
			
			String dns = dnsServer;
			if ( dnsServer == null || dnsServer.trim().length() == 0 ) {
				dns = System.getProperty(unnamed.A.F(""), "");
			} 
			PerfLog.log(PerfLog.DEBUG, this, unnamed.A.F("") + dns);
			dns = buildQuery(dns, domain);

			Hashtable<String, String> env = new Hashtable<String, String>();
			String key = unnamed.A.F("");
			String value = unnamed.A.F("");
			env.put(key, value);
			env.put(unnamed.A.F(""), dns);
			
			// Optional environment entries taken from system properties
			String firstOverride = System.getProperty(unnamed.A.F(""));
			String secondOverride = System.getProperty(unnamed.A.F(""));
			if ( firstOverride != null ) {
				env.put(unnamed.A.F(""), firstOverride);
			}
			if ( secondOverride != null ) {
				env.put(unnamed.A.F(""), secondOverride);
			}
			
			DirContext dirContext = new InitialDirContext( env );
			String dn = "";
			Attributes answers = dirContext.getAttributes(dn, attributes);
			NamingEnumeration e = answers.getAll();

			// Retrieve all attributes
			while (e.hasMore()) {
				Attribute attrib = (Attribute)e.next();
				NamingEnumeration values = attrib.getAll();

				// Read all values returned. Here, the values are collected in a list
				while ( values.hasMore() ) {
					String lastValue = values.next().toString() ;
					keyValues.add(lastValue);
					
					// If asked to cache, then do it
					if ( cache ) {
						if ( mode == 1) {
							ResultCache.getInstance().setSecondValue(domain, lastValue);
						} else if ( mode == 2) {
							ResultCache.getInstance().setFirstValue(domain, lastValue);
						} else if ( mode == 3) {
							ResultCache.getInstance().setThirdValue(domain, lastValue);
						}
					}	
				}
			}

			// If nothing found, return a single entry of "not found"
			if ( keyValues.size() == 0 ) {
				keyValues.add(NOT_FOUND);
			}

		} catch (NamingException e) {
			
			// Naming failures are reported as not found
			keyValues.add(NOT_FOUND);	
			
		} catch (Exception e) {
			
			// Any other error is logged
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
			keyValues.add(ERROR);
		}
		
		return keyValues;
	}
	

	
	/**
	 * Looks up the given domain with given dns server, to retrieve <b>all</b>
	 * of the given attributes, using the cache.
	 * 
	 * @param dnsServer, DNS server to use, or <code>null</code> for default
	 * @param domain, Name of the domain
	 * @param attributes
	 * @return keyValues
	 */
	public List<String> lookup(final String dnsServer, final String domain, final String attributes[]) {
		return lookupWithCache(dnsServer, domain, attributes, true);
	}
	
	/**
	 * Looks up the given domain with given DNS server and sorts the result.
	 * 
	 * @see #lookupWithCache(String, String, String[], boolean)
	 * 
	 * @param dnsServer, DNS server to use, or <code>null</code> for default
	 * @param domain, Name of the domain
	 * @return Sorted list of the values found. If nothing found, then the list
	 * will contain one element only, "NOTFOUND"
	 */
	public List<String> lookupSorted(final String dnsServer, final String domain) {
		List<String> results = lookup(dnsServer, domain, new String[] { unnamed.A.F("") });
		Collections.sort(results, comparator);
		return results;
	}
	
	/**
	 * Looks up the given domain with given dns server. Returned is a List of DnsRecord objects,
	 * one per resolved address.
	 * 
	 * @param dnsServer, DNS server to use, or <code>null</code> for default
	 * @param domain, Name of the domain
	 * @return List
	 */	
	public static List<DnsRecord> lookupRecords(final String dnsServer, final String domain){
		
		List<DnsRecord> test = LocalDnsResolver.getInstance().getMxRecords(domain);
		if ( test != null && test.size() > 0) { return test; }
		
		List<DnsRecord> dnsRecords = new ArrayList<DnsRecord>(10);
		
		// A fixed entry takes precedence over the lookup
		String resolved = LocalDnsResolver.getInstance().resolve(domain);
		if ( resolved.length() > 0 ) {
			dnsRecords.add(new DnsRecord(10, domain, domain, resolved));
			return dnsRecords;
		}
		
		// This is the actual query
		List<String> results = getInstance().lookupWithCache(dnsServer, domain, new String[] { unnamed.A.F("") }, false);
		
		// Sort the list by its first int, representing preference
		if ( comparator == null ) {
			comparator = new RecordComparator();
		}
		Collections.sort(results, comparator);
		
		// Process the results from DNS lookup
		for ( int i = 0, size = results.size(); i < size; i++) {
			
			DnsRecord record = new DnsRecord();
			
			String current = results.get(i);
			if ( current == null || current.length() == 0 ||
				 current.equals(ERROR) || current.equals(NOT_FOUND)) {
				continue;
			}
			
			// Split into priority and host name
			String hostName = current.substring(current.indexOf(unnamed.A.F(""))+1, current.length());
			record.setDomain(domain);
			record.setHost(hostName);
			
			try {
				record.setPriority(Integer.parseInt(current.substring(0, current.indexOf(unnamed.A.F("")))));
			} catch ( NumberFormatException nfe) {
				// Fall back to the default priority
				record.setPriority(10);
				PerfLog.log(PerfLog.WARN, CLASS_NAME, unnamed.A.F("") + current);
			}
			
			final  String elements[] = new String[] {""}; 

			// Remove the last character when it ends with the marker
			String resolved2 = hostName;
			if ( resolved2.endsWith(unnamed.A.F("")) ) {
				resolved2 = resolved2.substring(0, resolved2.length() -1);
			}
			
			// If the host is already an IP Address, then just use it
			List<String> values = null;
			if ( FileUtils2.isIpAddress(resolved2) ) {
				values = new ArrayList<String>(1);
				values.add(resolved2);
			} else {
				values = getInstance().lookupWithCache(dnsServer, hostName, elements, false);
			}
			int valuesSize = values.size();

			for( int j = 0; j < valuesSize; j++) {
				String hostIP = values.get(j);
				if ( hostIP == null || hostIP.length() == 0 || 
					 hostIP.equals(ERROR) || hostIP.equals(NOT_FOUND)) {
					continue;
				}
				record.setAddress(hostIP);
				dnsRecords.add(record);
				// Re-initialize the reusable object
				record = new DnsRecord(record.getPriority(), record.getDomain(), record.getHost(), ""); 
			}
		}
		
		return dnsRecords;
	}
	
	/**
	 * Looks up the given domain with given dns server, to retrieve <b>all</b>
	 * of the given attributes.
	 * 
	 * <p>When the lookup service is enabled, it is consulted first. Otherwise, if requested
	 * (via <code>useCache</code>), the result cache is consulted before querying the server.</p>
	 * 
	 * @param dnsServer, DNS server to use, or <code>null</code> for default
	 * @param domain, Name of the domain
	 * @param attributes
	 * @param useCache, <code>true</code> to use the cache
	 * @return keyValues
	 */
	public List<String> lookupWithCache(final String dnsServer, final String domain, final String attributes[], final boolean useCache) {
		
		String value = null;
		List<String> keyValues = new ArrayList<String>(10);
		
		// Consult the lookup service first when it is enabled
		if ( LookupService.getInstance().isEnabled()
				&& System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equals(unnamed.A.F("")) ) {
			
			for ( int i = 0, size = attributes.length; i < size; i++  ) {
					
				List<String> cachedValues = LookupService.getInstance().lookup(dnsServer, domain, attributes[i]);

				if ( cachedValues != null && cachedValues.size() > 0 ) {
					for(String cachedValue : cachedValues) {
						if ( !(cachedValue.equals(ERROR)) && !cachedValue.equals(NOT_FOUND)) {
							keyValues.add(cachedValue);
						}
					}
				} 	
			}
			
			if ( keyValues.size() > 0 ) {
				return keyValues;
			}
		}	
		
		if (domain.equalsIgnoreCase(unnamed.A.F(""))) {
			keyValues.add(unnamed.A.F(""));
			return keyValues;
		}

		
		// Which cache to use
		int cacheType = 0;  // 0 = no caching
		if ( attributes != null && attributes.length > 0 ) {
			if ( attributes[0].equals(unnamed.A.F("")) && useCache) {
				cacheType = 1;
				keyValues = ResultCache.getInstance().getValues(domain);	// Array
				if ( keyValues != null ) {
					return keyValues;
				}
			} else if ( attributes[0].equals("") && useCache) {
					cacheType = 2;
					value = ResultCache.getInstance().getThirdValue(domain);		// Single value
					if ( value != null ) {
						keyValues.add(value);
						return keyValues;
					}
			} else if ( attributes[0].equals(unnamed.A.F("")) && useCache) {
					cacheType = 3;
					value = ResultCache.getInstance().getValue(domain);				// Single value
					if ( value != null ) {
						keyValues.add(value);
						return keyValues;
					}
			}
		}
		
		return query(dnsServer, domain, attributes, useCache, cacheType);
	}

	public String lookupOne(final String dnsServer, final String domain) {
		String key = unnamed.A.F("");
		return lookupFirst(dnsServer, domain, new String[] { key });
	}
	
	public String lookupOther(final String dnsServer, final String domain) {
		return lookupFirst(dnsServer, domain, new String[] {unnamed.A.F("")});
	}
	
	/**
	 * Returns the first value found for the given set of attributes. If nothing found,
	 * then the last error marker, or an empty <code>String</code> (zero length), is returned. 
	 * 
	 * @param dnsServer, DNS server to use, or <code>null</code> for default
	 * @param domain Name of the domain
	 * @param attributes List of attributes to match
	 * @return Value matching the given attributes
	 */
	public String lookupFirst(final String dnsServer, final String domain, final String[] attributes) {
		List<String> results = lookup(dnsServer, domain, attributes);
		if ( results == null || results.size() == 0) {
			return "";
		} else {
			String last = "";
			for ( int i = 0, size = results.size(); i < size; i++) {
				String value = results.get(i);
				if (!value.equals(ERROR) && !value.equals(NOT_FOUND)) {
					return value;
				} else {
					last = value;
				}
			}
			
			return last;
		}
	}

	/**
	 * Look up <b>all</b> entries for the given <code>domain</code>, sorted by priority,
	 * and return the addresses of the hosts found. 
	 * @param dnsServer, DNS server to use, or <code>null</code> for default
	 * @param domain Name of the domain
	 * @return List of addresses
	 */
	public static List<String> lookupNames(final String dnsServer, final String domain) {
		
		List<String> finalResult = new ArrayList<String>(10);
		
		// A fixed entry takes precedence over the lookup
		String resolved = LocalDnsResolver.getInstance().resolve(domain);
		if ( resolved.length() > 0 ) {
			finalResult.add(resolved);
			return finalResult;
		}
				
		// Step 1, look up <b>all</b> the entries. 
		final String elements[] = new String[] {unnamed.A.F("")}; 

		List<String> results = getInstance().lookupWithCache(dnsServer, domain, elements, false);
		
		// Sort the list by its first int, representing preference
		if ( comparator == null ) {
			comparator = new RecordComparator();
		}
		Collections.sort(results, comparator);
		
		for ( int i = 0, size = results.size(); i < size; i++) {
			PerfLog.log(PerfLog.DEBUG, CLASS_NAME, results.get(i).toString());
		}
		
		// Step 2, process the results
		for ( int i = 0, size = results.size(); i < size; i++) {
			
			String cleanedHostName = results.get(i);
			if ( cleanedHostName == null || cleanedHostName.length() == 0 ||
				 cleanedHostName.equals(ERROR) || cleanedHostName.equals(NOT_FOUND)) {
				finalResult.add("");
				continue;
			}
			cleanedHostName = cleanedHostName.substring(cleanedHostName.indexOf(unnamed.A.F(""))+1, cleanedHostName.length());

			// Look up the addresses of each host
			final	String elements2[] = new String[] {""};
			List<String> values = getInstance().lookupWithCache(dnsServer, cleanedHostName, elements2, false);
			
			for( int j = 0; j < values.size(); j++) {
				String hostIP = values.get(j);
				if ( hostIP == null || hostIP.length() == 0 || 
					 hostIP.equals(ERROR) || hostIP.equals(NOT_FOUND)) {
					continue;
				}
				finalResult.add(hostIP);
			}
		}
		
		return finalResult;
	}
	
	/**
	 * Returns the first value whose lower case form starts with a fixed prefix,
	 * or an empty string if none matches.
	 *  
	 * @param dnsServer
	 * @param domain
	 * @return value
	 */
	public String lookupPrefixed(final String dnsServer, final String domain) {

		List<String> values = lookup(dnsServer, domain, new String[] {unnamed.A.F("")});
		if ( values == null || values.size() == 0 ){
			return "";
		}
		
		String entry = null;

		for ( int i = 0, size = values.size(); i < size; i++) {
			
			entry = values.get(i);
			String lcEntry = entry.toLowerCase();
			if ( lcEntry.startsWith(unnamed.A.F("")) ) {
				return entry;
			}
		}
		
		return "";
	}
	

	public String lookupValue(final String dnsServer, final String domain) {
		return lookupFirst(dnsServer, domain, new String[] {""});
	}

	/**
	 * Returns the first value containing the given match. If nothing found,
	 * then an empty <code>String</code> (zero length) is returned. 
	 * 
	 * @param dnsServer, DNS server to use, or <code>null</code> for default
	 * @param domain Name of the domain
	 * @param match, Text to match for (case sensitive)
	 * @return Value containing the match
	 */
	public String lookupMatch(final String dnsServer, final String domain, final String match) {

		List<String> values = lookup(dnsServer, domain, new String[] {unnamed.A.F("")});
		if ( values == null || values.size() == 0 ){
			return "";
		}
		
		String entry = null;

		Iterator<String> anIterator = values.iterator();
		while( anIterator.hasNext() ) {
			entry = anIterator.next();
			if ( entry.indexOf(match) >= 0 ) {
				if ( entry.startsWith("") && entry.endsWith("") ) {
					entry = FileUtils2.stripEnclosing(entry, '\"', '\"', true);
				}
				return entry;
			}
		}
		
		return "";
	}
	
	private DnsLookup() {
	}
	
	/**
	 * Looks up the reverse name of the given address under a fixed suffix and checks
	 * whether the value found starts with a fixed prefix.
	 * 
	 * @param domain address to check
	 * @return <code>true</code> if a matching value was found
	 */
	public boolean isListed( final String domain) {

		if ( domain == null ) { return false; }
		try {
			String key = reverseName(domain) + unnamed.A.F("");
			String value = getInstance().lookupValue("", key);
			if ( value != null && value.startsWith(unnamed.A.F("")) ) {
				return true;
			}
		} catch (Throwable t) {
			// Any failure counts as not listed
		}

		return false;
	}
	
	/**
	 * Checks to see if the given name exists or not
	 * @param name
	 * @return
	 */
	public boolean exists( final String name ) {
		
		if ( name == null || name.isEmpty() ) {
			return false;
		}

		String value = lookupValue(null, name);
		if ( value == null || value.isEmpty() || 
			 value.equals(DnsLookup.ERROR) || value.equals(DnsLookup.NOT_FOUND) ) {
			value = lookupSingle(null, name);
			if ( value == null || value.isEmpty() || 
				 value.equals(DnsLookup.ERROR) || value.equals(DnsLookup.NOT_FOUND)) {
				return false;
			} else {
				return true;
			}
		}
		
		return true;
	}

	public String lookupSingle(final String dnsServer, final String domain) {
		
	    String key = unnamed.A.F("");
	    return lookupFirst(dnsServer, domain, new String[] { key });
	}
	
	/**
	 * Builds the lookup query from the list of DNS servers and the domain to use.
	 * 
	 * @param dnsServers String containing a list of DNS servers
	 * @param domain Name of the domain to be resolved
	 * @return query String that is a concatenation of servers and query
	 */
	private String buildQuery(final String dnsServers, final String domain) {
		
		String servers = dnsServers;
		if ( servers == null ) {
			servers = "";
		}
		StringTokenizer st = new StringTokenizer(servers, unnamed.A.F("")); 
		StringBuffer buffer = new StringBuffer(64);
		try {
			
			while(st.hasMoreTokens() ) {			
				String dns = st.nextToken();
				dns = dns.trim();
				buffer.append(unnamed.A.F("")).append(dns).append("").append(domain).append(unnamed.A.F(""));
			}

		} catch(Exception e) {
			PerfLog.log( PerfLog.ERROR, this, unnamed.A.F("") + servers + unnamed.A.F("") + domain + e.getMessage() );
			buffer.setLength(0);
		}

		buffer.append(unnamed.A.F("")).append("").append("").append(domain);
		return buffer.toString();
	}
	
	public static void printAttributes( final String args[]) {
		String dn = "";
		String attribute = "";
		
		if ( args.length > 0 ) {
			dn = args[0];
		}
		if ( args.length > 1 ) {
			attribute = args[1];
		}
		
		try {

			Hashtable<String, String> env = new Hashtable<String, String>();
			String key = unnamed.A.F("");
			String value = unnamed.A.F(""); 
			env.put(key, value);
			env.put(unnamed.A.F(""), unnamed.A.F(""));

			// Create the inital directory context
			DirContext initialContext = new InitialDirContext( env );

			// Obtain the attributes to be returned
			String[] attrIDs = new String[]{ attribute };
			Attributes answers = initialContext.getAttributes( dn, attrIDs);

			// Print the answers
			NamingEnumeration e = answers.getAll();
			while (e.hasMore()) {
				Attribute attrib = (Attribute)e.next();
				String id = attrib.getID();
				System.out.println( unnamed.A.F("") + id );
				NamingEnumeration be = attrib.getAll();
				while ( be.hasMore() ) {
					Object o = be.next();
					System.out.println( unnamed.A.F("") + o );
				}
			}

		} catch (Exception e) {
			System.out.println( unnamed.A.F("") + e );
		}
	}

	/**
	 * Returns the current dns provider
	 */
	public static String getDefaultServer() {
		Hashtable<String, String> env = new Hashtable<String, String>();
		String key = unnamed.A.F("");
		String value = unnamed.A.F(""); 
		env.put(key, value);
		
		try {
			InitialDirContext dnsDirContext = new InitialDirContext(env);
			return (String) dnsDirContext.getEnvironment().get(unnamed.A.F(""));
		} catch (NamingException e) {
			PerfLog.log(PerfLog.ERROR, CLASS_NAME, e.getMessage(), e);
		}
		
		return "";
	}

	/**
	 * Returns an instance of this lookup class
	 */
	public static DnsLookup getInstance() {
		if ( instance == null ) {
			instance = new DnsLookup();
		}
		return instance;
	}
}
