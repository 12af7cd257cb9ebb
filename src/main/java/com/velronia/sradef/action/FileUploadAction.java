package com.velronia.sradef.action;

import com.velronia.errors.CodedException;
import com.velronia.common.upload.UploadTracker;
import com.velronia.util.FileUtils2;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.api.StaticResourceNames;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.model.MediaFileInfo;
import com.velronia.sradef.auth.BaseServlet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase.SizeLimitExceededException;
import org.apache.commons.fileupload.FileUploadException;

import unnamed.StringDecoder;

/*
 * 
 * @Usage
 * 	This class is responsible to upload files sent by the client.
 * 
 * Uploaded file could be either an image or a generic file added to be downloaded. 
 * 
 * The type of upload is set by the action.
 * 
 */

public class FileUploadAction extends BaseServlet implements StaticResourceNames {

	/** Key is used to specify a filename that was rejected by rules */
	protected static final String FILENAME_DENIED_KEY = "__FILENAME_DENIED_BY_RULES";

	/** Category name used when writing to perflog */
	protected static final String UPLOAD_LOG_TAG = "FileUpload";

	/** Request attribute holding the maximum upload size */
	public static final String MAX_UPLOAD_SIZE_KEY = "max.upload.size.in.bytes";

	/** Key to use when file is already checked out by another user */
	protected static final String ALREADY_CHECKED_OUT_KEY = "__ALREADY_CHECKED_OUT";

	/**
	 * Hook called after each uploaded file is saved. By default, it does nothing. But the derived classes can override
	 * it.
	 * 
	 */
	protected void afterSave(File f) {
	}

	protected boolean extractImageArchive(String action, String filename, String baseFolder, String prefix,
			List<MediaFileInfo> matches, HttpServletRequest req) {

		if (action.equals("image"))
			;
		else
			return false;

		if (filename.toLowerCase().endsWith(StringDecoder.decode("")))
			;
		else
			return false;

		try {
			if (!entriesStayInside(filename, baseFolder)) {
				PerfLog.log(PerfLog.ERROR, this, "Archive has entries outside the target folder: " + filename);
				return false;
			}
			List<String> al = new ArrayList<String>(10);
			ZipUtil.extractEntries(filename, baseFolder, null, al);
			for (int x = 0; x < al.size(); x++) {
				File localFile = new File(al.get(x));
				MediaFileInfo mfi = new MediaFileInfo(localFile.getAbsolutePath());
				mfi.setNote(resolveFolder(action, false, req) + prefix + localFile.getName());
				matches.add(mfi);
			}
			File f = new File(filename);
			f.delete();
			return true;
		} catch (CodedException ce) {
			PerfLog.logException(PerfLog.ERROR, this, ce.getMessage(), ce);
			return false;
		} catch (IOException ioe) {
			PerfLog.logException(PerfLog.ERROR, this, ioe.getMessage(), ioe);
			return false;
		}
	}

	/**
	 * Returns true if every entry of the archive resolves to a location inside the given folder.
	 */
	private static boolean entriesStayInside(String zipFilename, String baseFolder) throws IOException {
		File base = new File(baseFolder).getCanonicalFile();
		try (ZipFile zf = new ZipFile(zipFilename)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName().replace('\\', '/');
				File dest = new File(base, name).getCanonicalFile();
				if (!dest.toPath().startsWith(base.toPath()))
					return false;
			}
		}
		return true;
	}

	/**
	 * Upload all files that were sent over using POST method and return list of MediaFileInfo objects describing all the
	 * files.
	 * 
	 * @param request
	 *            the servlet request that should be parsed for file uploads.
	 * @param action
	 *            key describing the type of upload being performed.
	 * 
	 * @param prefix
	 *            A string to be prefixed to the front of the uploaded file. This parameter could be null.
	 * 
	 * @return the list of MediaFileInfo objects representing each uploaded file, or null when the prefix leads out
	 *         of the upload folder.
	 */
	public List<MediaFileInfo> uploadFiles(HttpServletRequest request, String action, String prefix)
			throws CodedException {
		String baseFolder = resolveFolder(action, true, request);
		if (prefix != null && !FileUtils2.isInside(new File(baseFolder), new File(baseFolder, prefix)))
			return null;
		return uploadToFolder(request, action, baseFolder, prefix);
	}

	/*
	 * Process the actual upload.
	 */
	protected void processUpload(String action) {
		String prefix = request.getParameter(StringDecoder.decode(""));
		// Save each file to the respective directory of site

		List<MediaFileInfo> matches = null;
		try {
			matches = uploadFiles(request, action, prefix);
		} catch (CodedException ce) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode("") + ce.getMessage());
			return;
		}

		if (matches == null) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		request.setAttribute(StringDecoder.decode(""), matches);
		request.setAttribute(StringDecoder.decode(""), action);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		forward(StringDecoder.decode(""));
	}

	/**
	 * Process the upload request. Sometimes, just forward request to the upload display form. Sometimes receive the
	 * uploads and then present the users with the list of uploaded files.
	 */
	@Override
	public boolean process() {
		String action = request.getParameter(StringDecoder.decode(""));
		String step = request.getParameter(StringDecoder.decode(""));
		String target = request.getParameter(StringDecoder.decode(""));

		if (action == null)
			action = "dnload";

		if (target == null)
			target = "";

		if (step == null) {
			request.setAttribute(StringDecoder.decode(""), action);
			String template = null;

			// Depending on the upload type, show a different template
			if (action.equals("dnload"))
				template = StringDecoder.decode("");
			else if (action.equals("image"))
				template = StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), template);
			request.setAttribute(StringDecoder.decode(""), target);
			forward(StringDecoder.decode(""));
			return true;
		} else if (step.equals(StringDecoder.decode(""))) {
			processUpload(action);
		}

		return false;
	}

	/**
	 * Derived classes can override the function to rename the file. This class, by default, accepts "clientFilename"
	 * as is.
	 */
	protected File resolveTargetFile(String baseDirectory, String clientFilename, String action, StringBuffer errString) {
		return new File(clientFilename);
	}

	/**
	 * Upload all files that were sent over using a POST request to the specified folder and return list of MediaFileInfo
	 * objects describing all the files.
	 * 
	 * @return null in case of error uploading the file.
	 */
	public List<MediaFileInfo> uploadToFolder(HttpServletRequest request, String action, String baseDirectory,
			String prefix) throws CodedException {
		return saveUploadedFiles(request, action, baseDirectory, prefix, null);
	}

	/**
	 * Upload all files that were sent over using a POST request and return list of MediaFileInfo objects describing all
	 * the files.
	 * 
	 * @return null in case of error uploading the file.
	 */
	public List<MediaFileInfo> saveUploadedFiles(HttpServletRequest request, String action, String baseDirectory,
			String prefix, Map<String, String> allFormFields) throws CodedException {

		if (prefix == null)
			prefix = "";

		if (prefix.length() > 0)
			baseDirectory = baseDirectory + (prefix += "");

		// Create the directory if it does not exist
		File f = new File(baseDirectory);
		if (!f.exists())
			f.mkdir();

		DiskFileUpload upload = new DiskFileUpload();

		if (request.getAttribute(MAX_UPLOAD_SIZE_KEY) != null) {
			Long maxSize = (Long) request.getAttribute(MAX_UPLOAD_SIZE_KEY);
			upload.setSizeMax(maxSize.longValue());
		} else
			upload.setSizeMax(-4L);
		upload.setSizeThreshold(500000);

		if (!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			upload.setRepositoryPath(baseDirectory);
		}

		if (System.getProperty(StringDecoder.decode("")) != null) {
			PerfLog.log(PerfLog.DEBUG, UPLOAD_LOG_TAG, StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			upload.setHeaderEncoding(System.getProperty(StringDecoder.decode("")));
		}

		List<MediaFileInfo> matches = new ArrayList<MediaFileInfo>(10);

		// Start tracking the uploads of this session
		UploadTracker.getInstance().startSession(request.getSession().getId());

		try {
			List<FileItem> parsedRequest = upload.parseRequest(request);

			for (int j = 0; j < parsedRequest.size(); j++) {
				FileItem fileItem = parsedRequest.get(j);
				try {

					if (fileItem == null)
						continue;

					if (fileItem.isFormField() == false && fileItem.getSize() > 0) {
						StringBuffer errString = new StringBuffer();
						PerfLog.log(PerfLog.DEBUG, UPLOAD_LOG_TAG, StringDecoder.decode("") + fileItem.getName() + StringDecoder.decode("")
								+ fileItem.getSize());
						File targetFile = resolveTargetFile(baseDirectory, fileItem.getName(), action, errString);
						String targetFilename = baseDirectory + targetFile.getName();
						File target = new File(targetFilename);
						if (targetFile.getName().equals(ALREADY_CHECKED_OUT_KEY)
								|| targetFile.getName().equals(FILENAME_DENIED_KEY)) {
							UploadTracker.getInstance().setError(request.getSession().getId(),
									fileItem.getName(), errString.toString());
							FileUtils2.sleep(2000);
						} else
							fileItem.write(target);

						// Let derived classes post-process each saved file
						try {
							PerfLog
									.log(PerfLog.DEBUG, UPLOAD_LOG_TAG, fileItem.getName()
											+ StringDecoder.decode("") + target);
							afterSave(target);
						} catch (Throwable t) {
							PerfLog
									.log(PerfLog.ERROR, this, StringDecoder.decode("")
											+ t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
						}
						UploadTracker.getInstance().markComplete(request.getSession().getId(),
								fileItem.getName());

						// Faux filename to be shown on the UI
						String fauxFilename = UploadTracker.getInstance().getFauxFilename(
								request.getSession().getId(), fileItem.getName(), true);

						if (extractImageArchive(action, targetFilename, baseDirectory, prefix, matches, request))
							;
						else {
							MediaFileInfo mfi = new MediaFileInfo(targetFilename);
							mfi.setNote(resolveFolder(action, false, request) + prefix + targetFile.getName());
							mfi.setDisplayName(fauxFilename);
							matches.add(mfi);
						}
					} else if (fileItem.isFormField()) {
						if (allFormFields != null) {
							String value = fileItem.getString();
							allFormFields.put(fileItem.getFieldName(), value);
						}
					}
				} catch (Exception e2) {
					// Keep reading...
					PerfLog.log(PerfLog.ERROR, UPLOAD_LOG_TAG, StringDecoder.decode("") + e2.getMessage());
				}
			}
			return matches;

		} catch (SizeLimitExceededException ex) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode(""));
			UploadTracker.getInstance().setError(request.getSession().getId(), StringDecoder.decode(""), StringDecoder.decode(""));
			throw new CodedException(StringDecoder.decode(""), 1000005);
		} catch (FileUploadException e2) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e2.getMessage());
			return null;
		} finally {
			// do not clear but just flush this
			UploadTracker.getInstance().flush(request.getSession().getId());
		}
	}

	/**
	 * Depending on the action and depending whether we need the physical root address (as in the file path), or whether
	 * we need the URL path for web purposes, this method will return the matching folder.
	 */
	public String resolveFolder(String action, boolean physicalPath, HttpServletRequest request) {
		ContentIncluder ci = new ContentIncluder();
		return ci.getCacheFolder(action, physicalPath, request);
	}

	/**
	 * Return the name of the file with a unique suffix inserted so that filenames won't conflict.
	 * 
	 * @param basePath
	 *            the file path without the suffix; if null, only the suffix is returned
	 */
	public static String withUniqueSuffix(String basePath) {
		String fullBase = StringDecoder.decode("") + FileUtils2.uniqueId() + "" + FileUtils2.timestamp();
		if (basePath == null)
			basePath = fullBase;
		else {
			int x = basePath.lastIndexOf(StringDecoder.decode(""));
			if (x >= 0)
				basePath = basePath.substring(0, x) + fullBase + basePath.substring(x);
			else
				basePath += fullBase;
		}
		return basePath;
	}

	/**
	 * Given the action and whether the user name is set, this function computes the upload directory.
	 * 
	 * @param action
	 *            indicates whether the upload is for an image or for download.
	 */
	public String getProfilePath(String action, String userName) {

		String base = AppConfig.getInstance().getRootPath(true) + StringDecoder.decode("");
		boolean hasProfile = (userName != null && userName.length() > 0);

		// If a user name is given, then save the
		// upload to the user's profiles/ directory
		if (hasProfile) {
			if (action.equals("image"))
				base += "profiles" + ""
						+ userName + ""
						+ "resources/";
			else
				base += "profiles" + ""
						+ userName + ""
						+ "dnload/";
		} else {
			if (action.equals("image"))
				base += SettingsStore.getInstance().getProperty(
						StringDecoder.decode(""))
								+ StringDecoder.decode("");
			else
				base += "dnload/";
		}

		return base;
	}

}
