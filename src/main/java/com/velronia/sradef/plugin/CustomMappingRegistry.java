/*
 * Keeps one process-wide list of Plugin handlers built from an XML configuration file and sends
 * events and lookups out to them. loadConfig must run first. It creates each configured class by
 * reflection, initializes it, records its RequestState in the caller's map and appends a
 * MappingEntry. Every dispatch or resolve method then walks that list in load order. Each handler
 * call has its own try, so a failing handler is logged and the rest still run. applyMapping and
 * resolveMapping instead write and read a Setting row keyed by the handler's table name, a name
 * and a scope.
 */
package com.velronia.sradef.plugin;

import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;
import com.velronia.lookup.XmlReader;
import com.velronia.sradef.model.RequestState;
import com.velronia.sradef.records.Setting;
import com.velronia.sradef.records.ShareTicket;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class CustomMappingRegistry extends XmlReader {
	/**
	 * Calls onFileEvent on every entry without checking isEnabled, passing the caller's connection
	 * through unchanged.
	 */
	public void dispatchFileEvent(Connection con,File root, String type,String path) {
		for(int i=0;i<entries.size();i++) {
			try {
				entries.get(i).getHandler().onFileEvent(con, root, type, path);
			} catch (Exception e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
	}
	/**
	 * Handlers in the order their elements appear in the config file; filled only by loadConfig
	 * and read by every dispatch method.
	 */
	private List<MappingEntry> entries = new ArrayList<MappingEntry>(10);
	private CustomMappingRegistry() {
	}
	/**
	 * A relative path, so java.io.File resolves it against the process's working directory.
	 */
	private static final String CONFIG_FILE="config/CustomMappings.xml";
	/**
	 * Returns false when the file is missing, fails to load, or the outer walk throws. Otherwise
	 * it returns true even if some classes failed, since per-element errors are caught inside the
	 * loop. Entries are only appended, so a second call adds the handlers again.
	 */
	public boolean loadConfig(HashMap<String,RequestState> states) {
		if(!new File(CONFIG_FILE).exists()) {
			return false;
		}
		if(!loadDocument(CONFIG_FILE)) {
			return false;
		}

		try {
			Node doc = document.getDocumentElement();
			NodeList dl = doc.getChildNodes();
			for(int j = 0; j < dl.getLength(); j++) {
				Node n = dl.item(j);
				// Only element children of the root are examined; text and comment nodes between
				// them are skipped.
				if(n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n;
					if(n.getNodeName().equals(StringDecoder.decode(""))) {
						RequestState s = new RequestState();
						s.setCaption(e.getAttribute("class"));
						s.setName(e.getAttribute(StringDecoder.decode("")));
						s.parseCount(e.getAttribute(StringDecoder.decode("")));
						Plugin handler  = null;
						MappingEntry me = new MappingEntry();
						try {
							// The class is loaded by name and must implement Plugin with a usable
							// no-argument constructor; otherwise the element is logged and
							// skipped, leaving states and entries untouched.
							handler = (Plugin)Class.forName(s.getCaption()).newInstance();
							handler.initialize();
							// The state's enabled flag stores isAvailable at load time, while the
							// dispatch methods later ask the handler's own isEnabled on each call.
							s.setEnabled(handler.isAvailable());
							// A later element with the same name replaces the earlier state in the
							// map, but both handlers stay in entries.
							states.put(s.getName(),s);
							// The entry's class name is taken from the state name, not from the
							// class attribute.
							me.setClassName(s.getName());
							me.setPriority(s.getCount());
							me.setHandler(handler);
							entries.add(me);
						} catch (Exception e1) {
							PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("")+e1.getMessage(), e1);
						}
					}
				}
			}
			return true;
		} catch(Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			return false;
		}

	}
	/**
	 * Upserts one Setting: findByKey on table name, name and scope chooses insert or update. On
	 * insert all fields are set. On update only the value changes, and a SQLException is logged
	 * rather than thrown.
	 */
	public void applyMapping(Connection con, Plugin handler, String name, String scope, String selection) {
		Setting s = new Setting(con);
		if(!s.findByKey(handler.getTableName(),name,scope)) {
			s.setKey(handler.getTableName());
			s.setScope(scope);
			s.setValue(selection);
			// Empty or whitespace-only names, such as "  ", are stored as null rather than as the
			// given text.
			if(name==null || name.trim().length()==0) {
				s.setName(null);
			} else {
				s.setName(name);
			}
			try {
				s.insert();
			} catch (SQLException e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		} else {
			s.setValue(selection);
			try {
				s.update();
			} catch (SQLException e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
	}
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static CustomMappingRegistry getInstance() {
		if(instance==null) {
			instance = new CustomMappingRegistry();
		}
		return instance;
	}
	private static CustomMappingRegistry instance = null;
	/**
	 * Builds a new list on each call with the entries whose handler reports isEnabled at that
	 * moment; changing the returned list does not change the registry.
	 */
	public List<MappingEntry> getEnabledEntries() {
		List<MappingEntry> ll = new ArrayList<MappingEntry>(10);
		for(int i=0;i<entries.size();i++){
			if(entries.get(i).getHandler().isEnabled()) {
				ll.add(entries.get(i));
			}
		}
		return ll;
	}

	/**
	 * Borrows one pooled connection for the whole loop and offers the ticket pair to each enabled
	 * handler. It then hands the connection back to the pool. A SQLException from the pool is
	 * logged.
	 */
	public void dispatchRequest(ShareTicket tk, ShareTicket tkFolder) {
		try {
			Connection con = ConnectionPool.getInstance().getConnection();
			for(int i=0;i<entries.size();i++) {
				try {
					if(entries.get(i).getHandler().isEnabled()) {
						entries.get(i).getHandler().onRequest(con, tk, tkFolder);
					}
				} catch (Exception e) {
					PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
				}
			}
			ConnectionPool.getInstance().releaseConnection(con);
		} catch (SQLException e1) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("")+e1.getMessage(), e1);
		}

	}
	public void dispatchUpdate(String key) {
		try {
			Connection con = ConnectionPool.getInstance().getConnection();
			for(int i=0;i<entries.size();i++) {
				try {
					// Unlike the other dispatchers, this one also skips entries whose handler is
					// null.
					if(entries.get(i).getHandler()!=null && entries.get(i).getHandler().isEnabled()) {
						entries.get(i).getHandler().onAdd(con, key);
					}
				} catch (Exception e) {
					PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
				}
			}
			ConnectionPool.getInstance().releaseConnection(con);
		} catch (SQLException e1) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("")+e1.getMessage(), e1);
		}
	}
	/**
	 * Chains handlers: each enabled one receives the current majorValue, and a non-null result
	 * replaces it for the next handler. Example: if A returns "x" and B returns null, the call
	 * returns "x"; if none returns non-null, the input majorValue comes back unchanged.
	 */
	public String transformValue(Connection con, int i,int j, long value, long minorValue,String majorValue,String field, HttpServletRequest req) {
		for(int k=0;k<entries.size();k++) {
			try {
				if(entries.get(k).getHandler().isEnabled()) {
					String s = entries.get(k).getHandler().transformValue(con, i, j, value, minorValue, majorValue, field,req);
					if(s!=null) {
						majorValue = s;
					}
				}
			} catch (Exception e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
		return majorValue;
	}
	/**
	 * Like dispatchFileEvent, this calls every entry whether or not its handler is enabled.
	 */
	public void dispatchFileChange(Connection con, File zone, String module) {
		for(int k=0;k<entries.size();k++) {
			try {
				entries.get(k).getHandler().onFileChange(con, zone, module);
			} catch (Exception e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
	}
	public void dispatchFilesChanged(List<File> changes, List<File> deleted) {
		for(int k=0;k<entries.size();k++) {
			try {
				entries.get(k).getHandler().onFilesChanged(changes,deleted);
			} catch (Exception e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
	}
	/**
	 * First match wins: enabled handlers are asked in load order and the first non-null answer is
	 * returned. A result of null means no handler answered. An empty string is passed as the
	 * handler's third argument.
	 */
	public String resolveString(Connection con, String file, String value, HttpServletRequest req) {
		for(int k=0; k < entries.size(); k++) {
			try {
				if(entries.get(k).getHandler().isEnabled()) {
					String s = entries.get(k).getHandler().resolveValue(con,file,"",value,req);
					if(s!=null) {
						return s;
					}
				}
			} catch (Exception e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
		return null;
	}
	/**
	 * First match, as in resolveString: returns the first non-null row list from an enabled
	 * handler, or null when every handler returns null or throws.
	 */
	public List<String[]> resolveRows(Connection con, String keyField,String valueField, HttpServletRequest req) {
		for(int k=0;k<entries.size();k++) {
			try {
				if(entries.get(k).getHandler().isEnabled()) {
					List<String[]> ll = entries.get(k).getHandler().listRows(con, valueField, keyField, req);
					if(ll!=null) {
						return ll;
					}
				}
			} catch (Exception e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Same connection handling as dispatchRequest, calling onRemove on each enabled handler.
	 */
	public void dispatchRemove(String key) {
		try {
			Connection con = ConnectionPool.getInstance().getConnection();
			for(int i=0;i<entries.size();i++) {
				try {
					if(entries.get(i).getHandler().isEnabled()) {
						entries.get(i).getHandler().onRemove(con, key);
					}
				} catch (Exception e) {
					PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
				}
			}
			ConnectionPool.getInstance().releaseConnection(con);
		} catch (SQLException e1) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("")+e1.getMessage(), e1);
		}
	}

	/**
	 * Reads the Setting that applyMapping stores for the same table name, key and scope, and
	 * returns def when no row matches.
	 */
	public String resolveMapping(Connection con, Plugin plugin,String key, String scope, String def) {
		Setting s = new Setting(con);
		if(!s.findByKey(plugin.getTableName(),key,scope)) {
			return def;
		}
		return s.getValue();
	}

}
