/*
 * Converts Java primitives, strings and their arrays to and from byte arrays, with every
 * multi-byte value written most significant byte first. Array encoders concatenate fixed-width
 * scalar encodings, and array decoders cut the input into chunks of that width and pass each chunk
 * to the matching scalar decoder. Boolean arrays and string arrays use their own length-prefixed
 * layouts, written and read by paired methods. Array decoders answer null when the input is null
 * or has a length that cannot hold whole elements, while scalar decoders answer 0 or false.
 */
package com.velronia.util;

public class ByteArrays {

	public static char[] bytesToChars(byte[] bytes) {
		// Each char needs two bytes, so an odd length yields null rather than a partial array.
		if(bytes==null || bytes.length%2!=0) return null;
		char[] chars = new char[bytes.length/2]; 
		for(int i=0; i<chars.length; i++) {
			// Char i comes from bytes 2i (high) and 2i+1 (low), so {0x00, 0x41} gives 'A'.
			chars[i] = ByteArrays.bytesToChar(new byte[] {bytes[i*2], bytes[i*2 + 1]});
		}
		return chars;
	}
	
	/**
	 * Hands back the same array reference, not a copy.
	 */
	public static byte[] toBytes(byte[]value) {
		return value;
	}
	

	/**
	 * Layout is a 4-byte big-endian count followed by the flags packed eight to a byte, first flag
	 * in the high bit, with unused low bits of the last byte left zero.
	 */
	public static byte [] booleansToBytes(boolean[] booleanArray){
		if(booleanArray==null) return null; 
		byte [] fourBytesArrayLength = intToBytes(booleanArray.length); 
		// Size is 4 plus the count divided by 8, rounded up, so 10 flags take 4 + 1 + 1 = 6 bytes.
		byte [] newArray = new byte[fourBytesArrayLength.length + booleanArray.length / 8 + (booleanArray.length % 8 == 0? 0:1)];
		int pos = 0;

		/* First 4 bytes are array length */
		System.arraycopy(fourBytesArrayLength, 0, newArray, pos, fourBytesArrayLength.length);
		pos += fourBytesArrayLength.length;

		// Bits fill from bit 7 down to bit 0, so {true, false, true} puts 0xA0 in byte 4.
		int shift = 7;
		for(int i=0; i<booleanArray.length; i++) {
			// The new array starts zeroed, so false flags need no write and OR is enough.
			newArray[pos] |= ((booleanArray[i]?1:0) << shift) ;
			// After bit 0 the next flag goes to the next byte; when the count is a multiple of 8,
			// pos ends one past the array, but the loop stops before any write there.
			if(--shift<0) {
				pos++;
				shift = 7;
			}
		}
		return newArray;
	}

	public static long [] bytesToLongs(byte [] value){
		if(value==null || value.length%8!=0) return null;
		long [] longs = new long[value.length/8]; 
		for(int i=0; i<longs.length; i++) {
			// Element i is read from the 8-byte chunk at offset 8i.
			longs[i] = ByteArrays.bytesToLong(new byte [] {value[i*8], value[i*8 + 1], value[i*8 + 2], value[i*8 + 3], value[i*8 + 4],value[i*8 + 5],value[i*8 + 6],value[i*8 + 7] });
		}
		return longs;
	}

	public static String bytesToString(byte [] value){  
		if(value==null) return null; 
		// Decodes with the platform default charset, so it round-trips with stringToBytes only
		// when both sides share that charset.
		return new String(value);
	}

	public static byte [] floatsToBytes(float[] floats) {
		if(floats==null) return null;
		byte [] newBytes = new byte[floats.length*4];
		for(int i=0; i<floats.length; i++) {
			// Each float takes 4 bytes at offset 4i, holding its raw IEEE 754 bits.
			System.arraycopy(ByteArrays.floatToBytes(floats[i]),0,newBytes,i*4,4);
		}
		return newBytes;
	}

	/**
	 * 4 bytes: array count; Then an array of ints, one per String size, then the content of all the strings concatenated together. 
	 * @param bytes
	 * @return the strings, with null for each entry whose size is not positive
	 */
	public static String[] bytesToStrings(byte[] bytes) {
		if(bytes==null || bytes.length<4) return null;
		byte [] tmp = new byte[4]; 
		System.arraycopy(bytes, 0, tmp, 0, 4);
		int arrayCount = ByteArrays.bytesToInt(tmp);
		// Rejects input too short for the length table: a count of 2 needs at least 4 + 8 = 12
		// bytes.
		if(bytes.length<4+arrayCount*4) return null; 
		tmp = new byte[arrayCount*4];
		System.arraycopy(bytes, 4, tmp, 0, tmp.length);
		int [] stringLengths = ByteArrays.bytesToInts(tmp);
		if(stringLengths==null) return null; 
		String [] strings = new String[arrayCount];  
		// Text starts after the count and the table, at offset 12 when there are two strings.
		int pos = 4 + arrayCount*4; 

		for(int i=0; i<strings.length; i++) {
			// A size of zero or less leaves the entry null and uses no bytes, so stringsToBytes'
			// nulls and empty strings both come back as null.
			if(stringLengths[i]<=0) {
				// String is null; do nothing; 
			} else {
				// Truncated text makes the whole result null instead of a partly filled array.
				if(bytes.length<pos+stringLengths[i]) return null; 
				byte [] stringBytes = new byte[stringLengths[i]];
				System.arraycopy(bytes, pos, stringBytes, 0, stringLengths[i]);
				pos += stringLengths[i]; 
				strings[i] = ByteArrays.bytesToString(stringBytes); 
			}
		}
		return strings; 
	}

	public static byte [] shortToBytes(short value) {
		// High byte first: 0x1234 becomes {0x12, 0x34}.
		return new byte[] {
				(byte)((value >> 8) & 0xFF),
				(byte)((value >> 0) & 0xFF),
		};     	
	}

	public static long bytesToLong(byte [] value){
		// A null or wrongly sized input gives 0, the same as an encoded zero.
		if(value==null || value.length!=8) return 0; 
		// Masking with 0xFFL stops sign extension, so byte 0x80 adds only 0x80 at its position
		// instead of setting every higher bit.
		return ((0xFFL & value[0]) << 56) |
				((0xFFL & value[1]) << 48) |
				((0xFFL & value[2]) << 40) |
				((0xFFL & value[3]) << 32) |
				((0xFFL & value[4]) << 24) |
				((0xFFL & value[5]) << 16) |
				((0xFFL & value[6]) << 8 ) |
				((0xFFL & value[7]) << 0);
	}

	public static double[] bytesToDoubles(byte [] doubleBytes){
		if(doubleBytes==null) return null;
		if(doubleBytes.length%8!=0) return null; 
		double [] doubles = new double[doubleBytes.length/8]; 
		for(int i=0; i<doubles.length; i++) {
			doubles[i] = ByteArrays.bytesToDouble(new byte [] {doubleBytes[i*8], doubleBytes[i*8 + 1], doubleBytes[i*8 + 2], doubleBytes[i*8 + 3], doubleBytes[i*8 + 4],doubleBytes[i*8 + 5],doubleBytes[i*8 + 6],doubleBytes[i*8 + 7] });
		}
		return doubles;
	}

	public static float[] bytesToFloats(byte [] value) {
		if(value==null || value.length%4!=0) return null;
		float [] floats = new float[value.length/4];
		for(int i=0; i<floats.length; i++) {
			floats[i] = ByteArrays.bytesToFloat(new byte [] {value[i*4], value[i*4 + 1], value[i*4 + 2], value[i*4 + 3]});
		}
		return floats;
	}

	public static byte[] asByteArray(byte[] bytes) {
		return bytes;
	}

	public static short bytesToShort(byte byteH, byte byteL) {
		// The two masked bytes form 16 bits, and the cast restores the sign: (0xFF, 0xFE) gives
		// -2.
		return (short)(((byteH & 0xFF) << 8) |
				((byteL & 0xFF) << 0));
	}

	public static int bytesToInt(byte[] value){
		if(value==null || value.length!=4) return 0; 
		// Same masking as bytesToLong, narrowed to four bytes.
		return ((value[0] & 0xFF) << 24) |
				((value[1] & 0xFF) << 16) |
				((value[2] & 0xFF) << 8 ) |
				((value[3] & 0xFF) << 0);
	}

	public static byte [] byteToBytes(byte value){
		return new byte[] {value};
	}

	public static byte [] booleanToBytes(boolean value){
		// Writes 1 for true; bytesToBoolean treats any nonzero first byte as true.
		return new byte[] {(byte)(value?1:0)};
	}

	public static short[] bytesToShorts(byte [] bytes){
		if(bytes==null||bytes.length %2 != 0) return null; 
		short [] shorts = new short[bytes.length/2]; 
		for(int i=0; i<shorts.length; i++) {
			shorts[i] = ByteArrays.bytesToShortValue(new byte [] {bytes[i*2], bytes[i*2 + 1]});
		}
		return shorts;
	}

	public static short bytesToShortValue(byte [] bytes){
		if(bytes==null || bytes.length!=2) return 0; 
		return bytesToShort(bytes[0], bytes[1]);
	}

	public static byte [] charToBytes(char value) {
		return new byte[] {
				(byte)((value >> 8) & 0xFF),
				(byte)((value >> 0) & 0xFF),
		}; 
	}

	public static byte[] stringToBytes(String value){
		if(value==null) return null; 
		// Encodes with the platform default charset.
		return value.getBytes(); 
	}

	public static byte[] stringsToBytes(String [] strings) {
		if(strings==null) return null; 
		int totalSize = 0; 
		byte[] arrayCount = ByteArrays.intToBytes(strings.length);
		totalSize += arrayCount.length;
		int [] stringSizes = new int[strings.length]; 
		// The size table holds one 4-byte int per string.
		totalSize += stringSizes.length*4;
		byte[][] rawStrings = new byte[strings.length][];

		for(int i=0; i<strings.length; i++) {
			if(strings[i]!=null) {
				rawStrings[i] = stringToBytes(strings[i]);
				stringSizes[i] = rawStrings[i].length; 
				totalSize += rawStrings[i].length;
			} else {
				// A null entry is stored as size 0 with an empty byte array, so the copy loop
				// below needs no null check.
				stringSizes[i] = 0;
				rawStrings[i] = new byte[0];
			}
		}

		byte [] allBytes = new byte[totalSize];
		System.arraycopy(arrayCount, 0, allBytes, 0, 4);
		byte [] countStringSizes = intsToBytes(stringSizes);
		System.arraycopy(countStringSizes, 0, allBytes, 4, countStringSizes.length);
		// String contents start right after the count and the size table, in input order.
		int pos = 4 + countStringSizes.length;
		for(byte [] b: rawStrings) {
			System.arraycopy(b, 0, allBytes, pos, b.length);
			pos += b.length; 
		}
		return allBytes;	
	}

	public static int[] bytesToInts(byte[] bytes){
		if(bytes==null|| bytes.length%4!=0) return null; 
		int []ints = new int[bytes.length/4];
		for(int i=0; i<ints.length; i++) {
			ints[i] = ByteArrays.bytesToInt(new byte [] {bytes[i*4], bytes[i*4 + 1], bytes[i*4 + 2], bytes[i*4 + 3]});
		}
		return ints;
	}

	public static byte[] charsToBytes(char []value) {
		if(value==null) return null; 		
		byte [] newBytes = new byte[value.length*2];
		for(int i=0; i<value.length; i++) {
			// Each char is one UTF-16 code unit of two bytes at offset 2i.
			System.arraycopy(ByteArrays.charToBytes(value[i]),0,newBytes,i*2,2);
		}
		return newBytes;
	}

	public static byte firstByte(byte [] bytes){
		if(bytes==null||bytes.length==0) return 0; 
		return bytes[0];
	}

	public static char bytesToChar(byte[] bytes) {
		if(bytes==null || bytes.length!=2) return 0; 
		return (char)(((bytes[0] & 0xFF) << 8) | ((bytes[1] & 0xFF) << 0));
	}

	public static boolean bytesToBoolean(byte [] bytes){
		// Only the first byte is read; extra bytes are ignored.
		if(bytes==null || bytes.length==0) return false; 
		return bytes[0]!=0;
	}

	public static byte [] doubleToBytes(double value) {
		// Raw bits keep the exact NaN pattern instead of folding it to one value.
		return ByteArrays.longToBytes(Double.doubleToRawLongBits(value)); 
	}

	public static byte [] longToBytes(long value){
		return new byte[] {
				(byte)((value >> 56) & 0xFF),
				(byte)((value >> 48) & 0xFF),
				(byte)((value >> 40) & 0xFF),
				(byte)((value >> 32) & 0xFF),
				(byte)((value >> 24) & 0xFF),
				(byte)((value >> 16) & 0xFF),
				(byte)((value >> 8) & 0xFF),
				(byte)((value >> 0) & 0xFF),
		}; 
	}

	public static byte[] intToBytes(int value){
		return new byte[] {
				(byte)((value >> 24) & 0xFF),
				(byte)((value >> 16) & 0xFF),
				(byte)((value >> 8) & 0xFF),
				(byte)((value >> 0) & 0xFF),
		}; 
	}

	public static byte [] floatToBytes(float value) {
		return ByteArrays.intToBytes(Float.floatToRawIntBits(value)); 
	}

	public static boolean [] bytesToBooleans(byte[] bytes) {
		if(bytes==null || bytes.length<4) return null; 
		// The first four bytes give the result size, and the flags are read back in the bit order
		// booleansToBytes writes.
		boolean [] booleans = new boolean[ByteArrays.bytesToInt(new byte [] {bytes[0], bytes[1], bytes[2], bytes[3] })];
		int pos = 4;
		int shift = 7; 

		for(int i=0; i<booleans.length; i++) {
			// The shift runs before the mask, so only one bit survives sign extension: byte 0xA0
			// shifted by 7 gives -1, and -1 & 1 is 1, so the flag is true.
			booleans[i] = (bytes[pos]>>shift & 1) == 1; 
			if(--shift<0) {
				pos++;
				shift = 7;
			}
		}
		return booleans;
	}

	public static double bytesToDouble(byte[]value) {
		if(value==null || value.length!=8) return 0; 
		return  Double.longBitsToDouble(ByteArrays.bytesToLong(value));
	}

	public static byte[] shortsToBytes(short[] shorts) {
		if(shorts==null) return null; 
		byte[]bytes = new byte[shorts.length*2];
		for(int i=0; i<shorts.length; i++) {
			System.arraycopy(shortToBytes(shorts[i]),0,bytes,i*2,2);
		}
		return bytes; 
	}

	public static float bytesToFloat(byte[] value){
		if(value==null || value.length!=4) return 0F; 
		// Reinterprets the four bytes as raw float bits; no numeric conversion takes place.
		return Float.intBitsToFloat(ByteArrays.bytesToInt(value));
	}

	public static byte[] intsToBytes(int[] ints) {
		if(ints==null) return null; 
		byte[]bytes = new byte[ints.length*4];
		for(int i=0; i<ints.length; i++) {
			System.arraycopy(intToBytes(ints[i]),0,bytes,i*4,4);
		}
		return bytes; 
	}

	public static byte [] longsToBytes(long[] longs){
		if(longs==null) return null; 
		byte[]bytes = new byte[longs.length*8];
		for(int i=0; i<longs.length; i++) {
			System.arraycopy(longToBytes(longs[i]),0,bytes,i*8,8);
		}
		return bytes; 
	}

	public static byte [] doublesToBytes(double [] doubles){
		if(doubles==null) return null; 
		byte[]bytes = new byte[doubles.length*8];
		for(int i=0; i<doubles.length; i++) {
			System.arraycopy(doubleToBytes(doubles[i]),0,bytes,i*8,8);
		}
		return bytes; 
	}

	public static byte[] fromInt(int value) {
		// Alias of intToBytes; the toX and readX methods below each forward to one converter in
		// the same way.
		return intToBytes(value);
	}

	public static byte[] toBytes(int value) {
		return intToBytes(value);
	}

	public static byte[] toBytes(short value) {
		return shortToBytes(value);
	}

	public static short toShort(byte[] value) {
		return bytesToShortValue(value);
	}

	public static short readShort(byte[] value) {
		return bytesToShortValue(value);
	}

	public static int toInt(byte[] value) {
		return bytesToInt(value);
	}

	public static int readInt(byte[] value) {
		return bytesToInt(value);
	}

	public static long toLong(byte[] value) {
		return bytesToLong(value);
	}

	public static long readLong(byte[] value) {
		return bytesToLong(value);
	}

	public static String toHex(byte[] value) {
		// Delegates to DigestUtil.
		return DigestUtil.toHex(value);
	}

	/** @return the given number of random bytes */
	public static byte[] generate(int length) {
		// A length of 0 gives an empty array; a negative length throws NegativeArraySizeException.
		byte[] bytes = new byte[length];
		// Creates a new SecureRandom on each call to fill the array.
		new java.security.SecureRandom().nextBytes(bytes);
		return bytes;
	}
}
