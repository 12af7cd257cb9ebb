package com.velronia.delta;

import com.velronia.cache3.ProgressListener;
import com.velronia.cache3.StatusListener;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FileSplitter {

	private long totalBytes;
	private String outputDir; 
	private StatusListener listener = null;
	
	public static boolean verbose = false;
	
	public static void main (String[] args) {
		
		if (args.length == 0) {
			printUsage();
			return;
		}
		long start = -1, end = -1;
		long splitSize = 0;
		String outputDir = null;
		
		boolean join = false;
		String join_file = StringDecoder.decode("");

		String sourcePath = null, targetPath = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
				sourcePath = args[++i];
				
			}
			else if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
				start = Long.parseLong(args[++i]);
			}
			else if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
				end = Long.parseLong(args[++i]);
			}
			else if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
				targetPath = args[++i];
			}
			else if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
				splitSize = Long.parseLong(args[++i]);
			}
			else if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
				join_file = args[++i];
			}
			else if (args[i].equals(StringDecoder.decode("")) && i+1 < args.length) {
				outputDir = args[++i];
			}
			else if (args[i].equals(StringDecoder.decode(""))) {
				join = true;
			}
		}
		FileSplitter p = new FileSplitter(new StatusListener() {

			@Override
			public void onMessage(int partId, String msg) {
			}

			@Override
			public void onProgress(int partId, int percent) {				
			}
			
		});
		FileSplitter.verbose = true;
		p.setOutputDir(outputDir);
		
		
		if (join) {
			try {
				p.joinParts(sourcePath, join_file, new File(sourcePath+StringDecoder.decode("")), true, null);
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		else if (splitSize > 0 && sourcePath != null) {
			try {
				p.splitFile(sourcePath, splitSize, join_file, 1, -1);
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		else if (start != -1 && end != -1 && sourcePath != null) {
			p.copyRange(start, end, sourcePath, targetPath);
		}
		else {
			printUsage();
		}
		
	}
	
	private static void printUsage () {
		System.out.println(StringDecoder.decode(""));
	}

	private String buildPartName (String outputPath, String output_file, int no, int count) {
		String outputFile = output_file + "" + no + StringDecoder.decode("") + count;
		
		if (outputDir != null && outputDir.length() != 0) {
			if (new File(outputPath).getParentFile() == null) {
				outputPath = outputPath +  outputFile;
			}
			else {
				if (outputDir.endsWith(StringDecoder.decode("")) || outputDir.endsWith("")) {
					outputPath = outputDir + new File(outputPath).getName() + outputFile;
				}
				else {
					outputPath = outputDir + FileUtils2.FILE_SEPARATOR + new File(outputPath).getName() + outputFile;
				}
			}
		}
		else {
			outputPath = outputPath +  outputFile;
		}
		return outputPath;
	}
	
	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}
	
	/**
	 * 
	 * @param start start offset, where 0 means the first byte in the file
	 * @param end offset just past the last byte to copy
	 * @param sourcePath
	 * @param targetPath
	 */
	public void copyRange (long start, long end, String sourcePath, String targetPath) {
		FileInputStream fstream;
		try {
			fstream = new FileInputStream(new File(sourcePath));
			BufferedInputStream sis = new BufferedInputStream(fstream);
			BufferedOutputStream tos = null;
			
			if (targetPath != null) {
				FileOutputStream fout = new FileOutputStream(new File(targetPath));
				tos = new BufferedOutputStream(fout);
			}
			long totalCopied = 0;
			long offset = 0;
			for (offset = 0; offset < start; offset++) {
				sis.read();
			}
			for (; offset < end; offset++) {
				if (tos != null) {
					tos.write(sis.read());
				}
				else {
					System.out.print((char)sis.read());
				}
				totalCopied++;
			}
			if (verbose) {
				System.out.println(StringDecoder.decode("") + totalCopied);
			}
			sis.close();
			if (tos != null) {
				tos.close();
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public String getOutputDir() {
		return outputDir;
	}
	
	private File[] listParts (String sourceFile, String output_file) {
		FileNameFilter fnf = new FileNameFilter(true);
		fnf.addIncludeSuffix(StringDecoder.decode("") + output_file + StringDecoder.decode(""));
		File dir = null;
		if (outputDir != null && outputDir.length() != 0) {
			dir = new File(outputDir);
			return dir.listFiles(fnf);
		}
		dir = new File(sourceFile).getParentFile();
		return dir.listFiles(fnf);
	}
	
	/**
	 * 
	 * @param sourceFile path of the source file
	 * @param chunkSize The size of each chunk, rounded down to a multiple of the buffer size, and at least one buffer
	 * @param output_file name part appended to each part file
	 * @param id id reported to the status listener
	 * @param chunkCount number of parts to write; negative writes all parts, zero is rejected
 	 */
	public List<File> splitFile (String sourceFile, long chunkSize, String output_file, int id, int chunkCount) throws IOException {

		int bs = 4096;
		long remainder = chunkSize % bs;
		if (remainder > 0) {
			chunkSize = chunkSize > bs ? chunkSize - remainder : bs; 
			if (verbose) {
				System.out.println(StringDecoder.decode("") + chunkSize);
			}
			
		}
		File fs = new File(sourceFile);
		if (!fs.exists()) {
			if (verbose) {
				System.out.println(StringDecoder.decode(""));
			}
			return null;
		}
		
		if (chunkCount == 0) {
			PerfLog.log(PerfLog.WARN, this, StringDecoder.decode(""));
			return null;
		}
		long fileSize = fs.length();
	    if (chunkSize > fileSize) {
	    	if (verbose) {
	    		System.out.println(StringDecoder.decode(""));
	    	}
			PerfLog.log(PerfLog.WARN, this, StringDecoder.decode(""));
	        return null;
	    }

		int partCount = this.partCount(fileSize, chunkSize);
		int chunksPerPart = (int)(chunkSize / bs);  // Number of full buffers that each part will contain
		long bytesInLastPart = fileSize % chunkSize;
	    List<File> partList = new ArrayList<File>();
	    
	    byte[] buffer = new byte[bs]; 

	    if (verbose) {
		    System.out.println(StringDecoder.decode("") + fileSize);
		    System.out.println(StringDecoder.decode("") + partCount);
		    System.out.println(StringDecoder.decode("") + chunksPerPart);  // chunks per part
		    System.out.println(StringDecoder.decode("") + bytesInLastPart);
		    System.out.println(StringDecoder.decode(""));
	    }
	    
	    RandomAccessFile fin = new RandomAccessFile(fs, "");
	    
	    partCount = (chunkCount > 0 ? chunkCount : partCount);
	    int partNo = 1;
	    int bufferCount = 1;
	    long total = 0;
	    boolean lastBufferRead = false;
	    OutputStream os = null; 
	    while (true) {
	    	
		    if (bufferCount == 1) {
				// This is a new part, let's create it
				String outputFile = buildPartName(sourceFile, output_file, partNo, partCount);
				if (verbose) {
					System.out.println(StringDecoder.decode("")+ outputFile);
				}
				if (os != null) os.close();
				File f = new File(outputFile);
		    	partList.add(f); 
		    	os = new BufferedOutputStream(new FileOutputStream(f));
			}
	    	
	    	if ((fileSize - total) < bs) {
	        	int cnt = (int)(fileSize - total);
	        	
	        	fin.readFully(buffer,0,cnt);
	        	lastBufferRead = true;
				total += cnt;
				os.write(buffer,0, cnt);
			}
	    	else {
	    		fin.readFully(buffer);
				total += buffer.length;
			
				os.write(buffer);
			}
	    	
			// Check if we just copied the number of buffers needed in each part.  If so, then initiate a new part
			if (bufferCount == chunksPerPart) {
				if (chunkCount > 0 && partNo >= chunkCount) {
					break;
				}
				if (total == fileSize) {
					// That was the last part
					break;
				}
				++partNo;
				bufferCount = 1;
			}
			// The current part still needs more buffers
			else {  
				++bufferCount;
			}
			if (listener != null) {
				if (total % (bs * 50) == 0) {
					
					listener.onProgress(id, (int)(((double)total)/fileSize * 100));
				}

			}
			
			if (lastBufferRead) {
				break;
			}
		}
	    if (listener != null) {
			listener.onProgress(id, 100);
		}

	    
	    if (os != null) os.close();

	    if (verbose) {
	    	System.out.println(StringDecoder.decode("")+partNo);
	    	if (total == fileSize)
	    		System.out.println(StringDecoder.decode(""));
	    	else 
	    		System.out.println(StringDecoder.decode(""));
		}
	    if (partList.size() != partCount && (chunkCount < 0 || partList.size() > partCount)) {
			PerfLog.log(PerfLog.WARN, this, StringDecoder.decode("")
							+ partCount + StringDecoder.decode("") + partList.size() + StringDecoder.decode("")
							+ fs.getAbsolutePath() + StringDecoder.decode("") + fs.length()
							+ StringDecoder.decode("") + chunkSize + StringDecoder.decode("") + chunkCount
							, new Throwable());
		}
	    
	    fin.close();

		return partList;
	}
	
	public void deletePartFiles (String sourcePath, String output_file) {
		File[] parts = listParts(sourcePath, output_file);
		if (parts == null) {
			return;
		}
		
		for (int i = 0; i < parts.length; i++) {
			parts[i].delete();
		}
	}
	
	public int partCount (long fileSize, long maxChunkSize) {
		int chunkCount = (int)(fileSize / maxChunkSize);
		
		if (fileSize % maxChunkSize > 0) {
			++chunkCount;
		}
		return chunkCount;
	}

	/**
	 * 
	 * @param sourcePath path of the original file; the parts are looked up next to it or in the output directory
	 * @param join_file name part appended to each part file
	 * @param outFile the resulting file; if null, sourcePath is used
	 * @param deleteParts whether the part files are deleted after they are copied
	 * @param progress optional listener for the copy progress
	 * @throws IOException
	 */
	public void joinParts (String sourcePath, String join_file, File outFile, boolean deleteParts, final ProgressListener progress) throws IOException {
		if (outFile == null) {
			outFile = new File(sourcePath);
			if (outFile.exists()) {
				outFile.delete();
			}
		}
		sourcePath = new File(sourcePath).getAbsolutePath();
		File[] parts = listParts(sourcePath, join_file);
		
		if (parts == null) {
			return;
		}
		BufferedOutputStream os = null;
		totalBytes = 0;
		
		for (int i = 0; i < parts.length; i++) {
			ProgressListener pl = new ProgressListener() {
				
				@Override
				public void onTransfer(long cur, long total) {
					if (progress != null) {
						progress.onTransfer(cur + totalBytes, total);
					}
				}
			};
			String filePart = buildPartName(sourcePath, join_file, (i+1), parts.length);
			File srcFilePart = new File(filePart);
			if (verbose){
				System.out.println(StringDecoder.decode("") + filePart + StringDecoder.decode("") + outFile.getName());
			}
			
			if (i == 0) {
				// Try renaming the first part so it does not have to be copied, otherwise create the output stream
				// for copying the others
				if (srcFilePart.renameTo(outFile)) {
					totalBytes += outFile.length();
					os = new BufferedOutputStream(new FileOutputStream(outFile, true));
					continue;
				}
				os = new BufferedOutputStream(new FileOutputStream(outFile));
			}

			FileUtils2.copy(srcFilePart, os, pl);
			
			if (deleteParts) {
				totalBytes += srcFilePart.length();
				srcFilePart.delete();
			}
		}

		if (os != null) {
			os.close();
		}
	}

	public FileSplitter (StatusListener listener) {
		this.totalBytes = 0;
		this.listener = listener;
		this.outputDir = null;
	}
}
