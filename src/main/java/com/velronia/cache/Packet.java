/*
 * Converts between raw datagram bytes and a fixed five-byte header of one type byte and two
 * shorts, with any remaining bytes kept as the payload. The byte-array constructor parses incoming
 * data. The other constructors build outgoing headers, which toBytes serialises and
 * combineWithHeader prefixes to a payload.
 */
package com.velronia.cache;

import com.velronia.errors.ServiceException;
import com.velronia.util.ByteArrays;
import com.velronia.util.FileUtils2;

import java.util.Arrays;

import unnamed.StringDecoder;

/**
 * Message with a five byte header: one type byte followed by two shorts,
 * and an optional payload.
 */
public class Packet {
	public static final byte TYPE_11 = 11;
	public static final byte TYPE_12 = 12;

	public static final byte TYPE_2 = 2;
	public static final byte TYPE_3 = 3;

	public static final byte TYPE_4 = 4;
	/**
	 * TYPE_5A and TYPE_5B share the value 5, so a received type byte cannot tell them apart.
	 */
	public static final byte TYPE_5A = 5;
	public static final byte TYPE_5B = 5;
	public static final byte TYPE_10 = 10;	
	public static final byte TYPE_9 = 9;

	public static final byte TYPE_7 = 7;
	public static final byte TYPE_8 = 8;
	public static final byte TYPE_6 = 6;
	public static final byte TYPE_1 = 1;

	public byte type; 
	public short firstValue;
	public short secondValue;
	public byte[] payload;
	
	/**
	 * Rejects null or arrays under five bytes; an array of exactly five bytes leaves payload null
	 * rather than empty.
	 */
	public Packet(byte[] bytes) throws ServiceException {
		if (bytes==null || bytes.length<5)
			throw new ServiceException(StringDecoder.decode(""));
		type = bytes[0]; 
		firstValue = ByteArrays.toShort(new byte[] {bytes[1], bytes[2]});
		 
		secondValue = ByteArrays.toShort(new byte[] {bytes[3], bytes[4]});
		 
		if (bytes.length>5)
			payload = Arrays.copyOfRange(bytes, 5, bytes.length);
	}

	public byte[] getPayload() {
		return payload;
	}

	public Packet (byte type) {
		this.type = type;
		firstValue = 0;
		secondValue = 0;
	}
	
	public Packet (byte type, short fixedWindow, short isDebugging) {
		this.type = type;
		this.firstValue = fixedWindow;
		this.secondValue = isDebugging;
	}
	
	/**
	 * Extract the data portion from the packet
	 * @param packet
	 * @return
	 */
	public byte[] extractData(byte[] packet) {
		// Works on the array passed in, not on this packet's fields; an array shorter than five
		// bytes makes copyOfRange throw.
		return Arrays.copyOfRange(packet, 5, packet.length);
	}

	public byte[] toBytes() {
		// Writes only the five header bytes and leaves out the payload field, so combineWithHeader
		// is the way to send data.
		byte[] s = new byte[5];
		s[0] = type;
		
		byte[] a = ByteArrays.toBytes(firstValue);
		s[1] = a[0]; 
		s[2] = a[1];
		
		
		a = ByteArrays.toBytes(secondValue);
		s[3] = a[0]; 
		s[4] = a[1];
		
		return s;
	}

	public byte[] combineWithHeader(byte[] payload2) {
		byte[] header = toBytes();
		
		return FileUtils2.concat(header, payload2);
	}
}
