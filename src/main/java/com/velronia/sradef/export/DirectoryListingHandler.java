/*
 * Writes, as the response body, a listing of the media files in a folder resolved from the
 * request. Each file gets one record with its note, width, height and byte size. process gets the
 * site root and calls sendListing, which opens the output stream and hands off to writeListing.
 * process returns false after the body is written.
 */
package com.velronia.sradef.export;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.action.FileUploadAction;
import com.velronia.sradef.action.TemplateListAction;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.model.MediaFileInfo;
import com.velronia.util.FileNameFilter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class DirectoryListingHandler extends TemplateListAction {
	
	protected void writeListing(PrintWriter writer, String siteRoot)
	{
		
		writer.println(StringDecoder.decode(""));
		writer.println("");
		writer.println(StringDecoder.decode(""));
		
		String path = "";
		FileUploadAction fua = new FileUploadAction();
		// The folder is resolved from the request by FileUploadAction with the flag true. If the
		// folder does not exist, one line is written and the method returns before the closing
		// line at the end.
		path = fua.resolveFolder(path, true, request);
		
		List<MediaFileInfo> list = new ArrayList<MediaFileInfo>(10);
		File inputDir = new File(path);
		if (!inputDir.exists()) {
			writer.println(StringDecoder.decode(""));
			return;
		}
		
		// Only files whose names end in one of three decoded suffixes are listed.
		FileNameFilter filter = new FileNameFilter();
		filter.addIncludeSuffix(StringDecoder.decode(""));
		filter.addIncludeSuffix(StringDecoder.decode(""));
		filter.addIncludeSuffix(StringDecoder.decode(""));
		
		File[] files = inputDir.listFiles(filter);
		int i = 0;
		while (i < files.length) {
		
			File file2Add = files[i++];
			MediaFileInfo mediaInfo = new MediaFileInfo(file2Add.getAbsolutePath());
			fua = new FileUploadAction();
			// The note joins the folder resolved with the flag false to the file name. So each
			// record carries that path form rather than the absolute path used to build
			// MediaFileInfo.
			mediaInfo.setNote(fua.resolveFolder("", false, request) + file2Add.getName());
			list.add(mediaInfo);
		}
		
		i = 0;
		while (i < list.size()) {
			
			// Each record sits between an opening and a closing decoded line, with four field
			// lines between them.
			writer.println(StringDecoder.decode(""));
			
			writer.println(StringDecoder.decode("") + list.get(i).getNote() + StringDecoder.decode(""));
			writer.println(StringDecoder.decode("") + list.get(i).getWidth() + StringDecoder.decode(""));
			writer.println(StringDecoder.decode("") + list.get(i).getHeight() + StringDecoder.decode(""));
			writer.println(StringDecoder.decode("") + list.get(i).getSizeBytes() + StringDecoder.decode(""));
			i++;
			
			writer.println(StringDecoder.decode(""));
		}
		writer.println(StringDecoder.decode(""));
	}
	
	protected void sendListing(String siteRoot) {
		
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter writer = new PrintWriter(os);
			writeListing(writer, siteRoot);
			writer.flush();
		} catch (IOException ioe) {
			PerfLog.log3(PerfLog.ERROR, this, ioe.getMessage());
		}
	}
	
	@Override
	public boolean process() {
		
		String siteRoot = SiteManager.getInstance().getSiteRoot(request);
		sendListing(siteRoot);
		return false;
	}

}
