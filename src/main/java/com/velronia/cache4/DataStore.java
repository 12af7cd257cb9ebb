package com.velronia.cache4;

import com.velronia.errors.CodedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A storage engine of {@link CacheEntry} records: the records are kept in a data file, one line each, in the
 * order of the store; the index file holds the positions of the records that are removed until the store is
 * compacted. Added records are held in memory until {@link #flush()}.
 */
public class DataStore {

	private final File dataFile;
	private final File indexFile;
	private final Comparator<CacheEntry> order;
	/**
	 * The records in file order; the positions in removed index this list.
	 */
	private final List<CacheEntry> entries = new ArrayList<CacheEntry>();
	/**
	 * Records merged in order at the next flush; appended ones go after them.
	 */
	private final List<CacheEntry> pending = new ArrayList<CacheEntry>();
	private final List<CacheEntry> appended = new ArrayList<CacheEntry>();
	/**
	 * Positions in entries marked removed, mirrored in the index file until compact.
	 */
	private final BitSet removed = new BitSet();

	public DataStore(final String dataFile, final String indexFile, final Comparator<CacheEntry> order) throws IOException {
		this.dataFile = new File(dataFile);
		this.indexFile = new File(indexFile);
		this.order = order;
		if (this.dataFile.isFile()) {
			try (BufferedReader in = Files.newBufferedReader(this.dataFile.toPath(), StandardCharsets.UTF_8)) {
				for (String line; (line = in.readLine()) != null;) {
					// Empty lines of the data file are skipped.
					if (!line.isEmpty()) {
						entries.add(CacheEntry.fromLine(line));
					}
				}
			}
		}
		if (this.indexFile.isFile()) {
			for (String line : Files.readAllLines(this.indexFile.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) {
					removed.set(Integer.parseInt(line.trim()));
				}
			}
		}
	}

	/**
	 * Adds the record; it is stored at the next flush. With sorted set the store keeps its order at the flush,
	 * else the record goes to the end.
	 */
	public synchronized void add(final CacheEntry entry, final boolean sorted) throws IOException {
		if (entry == null) {
			throw new IOException("no record");
		}
		(sorted ? pending : appended).add(entry);
		// Sorting is skipped while records are marked removed, because moving records would make
		// the stored positions point at other records.
		if (sorted && order != null && removed.isEmpty()) {
			pending.sort(order);
		}
	}

	/** Writes the added records to the data file. */
	public synchronized void flush() throws IOException {
		if (pending.isEmpty() && appended.isEmpty()) {
			return;
		}
		// Sorted additions join before the sort; appended ones are added after it, so they stay at
		// the end.
		entries.addAll(pending);
		pending.clear();
		if (order != null && removed.isEmpty()) {
			Collections.sort(entries, order);
		}
		entries.addAll(appended);
		appended.clear();
		// write rewrites the whole data file and then the index file.
		write();
	}

	/** The number of records in the data file, removed ones included until the store is compacted */
	public synchronized int size() {
		// Records added but not yet flushed are not counted.
		return entries.size();
	}

	/** The records of the store, without the removed ones unless asked for */
	public synchronized StoreView snapshot(final boolean withRemoved) {
		List<CacheEntry> list = new ArrayList<CacheEntry>();
		for (int i = 0; i < entries.size(); i++) {
			if (withRemoved || !removed.get(i)) {
				list.add(entries.get(i));
			}
		}
		return new StoreView(list);
	}

	/** Marks the record at the position as removed; it leaves the data file at the next compaction. */
	public synchronized void removeAt(final int index) throws IOException {
		// Only flushed records have a position and can be removed.
		if (index < 0 || index >= entries.size()) {
			throw new IOException(String.valueOf(index));
		}
		removed.set(index);
		writeIndex();
	}

	/** Drops the removed records from the data file. */
	public synchronized void compact() throws CodedException {
		// Pending and appended records are untouched; positions of the kept records shift down.
		List<CacheEntry> kept = snapshotList();
		entries.clear();
		entries.addAll(kept);
		// Cleared before writing, so the index file is written empty.
		removed.clear();
		try {
			write();
		} catch (IOException e) {
			throw new CodedException(e.getMessage(), e);
		}
	}

	private List<CacheEntry> snapshotList() {
		List<CacheEntry> list = new ArrayList<CacheEntry>();
		for (int i = 0; i < entries.size(); i++) {
			if (!removed.get(i)) {
				list.add(entries.get(i));
			}
		}
		return list;
	}

	/** Stores what was added and ends the use of the files. */
	public synchronized void close() throws IOException {
		// Flushing is all close does; no file is held open between calls.
		flush();
	}

	private void write() throws IOException {
		try (BufferedWriter out = Files.newBufferedWriter(dataFile.toPath(), StandardCharsets.UTF_8)) {
			for (CacheEntry e : entries) {
				out.write(e.toLine());
				out.newLine();
			}
		}
		writeIndex();
	}

	private void writeIndex() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = removed.nextSetBit(0); i >= 0; i = removed.nextSetBit(i + 1)) {
			sb.append(i).append('\n');
		}
		// Replaces the whole index file each time.
		Files.write(indexFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
