/*
 * Shared update coordinator that holds the company, license key, latest and installed version
 * numbers and an optional StatusListener. getWorkDir, getDataDir and prepareFile build locations
 * under the configured home directory (or a relative default when it is empty), ensure files from
 * configured paths, and notify the listener. startDownload requires the prepared archive, then
 * extracts it on a background thread and reports through ProgressReporter and the listener.
 * checkVersion needs setLatestVersion to have been called first, compares the configured version
 * with it, and records a higher value as installedVersion.
 */
package com.velronia.sradef.build;

import java.io.File;

import com.velronia.common.archive.Extractor;
import com.velronia.common.archive.progress.ProgressReporter;
import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.api.StatusListener;

import unnamed.StringDecoder;

public class UpdateTask {
	
	public static final String DEFAULT_PREFIX = "";
	public static final String DEFAULT_SUFFIX = "";
	private StatusListener callback;
	private String company;
	private String licenseKey;
	/**
	 * -1 means no latest version has been set; checkVersion throws while it holds this value.
	 */
	private int latestVersion = -1;
	/**
	 * Starts at -2 so isUpgradable is false until a positive version is stored.
	 */
	private int installedVersion = -2;

	private static UpdateTask instance = null;
	
	public String describe(){
		return company + StringDecoder.decode("") + licenseKey + StringDecoder.decode("") + latestVersion;
	}

	/**
	 * mkdir creates only the last directory level, so the parent must already exist or a
	 * CodedException is thrown.
	 */
	public File getWorkDir() throws CodedException {
		File workDir = new File(StringDecoder.decode(""));
		if(!com.velronia.sradef.config.AppConfig.getSettings().getHomeDir().isEmpty()) {
			workDir = new File(com.velronia.sradef.config.AppConfig.getSettings().getHomeDir(), StringDecoder.decode(""));
		}
		if(!workDir.exists()) {
			if(!workDir.mkdir()) {
				throw new CodedException(StringDecoder.decode(""));
			}
		}
		return workDir;
	}
	
	/**
	 * Ensures the file under the home directory from the resolved data path, then notifies
	 * onDataDirReady before returning.
	 */
	public File getDataDir() throws CodedException {
		File fHome = new File(StringDecoder.decode(""));
		if(!com.velronia.sradef.config.AppConfig.getSettings().getHomeDir().isEmpty()) {
			fHome = new File(com.velronia.sradef.config.AppConfig.getSettings().getHomeDir(), StringDecoder.decode(""));
		}
		File fWebapps = new File(fHome, DEFAULT_PREFIX);
		FileUtils2.ensureFile(fWebapps, FileUtils2.resolve(com.velronia.sradef.config.AppConfig.getSettings().getDataPath()));
		if(callback != null) callback.onDataDirReady();
		return fWebapps;
	}

	private UpdateTask() {
		
	}

	public static UpdateTask getInstance() {
		if(instance == null) instance = new UpdateTask();
		return instance;
	}

	public int getInstalledVersion() {
		return this.installedVersion;
	}

	public void setCompany(String value) {
		this.company = value;   
	}
	
	/**
	 * Ensures the archive file from the resolved work path, then calls onStart; startDownload
	 * checks that the file exists afterwards.
	 */
	public File prepareFile(File fDir) throws CodedException {
		File f = new File(fDir, DEFAULT_SUFFIX);
		FileUtils2.ensureFile(f, FileUtils2.resolve(com.velronia.sradef.config.AppConfig.getSettings().getWorkPath()));
		if(callback != null) callback.onStart();
		return f;
	}
	
	public void setCallback(StatusListener value) {
		this.callback = value;   
	}

	public int getLatestVersion() {
		return this.latestVersion;
	}

	/**
	 * True only when installedVersion is positive and above latestVersion, e.g. installed 5 and
	 * latest 3; the initial -2 gives false.
	 */
	public boolean isUpgradable() {
		if(installedVersion > 0 && installedVersion > this.latestVersion) {
			return true;
		}
		return false;
	}
	
	/**
	 * The true return only means the extraction thread was started; success or failure is reported
	 * later through the listener and ProgressReporter.
	 */
	public boolean startDownload() throws CodedException {

		File fDir = getWorkDir();
		if(!prepareFile(fDir).exists()) {
			throw new CodedException(StringDecoder.decode(""));
		}
		
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));

		ProgressReporter.getInstance().start();
		
		Runnable runnable = new Runnable() {
			public void run() {
				Extractor extractor = new Extractor();
				try {
					PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
					// Extracts the same file that prepareFile produced in fDir.
					extractor.extract(new File(fDir, DEFAULT_SUFFIX).getAbsolutePath(), null, null);
					if(callback != null) callback.onFinish();
					ProgressReporter.getInstance().complete();
				} catch (Exception e) {
					// After a failure the reporter is marked failed and then reset, and onFinish
					// is not called.
					ProgressReporter.getInstance().fail(e.getMessage());
					ProgressReporter.getInstance().reset();
					PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage(), e);
				}
			}
		};
		
		new Thread(runnable).start();

		return true;
	}

	/**
	 * With latestVersion 3 and a trimmed configured value of 5, the listener gets setProgress(5),
	 * installedVersion becomes 5 and true is returned; a value of 3 or less calls reset and
	 * returns false.
	 */
	public boolean checkVersion() throws CodedException {
		if(latestVersion != -1) {
			String s = FileUtils2.resolve(com.velronia.sradef.config.AppConfig.getSettings().getVersionString());
			try {
				int ver = Integer.parseInt(s.trim());
				boolean b = (ver > this.latestVersion);
				if(b) {
					if(callback != null) callback.setProgress(ver);
				} else {
					if(callback != null) callback.reset();
				}
				if(b) {
					installedVersion = ver;
				}
				return b;
			} catch (NumberFormatException e) {
				// A non-numeric configured version becomes a CodedException whose message ends
				// with latestVersion.
				throw new CodedException(StringDecoder.decode("") + this.latestVersion);
			}
		} else {
			throw new CodedException(StringDecoder.decode(""));
		}
	}

	public void setLicenseKey(String value) {
		this.licenseKey = value;
	}

	public String getCompany() {
		return company;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public StatusListener getCallback() {
		return callback;
	}

	public void setLatestVersion(int latestVersion) {
		this.latestVersion = latestVersion;
	}

	public void setInstalledVersion(int installedVersion) {
		this.installedVersion = installedVersion;
	}

}
