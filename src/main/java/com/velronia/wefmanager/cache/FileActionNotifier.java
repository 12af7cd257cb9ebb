package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.dispatch.FileActionDispatcher;
import com.velronia.wefmanager.dispatch.FileActionListener;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Sends a mail notification for file actions, if a recipient is set up.
 * The message body is built from a template file.
 */
public class FileActionNotifier implements FileActionListener {

	private static FileActionNotifier instance = null;

	/**
	 * Builds the notification message and sends it
	 */
	private void writeReport(HttpServletRequest request2, List<File> files, String message, boolean b, String object) {
		String emailId = SettingsStore.getInstance().getValue(StringDecoder.decode(""));
		if (emailId == null || emailId.trim().length() == 0) { // no recipient set, no point continuing
			return;
		}

		String subject = SettingsStore.getInstance().getValueOrDefault(StringDecoder.decode(""), StringDecoder.decode(""));
		subject = FileUtils2.replace(subject, StringDecoder.decode(""), b ? StringDecoder.decode("") : StringDecoder.decode(""), true);
		subject = FileUtils2.replace(subject, StringDecoder.decode(""), message, true);
		subject = FileUtils2.replace(subject, StringDecoder.decode(""), RequestUtils.getClientAddress(request2), true);

		StringBuffer fileBuffer = new StringBuffer();
		String path = "";
		long bytes = 0;
		for (int i = 0; i < files.size(); i++) {
			if (fileBuffer.length() == 0) {
				fileBuffer.append(files.get(i).getName());
			} else {
				fileBuffer.append(StringDecoder.decode("")).append(files.get(i).getName());
			}
			path = files.get(i).getParentFile().getAbsolutePath();
			bytes += files.get(i).length();
		}

		String msgBody = this.loadTemplate(request2, files, message, b);
		String employeeName = "";
		String empId = "";
		Hashtable<String, String> hash = new Hashtable<String, String>();

		String username = (String) request2.getSession().getAttribute("");
		if (username != null) {
			SecurityRealm sr = SecurityRealm.getInstance();
			WefmUser ur = sr.findUser(username);
			if (ur != null) {
				if (ur.getDescription().equals("")) {
					message = StringDecoder.decode("");
				} else {
					message = StringDecoder.decode("") + ur.getDescription();
				}
				employeeName = ur.getEmployeeName();
				empId = ur.getEmployeeId();
			}
		}

		String userGroup = "";
		username = (String) request2.getSession().getAttribute("");
		if (username != null && !username.equalsIgnoreCase(empId)) {
			if (empId.isEmpty() || empId.equalsIgnoreCase(StringDecoder.decode(""))) { // if empId is not set
				empId = username;
			} else {
				empId = username + StringDecoder.decode("") + empId;
			}
		}

		username = (String) request2.getSession().getAttribute("");
		if (username != null) {
			employeeName = username;
		}
		username = (String) request2.getSession().getAttribute("");
		if (username != null) {
			userGroup = username;
		}

		if (message != null && message.trim().length() != 0) {
			if (message.equalsIgnoreCase("")) {
				hash.put("", StringDecoder.decode(""));
			} else {
				hash.put("", message);
			}
		} else {
			hash.put("", "");
		}
		hash.put("", fileBuffer.toString());

		String ip = System.getProperty("", "");
		if (ip.equals(StringDecoder.decode(""))) {
			ip = request2.getHeader(StringDecoder.decode(""));
			if (ip == null || ip.length() == 0) {
				ip = RequestUtils.getClientAddress(request2);
			} else {
				ip = FileUtils2.cleanHeaderValue(ip, true);
			}
		} else {
			ip = RequestUtils.getClientAddress(request2);
		}

		hash.put(StringDecoder.decode(""), employeeName);
		hash.put(StringDecoder.decode(""), empId);
		hash.put(StringDecoder.decode(""), userGroup);
		hash.put(StringDecoder.decode(""), ip);
		hash.put("", path);
		hash.put(StringDecoder.decode(""), FileUtils2.formatSize(bytes));
		msgBody = FileUtils2.fillTemplate(msgBody, hash);
		if (object != null && object.trim().length() > 0) {
			msgBody = msgBody + StringDecoder.decode("") + object;
		}

		MailSender mail = new MailSender();
		int result = mail.sendToAdmin(emailId, subject, msgBody);
		if (result == 3) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode(""));
		}
	}

	private FileActionNotifier() {
		FileActionDispatcher.getInstance().addListener(this);
	}

	/**
	 * Sends a notification for operations 1 and 2
	 */
	@Override
	public void handle(HttpServletRequest request2, List<File> files, int operation, String category, int level, Object device, String object) {
		if (LicenseLimits.getInstance().getLicenseLevel() < 3) {
			return;
		}

		if (operation == 1) {
			this.writeReport(request2, files, category, true, object);
			return;
		}
		if (operation == 2) {
			this.writeReport(request2, files, category, false, object);
			return;
		}
	}

	/**
	 * Reads the message template, writing a default one if it cannot be read
	 */
	private String loadTemplate(HttpServletRequest request2, List<File> files, String message, boolean b) {

		File file = null;
		if (b) {
			file = new File(AppConfig.getInstance().getDataDir(), StringDecoder.decode(""));
		} else {
			file = new File(AppConfig.getInstance().getDataDir(), StringDecoder.decode(""));
		}

		SecurityRealm.getInstance().prepareFile(file, StringDecoder.decode(""));

		if (file.exists()) {
			try {
				return FileUtils2.readFile(file, "");
			} catch (IOException e) {
				PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
			}
		}

		String msg = StringDecoder.decode("") + (b ? StringDecoder.decode("") : StringDecoder.decode(""))
				+ StringDecoder.decode("") + StringDecoder.decode("")
				+ StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
		FileUtils2.writeFile(file, msg, "");
		return msg;
	}

	public static FileActionNotifier getInstance() {
		if (instance == null) {
			instance = new FileActionNotifier();
		}
		return instance;
	}
}
