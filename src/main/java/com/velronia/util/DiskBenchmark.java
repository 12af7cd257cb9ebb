/*
 * Measures disk write speed by starting worker threads that each run a fixed number of passes.
 * Each pass writes a file of random length from one shared random buffer, reads it back counting
 * bytes, then deletes it. runBenchmark fills the buffer, starts the threads, polls until all have
 * stopped, and then summarize folds the per-pass results into a Summary of bytes-per-millisecond
 * rates. The threads share the buffer, the results list and the log sink; the lists are Vectors
 * and log is synchronized, so concurrent adds and appends do not interleave.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Java Disk Performance Benchmark
 */
public class DiskBenchmark {
	/**
	 * Upper bound in megabytes for each pass's file length, which measure draws with
	 * FileUtils2.randomInt(1, sizeMb).
	 */
	public int sizeMb =  8;
	/**
	 * One megabyte of random bytes, filled before any thread starts and afterwards only read by
	 * the writers.
	 */
	private byte[] buffer;
	private List<Thread> threads = new Vector<Thread>();
	/**
	 * Each pass adds one entry whether or not it succeeded, so 4 threads with 5 passes always
	 * leave 20 entries.
	 */
	private List<PassResult> results = new Vector<PassResult>();
	public int passes = 5;
	private String separator = "\r\n";
	/**
	 * Optional caller-supplied sink; when null, messages go only to PerfLog.
	 */
	private StringBuffer log;
	
	private static final String EMPTY = "";
	public static class Summary {
		public long average;
		public long max;
		public long min;
		/**
		 * Passes whose read-back byte count differed from the requested length.
		 */
		public int incomplete;
		public long totalBytes;
		public int threadCount;
		public int resultCount;	
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(StringDecoder.decode("")).append(threadCount);
			sb.append(StringDecoder.decode("")).append( resultCount);
			sb.append(StringDecoder.decode("")).append( incomplete);
			sb.append(StringDecoder.decode("")).append(average);
			sb.append(StringDecoder.decode("")).append(max);
			sb.append(StringDecoder.decode("")).append(min);
			sb.append(StringDecoder.decode("")).append(FileUtils2.formatBytes(totalBytes));
			return sb.toString();			
		}
	}
	
	private static class PassResult {
		public int threadIndex;
		public int passIndex;
		public long elapsedMillis;
		
		public boolean complete;
		public long bytesVerified;
		public long bytesWritten;
		/**
		 * Number of bytes written per millisecond of elapsed time
		 */   
		public long throughput() {
			// A pass that finishes within the same millisecond returns the raw byte count rather
			// than dividing by zero.
			if (elapsedMillis == 0) 
				return bytesWritten;	
			return bytesWritten / elapsedMillis;
		}
	}
	
	/**
	 * The first argument sets sizeMb, the per-file size bound.
	 */
	public DiskBenchmark(int runs, int passes) {
		super();
		this.sizeMb = runs;
		this.passes = passes;
	} 
	
	private void fillBuffer() {		
		buffer = new byte[1024 * 1024];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) FileUtils2.randomInt(1,  254);
		}
	}
	
	public Summary runBenchmark(File dir, int threadCount, StringBuffer log) {		
		this.log = log;
		fillBuffer();
		for (int i = 0; i < threadCount; i++) {
			// Threads are numbered from 1, copied into a final local so the anonymous Runnable can
			// capture it.
			final int takeMe = i + 1;
			Runnable r = new Runnable() {
				public void run() {
					for (int i = 1; i <= passes; i++) {
						PassResult r = measure(dir, takeMe, i);
						results.add(r);
					}
				}
			};
			Thread t = new Thread(r);
			threads.add(t);
			t.start();
		}	

		// summarize must run only after every worker has stopped, or results would still be
		// growing.
		waitForThreads();
		return summarize(threadCount);
	}
	private void waitForThreads() {
		// Polls once per second rather than joining; an interrupt is ignored and polling
		// continues.
		while (true) {
			int cnt = 0;
			for (int i = 0; i < threads.size(); i++) {
				if (threads.get(i).isAlive()) 
					cnt++;
			}
			if (cnt == 0) 
				return;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
	}
	private Summary summarize(int threadCount) {
		Summary r = new Summary();
		r.threadCount = threadCount;
		r.resultCount = results.size();
		long sum = 0;
		long max = 0;
		// Starting at Long.MAX_VALUE lets the first rate replace it; with no results, min stays
		// Long.MAX_VALUE and average stays 0.
		long min = Long.MAX_VALUE;
		for (int i = 0; i < results.size(); i++) {
			if (!results.get(i).complete) 
				r.incomplete++;
			// For example, 8388608 bytes in 400 ms gives 20971 bytes per millisecond.
			long rate = results.get(i).throughput();
			sum += rate;
			if (max < rate) 
				max = rate;
			if (min > rate) 
				min = rate;
			r.totalBytes += results.get(i).bytesWritten;
		}
		r.max = max;
		r.min = min;
		if (results.size() > 0) 
			r.average = sum / results.size();
		return r;

	}
	private PassResult measure(File dir, int threadId, int pass) {
		PassResult r = new PassResult();
		// The 1024L literals make the product a long; randomInt returning 3 gives 3145728 bytes.
		long len = FileUtils2.randomInt(1, sizeMb) * 1024L * 1024L;
		long begin = System.currentTimeMillis();
		long bytesWritten = writeAndVerify(dir, len, threadId);
		r.elapsedMillis = System.currentTimeMillis() - begin;
		// The requested length is recorded here while bytesVerified keeps writeAndVerify's result,
		// which is negative on failure, so throughput and totalBytes use the requested length even
		// for incomplete passes.
		r.bytesWritten = len;
		r.complete = len == bytesWritten;
		r.bytesVerified = bytesWritten;
		return r;
	}
	
	/**
	 * Synchronized because all worker threads append to one StringBuffer.
	 */
	private synchronized void log(String val) {		
		if (log != null) {
			log.append(val).append(separator);
		}
		PerfLog.log3(PerfLog.DEBUG, EMPTY, val);
	}
	
	/**
	 * Writes a file of the given length into dir, reads it back and deletes it.
	 * 
	 * @return the number of bytes read back, -1 if writing failed, -2 if the
	 *         file could not be opened for reading, -3 if reading failed
	 */
	private long writeAndVerify(File dir, long len, int pass) {
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtils2.randomString(20));
		// The name joins 20 random characters, the number passed in (the caller's thread index)
		// and a decoded suffix, so concurrent writers get distinct names.
		sb.append(EMPTY).append(pass).append(StringDecoder.decode(""));
		String fileName = sb.toString();
		long bytesWritten = 0;
		OutputStream out = null;
		// A random starting offset, wrapping to 0 at the end of the buffer, makes each file begin
		// at a different point of the same megabyte.
		int offset = FileUtils2.randomInt(0,  buffer.length - 1);
		// dir now names the file itself; the read-back and delete steps use it.
		dir = new File(dir, fileName);
		try {
			out = new BufferedOutputStream(new FileOutputStream(dir)); 
			int idx = offset;
			for (int i = 0; i < len; i++) {
				if (idx >= buffer.length) 
					idx = 0;
				out.write(buffer[idx++]);
				bytesWritten++;
			}
		} catch (FileNotFoundException e) {
			log(e.getMessage());
			return -1;
		} catch (IOException e) {
			sb.setLength(0);
			sb.append(StringDecoder.decode("")).append(fileName).append(StringDecoder.decode("")).append(bytesWritten).append(StringDecoder.decode("")).append(e.getMessage());
			log(sb.toString());
			return -1;
		} finally {
			if (out != null) {
				try {
					// Closing flushes the buffered stream; a failure here is only logged and the
					// method goes on to read the file back.
					out.close();
				} catch (IOException e) {
					sb.setLength(0);
					sb.append(StringDecoder.decode("")).append(fileName).append(StringDecoder.decode("")).append(e.getMessage());
					log(sb.toString());
				}
			}
		}
	
		// now read the file and verify
		long verified = 0;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(dir)); 
			// Only bytes are counted; content is not compared with the buffer.
			while (true) {
				int b = in.read();
				if (b == -1) 
					break;
				verified++;
			}
		} catch (FileNotFoundException e) {
			sb.setLength(0);
			sb.append(StringDecoder.decode("")).append(e.getMessage());
			log(sb.toString());
			return -2;
		} catch (IOException e) {
			sb.setLength(0);
			sb.append(StringDecoder.decode("")).append(e.getMessage());
			log(sb.toString());
			return -3;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					sb.setLength(0);
					sb.append(StringDecoder.decode("")).append(fileName).append(StringDecoder.decode("")).append(e.getMessage());
					log(sb.toString());
				}
			}
		}
		
		// A failed delete is logged but does not change the returned count.
		if (!dir.delete()) {
			sb.setLength(0);
			sb.append(StringDecoder.decode("")).append(dir.getAbsolutePath());
			log(sb.toString());
		}
		return verified;
	}
	
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	
	/**
	 * Runs 4 threads of 5 passes with files up to 25 MB, printing a system description, the total
	 * duration and the summary.
	 */
	public static void main(String[] args) {
		DiskBenchmark db = new DiskBenchmark(25, 5);
		File root = new File(StringDecoder.decode(""));
		root.mkdirs();
		long t = System.currentTimeMillis();
		System.out.println(StringDecoder.decode("") + FileUtils2.describeSystem());
		DiskBenchmark.Summary r = db.runBenchmark(root, 4, null);
		System.out.println(StringDecoder.decode("") + FileUtils2.formatDuration(System.currentTimeMillis() - t));
		System.out.println(r.toString());
	}
}
