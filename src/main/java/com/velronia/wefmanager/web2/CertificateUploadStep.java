/*
 * Handles an upload page that either takes a zip archive into the update task's work directory or
 * checks the version and routes to the matching page. process() reads an action parameter: one
 * value only reports the license check, a second receives and extracts the archive before the same
 * report, and anything else runs the version check, whose result it returns. The upload path turns
 * its failures into request attributes rather than throwing, so both upload actions end in
 * finishCheck's forward.
 */
package com.velronia.wefmanager.web2;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;

import com.velronia.errors.CodedException;
import com.velronia.core.upload.UploadException;
import com.velronia.core.upload.UploadItem;
import com.velronia.core.upload.UploadParser;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.LicenseCheck;
import com.velronia.wefmanager.cache.LicenseManager;

import unnamed.Strings;

/**
 * Handles the upload of a zip archive and the version check.
 */
public class CertificateUploadStep extends BaseServlet {
	
	/*---------------------------------------------------------------------
	 | HELPER APIs
	 ----------------------------------------------------------------------*/
	/**
	 * Sets a request attribute when the license check is loaded and
	 * in state 1, then forwards.
	 */
	private void finishCheck() {
		
		// A fresh LicenseCheck is made on each call. The attribute is set only when it loaded and
		// is in state 1, and the forward happens either way.
		LicenseCheck lc = new LicenseCheck();
		if (lc.isLoaded() && lc.getState() == 1) {
			request.setAttribute(Strings.get (""), Strings.get (""));
		} 
		forward (Strings.get (""));
	}

	/*---------------------------------------------------------------------
	 | Public APIs
	 ----------------------------------------------------------------------*/
	/** 
	 * @see com.velronia.sradef.auth.BaseServlet#process()
	 */
	@Override
	public boolean process() {
		
		// Dispatch on the action parameter
		String action = request.getParameter(Strings.get (""));
		if (action != null && action.equals(Strings.get ("")))
			finishCheck();
		else if (action != null && action.equals(Strings.get (""))) {			
			resetState();
			finishCheck();
		}
		else {

			return isAvailable2();
		}
		return true;
	}
	
	/**
	 * Receives the uploaded zip archive in the work directory and extracts it there.
	 */
	private void resetState() {
		
		try {
			File UPDATE_TEMP_DIR = UpdateTask.getInstance().getWorkDir();
			UploadParser parser = new UploadParser();					
			parser.setTempPath(UPDATE_TEMP_DIR.getAbsolutePath());
			parser.setMaxSize(500000);
			
			// Zero items or several items both set the message and return before anything is
			// saved.
			List items = parser.parse(request);
			// Exactly one uploaded entry is expected
			if (items.size() != 1) {
				request.setAttribute ("",
						Strings.get (""));
				return;
			}

			UploadItem item = (UploadItem)items.get(0);
			String fileName = item.getFieldValue();

			// Only one expected file name is accepted, compared without regard to case, and that
			// name is reused for the saved file.
			if (!fileName.equalsIgnoreCase(Strings.get (""))) {
				request.setAttribute ("", 
						Strings.get (""));
				return;
			}
			
			File assembledZip = new File(UPDATE_TEMP_DIR, fileName);
			if(assembledZip.exists()) assembledZip.delete();

			item.saveTo(assembledZip);
			// Entry names are checked before anything is extracted. An archive with any escaping
			// entry is deleted, and the IOException lands in the handler below, so none of its
			// entries reach the work directory.
			String outsideEntry = findEntryOutside(assembledZip, UPDATE_TEMP_DIR);
			if (outsideEntry != null) {
				assembledZip.delete();
				throw new IOException("Archive entry points outside the work directory: " + outsideEntry);
			}
			int entriesCount = ZipUtil.extractAll(assembledZip.getAbsolutePath(), UPDATE_TEMP_DIR.getAbsolutePath());
			if (entriesCount <= 0) {
				return;
			}
			
			request.setAttribute (Strings.get (""), 
					Strings.get ("")
					+ takeValue ());
			// The archive is deleted only after the success message is set, and the extracted
			// files stay in the work directory.
			assembledZip.delete();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this,
					Strings.get ("")
							+ e.getMessage());
			request.setAttribute("", Strings.get ("")+ e.getMessage());						
		} catch (ServletException e) {
			PerfLog.log3(PerfLog.ERROR, this,
					Strings.get ("")
							+ e.getMessage());
			request.setAttribute("", Strings.get ("") + e.getMessage());
		}      
		catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this,
					Strings.get ("")
							+ e.getMessage());
			request.setAttribute("", Strings.get ("") + e.getMessage());
		}
		catch (UploadException e) {			
			// Upload and other exceptions only set the message and, unlike the three handlers
			// above, are not logged.
			request.setAttribute ("", Strings.get ("") + e.getMessage());
		}
		catch  (Exception e) {
			request.setAttribute ("", Strings.get ("") + e.getMessage());
		}
	}
	
	/**
	 * Returns the name of the first entry in the archive that would be
	 * extracted outside the given directory, or null if there is none.
	 */
	private static String findEntryOutside(File zip, File dir) throws IOException {
		// Both paths are canonical, so '..' segments are resolved before the comparison. The
		// trailing separator in the prefix means that, with base /work, an entry resolving to
		// /work2/a fails, and "../x" is returned. A name that resolves to the base itself passes.
		String base = dir.getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		ZipFile zf = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements()) {
				String name = en.nextElement().getName();
				String target = new File(dir, name).getCanonicalPath();
				if (!target.equals(base) && !target.startsWith(basePrefix)) {
					return name;
				}
			}
		} finally {
			// Closing in finally means the early return on the first escaping entry does not leave
			// the zip open.
			zf.close();
		}
		return null;
	}
	
	/**
	 * Returns the text appended to the message after a successful upload.
	 */
	private String takeValue () {		
		return Strings.get ("");
	}
	
	
	/**
	 * Checks the version through the update task and forwards to the matching page.
	 * @return always true
	 */
	private boolean isAvailable2() {
		
		try {			
			if (UpdateTask.getInstance().checkVersion()) {
				request.setAttribute (Strings.get (""), Strings.get (""));
				int level = LicenseLimits.getInstance().getLicenseLevel();
				// License details are added to the request only for levels above 1 other than 100.
				if (level > 1 && level != 100) {
					LicenseManager.getInstance().applyLicenseToRequest (request, 0);
				}
				// A missing attribute counts like the first expected value, and any value matching
				// neither ends in forwardError.
				if (request.getAttribute (Strings.get ("")) == null || request.getAttribute (Strings.get ("")).equals (Strings.get (""))) {
					forward (Strings.get (""));
				} 
				else if(request.getAttribute(Strings.get ("")).equals(Strings.get (""))) {
					request.setAttribute(Strings.get (""), Strings.get (""));
					forward(Strings.get (""));
				}
				else {
					forwardError(Strings.get (""), Strings.get (""));
				}
			} 
			else {
				request.setAttribute (Strings.get (""), "");
				forward (Strings.get (""));
			}
		} catch (CodedException e) {
			forwardError(Strings.get (""), Strings.get (""));
		}
		return true;
	}

}
