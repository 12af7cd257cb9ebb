/*
 * Finds plugins under a folder below the configured application root. loadPlugins first unpacks
 * any archives there. It then visits each subfolder that SiteManager accepts as a site, builds an
 * ArchiveClassLoader over an archive inside it and reads that folder's XML config. Each matching
 * element names a class that is loaded through that loader, cast to Lifecycle and initialized. Its
 * RequestState goes into the caller's map and a PluginInfo into the shared list. A failure is
 * logged and skips only the element, folder or archive concerned.
 */
package com.velronia.sradef.plugin;

import com.velronia.errors.CodedException;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils2;
import com.velronia.util.ZipUtil;
import com.velronia.k.e.loader.ArchiveClassLoader;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.server.EmbeddedServer;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.model.RequestState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class PluginLoader extends XmlReader {
	/**
	 * Computed once, when the single instance is built, from AppConfig's root directory plus a
	 * fixed suffix.
	 */
	private String rootDir = AppConfig.getInstance().getRootDir() + StringDecoder.decode(""); 
	private static PluginLoader instance = null;
	private List<PluginInfo> plugins = new ArrayList<PluginInfo>(10);
	/**
	 * Returns quietly when the root is absent. Extraction runs before listFiles so that folders
	 * created from archives are visited in the same pass.
	 */
	public void loadPlugins(HashMap<String,RequestState> states) {
		File root = new File(rootDir);
		if(!root.exists()) {
			return;
		}
		extractArchives(root);
		File[] files = root.listFiles();
		for(int i=0;i<files.length;i++) {
			if(!files[i].isDirectory()) {
				continue;
			}
			// Folders that are not recognized as sites are logged at INFO level and skipped.
			if(!SiteManager.getInstance().isValidSite(files[i].getName())) {
				PerfLog.log3(PerfLog.INFO, this,StringDecoder.decode("")+files[i].getName()+StringDecoder.decode(""));
				continue;
			}
			loadPlugin(states,files[i]);
		}
	}
	public static PluginLoader getInstance() {
		if(instance==null) {
			instance = new PluginLoader();
		}
		return instance;
	}
	private PluginLoader() {}
	// Unpacks each archive into a folder named after it and moves the matching files to the site folder
	private void extractArchives(File root) {
		FileNameFilter fnf = new FileNameFilter();
		fnf.addIncludeSuffix(StringDecoder.decode(""));
		File[] files = root.listFiles(fnf);
		FileNameFilter fnf2 = new FileNameFilter();
		fnf2.addIncludeSuffix(StringDecoder.decode(""));
		for(int i=0;i<files.length;i++) {
			// Drops the last four characters of the file name to get the folder name; for example,
			// abcdef.xyz gives abcdef.
			String dir = files[i].getName().substring(0,files[i].getName().length()-4);
			String path = root.getAbsolutePath() + FileUtils2.SEPARATOR + dir+FileUtils2.SEPARATOR;
			File test = new File(path);
			// An existing folder is reused as the extraction target; mkdirs also creates any
			// missing parent folders.
			if(!test.exists()) {
				test.mkdirs();
			}
			try {
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+files[i].getName());
				ZipUtil.extractAll(files[i].getAbsolutePath(), path);
				File zf[] = new File(path).listFiles(fnf2);
				for(int z=0;z<zf.length;z++) {
					String name = ""+SiteManager.getInstance().getSitePath(dir)+FileUtils2.SEPARATOR+zf[z].getName();
					File dest = new File(name);
					// Files with the expected prefix replace any file of the same name at the site
					// path; the others are logged at WARN level and deleted from the extraction
					// folder.
					if(zf[z].getName().startsWith(StringDecoder.decode(""))) {
						// Deleting first lets renameTo work on platforms that refuse to rename
						// over an existing file; the results of both calls are ignored.
						dest.delete();
						zf[z].renameTo(dest);
					} else {
						PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("")+zf[z]+StringDecoder.decode(""));
						zf[z].delete();
					}
				}
			} catch (CodedException e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
		
	}

	/**
	 * Expects an archive named after the folder inside that folder; without it the folder is
	 * logged and skipped.
	 */
	private void loadPlugin(HashMap<String, RequestState> states, File root) {
		String path = root.getAbsolutePath() + FileUtils2.SEPARATOR + root.getName() + StringDecoder.decode("");
		if(!new File(path).exists()) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+root.getAbsolutePath()+StringDecoder.decode("")+path+StringDecoder.decode(""));
			return;
		}
		// The loader's parent is the embedded server's class loader, so plugin classes can resolve
		// server classes; every element in this folder's config shares the one loader.
		ArchiveClassLoader loader = new ArchiveClassLoader(path, EmbeddedServer.class.getClassLoader());
		String config = root.getAbsolutePath() + FileUtils2.SEPARATOR  + StringDecoder.decode("");
		// A missing or unloadable config makes the method return here without adding any plugin
		// for this folder.
		if(!new File(config).exists()) {
			return;
		}
		if(!loadDocument(config)) {
			return;
		}

		try {
			Node doc = document.getDocumentElement();
			NodeList dl = doc.getChildNodes();
			for(int j = 0; j < dl.getLength(); j++) {
				Node n = dl.item(j);
				if(n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n;
					if(n.getNodeName().equals(StringDecoder.decode(""))) {
						RequestState s = new RequestState();
						s.setCaption(e.getAttribute(""));
						s.setName(e.getAttribute(StringDecoder.decode("")));
						s.parseCount(e.getAttribute(StringDecoder.decode("")));
						// The state keeps this folder's class loader alongside its name and count.
						s.setHandler(loader);					
						Lifecycle handler  = null;
						PluginInfo pi = new PluginInfo();
						try {
							// The class must implement Lifecycle and have a usable no-argument
							// constructor; otherwise the element is logged and skipped.
							handler = (Lifecycle)loader.loadClass(s.getCaption(),true).newInstance();
							handler.initialize();
							PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+root.getName());
							// States from all folders share one map keyed by name, so a later
							// plugin with the same name replaces the earlier state while both
							// PluginInfo entries remain.
							states.put(s.getName(),s);
							// The folder name is lowercased, so two site folders whose names
							// differ only in case get the same folder value.
							pi.setFolder(root.getName().toLowerCase());
							pi.setKey(s.getName());
							pi.setPriority(s.getCount());
							pi.setHandler(handler);
							plugins.add(pi);
						} catch (Exception e1) {
							PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("")+e1.getMessage(), e1);
						}
					}
				}
			}

		} catch(Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}
	}

}
