package com.velronia.codec;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.license.log.PerfLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.StringDecoder;

/**
 * This immutable class represents a single address or a CIDR range. It checks
 * internally for IPv4 vs. IPv6 with every method call, which is a bit slow but
 * ok.
 * 
 */
public final class CidrRange   {

	/**
	 * The base address (after stripping the mask)
	 */
	private final InetAddress address;
	
	/**
	 * The network mask; this value will be <code>-1</code> for single-host
	 * addresses.
	 */
	private final int prefixLength;
	
	private InetAddress resolve(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException unex) {
            throw new IllegalArgumentException(new StringBuilder(StringDecoder.decode("")).append(host).toString(), unex);
        }		
	}

	public boolean matches(String host) {
		try {
	        InetAddress addr = resolve(host);			
	        if (!address.getClass().equals(addr.getClass())) return false;

	        if (prefixLength < 0) return addr.equals(address);
	        
	        byte[] remoteRaw = addr.getAddress();
	        byte[] baseRaw = address.getAddress();

	        int ff = 0xff;
	        int normalizedPosition = prefixLength >> 3;
	        int lastOffset = prefixLength & 7;
	        byte mask = (byte) ((ff << 8) >> lastOffset);        
	        for (int i = 0; i < normalizedPosition; i++) {
	            if (remoteRaw[i] != baseRaw[i]) return false;
	        }
	        if (mask != 0) {        
	        	// now for the last byte
	        	if ((remoteRaw[normalizedPosition] & mask) == (baseRaw[normalizedPosition] & mask)) 
	        		return true;
	        	return false;
	        }
	        return true;
		}
		catch (IllegalArgumentException iae) {
			PerfLog.log3(PerfLog.DEBUG, this, new StringBuilder(StringDecoder.decode("")).append(host).toString());
		}
		return false;
	}
	
	public CidrRange(String addressInCidr) {
        if (addressInCidr.indexOf('/') > 0) {
            ArgumentTokenizer st = new ArgumentTokenizer(addressInCidr, "");
            String hostName = st.getToken(0);
            
            String maskText = st.getToken(1);
            int pl = Integer.parseInt(maskText);
            // XXX: should validate pl 
            prefixLength = pl;
            addressInCidr = hostName;
            
        } else {
            prefixLength = -1;
        }
		address = resolve(addressInCidr);
	}
}
