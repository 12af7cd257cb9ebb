/*
 * Serves both ends of a chunked file transfer over UDP: handlePacket passes each datagram to
 * processPacket, which parses it into a Packet and dispatches on its numeric type, and any byte
 * array returned is sent back to the datagram's source. On the receiving side, entries found with
 * FileCache.getFirstEntry get a slot array from initSession (type 3), fill it through storeChunk
 * (type 2), report gaps through buildMissingList (type 4), then are joined and checked by
 * verifyHash (type 5) and closed by finishSession (type 6). On the sending side, entries found
 * with getSecondEntry answer handleChunkRequest (type 7), stream every chunk from their buffer in
 * sendAllChunks (type 8) and resend listed ones in sendMissingChunks (type 9). Chunk positions
 * travel as a signed short equal to position minus 0x8000, with the value that would be 0 replaced
 * by Short.MAX_VALUE. The chunkSize field set by a type 1 probe and the flags value set by type 8
 * are shared state that later requests read.
 */
package com.velronia.cache;

import com.velronia.errors.ServiceException;
import com.velronia.cache3.ConnectionFactory;
import com.velronia.util.ByteArrays;
import com.velronia.util.DigestUtil;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles UDP packets that transfer a cached file in chunks.
 */
public class UdpFileSender implements PacketHandler {

	/**
	 * Gates the per-chunk console trace in storeChunk; flipped by toggleDebug.
	 */
	boolean debugEnabled = false;
	private  static final String emptyString = "";
	/**
	 * Body of the reply returned for the acknowledgement types 3, 5, 6, 10, 11 and 12.
	 */
	static final String emptyValue = "";
	/**
	 * Datagram size from the last type 1 probe, capped at 65488; one field shared by every client
	 * of this handler, read by buildMissingList to size its window.
	 */
	int chunkSize;
	/**
	 * Key passed to StringDecoder.decode for log text and used as the logger name for the debug
	 * checks.
	 */
	static final String emptyMarker = "";
	
	/**
	 * Answers a type 7 request for a sending-side entry: the 12-byte payload holds an 8-byte start
	 * value and a 4-byte size, a wrong length is only warned about, and the reply is derived from
	 * the bytes readUpTo returns for start. Returns null, so nothing is sent, when the entry is
	 * unknown or the read fails.
	 */
	private byte[] handleChunkRequest(final Packet request) {
	
		final CachedFile cachedFile = FileCache.getInstance().getSecondEntry(request.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(request.secondValue).toString());
			return null;
		}
		final byte[] payload = request.payload;
		if (payload.length != 12) {
			PerfLog.log3(PerfLog.WARN, this,StringDecoder.decode(emptyMarker));
		}
		
		long start = ByteArrays.readLong(Arrays.copyOfRange(payload, 0, 8));
		int size = ByteArrays.readInt(Arrays.copyOfRange(payload, 8, 12));
		System.out.println(new StringBuilder(StringDecoder.decode(emptyMarker)).append(start).append(StringDecoder.decode(emptyMarker)).append(size).toString());

		try {
			final byte[] bytes = cachedFile.readUpTo(start);
			final byte[] hash = DigestUtil.hash(bytes);
			// Pages are size-2 bytes because every chunk datagram starts with a 2-byte key; a
			// requested size of 1002 means pages of 1000 data bytes, the same split sendAllChunks
			// uses when its type 8 request carries the same size.
			final byte[] size2 = ByteArrays.toBytes((int) new Pagination(size-2, bytes.length).pageCount);
			// Reply layout: 4 bytes of page count, then the hash bytes.
			return FileUtils2.concat(size2, hash);
		} catch (IOException e1) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode(emptyMarker)).append(e1.getMessage()).toString());
		}
		return null;
	}

	/**
	 * Handles type 12: if the sending-side entry exists, calls FileCache.touchSecond on its key;
	 * an unknown key is only logged.
	 */
	private void discardSession(final Packet packet) {
		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getSecondEntry(packet.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.secondValue).toString());
			return;
		}
		FileCache.getInstance().touchSecond(packet.secondValue);
		return;
	}

	/**
	 * Builds the type 4 reply: one 2-byte encoded index for each null slot in the receiving-side
	 * entry, in position order, stopping once chunkSize/2 entries are written so the list fits in
	 * chunkSize bytes. An unknown key yields an empty array.
	 */
	protected byte[] buildMissingList(final short firstValue) {

		final CachedFile cachedFile = FileCache.getInstance().getFirstEntry(firstValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).toString());
			return new ByteArrayOutputStream().toByteArray();
		}
		
		// Each entry takes 2 bytes, so chunkSize 65488 allows 32744 entries, exactly 65488 bytes.
		// If no type 1 probe has set chunkSize it is 0, and the loop stops after the first slot
		// with at most one entry.
		final int WINDOW_SIZE = chunkSize / 2;

		// Starts at the encoding of position 0 and rises with the slot; since initSession allows
		// at most 0x10000 slots, the short runs from -32768 to 32767 without repeating. For
		// example, position 5 is sent as -32763.
		short index = -0X8000;
		int count = 0;
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (byte[] chunk : cachedFile.chunks) {
			if (chunk == null) {
				try {
					/*
					 * An index of 0 is never sent; Short.MAX_VALUE stands for it.
					 */
					if (index == 0) {
						outputStream.write(ByteArrays.toBytes(Short.MAX_VALUE));
					} else {
						outputStream.write(ByteArrays.toBytes(index));
					}
					// Counted only after a successful write, so a failed write does not use up the
					// window.
					++count;
				} catch (IOException e) {
					PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(e.getMessage()).toString());
				}
			}

			if (count >= WINDOW_SIZE) {
				break;
			}
			index += 1;
		}
		if (PerfLog.isDebugEnabled2(emptyMarker)) {
			PerfLog.log3(PerfLog.DEBUG, emptyMarker, new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).append(StringDecoder.decode(emptyMarker)).append(count).toString());
		}
		
		return outputStream.toByteArray();
	}

	/**
	 * Runs processPacket and, when it returns bytes, sends them in a new datagram back to the
	 * sender's address and port; a null result means no reply, which is how chunk uploads and the
	 * streaming types 8 and 9 behave.
	 */
	@Override
	public void handlePacket(DatagramSocket dsock, DatagramPacket packetWrapper) throws IOException {
		byte[] response = processPacket(dsock, packetWrapper);
		if (response == null) {
			return;
		}
		packetWrapper = new DatagramPacket(response, response.length, packetWrapper.getAddress(), packetWrapper.getPort());
		
		dsock.send(packetWrapper);
	}

	/**
	 * Handles type 2: stores the payload in the receiving-side entry keyed by secondValue, at the
	 * slot given by firstValue plus 0x8000, so -32768 lands in slot 0 and 32767 in slot 65535. A
	 * filled slot is overwritten, and packets for an entry without a slot array or with an
	 * out-of-range slot are dropped after a warning.
	 */
	private void storeChunk(DatagramPacket packetWrapper, final Packet packet) {
		
		final CachedFile cachedFile = FileCache.getInstance().getFirstEntry(packet.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.secondValue).toString());
			return;
		}
		
		int index = packet.firstValue + 0X8000;
		if (cachedFile.chunks == null || index < 0 || index >= cachedFile.chunks.length) {
			PerfLog.log3(PerfLog.WARN, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(index).toString());
			return;
		}
		// Keeps the payload array itself; a null slot is what marks a chunk as missing for
		// buildMissingList, describeMissing and listMissingIndices.
		cachedFile.chunks[index] = packet.payload;
		if (debugEnabled) {
			System.out.println(new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.payload.length).append(StringDecoder.decode(emptyMarker)).append(packetWrapper.getLength()).append(StringDecoder.decode(emptyMarker)).append(packetWrapper.getOffset()).append(StringDecoder.decode(emptyMarker)).append(index).toString());
		}
	}

	/**
	 * Returns, as text, the count of null slots over the whole slot array; the counter is named
	 * index but counts missing chunks. Unknown keys and entries without a slot array return other
	 * text instead.
	 */
	public String describeMissing(final short firstValue) {
		
		final CachedFile cachedFile = FileCache.getInstance().getFirstEntry(firstValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).toString());
			return new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).append(StringDecoder.decode(emptyMarker)).toString();
		}
		
		int index = 0;
		if (cachedFile.chunks == null) {
			return StringDecoder.decode(emptyMarker);
		}
		for (byte[] chunk : cachedFile.chunks) {
			if (chunk == null) {
				++index;
			}
		}
		return new StringBuilder(StringDecoder.decode(emptyMarker)).append(index).toString();
	}

	@Override
	public ConnectionFactory createPacketBuffer() {
		return new HandlerFactory();
	}

	/*
	 * Retrieve the hash that is stored in the payload section of the cachedFile
	 */
	byte[] getHash(final short firstValue) {
		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getFirstEntry(firstValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).toString());
			return null;
		}
		// This is the 16-byte value initSession copied from bytes 12 to 28 of the type 3 payload.
		return cachedFile.payload;
	}

	/**
	 * Handles type 11: on the receiving side, calls FileCache.touch for a known entry; unknown
	 * keys are only logged.
	 */
	private void removeSession(final Packet packet) {
		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getFirstEntry(packet.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.secondValue).toString());
			return;
		}
		FileCache.getInstance().touch(packet.secondValue);
		return;
	}

	/**
	 * Returns the chunk at array position index decoded with the platform default charset, or
	 * other text when the entry, the slot array or the chunk is missing or index is past the end.
	 * Positions here are plain array positions, not the shifted short keys used on the wire.
	 */
	public String getChunkString(int index, final short firstValue) {
		final CachedFile cachedFile = FileCache.getInstance().getFirstEntry(firstValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).toString());
			return new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).append(StringDecoder.decode(emptyMarker)).toString();
		}

		if (cachedFile.chunks == null) {
			return StringDecoder.decode(emptyMarker);
		}

		if (cachedFile.chunks.length <= index) {
			return StringDecoder.decode(emptyMarker);
		}
		byte[] value = cachedFile.chunks[index];
		if (value == null) {
			return StringDecoder.decode(emptyMarker);
		} else {
			return new String(value);
		}
	}
	
	/**
	 * Process a packet from a particular client. Given the type of packet and
	 * other metadata, the work will be delegated to appropriate methods.
	 */
	byte[] processPacket(DatagramSocket sock, DatagramPacket packetWrapper) {

		// Stays null for type 2, unknown types and ServiceException, the cases that send no reply.
		byte[] response = null;
		try {
			final byte[] rawData = packetWrapper.getData();
			// Copies the received range out of the datagram buffer so Packet parses its own array.
			byte[] cleanData = Arrays.copyOfRange(rawData, packetWrapper.getOffset(), packetWrapper.getLength());

			final Packet packet2 = new Packet(cleanData);
			// Type 1 probes the usable datagram size: the probe's own length, capped at 65488,
			// becomes chunkSize and is echoed back as decimal text; for example, a 1400-byte probe
			// gets the reply 1400.
			if (packet2.type == 1) {
				if (cleanData.length >= 65488) {
					chunkSize = 65488;
				} else {
					chunkSize = cleanData.length;
				}
				String response2 = String.valueOf(chunkSize);
				
				if (PerfLog.isDebugEnabled2(emptyMarker)) {
					PerfLog.log3(PerfLog.DEBUG, emptyMarker, new StringBuilder(StringDecoder.decode(emptyMarker)).append(response2).append(StringDecoder.decode(emptyMarker)).append(packetWrapper.getAddress().getHostAddress()).toString());
				}
				return response2.getBytes(StandardCharsets.UTF_8);
				
			} else if (packet2.type == 3) {
				initSession(packet2);
				return emptyValue.getBytes(StandardCharsets.UTF_8);

			} else if (packet2.type == 7) {
				return handleChunkRequest(packet2);
			} else if (packet2.type == 4) {
				return buildMissingList(packet2.secondValue);
			} else if (packet2.type == 5) {
				// verifyHash's result (1 match, 2 missing entry or failed join, 3 mismatch) does
				// not change the reply; both branches send the same body.
				int response2 = verifyHash(packet2);
				if (response2 == 1) {
					return emptyValue.getBytes(StandardCharsets.UTF_8);
				} else {
					return emptyValue.getBytes(StandardCharsets.UTF_8);
				}
			} else if (packet2.type == 6) {

				int response2 = finishSession(packet2);
				if (response2 == 1) {
					return emptyValue.getBytes(StandardCharsets.UTF_8);
				} else {
					return emptyValue.getBytes(StandardCharsets.UTF_8);
				}

			} else if (packet2.type == 2) {
				storeChunk(packetWrapper, packet2);
				response = null;
			} else if (packet2.type == 8) {
				// Types 8 and 9 send their chunk datagrams from inside the call and return null,
				// so handlePacket adds no reply.
				return sendAllChunks(sock, packetWrapper, packet2);
			} else if (packet2.type == 9) {
				return sendMissingChunks(sock, packetWrapper, packet2);
				
			} else if (packet2.type == 10) {
				deleteSession(packet2);
				return emptyValue.getBytes(StandardCharsets.UTF_8);
			} else if (packet2.type == 11) {
				removeSession(packet2);
				return emptyValue.getBytes(StandardCharsets.UTF_8);
				
			} else if (packet2.type == 12) {
				discardSession(packet2);
				return emptyValue.getBytes(StandardCharsets.UTF_8);
				
			} else {
				response = null;
			}

		} catch (ServiceException e) {
			PerfLog.log3(PerfLog.INFO, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packetWrapper.getAddress()).toString());
			response = null;
		}
		return response;
	}

	/**
	 * Handles type 5: joins all received slots into one array, runs it through
	 * StreamCodec.transform and compares the result with the value stored by initSession using
	 * Arrays.hashCode of both. Returns 1 on a match after decoding the joined data and writing the
	 * file, 2 when the entry is unknown or the join throws, and 3 on a mismatch.
	 */
	protected int verifyHash(Packet packet) {
		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getFirstEntry(packet.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.secondValue).toString());
			return 2;
		}

		try {
			// Replaces the slot array with a one-element array holding the joined data, so after
			// this call the per-chunk layout is gone and saveFile reads element 0.
			cachedFile.chunks = new byte[][] { ArrayJoiner.join(cachedFile.chunks) };
		} catch (ServiceException e) {
			PerfLog.log3(PerfLog.WARN, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(e.getMessage()).toString());
			return 2;
		}
		
		byte[] hash = new StreamCodec().transform(cachedFile.chunks[0]);
		if (Arrays.hashCode(cachedFile.payload) == Arrays.hashCode(hash)) {
			PerfLog.log3(PerfLog.DEBUG, emptyMarker,StringDecoder.decode(emptyMarker));
			// Decoding happens before writeFile, so element 0 holds the decoded bytes when it
			// runs.
			cachedFile.chunks[0] = new StreamCodec().decode(cachedFile.chunks[0]);
			cachedFile.writeFile();
			return 1;
		} else {
			// On mismatch the single slot is cleared, so a later type 4 request reports one
			// missing entry, encoded as -32768.
			cachedFile.chunks[0] = null;
			PerfLog.log3(PerfLog.WARN, this,StringDecoder.decode(emptyMarker));
			return 3;
		}
	}

	/**
	 * This method only sends missing chunks.
	 */
	private byte[] sendMissingChunks(DatagramSocket dsock, DatagramPacket packetWrapper, final Packet packet2) {
		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getSecondEntry(packet2.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet2.secondValue).toString());
			return null;
		}

		// Each 2-byte entry of the request is a wire key as produced by buildMissingList; it is
		// turned back into an array position by adding 0x8000, e.g. -32763 becomes 5 and
		// Short.MAX_VALUE becomes 32768. Zero entries add nothing.
		final List<Integer> miss = new ArrayList<Integer>();
		final byte[] payload = packet2.payload;
		for (int i = 0; i < payload.length; i += 2) {
			byte[] order = Arrays.copyOfRange(payload, i, i + 2);
			short number = ByteArrays.readShort(order);
			if (number != 0) {
				// Short.MAX_VALUE stands for the chunk whose index would be 0
				if (number == Short.MAX_VALUE) {
					miss.add(0X8000);
				} else {
					miss.add(number + 0X8000);
				}
			} else if (number == Short.MAX_VALUE) {
				System.out.println(StringDecoder.decode(emptyMarker));
				miss.add(0);
			}
		}
		// Uses the datagram size that sendAllChunks stores in flags from a type 8 request, minus
		// the 2-byte key, so a type 9 request expects a type 8 for the same entry to come first.
		final int actualDataChunkSize = cachedFile.flags - 2;
		final byte[] payload2 = cachedFile.buffer;

		// first and last record the first and last positions in request order, for the summary
		// line printed after sending.
		int first = -1;
		int last = -1;
		
		int index = 0;
		for (int number : miss) {
			if (index == 0) {
				first = number;
			}
			if (index == miss.size() - 1) {
				last = number;
			}
			index++;
			
			// Re-encodes the position for the wire: 5 gives (short)32773, i.e. -32763, and
			// position 32768 would wrap to 0, so Short.MAX_VALUE is sent instead.
			short key = (short) (number - (-0X8000));
			if (number == 0X8000) {
				key = Short.MAX_VALUE;
			}
			// Each datagram is the 2-byte key followed by the chunk data, cut from the buffer with
			// the same subarray call sendAllChunks uses.
			byte[] unitData = FileUtils2.concat(ByteArrays.toBytes(key), ArrayJoiner.subarray(payload2, number, actualDataChunkSize));

			final DatagramPacket packet = new DatagramPacket(unitData, unitData.length, packetWrapper.getAddress(), packetWrapper.getPort());
			try {
				dsock.send(packet);
			} catch (IOException e) {
				PerfLog.log3(PerfLog.INFO, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(e.getMessage()).toString());
				// A send failure stops the resend loop; the remaining positions are not sent.
				break;
			}
		}

		if (miss.size() > 0) {
			int size = miss.size();
			int diff = last - first;
			
			float percent = (diff) * 100 / size;
			System.out.println(new StringBuilder(StringDecoder.decode(emptyMarker)).append(first).append(StringDecoder.decode(emptyMarker)).append(last).append(StringDecoder.decode(emptyMarker)).append(size).append(StringDecoder.decode(emptyMarker)).append(percent).append(StringDecoder.decode(emptyMarker)).append(diff).toString());
		}
		if (PerfLog.isDebugEnabled2(emptyMarker)) {
			PerfLog.log3(PerfLog.DEBUG, emptyMarker,new StringBuilder(StringDecoder.decode(emptyMarker)).append(miss.size()).toString());
		}
		
		// Returns null because the chunks already went out directly.
		return null;
	}

	/**
	 * Lists the array positions of all null slots as text, each followed by decoded marker text;
	 * positions are plain array positions, not wire keys, and other text is returned when nothing
	 * is missing.
	 */
	public String listMissingIndices(final short firstValue) {
		final CachedFile cachedFile = FileCache.getInstance().getFirstEntry(firstValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).toString());
			return new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).append(StringDecoder.decode(emptyMarker)).toString();
		}

		if (cachedFile.chunks == null) {
			return StringDecoder.decode(emptyMarker);
		}

		int index = 0;
		StringBuffer buffer = new StringBuffer();
		for (byte[] chunk : cachedFile.chunks) {
			if (chunk == null) {
				buffer.append(index).append(StringDecoder.decode(emptyMarker));
			}
			++index;
		}
		if (buffer.length() == 0) {
			return StringDecoder.decode(emptyMarker);
		} else {
			return buffer.toString();
		}
	}

	/**
	 * Handles type 8 for a sending-side entry: the first 4 payload bytes give the datagram size,
	 * stored in flags for later type 9 requests, and each page of buffer is sent as its own
	 * datagram of a 2-byte key plus up to size-2 data bytes. For a size of 1002 each datagram
	 * carries 1000 data bytes.
	 */
	private byte[] sendAllChunks(DatagramSocket dsock, DatagramPacket packetWrapper, final Packet packet) {

		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getSecondEntry(packet.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.secondValue).toString());
			return null;
	}
		
		final int dataChunkSize = ByteArrays.readInt(Arrays.copyOfRange(packet.payload, 0, 4));
		cachedFile.flags = dataChunkSize;

		final int actualDataChunkSize = cachedFile.flags - 2;
		final byte[] payload2 = cachedFile.buffer;
		final Pagination pager = new Pagination(actualDataChunkSize, payload2.length);
		
		int index = 0;
		for (int i = 0; i < pager.pageCount; ++i) {
			
			// Encodes the position as position plus 0x8000 cast to short: position 0 gives -32768,
			// and position 32768 would give 0, which is sent as Short.MAX_VALUE, matching
			// buildMissingList.
			short key = (short) (index - (-0X8000));
			if (key == 0) {
				key = Short.MAX_VALUE;
			}
			byte[] unitData = FileUtils2.concat(ByteArrays.toBytes(key), ArrayJoiner.subarray(payload2, index, actualDataChunkSize));
			// Only the last page may be shorter than the full size; a short datagram elsewhere is
			// logged as a warning but still sent.
			if (unitData.length != actualDataChunkSize+2 && index != pager.pageCount - 1) {
				PerfLog.log3(PerfLog.WARN, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(index).append(StringDecoder.decode(emptyMarker)).append(unitData.length).append(StringDecoder.decode(emptyMarker)).append(pager.pageCount).toString());
			}
			
			final DatagramPacket packet2 = new DatagramPacket(unitData, unitData.length, packetWrapper.getAddress(), packetWrapper.getPort());
			try {
				dsock.send(packet2);
			} catch (IOException e) {
				PerfLog.log3(PerfLog.INFO, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(e.getMessage()).toString());
				// A send failure ends the stream; later pages are not sent.
				break;
			}
			index += 1;
		}
		
		PerfLog.log3(PerfLog.DEBUG, emptyMarker,new StringBuilder(StringDecoder.decode(emptyMarker)).append(pager.pageCount).toString());
		return null;
	}
	
	public void toggleDebug() {
		debugEnabled = !debugEnabled;
	}

	/**
	 * Handles type 6: runs checkFile on the receiving-side entry, logs the elapsed milliseconds
	 * since its startTime when debug logging is on, touches the entry and returns 1; an unknown
	 * key returns 2.
	 */
	private int finishSession(final Packet packet) {
		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getFirstEntry(packet.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.secondValue).toString());
			return 2;
		}
		
		cachedFile.checkFile();
		if (PerfLog.isDebugEnabled2(emptyMarker)) {
			PerfLog.log3(PerfLog.DEBUG, emptyMarker, new StringBuilder(StringDecoder.decode(emptyMarker)).append(cachedFile.suffix).append(StringDecoder.decode(emptyMarker)).append(StringDecoder.decode(emptyMarker)).append(System.currentTimeMillis() - cachedFile.startTime).append(StringDecoder.decode(emptyMarker)).toString());
		}
		
		FileCache.getInstance().touch(packet.secondValue);
		return 1;
	}

	/**
	 * Handles type 10 the same way discardSession handles type 12: touchSecond on a known
	 * sending-side key.
	 */
	private void deleteSession(final Packet packet) {
		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getSecondEntry(packet.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.secondValue).toString());
			return;
		}
		
		FileCache.getInstance().touchSecond(packet.secondValue);
		return;
	}

	/**
	 * Handles type 3: reads a slot count from bytes 4 to 12 and a 16-byte value from bytes 12 to
	 * 28 of the payload, stores the value in payload for verifyHash and allocates that many null
	 * slots. Bytes 0 to 4 are not read here, and a payload under 28 bytes or a count outside 0 to
	 * 0x10000 leaves the entry unchanged.
	 */
	void initSession(final Packet packet) {
		byte[] payload = packet.payload;

		CachedFile cachedFile;
		cachedFile = FileCache.getInstance().getFirstEntry(packet.secondValue);
		if (cachedFile == null) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(packet.secondValue).toString());
			return;
		}

		if (payload == null || payload.length < 28) {
			PerfLog.log3(PerfLog.WARN, this,StringDecoder.decode(emptyMarker));
			return;
		}
		// chunk indices travel as a short, so at most 0X10000 chunks can be addressed
		final long chunkCount = ByteArrays.readLong(Arrays.copyOfRange(payload, 4, 12));
		if (chunkCount < 0 || chunkCount > 0X10000) {
			PerfLog.log3(PerfLog.WARN, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(chunkCount).toString());
			return;
		}
		final int nChunks = (int) chunkCount;
		cachedFile.payload = Arrays.copyOfRange(payload, 12, 28);
		// A fresh array discards any chunks stored earlier for this entry; a count of 0 gives an
		// empty array, which buildMissingList reports as nothing missing.
		cachedFile.chunks = new byte[nChunks][];
	}

	
	/**
	 * Writes element 0 of the slot array, which after a successful verifyHash is the whole decoded
	 * data; an unknown key is logged and nothing is written, and I/O errors are logged with the
	 * target path.
	 */
	public void saveFile(File file, short firstValue) {
		FileOutputStream fos;
		try {
			final CachedFile cachedFile = FileCache.getInstance().getFirstEntry(firstValue);
			if (cachedFile == null) {
				PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(firstValue).toString());
				return;
			}
			fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(cachedFile.chunks[0]);
			bos.close();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this,new StringBuilder(StringDecoder.decode(emptyMarker)).append(file.getAbsolutePath()).append(StringDecoder.decode(emptyMarker)).append(e.getMessage()).toString());
		}
	}
}
