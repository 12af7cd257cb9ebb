package com.velronia.sradef.records;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.plugin.ListenerRegistry;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Objects;

public class ShareTicket extends PersistentRecord {

	public static final String EMPTY_KEY = "";	
	public static final String EMPTY_NAME = "";
	
	private String notes2 = null;
	public static final String EMPTY_LABEL = "";
	private boolean stale = false;
	public static final String EMPTY_TEXT = "";

	public ShareTicket(Connection connection) {
		super(connection);
	}

	public ShareTicket() {}

	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public String describe() {
		
		String text = status == null ? unnamed.A.F("") : unnamed.A.F("") + status + unnamed.A.F("") + describeStatus() + unnamed.A.F("");

		text +=	unnamed.A.F("") + EMPTY_KEY + unnamed.A.F("");
		text +=	unnamed.A.F("") + EMPTY_NAME + unnamed.A.F("");
		
		text +=	unnamed.A.F("") + EMPTY_LABEL + unnamed.A.F("");
		text +=	unnamed.A.F("") + EMPTY_TEXT + unnamed.A.F("");

		return text;
	}

	public String getNotes2() { return notes2; }

// Description of the first cached record matching this ticket
// Return EMPTY_NAME if an error occurs or if there is no matching record
	public String findLatest() {

		CachedRecord reportRecord = new CachedRecord(connection);

		try {
			int count = reportRecord.query(unnamed.A.F("") + ContentIncluder.normalizeValue(key) + unnamed.A.F(""));
			if (count <= 0) return EMPTY_NAME;
			return reportRecord.getCurrent().getDescription();
		}
		catch(SQLException x) { PerfLog.log(PerfLog.ERROR, this, x.getMessage(), x); }
		return EMPTY_NAME;
	}
	
// Count the rows associated with this ticket's key; -1 on error
	public int countRows(Connection connection) {
		
		Statement stmt;
		ResultSet rs;
		String sql;
		int rowCount;

		sql = unnamed.A.F("") + ContentIncluder.normalizeValue(this.key);
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql); rs.next();
			rowCount = rs.getInt(1);

			rs.close();
			stmt.close();
		}
		catch(SQLException x) { PerfLog.log(PerfLog.ERROR, this, x.getMessage()); return -1; }

		return rowCount;
	}
	
/*
 * Copy the site directory of this share ticket to the other's
 */
	public void copyArchive(ShareTicket other) {
		
		String fromDir = SiteManager.getInstance().getSiteDirectory(key);
		String toDir = SiteManager.getInstance().getSiteDirectory(other.getKey());
		
		try { FileUtils2.copyFile(new File(fromDir), new File(toDir), null, true); }
		catch(IOException x) { PerfLog.log(PerfLog.ERROR, this, x.getMessage(), x); }
	}

/**
 * Create and insert a share ticket for the site that expires in 30 days,
 * then save a login session with role 6 for the user.
 * @param siteName
 * @param user
 * @param token
 * @return the new share ticket
 */
	public ShareTicket createTicket(String siteName, String user, String token) throws SQLException {
		
		ShareTicket shareTicket;
		LoginSession loginSession;
		
		siteName = siteName.toLowerCase();
		
		shareTicket = new ShareTicket(connection);
		shareTicket.setCreatedAt(new Timestamp(System.currentTimeMillis()));
		shareTicket.setName(siteName);
		shareTicket.setUpdatedAt(new Timestamp(System.currentTimeMillis() + 2592000000L));
		shareTicket.setType(this.type);
		shareTicket.setKey(siteName);
		shareTicket.setNotes("");
		shareTicket.insert();
	
		loginSession = new LoginSession(connection);
		loginSession.setRole(Integer.valueOf(6));
		loginSession.setLoggedInAt(new Timestamp(System.currentTimeMillis()));
		loginSession.setUser(user.toLowerCase());
		loginSession.setAddress(token);
		loginSession.setToken(siteName);
		loginSession.save();
		
		return shareTicket;
	}

	public long getTimestampMillis() {

        if(updatedAt == null) return -1;
		return FileUtils2.dateToMillis(new Date(updatedAt.getTime()));
	}

	@Override
	public boolean insert() {
		
		if(key == null) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F(""), new Throwable());
			return false;
		}
		if(key.length() > 128) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F(""), new Throwable());
			return false;
		}
		if(createdAt == null) createdAt = new Timestamp(System.currentTimeMillis());
		if(status == null) status = EMPTY_LABEL;

		try { return super.insert(); }
		catch(SQLException x) { PerfLog.log(PerfLog.ERROR, this, x.getMessage(), x); return false; }
	}

	public String toDelimitedString(String delimiter) {

		StringBuffer buffer = new StringBuffer();
		String nullValue = unnamed.A.F("");

		buffer.append(key == null ? nullValue : key).append(delimiter);
		buffer.append(name == null ? nullValue : name).append(delimiter);
		buffer.append(createdAt == null ? nullValue : createdAt.toString()).append(delimiter);
		buffer.append(status == null ? nullValue : status).append(delimiter);
		buffer.append(updatedAt == null ? nullValue : updatedAt.toString()).append(delimiter);
		buffer.append(type == null ? nullValue : type).append(delimiter);
		
		return buffer.toString();
	}

/**
 * Restore the fields written by toDelimitedString.
 * @param text
 * @param delimiter
 * @return an error message, or null on success
 */
	public String parseFields(String text, String delimiter) {

		ArgumentTokenizer tokenizer;
		int fieldCount;
		final String NULL = unnamed.A.F("");

		tokenizer = new ArgumentTokenizer(text, delimiter, true); fieldCount = tokenizer.countTokens();
		if(fieldCount < 6) return unnamed.A.F("") + text;
		
		key = tokenizer.token(0).equals(NULL) ? null : tokenizer.token(0);
		name = tokenizer.token(1).equals(NULL) ? null : tokenizer.token(1);
		createdAt = tokenizer.token(2).equals(NULL) ? null : new Timestamp(FileUtils2.parseMillis(tokenizer.token(2)));
		status = tokenizer.token(3).equals(NULL) ? null : tokenizer.token(3);
		updatedAt = tokenizer.token(4).equals(NULL) ? null : new Timestamp(FileUtils2.parseMillis(tokenizer.token(4)));
		type = tokenizer.token(5).equals(NULL) ? null : tokenizer.token(5);

		return null;
	}

	public String formatTime() {

		if(updatedAt == null) return unnamed.A.F("");
		return FileUtils2.formatMillis(updatedAt.getTime());
	}

	public RecordList2 loadEntries() throws SQLException {
		
		RecordList2 rl2 = new RecordList2(connection);
		
		rl2.query(unnamed.A.F("") + ContentIncluder.normalizeValue(key) + unnamed.A.F(""));
		return rl2;
	}

/**
 * Copy the node entries of this share ticket to the given share ticket, skipping names it already has.
 * Parent ids and child ids are remapped to the new record ids.
 * @return a map from old record id to new record id
 */
	public HashMap<Integer, Integer> mapEntriesFrom(ShareTicket shareTicket) {

		OptionList treeBuilder = new OptionList(connection); 
		DbRecord newRecord, matchingRecord;
		int entryCount;
		int ix;
		HashMap<Integer, Integer> mapping = new HashMap<Integer, Integer>(23);
		
		try {
			ix = 0; entryCount = treeBuilder.query(ContentIncluder.normalizeValue(this.key) + unnamed.A.F(""));
			while(ix < entryCount) {

				newRecord = treeBuilder.current();
				matchingRecord = new DbRecord(connection);

// Entries whose name already exists in the target are skipped
				if(matchingRecord.findByName(newRecord.getName(), shareTicket.getKey())) {
					ix++;
					continue;
				}

				if(newRecord.getParentId().intValue() == -1) { matchingRecord.setParentId(newRecord.getParentId()); matchingRecord.setChildIds(newRecord.getChildIds()); }
				
				else {
					Integer oldParentId, newParentId;
					oldParentId = newRecord.getParentId();
					if((newParentId = mapping.get(oldParentId)) != null) {
						matchingRecord.setParentId(newParentId);
					
// Remap the oldChildIds to newChildIds using record id as key
						String oldChildIds, newChildIds;
						oldChildIds = newRecord.getChildIds(); newChildIds = "";
						ArgumentTokenizer argumentTokenizer = new ArgumentTokenizer(oldChildIds, unnamed.A.F(""));
						Integer integer;
						int jx = 0;
						while(jx < argumentTokenizer.countTokens()) { 

							if(FileUtils2.isNumeric(argumentTokenizer.token(jx))) {
								Integer oldNodeId = new Integer(argumentTokenizer.token(jx));
								if((integer = mapping.get(oldNodeId)) == null) {
									PerfLog.log(PerfLog.ERROR, this, unnamed.A.F(""));
								}
								else newChildIds += unnamed.A.F("") + integer.toString();
							}
							jx++;
						}
						matchingRecord.setChildIds(newChildIds);
					}
					else { PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + oldParentId + unnamed.A.F("")); matchingRecord.setParentId(new Integer(-1)); }
				}
					
				matchingRecord.setName(newRecord.getName());
				matchingRecord.setOwner(shareTicket.getKey());
				matchingRecord.save();
				
				mapping.put(newRecord.getId(), matchingRecord.getId());

				treeBuilder.next();
				ix++;
			}
		}
		catch(SQLException x) { PerfLog.log(PerfLog.ERROR, this, x.getMessage()); }

		return mapping;
	}

/*
 * Get the value of the first entry in this share ticket.
 * If this ticket does not have any entry or if an error occurs, return EMPTY_NAME rather than null.
 */
	public String getFirstEntryName() {
		
		RecordList2 rl2;
		
		try {
			rl2 = loadEntries(); 
			if(rl2.size() <= 0) return EMPTY_NAME;
			return rl2.first().getValue();
		}
		catch(SQLException x) { PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + x.getMessage(), x); }
		return EMPTY_NAME;
	}
	public void setNotes2(String value) { notes2 = value; }

	public boolean isStale() {
		return stale;
	}

	public void detachConnection() {
		connection = null;
		this.readOnly = true;
	}

/*
 * Delete the data stored under this ticket's key and then this ticket's record.
 * Listeners are notified before and after.
 */
	public boolean deleteAll() {

		Statement statement;

		try {
			ListenerRegistry.getInstance().fireLookup(this.key, true, this.connection, null);
			
			String keyValue = ContentIncluder.normalizeValue(key);
			
			statement = connection.createStatement();
			statement.executeUpdate(unnamed.A.F("") + keyValue + "");
			statement.close();
			
			statement = connection.createStatement();
			statement.executeUpdate(unnamed.A.F("") + keyValue + "");
			statement.close();
			
			statement = connection.createStatement();
			statement.executeUpdate(unnamed.A.F("") + keyValue + unnamed.A.F(""));
			statement.close();
			
			statement = connection.createStatement();
			statement.executeUpdate(unnamed.A.F("") + keyValue + "");
			statement.close();
			
			statement = connection.createStatement();
			statement.executeUpdate(unnamed.A.F("") + keyValue + "");
			statement.close();
			
			statement = connection.createStatement();
			statement.executeUpdate(unnamed.A.F("") + keyValue + "");
			statement.close();

			delete();
			ListenerRegistry.getInstance().fireLookup(this.key, false, this.connection, null);
		}
		catch(SQLException x) { PerfLog.log(PerfLog.ERROR, this, x.getMessage(), x); }

		return true;
	}

	@Override
	public boolean equals(Object object) {

		if(object instanceof ShareTicket) {
			return Objects.equals(((ShareTicket)object).getKey(), this.key);
		}
		return false;
	}

/*
 * Copy the name lookup records of this ticket to the target ticket.
 * Parent ids are remapped with the given node entry map, child ids with the records copied so far,
 * and the cached version file of each record is copied to the new record id.
 */
	public void copyEntries(ShareTicket shareTicket, HashMap<Integer, Integer> nodeEntryRecordIdsMap) {

		NameQuery sourceRecordNamelookupRecords;
		ReportRecord nameLookupRecord, targetReport;
		HashMap<Integer, Integer> recordMap = new HashMap<Integer, Integer>(31); 
		Integer sourceRecordId, targetRecordId;
		int parentId, childId;

		sourceRecordNamelookupRecords = new NameQuery(connection);
		String sql = ContentIncluder.normalizeValue(this.key);
		
		try {
			int count, ix;

			ix = 0; count = sourceRecordNamelookupRecords.countRows(sql + unnamed.A.F(""));
			while(ix < count) {

				nameLookupRecord = sourceRecordNamelookupRecords.nextRecord();
				targetReport = new ReportRecord(connection);

				parentId = -1;
				if(nameLookupRecord.getParentId().intValue() > 0) {
					if(nodeEntryRecordIdsMap.get(nameLookupRecord.getParentId()) != null) {
						parentId = nodeEntryRecordIdsMap.get(nameLookupRecord.getParentId()).intValue();
					}
				}
				
// Remap the childId using the source record and target record ID hash map
				childId = 0;
				if(nameLookupRecord.getChildId().intValue() > 0) { 
					Integer mappedChildId;
					if((mappedChildId = recordMap.get(nameLookupRecord.getChildId())) == null) {
						PerfLog.log(PerfLog.ERROR, this, unnamed.A.F(""));
						childId = 0;
					}
					else { childId = mappedChildId.intValue(); }
				}
				
				targetReport.setLabel(nameLookupRecord.getLabel());		// Give the new report the same label as the source report
				targetReport.setParentId(new Integer(parentId));
				targetReport.setCreatedAt(new Timestamp(System.currentTimeMillis()));
				targetReport.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
				targetReport.setKind(nameLookupRecord.getKind());
				targetReport.setDetails(nameLookupRecord.getDetails());
				targetReport.setChildId(new Integer(childId));
				
				targetReport.setOwner(shareTicket.getKey());
				targetReport.save();
				
// Copy the versions of the report as well
				this.copyVersionFile(this.key, shareTicket.getKey(), nameLookupRecord.getRecordId().intValue(), targetReport.getRecordId().intValue());

				sourceRecordId = nameLookupRecord.getRecordId(); targetRecordId = targetReport.getRecordId();
				recordMap.put(sourceRecordId, targetRecordId);
				
				sourceRecordNamelookupRecords.advance();
				ix++;
			}
		}
		catch(SQLException x) { PerfLog.log(PerfLog.ERROR, this, x.getMessage(), x); }
	}

	private void copyVersionFile(String sourceSite, String targetSite, int sourceRecordId, int targetRecordId) {

		ContentIncluder ci = new ContentIncluder();
		sourceSite = ci.getCacheDirectory(sourceSite);
		targetSite = ci.getCacheDirectory(targetSite);
		
		try { 
			String content = FileUtils2.readFile(sourceSite + sourceRecordId + unnamed.A.F(""));
			FileUtils2.writeFile(new File(targetSite + targetRecordId + unnamed.A.F("")), content);
		}
		catch(IOException x) { PerfLog.log(PerfLog.ERROR, this, x.getMessage(), x); }
	}

	public String describeStatus() {
		
		if(status.equals("")) return unnamed.A.F("");
		if(status.equals("")) return unnamed.A.F("");
		if(status.equals("")) return unnamed.A.F("");
		if(status.equals("")) return unnamed.A.F("");
		
		PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("") + key + unnamed.A.F(""));
		return unnamed.A.F("");
	}

/**
 * 	Delete this ticket and its site directory from the file system.
 * 	If a step fails and report is not null, a message is appended to report.
 * @param report
 * @return true if the ticket and its site directory were deleted
 */
	public boolean deleteWithReport(StringBuffer report) {

		boolean OK = this.deleteAll();
		if(OK == false) { 
			if(report != null) report.append(unnamed.A.F(""));
			return false; 
		}

		String siteDirectory = SiteManager.getInstance().getSiteDirectory(key);
		OK = FileUtils2.deleteFile(new File(siteDirectory));	

		if(OK == false && report != null) { report.append(unnamed.A.F("") + siteDirectory); }
		return OK;
	}

	public boolean isExpired() {

// A ticket without an expiry time never expires
        if(updatedAt == null) return false;
        return updatedAt.before(new Date(System.currentTimeMillis()));
	}
	/** The site's key, under which its ticket is stored */
	public String getId() { return key; }
	public String getSiteKey() { return key; }
	public void setLoginName(String loginName) { setKey(loginName); }
	public void setDomainName(String domainName) { setKey(domainName); }
	public void setSiteName(String siteName) { setName(siteName); }
	public String getRootDir() { return owner; }
	public void setRootDir(String rootDir) { setOwner(rootDir); }
	public void setDescription(String description) { setNotes(description); }
	public void setCreated(Timestamp created) { setCreatedAt(created); }
	public void setExpires(Timestamp expires) { setUpdatedAt(expires); }
	public void setEnabled(boolean enabled) { setStale(!enabled); }

	public boolean load(String key) throws SQLException {
		return loadByKey(key);
	}

	/** Loads the ticket of a site by its name; a site's key is its lower-case name (see createTicket) */
	public boolean loadByName(String siteName) throws SQLException {
		return loadByKey(siteName);
	}

	/** Reads the ticket's row again */
	public boolean refreshRecord() throws SQLException {
		return loadByKey(key);
	}

	/** Inserts a new ticket, updates a saved one */
	public boolean save() throws SQLException {
		return saved ? update() : insert();
	}

}
