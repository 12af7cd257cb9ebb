package com.velronia.sradef.action;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;

import unnamed.StringDecoder;

/**
 * ChangePasswordHandler forwards with the storage paths of a template or, once confirmed,
 * removes the template and deletes its directory.
 */
public class ChangePasswordHandler extends RegistrationHandler {

	@Override
	protected void resetStatus() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	
	/**
	 * boolean process - Entry point. 
	 * 
	 */
	@Override
	public boolean process() {
		String dir = request.getParameter(StringDecoder.decode(""));
		String del = request.getParameter(StringDecoder.decode(""));
		
		if (dir == null || dir.trim().length() == 0) {
			// Nothing at all
			redirect(null);
			return true;
		} else if (del == null || del.trim().length() == 0) {
			// No confirmation - forward with the paths
			buildStoragePath (dir);
		} else if (del.equals(StringDecoder.decode(""))) {
			// Confirmed - remove the template
			recordStatus(dir);
		}
		
		return true;
	}
	
	
	
	/**
	 * buildStoragePath - forwards with the path of the template and the storage path of the dispatcher.
	 * 
	 * @param template
	 */
    private void buildStoragePath (String template) {
    	
		String path = new StringBuilder(String.valueOf(AppConfig.getInstance().getStorageRoot()))
		.append(StringDecoder.decode(""))
		.append(dispatcher.getSuffix())
		.append(StringDecoder.decode(""))
		.append(template)
		.toString();

		String deletePath = new StringBuilder(String.valueOf(AppConfig.getInstance().getStorageRoot()))
		.append(StringDecoder.decode("")).append(dispatcher.getSuffix())
		.toString();

		forwardWithDetails(StringDecoder.decode(""),path, deletePath);
		return;
	}

	
	/**
	 * recordStatus - removes the template from the template manager and deletes its directory.
	 * 
	 * @param template
	 */
	private void recordStatus (String template) {
		Template t;
		
		if ((t = TemplateManager.getInstance().findByName(template)) == null) {
			forwardError(StringDecoder.decode(""),
			StringDecoder.decode(""));
			return;
		}
		
		TemplateManager.getInstance().removeTemplate(t);
		
		// Delete the template files
		if (!FileUtils2.deleteDirectory(t.getDirectory())) {
			PerfLog.log3( PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(t.getDirectory().toString()).toString() );
			sendDefaultError();
			return;
		}

		ContentIncluder.clearTempAttributes(request);
		

		if (( dispatcher.getAccessFlags() & 0x200 ) > 0) {
			// Flag 0x200 set: redirect without a target
			redirect(null);
			return;
		} else {
			redirect( dispatcher.getRedirectPath() );
		}
	}
	
}
