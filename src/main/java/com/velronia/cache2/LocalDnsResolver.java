package com.velronia.cache2;

import com.velronia.cache3.FileCallback;
import com.velronia.cache3.KeyMapper;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class LocalDnsResolver {

	private static final String HOSTS_FILE = "hosts.txt";

	private static LocalDnsResolver instance=null;
	private FileCallback fileWatcher;
	
	private Hashtable<String, String> hosts;
	public static final String ALL_DOMAINS = "ALLDOMAINS";
	private long lastMxLoad = 0;
	private List<DnsRecord> mxRecords=null;

	private List<KeyMapper> customResolvers = new ArrayList<KeyMapper>();

	/**
	 * Returns an instance of {@link LocalDnsResolver} that is responsible for resolving host names to IP
	 * addresses. This class is essentially a singleton.
	 */
	public static LocalDnsResolver getInstance(){
		if (instance==null){
			instance = new LocalDnsResolver();
		}
		return instance;
	}
	
	private List<DnsRecord> loadMxRecords(File file){
		try{
			List<DnsRecord> records = new ArrayList<DnsRecord>();
			for (String line: FileUtils2.readLines(file, true)){
				DnsRecord r = new DnsRecord();
				if (r.parse(line)){
					records.add(r);
				}
			}
			return records;
		}catch (IOException ioe){
			PerfLog.log(PerfLog.ERROR, this,  StringDecoder.decode("") + ioe.getMessage());
			return null;
		}
	}
	
	public boolean saveHosts(){

		String fio = System.getProperty(StringDecoder.decode(""), HOSTS_FILE);
		File hostsFile = new File(fio);
		try{
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(hostsFile)));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			pw.println(StringDecoder.decode(""));
			for (Enumeration<String> em=hosts.keys(); em.hasMoreElements();){
				String key = em.nextElement();
				String value = hosts.get(key);
				pw.println(key + StringDecoder.decode("") + value);
			}
			pw.flush();
			pw.close();

			if (fileWatcher != null){
				fileWatcher.onFileEvent(hostsFile, 1);
			}
			return true;
		}catch (IOException ioe){
			PerfLog.log(PerfLog.ERROR, this, ioe.getMessage());
			return false;
		}
	}

	public void removeHost(String host){
		hosts.remove(host);
		saveHosts();
	}
	
	public String lookupHost(String host){
		if (host==null) return null;
		if (host.equals(ALL_DOMAINS)) return hosts.get(host);
		else return hosts.get(host.toLowerCase());
	}
	
	public void addResolver(KeyMapper resolver){
		customResolvers.add(resolver);
	}
	
	public String extractAddress(String address){
		ArgumentTokenizer at = new ArgumentTokenizer(address, StringDecoder.decode(""));
		if (at.countTokens()!=2){
			return address;
		}else{
			return at.getToken(0);
		}
	}
	
	/**
	 * Simple resolver - asks the registered resolvers first (if allowed), then looks for a hit
	 * in the hash table, where the key is the host name and the return object is the IP address.
	 */
	public  String resolveAddress(String host, boolean letDnsDecide){

		if (letDnsDecide){
			// Get a potential resolution here
			for (int i=0; i<customResolvers.size(); i++){
				KeyMapper res = customResolvers.get(i);
				String s = res.transformKey(host);
				if (s != null){
					if (PerfLog.isDebugEnabled(LOCAL_DNS)){
						PerfLog.log(PerfLog.DEBUG, LOCAL_DNS, StringDecoder.decode("") + host +StringDecoder.decode("") +s);
					}
					return s;
				}
			}
		}


		String address = hosts.get(host.toLowerCase());
		if (address==null){
			address = hosts.get(ALL_DOMAINS);
		}
		if (address==null){
			return "";
		}
		int idx = address.indexOf(StringDecoder.decode(""));
		if (idx>0){
			// Several addresses are listed; pick one of them at random
			ArgumentTokenizer at = new ArgumentTokenizer(address, StringDecoder.decode(""));
			int tuple = FileUtils2.randomInt(0, at.countTokens()-1);
			PerfLog.log(PerfLog.DEBUG, LOCAL_DNS, StringDecoder.decode("") + tuple+ StringDecoder.decode("") + host);
			host = at.getToken(tuple).trim();
			return toIpAddress(host);
		}else{
			return toIpAddress(address); 
		}
	}
	
	/**
	 * Returns all the host names defined in the hosts file. 
	 */
	public Enumeration<String> getHostNames(){
		return hosts.keys();
	}
	public String putHost(String hostName, String ipAddress) {
		return hosts.put(hostName, ipAddress);
	}
	
	public void setFileWatcher(FileCallback fileWatcher) {
		this.fileWatcher = fileWatcher;
	}
	
	public int getPort(String addr) {
		if (addr == null || addr.isEmpty()) return 25;
		
		ArgumentTokenizer at = new ArgumentTokenizer(addr, StringDecoder.decode(""));
		if (at.countTokens() != 2) {
			// No port info for sure
			return 25;
		}else {
			try {
				return Integer.parseInt(at.getToken(1) );
			}catch(Throwable t) {
				return 25; // Default
			}
		}
	}
	
	public String resolve (String host) {
		return resolveAddress(host, true);
	}

	public static void main(String args[]) {
	}

	/**
	 * It checks the address that is passed in first. If the address internally is a name, it will 
	 * resolve it. Keep in mind that the address may include the port, if it is provided
	 * that way
	 */
	String toIpAddress(String address){
		int port = address.lastIndexOf(':'); // Ahh, there might be ':999' in the end that indicates the port, much like host:999 also be used.
		String addr = address;
		if (port>0){
			// If the ':' position is more than 0, we can be certain that we have an address followed by ':'
			addr = address.substring(0, port);
		}
		if (FileUtils2.isIpAddress(addr, true)){
			// Already an IP address
			return address;
		}
		// Otherwise, we need to do the look up now
		try {
			InetAddress ia = InetAddress.getByName(addr);
			String s = ia.getHostAddress(); // Returned as an IP address
			
			if (port>0){
				// We have a ':' in there
				s += address.substring(port);
			}
			return s;
		} catch (UnknownHostException e) {
			// Nothing really, just return the address as it is. Further use of it will result in exception only
		}
		return address;
	}
	
	/**
	 * Loads the content of hosts (usually hosts.txt) file into a hash table.
	 */
	public  void loadHosts(){
		String fio = System.getProperty(StringDecoder.decode(""), HOSTS_FILE);
		File hostsFile = new File(fio);
		if (!hostsFile.exists()){
			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));
			return;
		}
		
		Properties p = new Properties();
		try{
			InputStream is = new BufferedInputStream(new FileInputStream(hostsFile));
			p.load(is);
			Enumeration<?> em=p.propertyNames();
			
			if (System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""))){
				hosts.clear();
			}
			while (em.hasMoreElements()){
				String key = (String) em.nextElement();
				if (key.trim().length()==0) continue; // Skip blank keys
				String s = p.getProperty(key);
				if (key.equalsIgnoreCase(ALL_DOMAINS)) key = ALL_DOMAINS;
				else key = key.toLowerCase();
				this.hosts.put(key, s);
			}
			is.close();
		}catch (IOException ioe){
			PerfLog.log(PerfLog.WARN, this, StringDecoder.decode(""));
		}
	}

	public List<DnsRecord> getMxRecords(String domain) {

		File mxFile = new File(System.getProperty(StringDecoder.decode(""), MX_RECORDS_FILE));
		if (!mxFile.exists()){
			// Nothing defined for this file - means no entry can exist
			return null;
		}else{
			if (lastMxLoad < mxFile.lastModified() || mxRecords==null){
				// Cache is empty or the file has been modified - reload
				mxRecords = loadMxRecords(mxFile);
				lastMxLoad = System.currentTimeMillis();
			}
		}
		
		if (mxRecords == null){
			return null;
		}
		
		// Now, search the array looking for that 
		List<DnsRecord> list = new ArrayList<DnsRecord>();
		for (DnsRecord r: mxRecords){
			if (r.getDomain().equalsIgnoreCase(domain)){
				// Found it!
				r.setLocal(true);
				list.add(r);
			}
		}
		
		Collections.sort(list);
		
		return list;
	}
	
	static final String MX_RECORDS_FILE = "config/localMXRecs.txt";
	public static final String LOCAL_DNS = "LocalDNS";
	
	private LocalDnsResolver(){

		mxRecords = null;
		hosts = new Hashtable<String, String>();
		loadHosts();
	}	
}
