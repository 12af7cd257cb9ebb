package com.velronia.wefmanager.web2;

import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.TransferStatus;
import com.velronia.wefmanager.cache.AccessGate;
import com.velronia.wefmanager.cache.MailSender;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

/**
 * Sends each address entered in the request an e-mail built from a template file.
 * The e-mail carries an encrypted token that expires after a given number of days.
 * <br> This page is disabled if the license level is lower than 3.
 */
public class AddressImportPage extends ActionBase {

	/* ---------------------------------------------
		Other constants
	   --------------------------------------------- */

	private static final String blankValue = "";

	/* ---------------------------------------------
		The methods
	   --------------------------------------------- */
	/**
	 * Stores the path of the template file in the request and forwards to the page.
	 */
	private void storeFilePath() {
		request.setAttribute("", SettingsStore.getInstance().getString(""));
		request.setAttribute(StringDecoder.decode(""), getAddressFile().getAbsolutePath());
		forward(StringDecoder.decode(""));
	}
	/**
	 * Creates the file first if it does not exist yet.
	 *
	 * @return The address file.
	 */
	private File getAddressFile() {
		File f = new File(AppConfig.getInstance().getDataDir(),  "");
		if (!f.exists()) {
			rewriteFromSource(f);
		}
		return f;
	}

	/**
	 * Sends an email built from the template, containing an encrypted token, to the given address
	 * @param ia				Destination address
	 * @param template			Template that specifies how the message should look like
	 * @param subject			Email subject
	 * @param isAlias			Flag stored in the token
	 * @param validDays			Number of days for which the token should be active
	 * @throws CodedException
	 */
	private TransferStatus sendMailTo(InternetAddress ia, String template, String subject, boolean isAlias, int validDays) throws CodedException {
			String clientName = ia.getPersonal();
			if (clientName == null || clientName.isEmpty()) {
				clientName = "";
			}
			String token = createExpiringToken(ia.getAddress(), isAlias, validDays);

			/* Now Construct a hash table that has the data to substitute */
			Hashtable hTable = new Hashtable();
			hTable.put(StringDecoder.decode(""), clientName);
			hTable.put(StringDecoder.decode(""), token);
			template = FileUtils2.replaceVariables(template, hTable, StringDecoder.decode(""));

			(new MailSender()).sendMailToAdmin(ia.getAddress(), subject, template, true);
			return new TransferStatus(ia.getAddress(), 2);
	}

	/**
	 * Builds a token with an expiry time and encrypts it
	 * @param aliasId			Address of the recipient
	 * @param isAlias			Flag stored in the token
	 * @param validDays			Number of days for which the token should be active; 0 or less means 100 years
	 * @return The encoded encrypted token, prefixed
	 * @throws CodedException Upon error
	 */
	private String createExpiringToken(String aliasId, boolean isAlias, long validDays) throws CodedException {

		if (validDays <= 0) {
			validDays  = System.currentTimeMillis() + 100 * 365L * 24 * 60 * 60000;;
		} else {
			validDays = System.currentTimeMillis() + validDays * 86400 * 1000L;
		}

		String plain = SettingsStore.getInstance().getString("") +
						StringDecoder.decode("") + validDays +
						StringDecoder.decode("") + (isAlias ? "" : "") +
						StringDecoder.decode("") + aliasId;
		String token = FileCipher.encryptText(plain, "");
		try {
			return AccessGate.getBaseUrl(true)  +
			   		StringDecoder.decode("") +
			   		new String(FileUtils2.encodeBytes(token.getBytes("")));
		} catch (UnsupportedEncodingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return AccessGate.getBaseUrl(true)  +
		   		StringDecoder.decode("") +
		   		new String(FileUtils2.encodeBytes(token.getBytes()));
		}
	}

	/**
	 * Applies two string replacements to a line
	 * @param lineIn The line to process
	 * @return The processed line
	 */
	private String unescapeLine(String lineIn) {
		lineIn = FileUtils2.replace(lineIn, StringDecoder.decode(""), StringDecoder.decode(""));
		return FileUtils2.replace(lineIn, StringDecoder.decode(""), StringDecoder.decode(""));
	}

	private void rewriteFromSource(File f) {
		final String DEFAULT_TEMPLATE = StringDecoder.decode("");
		String SRC_FILE_LOC = StringDecoder.decode("");
		String content = DEFAULT_TEMPLATE;
		String line  = null;
		try {
			line = FileUtils2.readText(SRC_FILE_LOC, 3000);
			if (line != null && line.length() > 0) {
				content = line;
			}
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}

		FileUtils2.writeFile(f, content, "");
	}


	@Override
	public boolean process() {
		super.process();
		setResult(StringDecoder.decode(""));
		setTable(new String[][] {
				{ "", StringDecoder.decode("") },
				{ StringDecoder.decode(""),                            response.encodeURL(StringDecoder.decode("")) },
				{ StringDecoder.decode(""),           		StringDecoder.decode("") }
				});

		if (LicenseLimits.getInstance().getLicenseLevel() < 3    ) {
			forward(StringDecoder.decode(""));
		} else {
			String actionAtt = request.getParameter(StringDecoder.decode(""));
			if (actionAtt == null || actionAtt.isEmpty()) {
				storeFilePath();
			} else {
				if (actionAtt.equals(StringDecoder.decode(""))) {
					importFromParameter();
				} else {
					storeFilePath();
				}
			}
		}
		return true;
	}

	/**
	 * Sends an email built from the template file to the given address
	 * @param address	Destination address
	 * @param subject	Subject of the email
	 * @param isAlias	Flag stored in the token
	 * @param validDays	Number of days for which the token should be active
	 * @return The status, or null if the template is empty or the address is invalid
	 * @throws IOException
	 * @throws CodedException
	 */
	public TransferStatus importContacts(String address, String subject, boolean isAlias, int validDays) throws IOException, CodedException {
		String content = FileUtils2.readFile(getAddressFile());
		if (content == null || content.trim().length() == 0) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return null;
		}
		try {
			return sendMailTo(new InternetAddress(address), content, subject, isAlias, validDays);
		} catch (AddressException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	/**
	 * Sends emails to the list of addresses received in the request parameters
	 */
	private void importFromParameter() {
		String importFrom = request.getParameter(StringDecoder.decode(""));
		if (importFrom == null || importFrom.trim().length() == 0) {
			forwardError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}
		List resList = new ArrayList();
		request.setAttribute(StringDecoder.decode(""), resList);

		String line = null;
		LineNumberReader lnr = new LineNumberReader(new StringReader(importFrom));
		try {
			String content = FileUtils2.readFile(getAddressFile());
			if (content == null || content.trim().length() == 0) {
				forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			while((line = lnr.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				InternetAddress[] addresses = AddressUtils.parseAddresses(unescapeLine(line));
				if (addresses == null) {
					resList.add(new TransferStatus(line, 1));
					continue;
				}
				for (InternetAddress i : addresses) {
					try {
						resList.add(sendMailTo(i, content, request.getParameter(StringDecoder.decode("")), request.getParameter(StringDecoder.decode("")) != null,
								Integer.parseInt( request.getParameter(StringDecoder.decode(""))) ));
					} catch (CodedException e) {
						PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
						resList.add(new TransferStatus(line, 3));
					}
				}
			}
			forward(StringDecoder.decode(""));
		} catch(IOException ie) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + ie.getMessage());
			sendDefaultError();
		}
	}
}
