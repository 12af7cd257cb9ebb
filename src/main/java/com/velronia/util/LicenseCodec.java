package com.velronia.util;

import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlBuilder;
import com.velronia.lookup.XmlDocument;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

/**
 *	Class to build and read licenses. A license file has two parts; serial number and the
 * applicable parameters. These parameters are represented in an XML format, e.g 
 * <p>
 * &lt;serialNum&gt;---E0----&lt;&frasl;serialNum&gt;<br>
 * &lt;company&gt;Company Name&lt;&frasl;company&gt;<br>
 * &lt;userCount&gt;1000&lt;&frasl;userCount&gt;<br>
 * &lt;appId&gt;0&lt;&frasl;appId&gt;<br>
 * &lt;hostName&gt;Computer&lt;&frasl;hostName&gt;<br>
 * 
 *
 */
public class LicenseCodec {

	private static final String SERIAL_NUM = "serialNum";
	private static final String COMPANY    = "company";
	private static final String HOST_NAME   = "hostName";
	private static final String APP_ID     = "appId";
	private static final String USER_COUNT = "userCount";
	
	/**
	 * Decodes the license and appends its values to the specified buffers.
	 * 
	 * @param license The encoded license
	 * @param company
	 * @param serailNum
	 * @param hostName
	 * @param userCount
	 * @param appId
	 * 
	 * @return 1 on success, -1 if the XML could not be loaded, -2 for an unsupported encoding, -3 for any other error
	 */
	public int parseLicense(String license, StringBuffer company, StringBuffer serailNum, StringBuffer hostName, StringBuffer userCount, StringBuffer appId){

		try {
			byte[] decoded = ByteCodec.decode((license.toCharArray()));
			String XML = new String(decoded, "UTF-8");
			
			XmlDocument xml = new XmlDocument(XML);
			if (!xml.isLoaded()) {
				return -1;
			}
			
			serailNum.append(xml.queryText(SERIAL_NUM));
			company.append(xml.queryText(COMPANY));
			userCount.append(xml.queryText(USER_COUNT));
			appId.append(xml.queryText(APP_ID));
			hostName.append(xml.queryText(HOST_NAME));
			return 1;
		} catch (UnsupportedEncodingException e) {
			return -2;
		} catch (Throwable t) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + t.getMessage());
			return -3;
		}
	}

	/**
	 * This is the license building function. It will return a license string based on the input parameters
	 * if 'encode' is true, the function will encode the XML
	 * 
	 * @param company
	 * @param serialNum
	 * @param userCount
	 * @param appId
	 * @param encode
	 * 
	 * @return The license, or an empty string on error
	 */
	public String buildLicense(String company, String serialNum, int userCount, int appId, boolean encode){
		XmlBuilder xml = new XmlBuilder(StringDecoder.decode(""));
		xml.setValue(SERIAL_NUM, serialNum);
		xml.setInt(USER_COUNT, userCount);
		xml.add(COMPANY, company);
		xml.setValue(HOST_NAME, NetworkUtils.getHostName2());
		xml.setInt(APP_ID, appId);
		try {
			String str = xml.toXml();
			if (!encode) {
				return str;
			}
			return new String(ByteCodec.encode(str.getBytes("UTF-8")));
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return "";
		}
	}
}
