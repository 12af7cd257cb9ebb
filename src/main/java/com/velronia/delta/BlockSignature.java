package com.velronia.delta;

/**
 * The signature of one block of a file: its weak checksum and its 16-byte digest.
 */
public class BlockSignature {

	public int checksum;

	public byte[] digest = new byte[16];

	public void setDigest(byte[] d) {
		// Copies the first 16 bytes; a shorter array throws.
		System.arraycopy(d, 0, digest, 0, 16);
	}

	/**
	 * The key the signatures are sorted by.
	 */
	public long sortKey() {
		// Read as unsigned, so a negative checksum sorts after all positive ones.
		return checksum & 0xffffffffL;
	}
}
