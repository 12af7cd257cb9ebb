/*
 * Stand-in for the client of the remote server-monitoring service, which is not part of this
 * source and cannot be had. Every call that needs the service fails with a CodedException
 * saying so; the account and licence calls never succeed. Only the local checks do real work.
 */
package com.velronia.watchdog.api;

import com.velronia.errors.CodedException;

import java.util.List;
import java.util.regex.Pattern;

public class KennelKeeper {

	/** Kinds of monitored server: the one constant the file manager's registration page names. */
	public enum WatchdogServerType {
		wst_SynaMan
	}

	private static final Pattern FQDN = Pattern.compile(
			"(?i)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}");

	private static CodedException unavailable() {
		return new CodedException("The monitoring service is not available");
	}

	/** True when the host is a fully qualified domain name that the service could reach. */
	public boolean isFQDNKosher(String host) {
		return host != null && host.length() <= 253 && FQDN.matcher(host).matches();
	}

	public String registerCompany(String company, String product, String timeZone, String adminEmail, long serverId)
			throws CodedException {
		throw unavailable();
	}

	public boolean registerServer(String name, String host, int port, String url, WatchdogServerType type,
			String accessKey, boolean notify) throws CodedException {
		throw unavailable();
	}

	public boolean deleteAccount(String accountKey) throws CodedException {
		throw unavailable();
	}

	public String confirmNotificationEmail(String address) throws CodedException {
		throw unavailable();
	}

	public boolean simulateFailure(String accountKey, String host, StringBuffer message) throws CodedException {
		throw unavailable();
	}

	public boolean liveCheck(StringBuffer message, String host, String url, int port, WatchdogServerType type)
			throws CodedException {
		throw unavailable();
	}

	public List<SummaryRecord> getSummaryRecords(String accountKey) throws CodedException {
		throw unavailable();
	}

	public boolean updateSerialCompanyAndSupportExp(String account, String serial, String company, long expiry)
			throws CodedException {
		throw unavailable();
	}

	/** The answer to the service's ping: this server's start time and, unless hidden, its memory. */
	public String createPingResponse(boolean hideStats, long startTime) {
		StringBuilder sb = new StringBuilder("{\"started\":").append(startTime)
				.append(",\"now\":").append(System.currentTimeMillis());
		if (!hideStats) {
			Runtime rt = Runtime.getRuntime();
			sb.append(",\"freeMemory\":").append(rt.freeMemory()).append(",\"totalMemory\":").append(rt.totalMemory());
		}
		return sb.append('}').toString();
	}
}
