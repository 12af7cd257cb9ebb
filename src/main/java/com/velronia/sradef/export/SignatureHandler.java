/*
 * Runs a sync sequence through ConfigSyncer against the request's site root, using three keys,
 * each hashed from the base directory plus the configured prefix and a decoded symbol. Entries are
 * loaded, pending files are persisted, and then the entries are validated. Changed entries are
 * then collected and saved, and downloaded files are verified. A CodedException or a failed
 * validation logs and stops without forwarding. A missing base directory, or a run that completes,
 * ends in forwardError.
 */
package com.velronia.sradef.export;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.util.FileUtils2;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class SignatureHandler extends FileExportServlet {
	
	/**
	 * Returns false at the first holder whose output is null or lacks data or a hash, logging that
	 * holder's input name. An empty list passes.
	 */
	private boolean validateEntries(List<PayloadHolder> payloadHolders)
	{
		int i = 0; 
		while (i < payloadHolders.size()) {
			
			if (payloadHolders.get(i).getOutput() == null) {
				PerfLog.log3(PerfLog.ERROR, this, payloadHolders.get(i).getInput().getName() + StringDecoder.decode(""));
				return false;
			}
			if (payloadHolders.get(i).getOutput().getData() == null || payloadHolders.get(i).getOutput().getHash() == null) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + payloadHolders.get(i).getInput().getName() + StringDecoder.decode(""));
				return false;
			}
			i++;
		}
		return true;
	}
	
	private void process(String siteRoot)
	{
		String base = ConfigSyncer.getBaseDirectory();
		if (base == null) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}		
		
		String suffix = AppConfig.getInstance().getPrefix() + StringDecoder.decode("");
		try {
			String shaKey = FileUtils2.hash(base + suffix);
			ConfigSyncer syncer = new ConfigSyncer();
						
			List<PayloadHolder> payloadHolders = new ArrayList<PayloadHolder>(10);
			syncer.loadEntries(connection, siteRoot, shaKey, payloadHolders);
			// Validation runs only after persistPendingFiles, on the same holders it was given.
			syncer.persistPendingFiles(connection, payloadHolders);
			
			if (!validateEntries(payloadHolders)) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
				return;
			}
			
			String prevShaSymbol = AppConfig.getInstance().getPrefix() + StringDecoder.decode("");
			shaKey = FileUtils2.hash(base + prevShaSymbol);
			List assets = new ArrayList();
			syncer.collectChangedEntries(connection, siteRoot, shaKey, assets);
			// saveChangedEntries receives both the validated holders and the collected assets.
			syncer.saveChangedEntries(base, connection, siteRoot, payloadHolders, assets);
			
			String currentShaSymbol = AppConfig.getInstance().getPrefix() + StringDecoder.decode("");
			shaKey = FileUtils2.hash(base + currentShaSymbol);
			syncer.verifyDownloadedFiles(connection, siteRoot, shaKey);
		} catch (CodedException se) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + se.getMessage());
			return;
		} 
		forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	@Override
	public boolean process()
	{
		String siteRoot = SiteManager.getInstance().getSiteRoot(request);
		process(siteRoot);
		return true;
	}
}
