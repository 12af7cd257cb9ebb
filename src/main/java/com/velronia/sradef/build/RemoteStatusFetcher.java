/*
 * Holds one shared list of status messages pulled from a remote server, and returns them filtered
 * against blocked levels stored in SettingsStore. fetchStatuses starts a background sync and does
 * not wait for it, then filters the list as it currently stands. syncRemote builds a URL from the
 * version, product key, build number, host-name hash and client type, and checks the response
 * signature. On an accepted code it replaces the list with the parsed messages whose level is
 * above zero. lastSyncMillis limits syncs that are not forced to one every ten days, and
 * saveStatuses adds the current levels to the stored blocked set.
 */
package com.velronia.sradef.build;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.lookup.XmlReader;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches status messages from a remote server and keeps those whose levels are not blocked.
 */
public class RemoteStatusFetcher extends XmlReader {


	
	/**
	 * productKey, appVersion and buildNumber are written into the sync URL. If they have not been
	 * set, the URL carries null and 0.
	 */
	private String productKey;
	private int appVersion;
	private int buildNumber;
	
	public String getProductKey() {
		return productKey;
	}
		
	public int getAppVersion() {
		return appVersion;
	}
	
	/**
	 * Zero means no sync has succeeded yet, which lets the next sync contact the server.
	 * resetLastSync puts it back to zero.
	 */
	private long lastSyncMillis = 0;
	/**
	 * True while a sync is running, so refreshAsync skips starting another one.
	 */
	private boolean syncing = false;
	private int clientType = 0;
	
	/**
	 * Counting goes through fetchStatuses, so it also starts a sync and applies the level filter.
	 */
	public int countStatuses() {
		return fetchStatuses().size();
	}
	
	public void resetLastSync() {
		this.lastSyncMillis = 0;
	}
	
	public void setClientType(int type) {
		this.clientType = type;
	}
	
	/**
	 * Syncs with the remote server.
	 * @param force if true the sync runs in the calling thread and always contacts the server.
	 * If false the sync runs on a new thread and is skipped if the last sync was less than 10 days ago.
	 */
	private void refreshAsync(final boolean force) {
		// If a sync is already marked as running, this returns without doing anything, even when
		// force is true.
		if (syncing) {
			return;
		}
		
		if (force) {
			syncing = true;
			syncRemote(true);
			syncing = false;
		} else {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					syncing = true;
					syncRemote(false);
					syncing = false;
					
				}
			};
			// The thread is not joined, so the caller goes on with the list as it was before the
			// sync.
			new Thread(r).start();
		}
	}
	
	private List<StatusHolder> statuses;
	
	private static final String EMPTY = ""; 
	
	/**
	 * Adds the level of each current status to the stored blocked list, after any levels already
	 * stored, and then saves the settings. Example: with stored level 3 and statuses at levels 2
	 * and 5, the new value holds 3, 2 and 5.
	 */
	public void saveStatuses() {
		// Write the levels blocked
		String levels = SettingsStore.getInstance().getString(EMPTY, EMPTY);
		
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<statuses.size(); i++) {
            // Negative levels are skipped. Statuses filled by syncRemote are all above zero, and
            // the -1 error status exists only in lists returned by fetchStatuses.
            if (statuses.get(i).getLevel() >= 0) {
                if (buffer.length() > 0) {
                    buffer.append(StringDecoder.F(""));
                }
			    buffer.append(statuses.get(i).getLevel());
            }
        }

        String allblocked;
		// With nothing stored, the new levels become the whole value. Otherwise they are joined
		// after the stored ones, so saving the same statuses again repeats their levels.
		if (levels == null || levels.trim().length() == 0) {
			allblocked = buffer.toString();
		} else {
			allblocked = levels + StringDecoder.F("") + buffer.toString();
		}
		
		try {
			if (!SettingsStore.getInstance().exists(EMPTY, allblocked)) {
				SettingsStore.getInstance().put(EMPTY, allblocked, (short) 1);	
			}			
			SettingsStore.getInstance().save();
		} catch (ServiceException e) {
			PerfLog.log(PerfLog.ERROR, this, e.getMessage(), e);
		}
	}	

	/**
	 * Returns the statuses whose levels are not blocked. If some levels are blocked and no
	 * status remains, the contents of the error file are returned as a status with level -1.
	 * @return
	 */
	public List<StatusHolder> fetchStatuses() {
		// Starts a sync that is not forced, on its own thread, and does not wait for it.
		refreshAsync(false);
		
		String levels = SettingsStore.getInstance().getString(EMPTY, EMPTY);			
		// The result is always a new list, so callers can change it without touching statuses.
		List<StatusHolder> result = new ArrayList<StatusHolder>(statuses.size());		
		// With no blocked levels every status is returned, and the error-file check below is
		// skipped.
		if (levels == null || levels.trim().length() == 0)  {
			result.addAll(statuses);
			return result;
		} else {
			ArgumentTokenizer at = new ArgumentTokenizer(levels, StringDecoder.F(""));
			List<Integer> iblocked = new ArrayList<Integer>(at.count());
			for (int i=0; i<at.count(); i++) {
				try {
					// Tokens that are not integers are dropped, so one bad entry does not stop the
					// other levels from being blocked.
					Integer n = new Integer(at.getToken(i));
					iblocked.add(n);						
				} catch (NumberFormatException nfe) {
					continue; // No op					
				}
			}
			for (int i=0; i<statuses.size(); i++) {
				// Example: tokens 2, x and 5 give blocked levels [2, 5], so statuses at levels 1,
				// 2 and 7 leave 1 and 7.
				if (!iblocked.contains(new Integer(statuses.get(i).getLevel()))) {
					result.add(statuses.get(i));					
				}
			}
		}
		
		// Now check for problems.
		File errorFile = new File(AppConfig.getPaths().getDataDir(), StringDecoder.F(""));
        // The error status is added only when levels are blocked, the error file exists and
        // filtering left nothing.
        if (errorFile.exists() && result.size() == 0) {
		  String m = StringDecoder.F("");
		  try {
			// If the read fails, the message keeps its preset text and the failure is logged.
			m = FileUtils2.readFile(errorFile);
		  } catch (IOException e) {
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.F("") + e.getMessage());
	      }
	      StatusHolder shError = new StatusHolder(); // status that shows the error to the user
	      // Level -1 keeps this status apart from synced statuses, which are all above zero.
	      shError.setLevel(-1);
	      shError.setMessage(m);
	      shError.setCode(StatusCode.ERROR);
	      result.add(shError);
        }
		return result;
	}
	
	
	public void setProductKey(String s) {
		this.productKey = s;
	}
	
	
	public void setAppVersion(int v) {
		this.appVersion = v;
	}
	
	public void setBuildNumber(int n) {
		this.buildNumber = n;
		
	}
	
	public int getBuildNumber() {
		return this.buildNumber;
	}
	

	private void syncRemote(boolean force) {
		// Ten days is 10 * 24 * 3600 * 1000 = 864,000,000 ms. Example: after a sync five days ago
		// only a forced call gets past here, and after ten days any call does.
		if (this.lastSyncMillis != 0 && this.lastSyncMillis > System.currentTimeMillis() - (10 * 24 * 3600 * 1000)) {
			// The last sync was less than 10 days ago
			if (!force) {
				return;
			}
		}
		
		// The URL is the prefix followed by version, product key, build number, host-name hash and
		// client type, in that order, each after a fixed constant.
		StringBuffer sb = new StringBuffer(getPrefix()); // Base url
		sb.append(StringDecoder.F(""));
		sb.append(appVersion);
		sb.append(StringDecoder.F(""));
		sb.append(productKey);
		sb.append(StringDecoder.F(""));
		sb.append(buildNumber);
		sb.append(StringDecoder.F(""));
		
		// Add the hash of the host name to the url
		int hsid = NetworkUtils.getHostName2().hashCode();
		sb.append(hsid);
		sb.append(StringDecoder.F(""));
		sb.append(clientType);
		
		String url = sb.toString();
        try {
			String encodedResponse = FileUtils2.fetchUrl(url, 5000);

            String data = FileUtils2.decodeResponse(encodedResponse);
            // If the signature does not verify, the sync ends without updating lastSyncMillis, so
            // the next call tries again.
            if (!verifySignature(data)) {
            	PerfLog.log(PerfLog.ERROR, this, StringDecoder.F(""));
                return;
            }

            // The code decides the outcome. One code is logged as an error, another calls the
            // status handler, and any code outside the two accepted ones is logged. Each of these
            // ends the sync but still stamps lastSyncMillis, and only the accepted codes go on to
            // rebuild the list.
            String code = readValue(EMPTY, StringDecoder.F(""));
            if (code.equalsIgnoreCase(StringDecoder.F(""))) {
                PerfLog.log(PerfLog.ERROR, this, StringDecoder.F("") + encodedResponse);
                // Update the tracker that we did hit the servers.
                lastSyncMillis = System.currentTimeMillis();
                return;
            } else if (code.equalsIgnoreCase(StringDecoder.F(""))) {
               PerfLog.log(PerfLog.INFO, this, StringDecoder.F(""));
                StatusManager.getInstance().getHandler().handle();
                // Update the tracker that we did hit the servers.
                lastSyncMillis = System.currentTimeMillis();
                return;
            } else if (!code.equalsIgnoreCase(StringDecoder.F("")) && !code.equalsIgnoreCase(StringDecoder.F(""))) {
                PerfLog.log(PerfLog.ERROR, this, StringDecoder.F("") + encodedResponse);
                // Update the tracker that we did hit the servers.
                lastSyncMillis = System.currentTimeMillis();
                return;
            }
            
            // First clear it.
            statuses.clear();

            // Now process all the messages in this file
            Element e = findChildElement(StringDecoder.F(""), 2);
            // The list has already been cleared, so messages that fail to parse leave it shorter
            // rather than keeping old entries.
            NodeList list = e.getChildNodes();
            for (int i=0; i<list.getLength(); i++) {
                Node temp = list.item(i);
                // Skips text and other non-element nodes between the message elements.
                if (temp.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                }

                Element child = (Element) (temp);
                String level = child.getAttribute(StringDecoder.F(""));
                String version = child.getAttribute(StringDecoder.F(""));
                String s = getNodeText(temp);
                try {
                    s = URLDecoder.decode(s, EMPTY);
                    StatusHolder sh = new StatusHolder();
                    if (version != null && version.equals(EMPTY)) {
                        sh.setCode(StatusCode.FLAGGED);
                    }
                    // A non-numeric level throws here, so this message is logged and skipped, and
                    // the loop goes on.
                    sh.setLevel(Integer.parseInt(level));
                    sh.setMessage(s);

                    // Only levels above zero are kept, so a level of 0 or below is parsed and then
                    // dropped.
                    if (sh.getLevel() > 0) {
                        statuses.add(sh);
                    }
                } catch (UnsupportedEncodingException e1) {
                    PerfLog.log(PerfLog.ERROR, this, e1.getMessage(), e1);
                } catch (NumberFormatException e1) {
                    PerfLog.log(PerfLog.ERROR, this, e1.getMessage(), e1);
                }

                // Each message is also written to the debug log, including messages that were
                // skipped.
                if (PerfLog.isDebugEnabled2(this))
                        PerfLog.log(PerfLog.DEBUG, this, StringDecoder.F("") + level + StringDecoder.F("") + s);
            }

            if (PerfLog.isDebugEnabled2(this))
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.F("") + encodedResponse);
            // Update the tracker that we did hit the servers.
            lastSyncMillis = System.currentTimeMillis();
        } catch (CodedException e1) {
        	// A CodedException leaves lastSyncMillis unchanged, so the next call tries again. The
        	// URL appears only in the debug log.
        	PerfLog.log(PerfLog.ERROR, this, StringDecoder.F(""));
        	PerfLog.log(PerfLog.DEBUG, this, StringDecoder.F("") + url + StringDecoder.F("") + e1.getMessage());
        }
	}
		
	private RemoteStatusFetcher() {
		// The list starts empty, so a fetch before any sync has finished returns at most the error
		// status.
		statuses = new ArrayList<StatusHolder>();
	}

	private static RemoteStatusFetcher instance  = null;
	
	/**
	 * Creates the shared instance on the first call and returns it on every later call.
	 */
	public static RemoteStatusFetcher getInstance() {
		if (instance == null) {
			instance = new RemoteStatusFetcher();
		}
		return instance;
	}
	
	private String getPrefix() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.F(""));
		return sb.toString(); 
	}
	
	/**
	 * Runs a sync that is not forced, directly in the calling thread. lastSyncMillis starts at 0,
	 * so this contacts the server.
	 */
	public static void main(String[] args) {
		
		RemoteStatusFetcher.getInstance().setAppVersion(1);
		RemoteStatusFetcher.getInstance().setBuildNumber(345);
		RemoteStatusFetcher.getInstance().setProductKey(StringDecoder.F(""));
		RemoteStatusFetcher.getInstance().syncRemote(false);
	}

}
