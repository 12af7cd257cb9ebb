/*
 * Sends one form POST to a service and returns the response text. The given URL is cut down to
 * protocol, host, any explicit port and a fixed suffix. A field map is then filled with the client
 * id, a timestamp, user id, password, version, API id, optional attached files and the encoded
 * payload, and HttpClient sends it with a timeout of 60000. A malformed URL or an IOException is
 * logged and answered with a returned string instead of a thrown exception.
 */
package com.velronia.util;

import com.velronia.codec.HttpClient;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class HttpRequestSender {
	
	/**
	 * This stays null until setClientId is called, and while it is null each request sends
	 * FileUtils2.getDefaultClientId() instead.
	 */
	String clientId = null;
	public void setClientId(String value) {
		this.clientId = value;
	}
	public String sendRequest(String endpoint, String userid, String password, String version, String apiid,
			String data, boolean logEnabled, boolean homeRelease, List<File> fileList) {
		try {
			URL url = new URL(endpoint);
			endpoint = new StringBuilder(String.valueOf(url.getProtocol())).append(StringDecoder.decode("")).append(url.getHost()).toString();
			if (url.getPort() > 0) {
				endpoint = new StringBuilder(String.valueOf(endpoint)).append(StringDecoder.decode("")).append(url.getPort()).toString();
			}
			endpoint = new StringBuilder(String.valueOf(endpoint)).append(StringDecoder.decode("")).toString();
		} catch (MalformedURLException e) {
			PerfLog.log(PerfLog.ERROR, this ,  StringDecoder.decode(""));
			return "";
		}

		HttpClient httpClient = new HttpClient();
		Map<String, String> formData = new HashMap<String, String>();
		formData.put(StringDecoder.decode(""), (clientId == null) ? FileUtils2.getDefaultClientId() : this.clientId);
		formData.put("", new StringBuilder().append(System.currentTimeMillis()).toString());

		formData.put(StringDecoder.decode(""), userid);
		formData.put(StringDecoder.decode(""), password);
		formData.put("", version);
		formData.put(StringDecoder.decode(""), apiid);
		formData.put(StringDecoder.decode(""), StringDecoder.decode(""));
		if (homeRelease) {
			formData.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		// For each file, two fields are keyed by a prefix plus its index from 0 to n-1: one holds
		// the encoded content and one the file name. A count field is added as well. A null or
		// empty list sends none of these.
		if (fileList != null && fileList.size() > 0) {
			formData.put(StringDecoder.decode(""), new StringBuilder().append(fileList.size()).toString());
			for (int i=0;i<fileList.size(); i++) {
				formData.put(new StringBuilder(StringDecoder.decode("")).append(i).toString(), ByteCodec.encodeFile(fileList.get(i)));
				formData.put(new StringBuilder(StringDecoder.decode("")).append(i).toString(), fileList.get(i).getName());
			}
		}
		// data must be non-null; its platform-default bytes are encoded into the field.
		formData.put(StringDecoder.decode(""), new String(ByteCodec.encode(data.getBytes())));
		formData.put(StringDecoder.decode(""), new StringBuilder().append(logEnabled).toString());
		formData.put(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			return httpClient.postFormTextWithCharsetAndTimeout(endpoint, formData, "", 60000);
		} catch (IOException e) {
			PerfLog.log(PerfLog.ERROR, this, 
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage())
				.append(StringDecoder.decode("")).append(version).append(StringDecoder.decode("")).append(userid)
				.append(StringDecoder.decode("")).append(apiid).toString());
			return StringDecoder.decode("");
		}
	}
	/**
	 * Sends the request without the home-release field and without files.
	 */
	public String sendRequest(String endpoint, String userid, String password, String version, String apiid, String data, boolean logEnabled) {
		return sendRequest(endpoint, userid, password, version, apiid, data, logEnabled, false, null);
	}
}
