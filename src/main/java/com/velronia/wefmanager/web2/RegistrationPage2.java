package com.velronia.wefmanager.web2;

import com.velronia.errors.ServiceException;
import com.velronia.codec.HttpClient;
import com.velronia.util.BitOps;
import com.velronia.util.FileUtils2;
import com.velronia.util.LicenseCodec;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlDocument;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.license.LicenseManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

public class RegistrationPage2 extends ActionBase {

	/*
		This class registers the product with a serial number, activating it
		online when needed, or with a license code entered manually.
	*/

	/* ---------------------------------------------
		Other constants
	   --------------------------------------------- */
	private static final String revokeJspPage = "RegSerialRevoke.jsp";
	private static final String manualJspPage = "RegSerialManual.jsp";
	private static final String prevDateAttr = "prevDate";
	private static final String regCodeAttr = "regCode";
	private static final String blankValue = "";

	/* ---------------------------------------------
		The method that delegates call to other methods
	   --------------------------------------------- */
	@Override
	public boolean process() {
		String actionAtt = request.getParameter(StringDecoder.decode(""));

		/* Register from a license code or from a serial number */
		if (actionAtt != null && actionAtt.equals(StringDecoder.decode(""))) {
			registerFromCode();
		} else {
			register();
		}
		return true;
	}

	/* ---------------------------------------------
		The methods
	   --------------------------------------------- */
	/**
	 * Registers the license with the serial number coming in the request parameters
	 */
	public void register() {

		String company = request.getParameter("company");
		String serialNumber = request.getParameter("");
		if (company == null) {
			forward(StringDecoder.decode(""));
			return ;
		}
		String uString = request.getParameter(""); /* Get the user count if any */
		if (uString == null) {
			uString = "0";
		}
		int userCount = Integer.parseInt(uString);

		/* Check the serial number locally first */
		LicenseChecker checker = new LicenseChecker();
		int errorCode = checker.verify(serialNumber,  company, userCount);
		if (errorCode == 0) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return ;
		}

		long time = checker.parseExpiry(serialNumber, true);
		if (time > 0) {
			if (time < System.currentTimeMillis()) {
				/* If this serial number was expired, do not go to the server
				 * and make a remote call */
				request.setAttribute(StringDecoder.decode(""),
						StringDecoder.decode(""));
				forward(StringDecoder.decode(""));
				return ;
			}
		}

		boolean isUpgrade = (request.getParameter(StringDecoder.decode(""))
			!= null && request.getParameter(StringDecoder.decode("")).equals("1")) ;

		/* Offline activation */
		boolean isOActivation = System.getProperty(StringDecoder.decode(""), "false")
				.equals(StringDecoder.decode(""));
		if ((errorCode != 2 && errorCode != 3)
				|| checker.isValidKey(serialNumber) || checker.isExtended()) {
			isOActivation = true;
		}
		int retVal = 1;
		if (!isOActivation) {
			retVal =
			  requestActivation(true, company, serialNumber, isUpgrade);
			if (retVal == -20) {
			  /* The first server could not be reached, try the second one */
			  retVal = requestActivation(false, company, serialNumber, isUpgrade);
			}
		}

		if (retVal == 1) {
			saveRegistration(company, serialNumber, userCount);
		} else if (retVal == 2) {
			forward(revokeJspPage);
		} else if (retVal == -20) {	/* Web connection failed */
			LicenseCodec licenseCodec = new LicenseCodec();
			String license = licenseCodec.buildLicense(company, serialNumber, 0,  2, true);
			request.setAttribute(StringDecoder.decode(""), license);
			forward(manualJspPage);
		} else {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") +
					retVal);
			sendDefaultError();
		}
	}

	/**
	 * Registers the product with the license coming in the request parameter
	 */
	private void registerFromCode() {
		LicenseCodec licenseCodec = new LicenseCodec();
		String license = request.getParameter(StringDecoder.decode(""));
		int hash = Integer.parseInt(request.getParameter("regCode"));
		if (license == null || license.isEmpty()) {
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			forward("RegSerialManual.jsp");
			return ;
		}
		StringBuffer company = new StringBuffer();
		StringBuffer serial = new StringBuffer();
		StringBuffer version = new StringBuffer();
		StringBuffer userCount = new StringBuffer();
		StringBuffer brandingURL = new StringBuffer();

		int status = licenseCodec.parseLicense(license, company, serial, version, userCount, brandingURL);
		if (status == 1) {
			String s = company.toString() + serial.toString() + version.toString() + StringDecoder.decode("");
			int sum = s.hashCode();
			if (sum < 0) {
				sum *= -1;
			}
			if (hash == sum) {
				saveRegistration(company.toString(), serial.toString(), Integer.parseInt(userCount.toString()));
			} else {
				request.setAttribute("errorMsg", StringDecoder.decode(""));
				forward("RegSerialManual.jsp");
			}
		} else {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			forward("RegSerialManual.jsp");
		}
	}

	/**
	 * Stores the registration in the settings and dispatches to the next page.
	 */
	private void saveRegistration(String company, String serialNumber, int userCount) {
		try {
			/* Clear or set flag bit 8 depending on the user count */
			LicenseManager licenseManger = new LicenseManager();
			long appFlags = SettingsStore.getInstance().getLong("flags", 0l);

			if (licenseManger.getLicenseType() == 2) {
				long newAppFlags;
				if (userCount == 0) {
					newAppFlags = BitOps.clearLongBits(appFlags, 
							8L);
				} else {
					newAppFlags = BitOps.setLongBits(appFlags, 
						8L);
				}
				SettingsStore.getInstance().setValue("flags", newAppFlags + "", 
						(short) 2 );
			}

			SettingsStore.getInstance().setValue("company", company, (short) 1 );

			SettingsStore.getInstance().setValue("", serialNumber, (short) 1 );
			SettingsStore.getInstance().setValue("userCount", userCount + "", (short) 2 );

			SettingsStore.getInstance().save();
			LicenseLimits.getInstance().load();

			dispatcher.dispatch(StringDecoder.decode(""), request, response);
		} catch (ServiceException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			sendDefaultError();
		}
	}

	/**
	 * Requests activation with the given serial number and company name. It stores information in the
	 * request object and also returns an integer value stating what happened with the activation
	 *
	 * @param useFirstServer  True if the first server shall be used, otherwise false
	 * @param company                Company name
	 * @param serial                Serial number
	 * @param isUpgrade  If the activation request is due to an upgrade, true is passed
	 *
	 * @return The status returned by the server, or -20 if the connection failed
	 */
	private int requestActivation(boolean useFirstServer,
			String company,
			String serial,
			boolean isUpgrade) {
		int retval =  isUpgrade ? 1 : 0;
		String address;
		if (useFirstServer) {
			address = System.getProperty(StringDecoder.decode(""),
						        StringDecoder.decode(""));
		} else {
			address = System.getProperty(StringDecoder.decode(""),
						       StringDecoder.decode(""));
		}

		String licenseStr =  "";
		int timeOut = 10 * 1000;

		if (address.startsWith(StringDecoder.decode(""))) {
			timeOut = 60 * 60 * 1000; /* One hour */
		}
		LicenseCodec cd = new LicenseCodec();
		licenseStr = cd.buildLicense(company, serial, 0,
				2, true);

		try {
			/* Create the post data that will be send to the server */

			HttpClient hc = new HttpClient();
			Map postData = new HashMap();

			postData.put(StringDecoder.decode(""), licenseStr);

			if (isUpgrade) {
				postData.put(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				postData.put(StringDecoder.decode(""), "1");
			}
			String reviseResult =
				hc.postFormTextWithCharsetAndTimeout(address, postData, "UTF-8", timeOut);

			XmlDocument resultDoc = new XmlDocument(reviseResult);
			retval = FileUtils2.toInt(resultDoc.queryText("status"), -20);

			if (retval == 2) {
				// Get the previous date
				String prevDate = resultDoc.queryText(prevDateAttr);
				String desc = resultDoc.queryText("");
				long time = FileUtils2.toLong(prevDate, -1);
				if (time > 0) {
					request.setAttribute(prevDateAttr,  FileUtils2.formatTime(time));
				} else {
					request.setAttribute(prevDateAttr,  "Unknown");
				}
				request.setAttribute("",  desc);
				request.setAttribute("",  serial);
				request.setAttribute(StringDecoder.decode(""),  company);
			} else if (retval == 1) {
				String regCode = resultDoc.queryText(regCodeAttr);
				request.setAttribute(regCodeAttr,  regCode);
			}

		} catch (java.io.IOException ie) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + ie.getMessage());
			retval = -20;
		}

		return retval;
	}
}
