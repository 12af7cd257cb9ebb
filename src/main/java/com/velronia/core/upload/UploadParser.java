package com.velronia.core.upload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads the files of a multipart/form-data request (on commons-fileupload), keeping large ones
 * in a temporary folder.
 */
public class UploadParser {

	private String tempPath;
	/**
	 * -1 means no size limit in commons-fileupload.
	 */
	private long maxSize = -1;

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	/** The largest request accepted, in bytes. */
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * @return the uploaded files of the request (form fields are left out)
	 */
	public List<UploadItem> parse(HttpServletRequest request) throws UploadException, ServletException {
		if (!ServletFileUpload.isMultipartContent(request)) {
			throw new ServletException("Not a multipart request");
		}
		// Without a temp path, the factory uses its own default folder.
		DiskFileItemFactory factory = new DiskFileItemFactory();
		if (tempPath != null) {
			File dir = new File(tempPath);
			// The result of mkdirs is not checked; the repository is set either way.
			dir.mkdirs();
			factory.setRepository(dir);
		}
		ServletFileUpload upload = new ServletFileUpload(factory);
		// A request over the limit fails in parseRequest and comes out as UploadException.
		upload.setSizeMax(maxSize);
		List<UploadItem> items = new ArrayList<UploadItem>();
		try {
			for (FileItem item : upload.parseRequest(request)) {
				// Form fields are dropped, so only file parts are returned.
				if (!item.isFormField()) {
					items.add(new UploadItem(item));
				}
			}
		} catch (FileUploadException e) {
			throw new UploadException(e.getMessage(), e);
		}
		return items;
	}
}
