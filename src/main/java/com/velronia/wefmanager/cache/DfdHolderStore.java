/*
 * Keeps a list of DfdHolder records and persists it as XML in a file whose name comes from the
 * store key. Each constructor sets storeKey and then calls loadHolders, which parses that file
 * with the inherited XmlReader helpers and appends the holders it finds. addHolder only changes
 * the list in memory; saveHolders rebuilds the whole document from the list and writes it back to
 * the same file. loadHolders and saveHolders both synchronize on one static lock object, and
 * findHolder looks up the holder whose identifier equals storeKey.
 */
package com.velronia.wefmanager.cache;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.sradef.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DfdHolderStore extends XmlReader {
	
	private String storeKey;
	
	/* This list is the key data structure, maintained actively in saveHolders(), loadHolders() 
   	    and addHolder */
	private List<DfdHolder> holders = new ArrayList<DfdHolder>();

	/* XML related tags */
	private static final String holdersTag = "dfdHolders"; //$NON-NLS-1$
	private static final String holderTag = "dfdHolder";  //$NON-NLS-1$
	private static final String rootTag = "";  //$NON-NLS-1$
	private static final String fileNameTag = "fileName";    //$NON-NLS-1$
	private static final String filePathTag = "filePath";    //$NON-NLS-1$
	private static final String sharedFolderNameTag = "sharedFolderName";   //$NON-NLS-1$
	private static final String userNameTag = "userName";  //$NON-NLS-1$
	private static final String identifierTag = "Identifier";  //$NON-NLS-1$

	private static String lockObject = "mutex";  //$NON-NLS-1$

	/**
	 * Builds a fresh document, which replaces the inherited document field, and adds one element
	 * per listed holder, each with five child texts. The method returns the result of writeToFile,
	 * so false means the write did not succeed.
	 */
	public boolean saveHolders() {
		synchronized (lockObject) {

			// Get a XML document to write to.
			document = newDocument();

			Node root = document.createElement(rootTag);
			document.appendChild(root);

			Element holdersNode = document.createElement(holdersTag);

			Element holderNode;
			for (Iterator it = holders.iterator(); it.hasNext();) {
				DfdHolder holder = (DfdHolder) it.next();

				holderNode = document.createElement(holderTag);

				addChildText(holderNode, fileNameTag, holder.fileName);
				addChildText(holderNode, filePathTag, holder.filePath);
				addChildText(holderNode, sharedFolderNameTag, holder.sharedFolderName);
				addChildText(holderNode, userNameTag, holder.userName);
				addChildText(holderNode, identifierTag, holder.identifier);
				
				holdersNode.appendChild(holderNode);
			}

			root.appendChild(holdersNode);

			return writeToFile(getHoldersFile());
		}

	}
	
	/**
	 * Validates and fills in the holder object it is given, then appends it. Duplicates are not
	 * checked, and nothing reaches disk until saveHolders is called.
	 */
	public void addHolder(DfdHolder holder) throws ServiceException {
		
		if (holder.fileName == null) 
			throw new ServiceException(StringDecoder.decode(""));
		
		// A missing path is allowed and stored as an empty string, whereas a null file, shared
		// folder or user name throws.
		if (holder.filePath == null) 
			holder.filePath = "";
		
		if (holder.sharedFolderName == null)
			throw new ServiceException(StringDecoder.decode(""));
		
		if (holder.userName == null)
			throw new ServiceException(StringDecoder.decode(""));
			
		// A blank identifier gets a generated key, so every added holder has a non-null identifier
		// for findHolder to compare.
		if (holder.identifier == null || holder.identifier.isEmpty()) 
			holder.identifier = generateKey();  
		
		holders.add(holder);

	}

	private boolean loadHolders() {

		synchronized (lockObject) {
			File file = getHoldersFile();
			// A missing file is not an error: the list stays as it is and the method returns
			// false.
			if (!file.exists()) {
				return false;
			}

			try {
				InputStream is = new BufferedInputStream(new FileInputStream(file));

				if (!parse(is)) {
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
					return false;
				}

				// When no holders element is found, nothing is added but the load still counts as
				// successful.
				Node node = findNode(holdersTag, 2);
				if (node != null) {
					NodeList nodes = node.getChildNodes();
					Node partnerNode;
					for (int i = 0; i < nodes.getLength(); i++) {
						partnerNode = nodes.item(i);
						// Text and whitespace nodes between elements are skipped, and any element
						// child is read as a holder whatever its tag name.
						if (partnerNode.getNodeType() == Node.ELEMENT_NODE) {

							DfdHolder holder = new DfdHolder();
							holder.fileName = getChildText(partnerNode, fileNameTag, "");  //$NON-NLS-1$
							holder.filePath = getChildText(partnerNode, filePathTag, "");  //$NON-NLS-1$
							holder.sharedFolderName = getChildText(partnerNode, sharedFolderNameTag, "");  //$NON-NLS-1$
							holder.userName = getChildText(partnerNode, userNameTag, "");  //$NON-NLS-1$
							holder.identifier = getChildText(partnerNode, identifierTag, "");  //$NON-NLS-1$
							// Holders whose identifier has six characters or fewer are dropped,
							// including those with no identifier tag, since that defaults to "".
							if (holder.identifier.length() > 6) {
								holders.add(holder);
							}
						}
					}
				}

				is.close();
				return true;
			} catch (IOException ioe) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") +getHoldersFile()+ StringDecoder.decode("") +ioe.getMessage());
			}
			return false;
		}
	}
	
	public DfdHolder findHolder() {
		for (Iterator it = holders.iterator(); it.hasNext();) {
			DfdHolder dfdHolder =  (DfdHolder) it.next();
			
			// Returns the first match in list order, or null when no holder has this store's key
			// as its identifier.
			if (dfdHolder.identifier.equals(storeKey)) { 
				return dfdHolder;
			}
		}
		return null;
	}
	
	
	File getHoldersFile() {
		
		// The timestamp from the key
		long ts = FileUtils2.parseLong(storeKey, -1L);
		
		// If the key does not parse to a timestamp, the error is logged and the current time is
		// used instead, so the file name then depends on when the call happens.
		if (ts == -1L) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") +storeKey+ StringDecoder.decode(""));  //$NON-NLS-1$
			ts = System.currentTimeMillis();
		}
		
		//Directory where the file will be created
		File dir = new File(AppConfig.getInstance().getHomeDir(), StringDecoder.decode(""));  //$NON-NLS-1$
		// The directory under the home dir is created on demand, so a later write does not fail on
		// a missing folder.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		return new File(dir, FileUtils2.formatTimestamp(ts) +StringDecoder.decode(""));  //$NON-NLS-1$	
	}
	

	public static String generateKey() {
		long ts = System.currentTimeMillis();   // Gives 13 digits
		
		// The result is the millisecond count, a hyphen and FileUtils2.randomString(5), so its
		// 13-digit leading part alone exceeds the six-character minimum that loadHolders applies
		// to identifiers.
		return ts + "-" +FileUtils2.randomString(5);  //$NON-NLS-1$
	}
	
	public DfdHolderStore(String storeKey) {
		super();
		this.storeKey = storeKey;
		// The load result is ignored, and a store whose file is missing or unreadable simply
		// starts empty.
		loadHolders();
	}
	
	public DfdHolderStore() {
		super();
		// A fresh key names a file that normally does not exist yet, so this store starts empty
		// unless such a file is already present.
		this.storeKey = generateKey(); 
		loadHolders();
	}
	
	

}
