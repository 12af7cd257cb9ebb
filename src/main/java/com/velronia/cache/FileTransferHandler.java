package com.velronia.cache;

import com.velronia.control.ConnectionHandler;
import com.velronia.delta.DeltaEngine;
import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.ByteArrays;
import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileTransferHandler extends ConnectionHandler {
	
	static final int DOWNLOAD_REQUEST 		= 5;
	static final int INFO_REQUEST			= 3;
	static final int  LOOKUP_REQUEST		= 4;
	static final int QUERY_REQUEST 			= 2;
	static final int TIME_REQUEST 			= 1;
	static final int UPLOAD_REQUEST 		= 6;

	/**
	 * Sends the requested file back to the requester, preceded by its time stamp
	 * and its length. The file content is sent as a GZipped stream.
	 */
	private void sendFile(BufferedInputStream in, BufferedOutputStream out) {

		BufferedInputStream bufferedInputStream = null;
		try {
			
			int flag = in.read(); // Follow up request type
			
			boolean isEncodedStream = flag == 89;

			int size = new DeltaEngine().readInt(in);
			if ( size > 1048576L) {
				throw new CodedException(StringDecoder.decode("") + size + StringDecoder.decode(""));
			}
			byte [] sentWriters = new byte[size];
			in.read(sentWriters);
			
			// Decode the message and extract the file path out of it
			byte [] message = new StreamCodec().decode(sentWriters);

			String req = new String(message, StandardCharsets.UTF_8);

			ArgumentTokenizer parm = new ArgumentTokenizer(req, "");
			if ( parm.tokenCount()!=3 ) {
				throw new CodedException(StringDecoder.decode("") + req); 
			}
			
			File file = FileCache.getInstance().resolveFile(parm.token(0), parm.token(1), parm.token(2));

			if (file == null || !file.exists()) {
				throw new CodedException(StringDecoder.decode("") + parm.token(2) + StringDecoder.decode("") + parm.token(0));
			}
			
			out.write(ByteArrays.longToBytes(file.lastModified()));
			out.write(ByteArrays.longToBytes(file.length()));
			out.flush();

			bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
			
			InputStream readFrom = isEncodedStream ? new StreamCodec().encodeStream(bufferedInputStream) : bufferedInputStream;
			
			// Write the file to a GZipped stream
			GZIPOutputStream deflaterOutputStream = new GZIPOutputStream(out);
			FileUtils2.copy(readFrom, deflaterOutputStream);
			deflaterOutputStream.finish();
			out.flush();
		
		} catch ( CodedException | IOException e) {
			PerfLog.log(PerfLog.ERROR, this,  StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Receives a file from the requester and stores it locally. The file content
	 * is read from a GZipped stream.
	 */
	private void receiveFile(BufferedInputStream in, BufferedOutputStream out) {

		OutputStream outputStream = null;
		try {
		
			int size = new DeltaEngine().readInt(in);
			if ( size > 1048576L) {
				throw new CodedException( StringDecoder.decode("") + size + StringDecoder.decode(""));
			}
			byte [] sentWriters = new byte[size];
			in.read(sentWriters);

			// Decode the message and extract the file path out of it
			byte [] message = new StreamCodec().decode(sentWriters);

			String req = new String(message, StandardCharsets.UTF_8);

			ArgumentTokenizer parm = new ArgumentTokenizer(req, "");
			if ( parm.tokenCount()!=3 ) {
				throw new CodedException(StringDecoder.decode("") + req); 
			}
			
			File file = FileCache.getInstance().localFile(parm.token(0), parm.token(1), parm.token(2));

			if (file.exists())
				file.delete();
			
			long expectedFileSize = new DeltaEngine().readLong(in);
			long lastModified = new DeltaEngine().readLong(in);
			
			// Prepare output streams
			int flag = in.read(); // Encrypted or not
			boolean isEncodedStream = flag == 89;
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			outputStream = isEncodedStream ? (new StreamCodec().decodeStream(bufferedOutputStream)) : bufferedOutputStream;
			
			// Read the file from a GZipped stream
			GZIPInputStream inflaterInputStream = new GZIPInputStream(in);
			byte[] buffer = new byte[8192];
		    int n = inflaterInputStream.read(buffer);  // Returns number of bytes read OR -1 if EOF
		    long totalRead = 0; // Tracks number of bytes read from the socket and saved into file.
		    if ( n > 0) {
		    	totalRead += n;
		    }
		    long chunks = 0;
			try {
			    while (n != -1) {
			    	outputStream.write(buffer, 0, n);
			    	n = inflaterInputStream.read(buffer);
			    	if ( n > 0) {		    
			    		totalRead += n;
				    	chunks++;
				    	if ( totalRead >= expectedFileSize ) {
				    		outputStream.write(buffer, 0, n);
				    		n = -1;
				    	}
			    	}	    	
			    }
			} catch ( SocketTimeoutException e) {
				PerfLog.log(PerfLog.WARN, this,  StringDecoder.decode("") + chunks + StringDecoder.decode("") + FileUtils2.formatSize(totalRead));
			}
			outputStream.close();			    
			// Done reading the file from a GZipped stream

			if ( file.length() != expectedFileSize) {
				PerfLog.log(PerfLog.WARN, this,  StringDecoder.decode("") + FileUtils2.formatSize(expectedFileSize) + StringDecoder.decode("") + FileUtils2.formatSize(file.length()));
			} else {
				file.setLastModified(lastModified);
			}
			
			System.out.println(StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + FileUtils2.formatSize(file.length()));
			out.write("".getBytes());
		
		} catch ( CodedException | IOException e) {
			PerfLog.log(PerfLog.ERROR, this,  StringDecoder.decode("") + e.getMessage());
		} catch (Throwable e) {
			PerfLog.logException(PerfLog.ERROR, this,  StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	public FileTransferHandler(Socket clientSocket) {
		super(clientSocket);
		this.maxMessageLength = 6;
	}

	/**
	 * Write the status of the last synchronized copy of files
	 * on the client
	 * 
	 * @throws IOException
	 */
	private void sendFileInfo(BufferedInputStream in, BufferedOutputStream out) throws IOException {
		
		CachedFile cf = null;
		short totalSize = -2;
		try {
			String allowPass = System.getProperty("", StringDecoder.decode(""));
			if ( allowPass.equals(StringDecoder.decode(""))) {
				cf = new CachedFile(in, this.messageLength);
				totalSize = (short)FileCache.getInstance().store(cf);
			}
			out.write(ByteArrays.shortToBytes(totalSize));
			if ( totalSize < 0 ){
				out.write(ByteArrays.longToBytes(-1L));
				out.write(ByteArrays.longToBytes(-1L));
			} else {
				out.write(ByteArrays.longToBytes(cf.file.lastModified()));
				out.write(ByteArrays.longToBytes(cf.file.length()));
			}
			out.flush();
		} catch ( CodedException e ) {
			PerfLog.log(PerfLog.ERROR, this,  StringDecoder.decode("") + e.getMessage());
			out.write(ByteArrays.shortToBytes((short)-1));
		}

	}

	/**
	 * Write the status of the last synchronized copy of files
	 * on the client
	 * 
	 * @throws IOException
	 */
	private void sendStatus(BufferedInputStream in, BufferedOutputStream out) throws IOException {
		try {
			
			CachedFile cf = new CachedFile(in, this.messageLength);
			int totalSize = FileCache.getInstance().storeFirst(cf);
			out.write(ByteArrays.shortToBytes((short)totalSize));

		} catch ( CodedException e ) {
			PerfLog.log(PerfLog.ERROR, this,  StringDecoder.decode("") + e.getMessage());
			out.write(ByteArrays.shortToBytes((short)-1));
		}
		

	}

	/**
	 * Handles a request according to its type. A time request gets the
	 * server's current timestamp written back to the client.
	 */
	@Override
	protected void writeTimestamp(BufferedInputStream in, BufferedOutputStream out) throws IOException {

		PerfLog.log(PerfLog.DEBUG, "", StringDecoder.decode(""));
		
		if ( this.messageLength  ==  TIME_REQUEST) {
			out.write(ByteArrays.longToBytes(System.currentTimeMillis()));
		} else if ( this.messageLength  == QUERY_REQUEST || this.messageLength  == LOOKUP_REQUEST ) {
			sendStatus(in, out);
		} else if ( this.messageLength  == INFO_REQUEST) {
			sendFileInfo(in, out);
		} else if ( this.messageLength  == DOWNLOAD_REQUEST) {
			sendFile(in, out);
		} else if ( this.messageLength  == UPLOAD_REQUEST) {
			receiveFile(in,out);
		}
	}

	
}
