package com.velronia.delta;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.ByteArrays;
import com.velronia.util.DigestUtil;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Creates a "delta", that is the differences between two files using the
 * rsync technique of copying blocks. Then recomposes the old file from the 
 * new (original) file and the delta file.
 */
public class DeltaEngine {
	public static final int SIGNATURE_VERSION = 2;

	public static final byte MODE_UNMATCHED = 1;
	
	public static final byte MODE_MATCHED = 2;
	
	public static final byte MODE_ALL = 3;
	
	public static final int TYPE_ADD = 1;
	
	public static final int TYPE_SKIP = 4;
	
	public static final int TYPE_COPY = 3;
	
	private static final String EMPTY = "";

	private ProgressTracker progress = null;
	
	private boolean rejectUnmatched=false;

	/**
	 * Create the updated file using the original file and the delta. 
	 *  
	 * @param sigs
	 * @param blockSize
	 * @param delta
	 * @param base
	 * @param out
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws CodedException
	 */
	public long applyPatch(BlockSignature[] sigs, int blockSize, InputStream delta, RandomAccessFile base, OutputStream out, ProgressListener listener) throws IOException, CodedException {
		long count = 0;
		int     a;
		int     b;
		int     type;
		int     index=0;
		long  size;
		
		int count1 = 1;
		
		while (true) {
			b    = 0;
			type = 0;
			size = 0;
			
			if (listener != null) {
				listener.onProgress(count1);
			}
			count1++;
			
			/** First the old or new block number */
			if ((a = readInt(delta)) == -2000) {
				break;
			}
			
			/** Then the corresponding block number in the original file   */
			b = readInt(delta);
			if (a == -2000) {
				break;
			}

			/** Then the change type (add, skip or modify */
			type = readInt(delta);
			if (a == -2000) {
				break;
			}
			
			/** Read the size */
			size = readLong(delta);
			
			count += 12+size; // 4 for each integer
			
			PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(EMPTY)+ a + StringDecoder.decode(EMPTY) + b + 
					   StringDecoder.decode(EMPTY) + type + StringDecoder.decode(EMPTY) + size);

			
			if (type == TYPE_ADD || type == 2) {
				// new data to add
				
				copyExact(delta, out, size);
				
				/** If to skip this one, no need to check */
				if (b >= 0 ) {
					copyBlock(blockSize, base, out, b);
				}
				index++;
			} else if (type == TYPE_SKIP) {
				index++;
			} else if (type == TYPE_COPY) {
				copyExact(delta, out, size);
			} else {
				// unidentified, don't know what to do
				break;
			}
		}
		
		out.flush();

		return count;
	}

	/**
	 * Convert array to a list
	 * 
	 * @param sigs
	 * @return
	 */
	private List<BlockSignature> toList(BlockSignature[] sigs) {
		List<BlockSignature> l = new ArrayList<BlockSignature>(sigs.length);
		
		for (int i = 0; i < sigs.length; i++) {
			l.add(sigs[i]);
		}
		
		return l;
	}
	
	/**
	 * Parse through all the signatures and return in a batch of ArrayList where
	 * the key is the checksum and entry in the array list are all the blocks
	 * that match that checksum.
	 * 
	 * @param sigs
	 * @return
	 */
	public Map<Integer, List<Match>> groupByChecksum(BlockSignature[] sigs) {
		List<Match> l = null; 
		int           size1;
		if ((size1 = sigs.length) < 100) {
			size1 = sigs.length;
		} else {
			size1 = size1 * 90 / 100;
		}
		
		Map<Integer, List<Match>> m = new HashMap<Integer,List<Match>>(size1);
		for (int i = 0; i < sigs.length; i++) {
			l = m.get(new Integer(sigs[i].checksum));
			Match be = newBlockEntry(sigs, i);
			
			if (l == null) {
				l = new ArrayList<Match>(10);  // list of elements with the same checksum
				m.put(new Integer(sigs[i].checksum), l);
			}
			
			l.add(be);
		}
		
		return m;
	}
	
	/**
	 * Builds a match table based on entries, given a list of entries (which have information),
	 * build the match order.
	 * 
	 * The match order is a list of entries that got assigned to old blocks.
	 *  
	 * @param entries   - A list of entries that are to be assigned to old blocks.
	 * @return
	 */

	private List<Integer> buildMatchTable(List<Match> entries) {
		
		List<Integer> matchOrder = new ArrayList<Integer>(entries.size());
		
		for (int i = 0; i < entries.size(); i++) {
			matchOrder.add(new Integer(-1));
		}
		
		for (int i = 0; i < entries.size(); i++) {
			int tt = entries.get(i).target;
			int index = entries.get(i).index;
			
			// Grow it as required, since the match order is 
			// not in order
			if (entries.get(i).target >= matchOrder.size()) {
				int diff =  entries.get(i).target - matchOrder.size() + 1;
				for (int j = 0; j < diff; j++) {
					if (matchOrder.size() == entries.get(i).target) {
						matchOrder.add(new Integer(entries.get(i).index));
					} else {
						matchOrder.add(new Integer(-1));
					}
				}
				PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(EMPTY)+entries.get(i).target+
						   StringDecoder.decode(EMPTY)+entries.size());
			} else {
				if (entries.get(i).target >= 0) {
					matchOrder.set(entries.get(i).target, new Integer(entries.get(i).index));
						
				}
				
				if (tt >= 0) {
					if (matchOrder.get(tt).intValue() != index) {
						PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(EMPTY));
					}
				}
			}
		}
		
		return matchOrder;
		
	}
	
	/**
	 * Sort the signatures and return sorted signatures as a LIST.
	 * 
	 * @param sigs
	 * @return
	 */
	public List<BlockSignature> sortSignatures(BlockSignature[] sigs) {
		
		List<BlockSignature> l = toList(sigs);
		
		Comparator<BlockSignature> c1 = signatureOrder();
		
		Collections.sort(l,c1);
		
		return l;
	}
	
	/**
	 * Find the blocks that match by sliding the window through the file.
	 * 
	 * @param file
	 * @param sigs
	 * @param blockSize
	 * @param listener
	 * @param maxParts
	 * @param breakOnMax
	 * @param checkResources
	 * @return
	 * @throws IOException
	 */
	public int findMatches(File file, Map<Integer, List<Match>> sigs, int blockSize, PartListener listener, int maxParts, boolean breakOnMax, boolean checkResources) throws IOException {
		
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream in = new BufferedInputStream(fis);
		RollingHash h = null;
		
	    
		int    max               = 0;
		long nextProgressTime = 0L;
		
		if (progress != null) {
			progress.setStartTime(System.currentTimeMillis());
			progress.setFile(file);
			progress.setBlockSize(blockSize);
			progress.setMaxParts(maxParts);
		}
		
		/** Be sure that there are bytes to read */
		
		byte b [] = new byte[blockSize];
		int  count = 0;
		
		/** First block */
		for (int i = 0; i < blockSize; i++) {
			int c = -1;
  			if ((c = in.read()) == -1) {
  				in.close();
  				fis.close();
				return 0;
			}
			b[count++] = (byte)c;
		}
		 
		long pos        = blockSize;
		long fileLength = file.length();
		
		int totalBlocks = (int) (fileLength / blockSize);
		int nextLevel   = 0;
		
			try {
			h = new RollingHash(blockSize, b);
		} catch (ServiceException e) {
			PerfLog.log2(1, this, e.getMessage(), e);
			in.close();
			return max;
		}
		
		Checksum check = new Checksum(); // Checksum for the block itself (different from checksum for hashed value).
		check.update(b, 0, b.length);
		
		long opointer = blockSize - 1;
		long matchPos = 0;

		rejectUnmatched = false;
		/** Read the old file */
		while (true) {
			int c = -1;
			
			if (h.count() == blockSize) {
				if (listener != null) {
					int pos1 = (int) (pos / blockSize);
					int percentPart = 0;
					if ((percentPart = pos1 * 100 / totalBlocks) != nextLevel) {
						nextLevel = percentPart;
						listener.onPartProgress(totalBlocks, pos1, max);
					}
				}
				
				/** Control how big we're getting, the idea is to get it out of memory */
				if (breakOnMax && max >= maxParts-1) {
					PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(EMPTY)+max+
							   StringDecoder.decode(EMPTY)+maxParts);
					break;
				}
			
				
				if (tryMatchBlock(blockSize, blockSize, sigs, h, check, opointer, matchPos)) {
					max++;
					if (progress != null) {
						progress.setBytes(0);
						progress.setCount(max);
					}
					matchPos = 0;
				} else {
					if (h.count() >= blockSize) {
						matchPos++;
					}
				}	
			}
			
			if ((c = in.read()) == -1) {
				
				/** No more bytes in the file */
				if (h.count() == 0) {
					break;
				}
				
				check.update(h.window(), 0, h.window().length);				
				 
				if (tryMatchBlock(h.count(), blockSize, sigs, h, check, opointer, matchPos)) {
					max++;
				}
				
				break;
			}
			
			byte bb = (byte) c;
			opointer++;
			
			pos++;
			
			h.push(bb);
			check.update(bb);
			
			if (progress != null) 
				if (nextProgressTime < System.currentTimeMillis() - 5000) {
						nextProgressTime = System.currentTimeMillis();
						progress.setBytes(matchPos);
						progress.setPosition(pos);
				}
		
			/** Control how big we're getting, the idea is to get it out of memory */
			
			if (checkResources) { // don't waste the processor
				if ((pos % (1024*1024)) == 0) {  // every 1 megabyte
					if (!fitsInMemory(maxParts, max, blockSize, matchPos, file)) {
						break;
					}
				}
			}
		}
		
		in.close();
		
		if (progress != null)
			progress.finish();
		
		return max;
	}
	
	/**
	 * Count the number of candidate blocks that match the sum.
	 *  
	 * @param sum
	 * @param blocks
	 * @return
	 */
	
	public int countCandidates(int sum, Map<Integer, List<Match>> blocks) {
		List<Match> matches = null;
		
		matches = blocks.get(new Integer(sum));
		if (matches == null) {
			return 0;
		}
		
		return matches.size();
	}

	/**
	 * Return the comparator to sort by signature order
	 * 
	 * @return
	 */
	public Comparator<BlockSignature> signatureOrder() {
		Comparator<BlockSignature> c1 = new Comparator<BlockSignature>() {
			public int compare(BlockSignature a, BlockSignature b){
				if (a.sortKey() == b.sortKey()) {
					return 0;
				} else if (a.sortKey() > b.sortKey()) {
					return 1;
				}
				return -1;
			}
		};
		
		return c1;
	}
	
	/**
	 * The number of blocks
	 * 
	 * @param fileLength
	 * @param blockSize
	 * @return
	 */
	public int blockCount(long fileLength, int blockSize) {
		if (fileLength % blockSize == 0) {
			return (int)(fileLength/blockSize);
		}
		return (int) (fileLength / blockSize) + 1;
	}

	/**
	 * Try to match a block.
	 * 
	 * @param blockCount
	 * @param blockSize
	 * @param signatures
	 * @param block
	 * @param check
	 * @param opointer
	 * @param match
	 */
	
	private boolean tryMatchBlock(int blockCount, int blockSize, Map<Integer, List<Match>> signatures, RollingHash block, Checksum check, long opointer, long match) {
		
		int sumVal;
		
		if ((sumVal = check.value()) == 0) {
			if (rejectUnmatched == true) {
				return false;
			}
		}
		
		// First check with the sum
		List<Match> matchList=null;;
		
		if ((matchList = signatures.get(new Integer(sumVal))) != null) {
			boolean sigUpdated = hasUnassigned(matchList);

			if (sumVal == 0 && sigUpdated == false) {
				rejectUnmatched = true;
				
				
				
				PerfLog.log3(PerfLog.INFO, EMPTY, StringDecoder.decode(EMPTY) + matchList.size());
			}
			
			if (sigUpdated) {
			
				byte [] digest = DigestUtil.hash(block.window());
				
				for (int i = 0; i < matchList.size(); i++) {
					// If ALREADY REVERSED, then no need to test
					if (matchList.get(i).reversed == true) {
						continue;
					}
					
					if ( (matchList.get(i).copyLength == 0) && (arraysEqual(digest, matchList.get(i).digest) == true)) {
						matchList.get(i).copyLength = match;
						
						if (match > 0) {
							matchList.get(i).reversed = false;
						} else {
							matchList.get(i).reversed = true;
						}					
						
						int index = matchList.get(i).index;
						
						int last=-1;
						long opos2=-1;
						
						if (blockCount != blockSize) { 
							last = (int) ((opointer+1) / blockSize);
						} else {
							last = (int) ((opointer+1) / blockCount) -1;
						}
						
						matchList.get(i).target = last;
						
						opos2 = opointer  - blockCount + 1;
						if (opos2 < 0) {
							opos2 = 0;
						}
						matchList.get(i).fileOffset = opos2;
						matchList.get(i).blockSize = blockCount;
						
						if (PerfLog.isEnabled(EMPTY)) {
							PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(EMPTY)+ index + StringDecoder.decode(EMPTY) + last+ 
								   StringDecoder.decode(EMPTY) + opos2 + StringDecoder.decode(EMPTY) + blockCount);
						}
						
						block.reset();
						return true;
					}
				}	
			}									
		}
		
		return false;
	}

	public void writeIndex(Map<Integer, List<Match>> matchmap, File out) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(out);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		// Write the old and recommended location
		List<Match> map = selectBlocks(matchmap, MODE_ALL);
		
		byte [] eol = "\r\n".getBytes();
		
		for (int i = 0; i < map.size(); i++) {
			String s = StringDecoder.decode(EMPTY) + map.get(i).index + StringDecoder.decode(EMPTY) + map.get(i).target + StringDecoder.decode(EMPTY) + map.get(i).copyLength +
				   StringDecoder.decode(EMPTY) + map.get(i).fileOffset + (map.get(i).reversed ? EMPTY : StringDecoder.decode(EMPTY));
			
			bos.write(s.getBytes());
			bos.write(eol);
		}
		
		bos.close();
	}

	private void copyBlock(int blockSize, RandomAccessFile base, OutputStream out, int i) throws IOException {
		long p1 = 0; 
		if ((p1 = (long)i * blockSize) < 0) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(EMPTY) + i + StringDecoder.decode(EMPTY) + blockSize);							
			// BAD! How did we get here?
			return;
		}
		
		base.seek(p1);
		copyBytes(base, out, blockSize);
	}

	/**
	 * Create a new entry for the match index.
	 * 
	 * @param sigs
	 * @param i
	 * @return
	 */
	private Match newBlockEntry(BlockSignature[] sigs, int i) {
		Match be;
		be = new Match();
		be.index = i;
		be.digest = sigs[i].digest;
		return be;
	}
	
	/**
	 * Describe a delta file.
	 * 
	 * @param deltaF
	 * @param displayIsInGui
	 * @return
	 */
	public String describeDelta(File deltaF, boolean displayIsInGui) {
		
		StringBuffer sb = new StringBuffer();
		String nl = "\r\n";
		
		try {
			
			FileInputStream fis = new FileInputStream(deltaF);
			BufferedInputStream in = new BufferedInputStream(fis);
			long     patchDate = readLong(in);
			
			boolean test = true;
			
			if (displayIsInGui) {
				sb.append(StringDecoder.decode(EMPTY) + patchDate).append(nl);
			} else {
				System.out.println(StringDecoder.decode(EMPTY) + patchDate);
			}
			
			while (test) {
				
				int a = 0;
				int b = 0;
				int c = 0;
				long size=0;
				long bytesFromInput=0;
				
				// New BLock
				if ((a = readInt(in)) == -2000) {
					break;
				}
				
				// Old Block
				b = readInt(in);
				if (a == -2000) {
					break;
				}

				// Type
				c = readInt(in);
				if (a == -2000) {
					break;
				}
				
				// Size of stuff
				size = readLong(in);
								
				bytesFromInput = 0;
				
				if (c == TYPE_SKIP) {
				} else if (c == 2 || c == TYPE_ADD || c==TYPE_COPY) {
					long zz = 0;
					
					while (zz < size) {
						int x = in.read();
						if (x == -1) {
							if (size == Long.MAX_VALUE) break;
							throw new CodedException(StringDecoder.decode(EMPTY));
						}
						bytesFromInput++;
						zz++;
					}
				}
				
				
				String line;
				line = StringDecoder.decode(EMPTY) + a +         StringDecoder.decode(EMPTY) + b + 
						StringDecoder.decode(EMPTY) + c         + StringDecoder.decode(EMPTY) + size +
								EMPTY + bytesFromInput;


				
				if (displayIsInGui) {
					sb.append(line).append(nl);
				} else {
					System.out.println(line);
				}
				
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return sb.toString();
	}

	/**
	 * Select blocks based on mode
	 * 
	 * @param map
	 * @param mode
	 * @return
	 */
	public List<Match> selectBlocks(Map<Integer, List<Match>> map, byte mode) {
		
		List<Match> blocks = null;
		blocks = new ArrayList<Match>(100);
		
		Iterator<List<Match>> it = map.values().iterator();
		
		while (it.hasNext()) {
			List<Match> array = it.next();
			for (int i = 0; i < array.size(); i++) {
				if ((mode == MODE_ALL) || ((mode == MODE_UNMATCHED) && (array.get(i).reversed == true))) {
					blocks.add(array.get(i));
				} else if (mode == MODE_MATCHED) {
					if (array.get(i).reversed == false) {
						blocks.add(array.get(i));
					}
				}
			}
		}
			
		Collections.sort(blocks);
		
		return blocks;
	}
	
	
	public void createPatch(BlockSignature[] original, int blockSize, File delta, File current, File out) throws IOException {
		
		FileInputStream fisNEW = new FileInputStream(delta);
		BufferedInputStream bisNEW = new BufferedInputStream(fisNEW);
		RandomAccessFile bff = new RandomAccessFile(current, EMPTY);
		long patchDate = 0;
		
		FileOutputStream fisOut = new FileOutputStream(out);
		BufferedOutputStream bisOut = new BufferedOutputStream(fisOut);
		
		try
		{
			patchDate  = readLong(bisNEW);
			applyPatch(original, blockSize, bisNEW, bff, bisOut, null);
		} catch (CodedException a) {
			PerfLog.log2(PerfLog.ERROR, this, a.getMessage(), a);
		}
		
		bisNEW.close();
		bisOut.close();
		fisOut.close();
		fisNEW.close();
		bff.close();
		
		out.setLastModified(patchDate);
	}

	/**
	 * Check if there are any unassigned
	 * 
	 * @param matchList
	 * @return
	 */
	private boolean hasUnassigned(List<Match> matchList) {
		for (int k = 0; k < matchList.size(); k++) {
			if (matchList.get(k).blockSize == 0) {	
				return true;
			}
		}
		return false;
	}

	/**
	 * Refresh all the blocks 
	 * 
	 * @param map
	 */
	public void refreshAll(Map<Integer, List<Match>> map) {
		Iterator<List<Match>> it = null;
		
		it = map.values().iterator();
		
		while (it.hasNext()) {
			List<Match> array = it.next();
			for (int i = 0; i < array.size(); i++) {
				array.get(i).reset();
			}
		}
	}

	/**
	 * Write the delta file
	 * 
	 * @param changedFile
	 * @param delta
	 * @param blocks
	 * @param blockEntry
	 * @param blockSize
	 * @param protocol
	 * @throws IOException
	 */
	
	public void writeDelta(File changedFile, File delta, Map<Integer, List<Match>> blocks, List<Match> blockEntry, int blockSize, OutputStream protocol) throws IOException  {
		
		FileOutputStream fos; 
		fos = new FileOutputStream(delta, false);
		
		RandomAccessFile bff = new RandomAccessFile(changedFile, EMPTY);
		
		
		BufferedOutputStream bos = new BufferedOutputStream(fos);			
		writeDeltaOps(changedFile.lastModified(), bff, bos, blocks, blockEntry, blockSize, changedFile.length(), protocol);
		bff.close();
		bos.close();
		fos.close();
	}
	
	/**
	 * Computes signatures in a separate array.
	 * 
	 * @param targetFile
	 * @param blockSize
	 * @return
	 * @throws IOException
	 */
	public BlockSignature[] computeSignatures(File targetFile, int blockSize) throws IOException {
		
		int blocks = 0;
		
		blocks = blockCount(targetFile.length(), blockSize);

		ByteArrayOutputStream tempStream = null;;
		tempStream = new ByteArrayOutputStream(blocks * 20);
		
		return writeSignatures(tempStream, targetFile, blockSize);
	}
	
	public void setProgress(ProgressTracker p1) {
		progress = p1;
	}
	
	
	
	/**
	 * Write signatures into an output stream and return array of signatures.
	 * 
	 * @param os
	 * @param file
	 * @param blockSize
	 * @throws IOException
	 */
	
	public BlockSignature[] writeSignatures(OutputStream os, File file, int blockSize  ) throws IOException {
		int     blocks; 
		int     i=0;
		
		os.write(ByteArrays.intToBytes(blocks = blockCount(file.length(), blockSize)));

		BlockSignature[] sigs=null;
		
		sigs = new BlockSignature[blocks];
		for (i = 0; i < blocks; i++ ) {
			sigs[i] = new BlockSignature();
		}
		
		long start = System.currentTimeMillis();
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		byte b [] = new byte[blockSize];
		int n=0;
		int j=0;
		Checksum check = new Checksum();
		
		MessageDigest md=null;
		try {
			md = java.security.MessageDigest.getInstance(StringDecoder.decode(EMPTY));
		} catch (NoSuchAlgorithmException e) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(EMPTY));
		}
		
		try {
			while ((n = is.read(b)) != -1) {
				if (n < blockSize) {
					byte b1 [] = new byte[n];
					System.arraycopy(b, 0, b1, 0, n);
					b = b1;
				}
				check.reset();
				check.update(b, 0, n);
				int sum=0;
				
				os.write(ByteArrays.intToBytes(sum = check.value()));
				sigs[j].checksum = sum;
				
				md.reset();
				md.update(b);
				byte [] digest;
				
				os.write(digest = md.digest());
				System.arraycopy(digest, 0, sigs[j].digest, 0, 16);
				
				j++;
				i++;
				if (n < blockSize) {
					break;
				}	
			}
		} catch (IOException e) {
			throw e;
		} finally {
			is.close();
		}
		
		if (PerfLog.isEnabled(EMPTY)) {
			long t1 = System.currentTimeMillis();
			PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(EMPTY) + file + StringDecoder.decode(EMPTY) + (t1 - start));
		}
		
		return sigs;
	}
	
	/**
	 * Construct the signatures. Returns null in case of an error.
	 * 
	 * @param is
	 * @return
	 */
	
	public BlockSignature[] readSignatures(InputStream is) {
		int     blocks=0; 
		int     i=0;
		
		try {
			blocks = readInt(is);
			if (blocks < 0) {
				throw new CodedException(StringDecoder.decode(EMPTY));
			}
			List<BlockSignature> sigs = new ArrayList<BlockSignature>(Math.min(blocks, 1024));
			
			byte b [] = new byte[16];
			int j=0;
			int c=-1;
			int k=0;
			
			/** Read, no buffering */
			for (i = 0; i < blocks; i++ ) {
				BlockSignature sig = new BlockSignature();
				sig.checksum = readInt(is);
				
				for (k = 0; k < 16; k++) {
					if ((c = is.read()) == -1){
						throw new CodedException(StringDecoder.decode(EMPTY));
					}
					b[j++]   = (byte) c;
				}
				j = 0;
				
				sig.setDigest(b);
				sigs.add(sig);
			}
			
			return sigs.toArray(new BlockSignature[sigs.size()]);
			
		} catch (CodedException a) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode(EMPTY) + i + StringDecoder.decode(EMPTY) + blocks + StringDecoder.decode(EMPTY) + a.getMessage(), a);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode(EMPTY) + i + StringDecoder.decode(EMPTY) + blocks + StringDecoder.decode(EMPTY) + e.getMessage(), e);
		}
			
		return null;
	}

	/**
	 * Check if two arrays are equal.
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	private boolean arraysEqual(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return false;
		}
		
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Write one region record (header and raw data) to the delta file.
	 * 
	 * @param oldF
	 * @param newF
	 * @param old
	 * @param newB
	 * @param type
	 * @param size
	 * @param protocol
	 * @param gg
	 * @return header length plus the requested size
	 * @throws IOException
	 */
	
	private long writeRegion(RandomAccessFile oldF, OutputStream newF, int old, int newB, int type, long size, OutputStream protocol, int gg) throws IOException {
		
		long count = 0;
		
		// For the new block number or index
		newF.write(ByteArrays.intToBytes(old));
		count+=4;

		// Old block
		newF.write(ByteArrays.intToBytes(newB));
		count+=4;
		
		// Type
		newF.write(ByteArrays.intToBytes(type));
		count+=4;
		
		// Size
		newF.write(ByteArrays.longToBytes(size));
		count+=8;

		if (protocol != null) {
			protocol.write(StringDecoder.decode(EMPTY).concat(String.valueOf(gg+1)).concat(StringDecoder.decode(EMPTY)).concat(String.valueOf(old+1)).concat(StringDecoder.decode(EMPTY)).concat(String.valueOf(newB+1)).concat(StringDecoder.decode(EMPTY)).concat(opName(type)).concat(StringDecoder.decode(EMPTY)).concat(String.valueOf(size)).concat("\r\n").getBytes());
		}
		
		long hhh = 0;
		
		// Binary (raw) data
		int cc = 4096;
		byte [] b = new byte[cc];
		int p = 0;
		
		while (true) {
			int qq = 0;
			if ((hhh + cc) < size) qq = cc;
			else qq = (int) (size - hhh);
			
			if (qq == 0) {
				break;
			}
			
			if (qq < 0) {
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(EMPTY) + hhh + StringDecoder.decode(EMPTY) + qq);							
			}

			if ((p = oldF.read(b, 0, qq)) == -1) break;
			
			newF.write(b, 0, p);
			hhh += p;
		}
		
		if (hhh != size) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(EMPTY) + size + StringDecoder.decode(EMPTY) + hhh);							
		}
		count+=size;

		b = null;
		
		return count;
	}

	/**
	 * Check if the size of our container will fit in memory or not
	 * 
	 * @param maxParts
	 * @param max
	 * @param blockSize
	 * @param currentBlockLength
	 * @param file2
	 * @return
	 */
	
	private boolean fitsInMemory(int maxParts, int max, int blockSize, long currentBlockLength, File file2) {
		
		if (maxParts == 0) {
			return false;
		}
		
		if (file2.length() < 100 * 1024 * 1024) {
			return true; // 100 megs is okay
		}
		
		if (System.getProperty(StringDecoder.decode(EMPTY), StringDecoder.decode(EMPTY)).equals(EMPTY)) {
			return true;
		}
		
		int delta_percentStaySame = max * 100 / maxParts;
		long delta_percentOldThresshold = currentBlockLength * 100 / file2.length();   
		
		if (PerfLog.isDebugEnabled2(this)) {
			PerfLog.log3(PerfLog.DEBUG, EMPTY, StringDecoder.decode(EMPTY) + maxParts + StringDecoder.decode(EMPTY) + max
					   + StringDecoder.decode(EMPTY) + blockSize + StringDecoder.decode(EMPTY) + currentBlockLength
					   + StringDecoder.decode(EMPTY) + delta_percentStaySame + StringDecoder.decode(EMPTY) + delta_percentOldThresshold);
		}
		
		int deltaThresshold    = Integer.parseInt(System.getProperty(StringDecoder.decode(EMPTY), StringDecoder.decode(EMPTY)));
		int staysameThresshold = Integer.parseInt(System.getProperty(StringDecoder.decode(EMPTY), StringDecoder.decode(EMPTY)));
		
		if ((delta_percentOldThresshold <= staysameThresshold) && (currentBlockLength <= 1024L * 1024 * deltaThresshold)) {
			if (delta_percentStaySame > 95 && (currentBlockLength > 1024L * 1024 * deltaThresshold)) {
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(EMPTY)+file2.getName());
				return false;
			} else {						
				return true;
			}
		}
		
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(EMPTY)+staysameThresshold+StringDecoder.decode(EMPTY)+deltaThresshold+
				     StringDecoder.decode(EMPTY)+StringDecoder.decode(EMPTY)+file2.getName()+StringDecoder.decode(EMPTY)+delta_percentOldThresshold+StringDecoder.decode(EMPTY)+currentBlockLength);
		return false;
		
	}
	
	
	
	/**
	 * Read an int, or -2000 at the end of the stream.
	 * 
	 * @param in
	 * @return
	 */
	public int readInt(InputStream in)  throws CodedException, IOException {
		
		byte b[] = new byte [4];
		int i=0;
		int c=-1;
		
		while (i < 4) {
			if ((c = in.read()) ==-1) {
				return -2000;
			}
			b[i++]  = (byte) c;	
		}
				
		return ByteArrays.bytesToInt(b);
		
	}
	
	public boolean isExactFit(long leftOver, int blockSize, int j, long to) {
		
		if ((long)blockSize * j - leftOver == 0) {
			return true;
		}
		
		return false;
	}
	
	public long writeDeltaOps(long changeTime, RandomAccessFile bff, OutputStream delta, Map<Integer, List<Match>> blocks, List<Match> blockEntry, int blockSize, long deltaFileLen, OutputStream protocol) throws IOException {
		
		long   p0        = 0;
		long   length    = 0;
		
		/** First set the date of the original file */
		delta.write(ByteArrays.longToBytes(changeTime));
		
		// For the new block number or index
		List<Integer> matchOrder = buildMatchTable(blockEntry);

		// Now match order has the order in which the original 
		// NEW blocks MUST be copied from the different blocks
		int j = 0;
		for (int i = 0; i < matchOrder.size(); i++) {
			j = matchOrder.get(i);
			if (j >= 0) {
				
				if (blockEntry.get(j).isCopy()) {
					length = blockEntry.get(j).copyLength;
					p0 +=writeRegion(bff, delta, blockEntry.get(j).index, blockEntry.get(j).index, 2, length, protocol, i);
				} else if (blockEntry.get(j).reversed) {
					if (blockEntry.get(j).target >= 0) {
						length = blockEntry.get(j).copyLength;
						p0 +=writeRegion(bff, delta, blockEntry.get(j).index, j, 2, length, protocol, i);
					} else {
						PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(EMPTY));
					}
				} else {
					bff.seek(blockEntry.get(j).fileOffset - blockEntry.get(j).copyLength);
					length = blockEntry.get(j).copyLength;
					p0 +=writeRegion(bff, delta, blockEntry.get(j).index, j, 2, length, protocol, i);
				}
			}
		}
		
		long p1 = 0;
		
		/** There could be more data in the new file, we need to consider that */
		
		if ((p1 = findLastOffset(matchOrder, blockEntry)) == -1) {
			p1 = 0;
		}
		
		if (p1 < deltaFileLen) {
			
			/** There is data in the change file, but it was not captured */
			length = 0;
			length = deltaFileLen - p1;
			
			bff.seek(p1);
			p0 +=writeRegion(bff, delta, blockEntry.size(), -1, 3, length, protocol, matchOrder.size());
		}
		
		return p0;
	}

	/**
	 * Copy an exact number of bytes (length) from in to out or exit
	 * become of an EOF when reading from in, does not thrown an exception
	 * if the EOF occurs at the end of the stream and the stream is what is
	 * expected.
	 * 
	 * @param in
	 * @param out
	 * @param number
	 * @throws IOException
	 * @throws CodedException
	 */
	private void copyExact(InputStream in, OutputStream out, long number) throws IOException, CodedException {
		long count=0;
		int x;
		
		while (count < number) {
			x = in.read();

			if (x == -1) {
				if (number == Long.MAX_VALUE) break;
				throw new CodedException(StringDecoder.decode(EMPTY) + number + StringDecoder.decode(EMPTY) + count, 1000004);
			}
						
			out.write(x);
			count++;
		}
	}
	
	private String opName(int op) {
		if (op == TYPE_ADD) {
			return StringDecoder.decode(EMPTY);
		} else if (op == 2) { 
			return StringDecoder.decode(EMPTY);
		} else if (op == TYPE_COPY) {
			return StringDecoder.decode(EMPTY);
		} else if (op == TYPE_SKIP) {
			return StringDecoder.decode(EMPTY);
		} 
		return EMPTY;
	}
	
	/**
	 * Pick a buffer size
	 * 
	 * @param currentSize
	 * @param changeFileSize
	 * @return
	 */
	public int pickBufferSize(long currentSize, long changeFileSize) {
		
		long size = currentSize > changeFileSize ? currentSize : changeFileSize;
		int maxParts = Integer.parseInt(System.getProperty(StringDecoder.decode(EMPTY), StringDecoder.decode(EMPTY)));
		
		/** Small files use a fixed block size */
		if (size < maxParts * 1000) {
			return 1000;
		} 
		
		return (int) (size / (long)maxParts);
	}
	
	/**
	 * Read a long
	 *  
	 * @param in
	 * @return
	 * @throws CodedException
	 * @throws IOException
	 */

	public long readLong(InputStream in) throws CodedException, IOException {
		
		byte b[] = new byte [8];
		int i=0;
		int c=-1;
		
		while (i < 8) {
			if ((c = in.read()) ==-1) {
				throw new CodedException(StringDecoder.decode(EMPTY));
			}
			b[i++] = (byte) c;
		}
				
		return ByteArrays.bytesToLong(b);
	}

	
	/**
	 * Return the file offset of the last thing
	 * @param matchOrder
	 * @param blockEntry
	 * @return
	 */
	private long findLastOffset(List<Integer> matchOrder, List<Match> blockEntry) {
		
		long p1=-1;
		
		for (int i = matchOrder.size()-1; i >= 0; i--) {
			
			if (matchOrder.get(i).intValue() >= 0) {
				int j = matchOrder.get(i).intValue();
				
				if (j < blockEntry.size()) {
					/** Last block where matchOrder order is the greatest */
					if ((p1 = blockEntry.get(j).fileOffset) >= 0) {
						return p1 + blockEntry.get(j).blockSize;						
					}
				} else {
					PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(EMPTY));							
				}
			}
		}
		
		return -1;
	}

	

	
	/**
	 * Copy bytes into the output stream.
	 * 
	 * @param raf
	 * @param oos
	 * @param p1
	 * @return
	 * @throws IOException
	 */
	private long copyBytes(RandomAccessFile raf, OutputStream oos, long p1) throws IOException {
		long p0 = 0;
		long hhh = 0;
		
		int cc = 4096;
		byte [] b = new byte[cc];
		int p = 0;
		int qq = 0;
		
		if (p1 == -1) {
			while ((p = raf.read(b)) != -1) {
				oos.write(b, 0, p);
				p0 += p;
			}
			
			/** That's it */
			return p0;
		}
		
		
		while (true) {
			if ((hhh + cc) < p1) qq = cc;
			else qq = (int) (p1 - p0);
			
			if (qq == 0) {
				break;
			}
			
			if (qq < 0) {
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(EMPTY) + p0 + StringDecoder.decode(EMPTY) + qq);							
			}

			if ((p = raf.read(b, 0, qq)) == -1) break;
			
			oos.write(b, 0, p);
			hhh += p;
			p0 += p;
		}
		
		return p0;
	}

}
