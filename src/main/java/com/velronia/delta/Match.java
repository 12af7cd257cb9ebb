package com.velronia.delta;

/**
 * One block of the original file and where it was found in the changed file.
 */
public class Match implements Comparable<Match> {

	/** block number in the original file */
	public int index;

	public byte[] digest;

	/** block number in the changed file, -1 while not found */
	public int target = -1;

	/** number of new bytes that come before the block in the changed file */
	public long copyLength;

	/** found with no new bytes before it */
	public boolean reversed;

	/** offset of the block in the changed file */
	public long fileOffset;

	/** length of the block found, 0 while not found */
	public int blockSize;

	/**
	 * Returns the match to not found, keeping index and digest.
	 */
	public void reset() {
		target = -1;
		copyLength = 0;
		reversed = false;
		fileOffset = 0;
		blockSize = 0;
	}

	/**
	 * The block was found at its own place with no new bytes before it.
	 */
	public boolean isCopy() {
		// True only when the block was found (blockSize > 0) at its own block number with no new
		// bytes before it.
		return blockSize > 0 && copyLength == 0 && target == index;
	}

	public int compareTo(Match o) {
		// Orders by block number in the original file only.
		return index < o.index ? -1 : (index == o.index ? 0 : 1);
	}
}
