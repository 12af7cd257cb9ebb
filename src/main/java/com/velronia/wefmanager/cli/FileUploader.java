package com.velronia.wefmanager.cli;

import com.velronia.util.FileUtils2;
import com.velronia.codec.HttpClient;
import com.velronia.errors.CodedException;
import com.velronia.util.DigestUtil;
import com.velronia.common.util.StreamWriter;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.gui.ServerConfig;
import com.velronia.wefmanager.gui.FileItem;
import com.velronia.wefmanager.gui.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class FileUploader {
		
	// --------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private static final String EMPTY_VALUE = "";
	private long getChunkSize() {
		return FileUtils2.toLong(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 1024 * 1024); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Requests list of files at a certain path
	 * 
	 * @param settings
	 *            Client settings
	 * @param servletUrl
	 *            Servlet URL
	 * @param path
	 *            Path to list
	 * @param filePattern
	 *            Pattern for files in the path that need to be listed
	 * @param dirPattern
	 *            Pattern for directories
	 * @return List of file items to be shown
	 * @throws IOException
	 *             Errors
	 * @throws CodedException
	 *             Server side errors
	 */
	public List<FileItem> requestFileList(ServerConfig settings, String servletUrl, String path, String filePattern, String dirPattern) throws IOException, CodedException {
		List<FileItem> rows = null;
		// Send the request to server
		if (path != null && path.length() != 0) {
			HttpClient httpClient = new HttpClient(servletUrl);
			Map<String, String> params = buildParams(4, false, settings);
			params.put(StringDecoder.decode(""), path + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			params.put(StringDecoder.decode(""), filePattern == null ? EMPTY_VALUE : filePattern); //$NON-NLS-1$
			params.put(StringDecoder.decode(""), dirPattern == null ? EMPTY_VALUE : dirPattern); //$NON-NLS-1$			
			String response = httpClient.postFormTextWithCharset(settings.getUrl(true), params, EMPTY_VALUE);
			PerfLog.log(PerfLog.DEBUG, EMPTY_VALUE, response);

			// Interpret response
			ResponseParser responseParser = new ResponseParser(response);
			if (responseParser.getStatusCode() == 4) { // OK 
				rows = responseParser.getFileEntries();
			} else {
				throw new CodedException(StringDecoder.decode(""), responseParser.getStatusCode()); //$NON-NLS-1$
			}
		}
		return rows;
	}	
	//-------------------------------------------------------------------------------------------------------------------------------------------------------
	public boolean uploadInChunks(CancelableTask cacheFilter, File file, String resolverId, String virtualFolder, long offset, StringBuffer skippedFiles, String servletUrl, boolean doChecksum) {

		int chunkCountTotal;
		OutputStream outs = null;
		HttpURLConnection urlConnection = null;

		// Begin the loop that will upload chunks
		long remainingBytes = file.length();
		int sectionId = 0; // Number identifying each section within file
		chunkCountTotal = countChunks(file, offset);
		long offset2 = offset;
		if(offset2 > 0) {
			remainingBytes = remainingBytes - offset2;
		}
		if(chunkCountTotal < 0) {
			String msg = StringDecoder.decode(""); //$NON-NLS-1$
			PerfLog.log(PerfLog.ERROR, this, msg);
			return false;
		}

		int sendRetries = 0; // Number of retries
		while (sectionId < chunkCountTotal && cacheFilter.isCancelled() == false) { // works for one chunk too

			HttpClient httpClient = new HttpClient(servletUrl);
			try {

				int currentChunkSize = (int)getChunkSize();
				if (sectionId == (chunkCountTotal - 1)) { // Last chunk
					currentChunkSize = (int) (remainingBytes - ((long) currentChunkSize * sectionId));
				}

				// *** Connect *** 
				urlConnection = httpClient.openConnection2(resolverId, 1);

				// Get the buffers
				outs = urlConnection.getOutputStream();

				// Send the headers
				StreamWriter.writeInt(outs, doChecksum ? 2:1);
				StreamWriter.writeInt(outs, sectionId + 1 /* Send human counting number */);
				StreamWriter.writeInt(outs, chunkCountTotal);
				StreamWriter.writeInt(outs, currentChunkSize);
				StreamWriter.writeString(outs, virtualFolder);
				long fileContentStarts = (sectionId * getChunkSize()) + offset2; 
				
				String checksum = null;
				// Send Checksum
				if(doChecksum == true) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream(currentChunkSize);
					FileUtils2.copyRange(file, buf, fileContentStarts, (fileContentStarts + currentChunkSize), null);
					checksum = DigestUtil.toHex(DigestUtil.digest(buf.toByteArray()));

					StreamWriter.writeString(outs, checksum);
					PerfLog.log(PerfLog.DEBUG, EMPTY_VALUE, StringDecoder.decode("")+ checksum +StringDecoder.decode("") + (sectionId+1)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				//Write chunk to the server  
				long writtenBytes = FileUtils2.copyRange(file, outs, fileContentStarts, (fileContentStarts + currentChunkSize), cacheFilter);
				PerfLog.log(PerfLog.DEBUG, EMPTY_VALUE, StringDecoder.decode("")+writtenBytes+StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$

				String response = FileUtils2.readString(urlConnection.getInputStream());

				ResponseParser responseParser = new ResponseParser(response);
				if (responseParser.getStatusCode() == -4) {
					String msg = responseParser.getMessage();
					PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("")+file.getAbsolutePath()+StringDecoder.decode("")+msg); //$NON-NLS-1$ //$NON-NLS-2$
					if(msg.startsWith(StringDecoder.decode(""))) { //$NON-NLS-1$
						skippedFiles.append(file.getAbsolutePath()).append(StringDecoder.decode("")).append(msg.substring(4)).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
						// The file is skipped -- continue sending other files
						return true;
					} else {
						// Any other failure stops the upload
						outs.close();
						return false;
					}
				} else if (responseParser.getStatusCode() != 2 /* Error */) {
					
					if(responseParser.getStatusCode() == 11) {
						PerfLog.log(PerfLog.DEBUG, EMPTY_VALUE, StringDecoder.decode("")+ (sectionId+1) + StringDecoder.decode(""));							 //$NON-NLS-1$ //$NON-NLS-2$
						sendRetries = 0; // Reset chunk counter
					} else if(responseParser.getStatusCode() == -8) { // Corrupted chunk
						PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));		 //$NON-NLS-1$
						if (sendRetries < 5) {
							sendRetries++;
							sectionId--; // Loop resets value by 1
						}
					} else {
						PerfLog.log(PerfLog.INFO, this, StringDecoder.decode("")+responseParser.getStatusCode()); //$NON-NLS-1$
					}
				} else {
					String msg = responseParser.getMessage();
					PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("")+file.getAbsolutePath()+StringDecoder.decode("")+msg); //$NON-NLS-1$ //$NON-NLS-2$
					outs.close();
					return false;
				}
				outs.flush();
				outs.close();

			} catch (IOException exception) {
				PerfLog.log(PerfLog.ERROR, this, exception.getMessage());
				return false;
			}
			sectionId += 1;
		}// EWHILE
		return true;
	} // EOM
	//-------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * This method computes the number of chunks to be sent. 
	 * 
	 * @param file
	 *            File to send
	 * @param offset
	 *            Starting offset
	 * @return Chunk count
	 */
	private int countChunks(File file, long offset) {
		long chunkReferenceSize = getChunkSize();
		
		long fileSize = file.length();
		
		// If we have a non-zero offset, then remove that from file size
		if(offset > 0) {
			fileSize = fileSize - offset;
		}
		
		long chunkCountTotal = fileSize / chunkReferenceSize;
		if (fileSize % chunkReferenceSize > 0) {
			chunkCountTotal += 1;
		}
		
		// Could be negative due to casting
		if (chunkCountTotal > Integer.MAX_VALUE) {
			String msg = StringDecoder.decode(""); //$NON-NLS-1$
			PerfLog.log(PerfLog.WARN, this, msg);
			return -1;
		}
		return (int) chunkCountTotal;
	}//EOM
	
	//-------------------------------------------------------------------------------------------------------------------------------------------------------					
	/**
	 * Builds parameters that are commonly sent to the server
	 * 
	 * @param reason
	 *            Reason for the request
	 * @param activeLogin
	 *            Should we send active login or not
	 * @param settings
	 *            Client settings
	 * @return Parameters
	 */
	public Map<String, String> buildParams(int reason, boolean activeLogin, ServerConfig settings) {
		Map<String, String> params = new HashMap<String, String>();

		if (activeLogin) {
			params.put(StringDecoder.decode(""), settings.getUserId()); //$NON-NLS-1$
			params.put(StringDecoder.decode(""), settings.getPassword()); //$NON-NLS-1$
		}

		// Always do this
		params.put(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		params.put(StringDecoder.decode(""), EMPTY_VALUE + reason); //$NON-NLS-1$

		return params;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Sends the file record to the server.
	 * 
	 * @param tempFile
	 *            Temp file
	 * @param targetUrl
	 *            URL the record is posted to
	 * @param resolverId
	 *            Resolver ID
	 * @param vfolder
	 *            Virtual folder
	 * @param servletUrl
	 *            Servlet URL
	 * @return True/False
	 */
	public boolean sendFileRecord(File tempFile, String targetUrl, String resolverId, String vfolder, String servletUrl) {

		boolean status = false;

		if (vfolder.endsWith(tempFile.getName())) {
			vfolder = vfolder.substring(0, vfolder.length() - (tempFile.getName().length() + 1));
		}

		HttpClient httpClient = new HttpClient(servletUrl);
		Map<String, String> params = buildParams(12, false, null);
		params.put(StringDecoder.decode(""), resolverId + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		params.put(StringDecoder.decode(""), vfolder); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), tempFile.getName()); //$NON-NLS-1$

		String response;
		try {
			response = httpClient.postFormTextWithCharset(targetUrl, params, EMPTY_VALUE);
			PerfLog.log(PerfLog.DEBUG, EMPTY_VALUE, response);

			ResponseParser responseParser = new ResponseParser(response);
			if (responseParser.getStatusCode() == 12) { // OK command
				status = true;
			} else {
				PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + responseParser.getPayload()); //$NON-NLS-1$
				status = false;
			}
		} catch (IOException exception) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + exception.getMessage()); //$NON-NLS-1$
			status = false;
		}
		return status;
	} // EOM
	// -----------------------------------------------------------------------------------------------------------------------------------------------------	
}
