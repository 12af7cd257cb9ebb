/*
 * Represents one named folder on disk with a label, an alias, a numeric stamp and a list of
 * StatusFlags entries keyed by item label. The stamp is parsed to a long by getStampMillis and
 * compared with the cached size by getSize, isOverQuota and describeAge. refreshSize recomputes
 * that size, either on the caller's thread or on a new one. Retention days come from the field or,
 * when it is not positive, from SettingsStore. purgeOldFiles deletes files older than the
 * retention days, mails their relative paths, and may mail a listing built by writeListing through
 * ListingWriter. Lock state, flags and policies are read from the HandlerRegistry, UserFlagsStore
 * and ItemRegistry singletons.
 */
package com.velronia.wefmanager.catalog;

import com.velronia.auth.twofactor.HandlerRegistry;
import com.velronia.auth.twofactor.HandlerType;
import com.velronia.auth.twofactor.VerificationEntry;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.BitOps;
import com.velronia.util.FileAcceptor;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.FlaggedBase;
import com.velronia.util.FolderStats;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.resource.AccessMode;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.ReportMailer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import unnamed.A;

/**
 * Instances sort by name alone, so name must be set on both sides before compareTo or
 * matchesFilter is called.
 */
public class CacheFolder implements Comparable<CacheFolder> {
	private String name;
	private String alias;			// Optional alias
	private String label;			// Displayable name
	private String stamp;
	private long size = -2;			// Size of the folder, -1 means in effective, -2 is unknown
	private String dir;				// Full path of the cache folder  
	private int kind;	
	private boolean enabled;
	private boolean shared;
	private boolean pinned;
	private int retentionDays;
	private int order = 0;
	/**
	 * Holds one StatusFlags per item label; updateEntry reuses a matching entry rather than adding
	 * a second one with the same key.
	 */
	private List<StatusFlags> entries = new ArrayList<StatusFlags>();
	

	/**
	 * Nothing is kept on this object; the limit is stored in UserFlagsStore under this folder's
	 * name.
	 */
	public void applyLimit(long limit,boolean deleteExtra) {
		UserFlagsStore.getInstance().setFlag(name, limit, deleteExtra);
	}	
	public void setRetentionDays(int days) {
		this.retentionDays = days;
	}
	public int getRetentionDays() {
		return retentionDays;
	}
	/**
	 * Finds the entry by a linear search on the item's effective label and appends a new one only
	 * on a miss, so keys stay unique. Every flag is then overwritten, not merged.
	 */
	public void updateEntry(TrackedItem titem, boolean isShared, boolean isLocked, boolean isPinned, boolean isRecursive, boolean isDirty, boolean isHidden, boolean isSynced, boolean isSelected) {
		StatusFlags sitem = null;
		for (int j = 0; j < entries.size(); ++j) {
			if (entries.get(j).getKey().equals(titem.getEffectiveLabel())) {
				sitem = entries.get(j);
				break;
			}
		}
		if (sitem == null) {
			sitem = new StatusFlags();
			entries.add(sitem);
		}
		
		sitem.setPinned(isPinned);
		sitem.setRecursive(isRecursive);
		sitem.setDirty(isDirty);
		sitem.setHidden(isHidden);
		sitem.setShared(isShared);
		sitem.setSynced(isSynced);
		
		sitem.setLocked(isLocked);
		sitem.setSelected(isSelected);
		
		// For a new entry this is where the key is first assigned, and later lookups by label
		// depend on it.
		sitem.setKey(titem.getEffectiveLabel());
		sitem.setName(name);

	}

	/**
	 * Returns null for a null or blank dir. Otherwise it returns an enabled, included TrackedItem
	 * rooted at dir.
	 */
	public TrackedItem buildPolicy() {
		TrackedItem titem = new TrackedItem();
		if (dir == null || dir.trim().length() == 0)
			return null;
		titem.setCreatedTime(172800000000l); // 2000 days
		titem.setRootPath(dir);
		titem.setLabel("");
		titem.setEnabled(true);
		titem.setIncluded(true);
		titem.setName("");
		return titem;
	}
	public String getDir() {
		return dir;
	}
	public String getLoginName() { return getName(); }
	/** A folder listed as a key (its name) and a value (its label) */
	public String getKey() { return getName(); }
	public String getValue() { return getLabel(); }
	public String getFullName() { return getLabel(); }
	/** The alias holds the e-mail address of the user */
	public String getEmail() { return getAlias(); }
	public int getAccountType() { return getKind(); }
	/** The space the user may take; {@link #isOverQuota()} compares the size with it */
	public long getQuota() { return getStampMillis(); }
	/**
	 * With refresh true the size is recomputed on the caller's thread first. The result is still
	 * -1 when the stamp parses to -1.
	 */
	public long getUsedSpace(boolean refresh) {
		if (refresh) refreshSize();
		return getSize();
	}
	public void refreshStatistics() { refreshSize(); }
	public List<StatusFlags> getQuickShareLinks() { return getEntries(); }
	public int getKind() {
		return kind;
	}
	
	
	public CacheFolder() {
		
	}
	
	/**
	 * Creates dir if it is missing, then writes two date-named files and backdates them around the
	 * retention cutoff. With 30 days, file0 is 32 days old and file1 is 29 days old, so a later
	 * purgeOldFiles removes file0 and keeps file1.
	 */
	public void rotateFiles() {
		if (dir == null || dir.isEmpty())
			return;
		if (! new File(dir).exists()) {
			new File(dir).mkdirs();
		}
		int days = resolveRetentionDays();
		// The cast to long comes before the multiplication: 30 days is 2,592,000,000 ms, which is
		// more than an int can hold.
		long time0 = System.currentTimeMillis() - (long) (days + 2) * 24 * 60 * 60 * 1000;
		long time1 = System.currentTimeMillis() - (long) (days - 1) * 24 * 60 * 60 * 1000;
		File file0 = new File(dir, FileUtils2.formatDate(new Date(time0)) + A.F(""));
		File file1 = new File(dir, FileUtils2.formatDate(new Date(time1)) + A.F(""));
		FileUtils2.writeText(file0, A.F(""));
		FileUtils2.writeText(file1, A.F(""));
		// The timestamps are set after writing, because writing the file stamps it with the
		// current time.
		file0.setLastModified(time0);
		file1.setLastModified(time1);
		
		PerfLog.log(PerfLog.INFO, this, A.F("") + file0.getName() + A.F("") + file1.getName());
	}
	/**
	 * Maps ABSENT to 0 and LOCKED to -1; ALLOWED, BLOCKED and DEFERRED all map to 1.
	 */
	public int getStatusCode() {
		CacheState psw = getState();
		if (psw == CacheState.ABSENT)
			return 0;
		if (psw == CacheState.LOCKED)
			return -1; // Indicating locked
		return 1;
	}
	public void setPinned(boolean pin) {
		this.pinned = pin;
	}
	
	
	/**
	 * The -1 stamp case wins over any cached size. Otherwise the size stays -2 until refreshSize
	 * has run.
	 */
	public long getSize() {
		if (getStampMillis() == -1)
			return -1;
		return this.size;
	}
	
	
	
	/**
	 * Deletes files older than the retention period and reports the deleted files.
	 */
	public long purgeOldFiles() {
		// dir must be non-null. A missing folder returns -1 and no positive retention returns -2;
		// otherwise the result is the total reported by deleteFiles.
		File file;
		if (!(file = new File(dir)).exists())
			return -1;
		
		int days = resolveRetentionDays();
		if (days <= 0)
			return -2;
		List<String> relFiles = new ArrayList<String>();
		Path base = file.toPath();
		// Only files modified strictly before this cutoff are selected for deletion.
		long time = System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000;
		// The filter records each accepted file's path relative to the folder as a side effect,
		// before deleteFiles acts on it. Directories are never accepted here.
		FlaggedBase info = FileUtils.deleteFiles(file, new FileFilter() {
			public boolean accept(File child) {
				if (child.isDirectory())
					return false;
				
				if (child.getName().equals(A.F("")))
					return false;
				boolean res = child.lastModified() < time;
				if (res) {
					Path relFile  = base.relativize(child.toPath());
					relFiles.add(relFile.toString());
				}
				return res;
			}
		});
		if (relFiles.size() > 0) {
			ReportMailer.getInstance().sendReportForDays(this, relFiles, days);
		}
		
		// A listing is mailed only when days exceeds urule + 1. With days 30 and urule 1,
		// writeListing gets 29 days, so it lists files between 29 and 30 days old that are still
		// left after the purge.
		int urule = FileUtils2.parseInt(System.getProperty("", ""), 1);
		if (urule > 0 && days > urule + 1) {
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FolderStats listInfo = this.writeListing(bos, days - urule, false, base);
			// The header line is suppressed (sendFile is false), and nothing is mailed when the
			// listing counted no files.
			if (listInfo.getFileCount() > 0) {
				String message = new String(bos.toByteArray(),StandardCharsets.UTF_8);
				ReportMailer.getInstance().sendReportWithSubject(this, message, days);
				
			}
			
		}
		
		return info.getTotal();
	}
	
	/**
	 * The list flag selects the output format. A size or stamp of -1 gives one fixed text and an
	 * unknown size (-2) another. In the non-list form, a size above the stamp gets an extra
	 * suffix; unlike isOverQuota, this check ignores the license level.
	 */
	public String describeAge(boolean list) {
		long posixTime = getStampMillis();
		if (list) {
			if (this.size == -1 || posixTime == -1)
				return A.F("");
			if (this.size == -2)
				return A.F("");
			return A.F("") + FileUtils2.formatNumber(this.size) + "" + FileUtils2.formatNumber(posixTime);
		}
		if (this.size == -1 || posixTime == -1)
			return A.F("");
		if (this.size == -2)
			return A.F("");
		if (this.size > posixTime)
			return A.F("") + FileUtils2.formatNumber(this.size) + A.F("");
		return FileUtils2.formatNumber(this.size);
	}
	/**
	 * A non-empty label wins; otherwise a null name gives an empty string, and KIND_DOUBLE gives a
	 * fixed text.
	 */
	public String getDisplayText() {
		if (this.label != null && label.length() > 0)
			return label;
		
		if (this.name == null)
			return "";
		if (this.kind == CacheFolder.KIND_DOUBLE)
			return A.F("");
		
		return "";
		
	}
	
	@Override
	public int compareTo(CacheFolder item) {
		return this.name.compareTo(item.name); 
	}
	
	public int getOrder() {
		return order;
	}
	
	/**
	 * timeStamp is not used; the result is true only when UserFlagsStore has flag 1 set for this
	 * name.
	 */
	public boolean renew(long timeStamp) {
		if (UserFlagsStore.getInstance().isFlagSet(name, 1L)) {
			return true;
		}
		
		
		return false;
	}
	
    /**
     * KIND_COUNTED and KIND_SINGLE share the value 1, so a kind of 1 compares equal to both.
     */
    public static final int KIND_DEFAULT = 0;
    public static final int KIND_COUNTED = 1;
    public static final int KIND_SINGLE = 1;
    public static final int KIND_DOUBLE = 2;
	
	/**
	 * The expiry check comes before the handler type, so an unexpired entry reports LOCKED
	 * whatever its type. An unrecognised type falls back to ABSENT.
	 */
	public CacheState getState() {
		VerificationEntry entry = HandlerRegistry.getInstance().findEntry(name);
        if (entry == null)
        	return CacheState.ABSENT;
        
        if (entry.computeExpiryTime() > System.currentTimeMillis())
        	return CacheState.LOCKED;
        if (entry.getHandlerType() == HandlerType.NORMAL)
        	return CacheState.ALLOWED;
        if(entry.getHandlerType() == HandlerType.BLOCK)
        	return CacheState.BLOCKED;
        if(entry.getHandlerType() == HandlerType.DEFER)
        	return CacheState.DEFERRED;
        return CacheState.ABSENT;
	}
	
		
	public List<StatusFlags> getEntries() {
		return entries;
	}
	
	/**
	 * relPath must be non-null. After the suffix is chopped, an empty path means the folder itself
	 * and is always allowed. For an entry with the exact key, an included policy grants every
	 * mode; otherwise each mode is tested against one mask: READ 1, WRITE 2, EXECUTE 4, DELETE 16,
	 * RENAME 32 and SHARE 64.
	 */
	public boolean hasPermission(String relPath, AccessMode mode) {
		if (relPath.endsWith(A.F("")))
			relPath = FileUtils2.chopEnd(relPath, 1);
		if (relPath.equals(""))
			return true;
		for (StatusFlags flags:getEntries()) {
			if (!flags.getKey().equals(relPath))
				continue;
			TrackedItem policy = ItemRegistry.getInstance().getItem(flags.getKey());
			if (policy != null && policy.isIncluded())
				return true;
			int val = flags.getFlags();
			
			if (mode == AccessMode.DELETE && BitOps.hasIntBits(val, 16))
				return true;
			if (mode == AccessMode.RENAME && BitOps.hasIntBits(val, 32))
				return true;
			if (mode == AccessMode.EXECUTE && BitOps.hasIntBits(val, 4))
				return true;
			if (mode == AccessMode.READ && BitOps.hasIntBits(val, 1))
				return true;
			if (mode == AccessMode.WRITE && BitOps.hasIntBits(val, 2))
				return true;
			if (mode == AccessMode.SHARE && BitOps.hasIntBits(val, 64))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Returns an empty string whenever the stamp parses to -1.
	 */
	public String getStampIfValid() {
		if (getStampMillis() == -1)
			return "";
		return stamp;
	}
	
	/**
	 * Synchronized, so refreshAsync threads run one at a time. A stamp of zero or less marks the
	 * size as -1. Because getDirFile creates the folder, 0 is stored only for a blank dir or a
	 * failed mkdirs.
	 */
	public synchronized void refreshSize() {
		if (getStampMillis() <= 0l) {
			this.size = -1;
			return;
		}
		File file;
		if ((file = getDirFile()) != null && file.exists()) {
			this.size = FileUtils.getTotalSize(file,null);
		} else this.size = 0;
	}
	
	public String getStamp() {
		return stamp;
	}
	
	/**
	 * getAccessTimeText and getRetentionStatus treat the values 0 and 1 as markers, not as times.
	 */
	public long getAccessTime() {
		return UserFlagsStore.getInstance().getLastTime(name);
	}

	/**
	 * Each call starts a new thread and returns at once. Until that thread finishes, getSize
	 * returns the previous value.
	 */
	public void refreshAsync() {
		Runnable runnable = new Runnable() {
			public void run() {
				refreshSize();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public boolean isEnabled() {
		return enabled;
	}
	/**
	 * Returns false below license level 3, and whenever the stamp or the size is zero or less,
	 * which includes the -1 and -2 markers. For example, at level 3 with stamp "1000" and size
	 * 1500 the result is true.
	 */
	public boolean isOverQuota() {
		if (LicenseLimits.getInstance().getLicenseLevel() < 3)
			return false;
		long posixTime = getStampMillis();
		if (posixTime <= 0 || this.size <= 0)
			return false;
		if (this.size > posixTime)
			return true;
		return false;
	}
		
	public void setStamp(String stamp) {
		this.stamp = stamp;		
	}
	/**
	 * Copies the name into alias when the alias is blank and the name is a valid address; this
	 * changes the field, so later calls see it.
	 */
	public String getAlias() {
		if ((this.alias == null || this.alias.trim().length() == 0) && AddressUtils.isValidAddress(name))
			this.alias = this.name;
		return alias;
	}
	public String getLabel() {
		return label;
	}
	public String getAccessTimeText() {
		long timeL = getAccessTime();
		if (timeL == 0)
			return A.F("");
		if (timeL == 1)
			return A.F("");
		return FileUtils2.formatDateTime(timeL);
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Creates the folder as a side effect. Returns null for a blank dir or when the folder still
	 * does not exist afterwards.
	 */
	public File getDirFile() {
		if (dir == null || dir.trim().length() == 0)
			return null;
		
		File dirFile;
		if (!(dirFile = new File(dir)).exists())
			dirFile.mkdirs();
		if (dirFile.exists())
			return dirFile;
		return null;
	}
	
	/**
	 * A days value of zero or less falls back the same way resolveRetentionDays does. With bos
	 * null, only the stats are computed and nothing is written. The header line is written only
	 * when sendFile is true, and an IOException on it is dropped.
	 */
	public FolderStats writeListing(final OutputStream bos,int days, boolean sendFile,Path base) {
		File file;
		if (!(file = new File(dir)).exists())
			return new FolderStats(0, 0l);
		
		if (days <= 0) {
			days = retentionDays > 0 ? retentionDays : SettingsStore.getInstance().getInt("", 0);
		}
		if (days <= 0)	// Not specified, nothing to do
			return new FolderStats(0, 0l);
		
		final long time = System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000;
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (name.equals(A.F("")))
					return false;
				// Directories pass regardless of age; files pass only when they are older than the
				// cutoff.
				return file.isDirectory() || file.lastModified() < time;
			}
		};
		
		
		if (bos != null && sendFile) {
			String line = A.F("") + this.label + A.F("") + this.name + A.F("") + "\r\n" + A.F("") + "\r\n";
			try {
				bos.write(line.getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignore) {
			}
		}
		FileAcceptor acceptor = null;
		if (bos != null) {
			acceptor = new ListingWriter(this,base, bos);
		}
		return FileUtils.computeStats(file, filter, false, acceptor);
		
	}
	public void setShared(boolean shared) {
		this.shared = shared;
	}
	public boolean isPinned() {
		return this.pinned;
	}
	
	/**
	 * True only when the alias is a valid address equal to the name, ignoring case.
	 */
	public boolean hasValidAlias() {
		String tempAlias = getAlias();
		if (tempAlias == null)
			return false;
		if (!AddressUtils.isValidAddress(tempAlias))
			return false;
		return tempAlias.equalsIgnoreCase(this.name);
	}
	
	public boolean isShared() {
		return shared;
	}
	
	public String getName() {
		return this.name;
	}
	
	
	public void setSize(long size) {
		this.size = size;
	}
	

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	

	
	/**
	 * A positive field value wins; otherwise the SettingsStore value is used, and 0 disables both
	 * purging and listing.
	 */
	private int resolveRetentionDays() {
		return (retentionDays > 0) ? retentionDays
				: SettingsStore.getInstance().getInt("", 0);
	}
	
	
	// Returns true if the name or the label have a match for the filter
	public boolean matchesFilter(String filter) {
		// A blank filter matches everything. Matching is a case-insensitive substring test on the
		// name, then on the label.
		if (filter == null || filter.trim().length() == 0)
			return true;
		filter = filter.toLowerCase();
		if (name.toLowerCase().indexOf(filter) >= 0)
			return true;
		if (label != null && label.toLowerCase().indexOf(filter) >= 0)
			return true;
		return false;
	}
	public void setKind(int kind) {
		this.kind = kind;
	}
	/**
	 * Returns 2 for access older than the threshold, or for no access when the store's creation
	 * time is older than the threshold. It returns 0 for no access on a newer store, -1 for the
	 * marker value 1, and 1 for recent access. With 182 days the threshold is now minus
	 * 15,724,800,000 ms.
	 */
	public int getRetentionStatus() {
		int days = FileUtils2.parseInt(System.getProperty("", A.F("")), 182);
		long threshold = System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000;
		long timeL = getAccessTime();
		if (timeL == 0) {
			if (UserFlagsStore.getInstance().getCreationTime() < threshold)
				return 2;
			return 0;
			
			
		}
		if (timeL == 1)
			return -1;
		if (timeL < threshold)
			return 2;
			
		return 1;
	}
	

	public void setOrder(int order) {
		this.order = order;
	}
	/**
	 * Renders one block per entry, or a fixed text when there are none. Each link carries the
	 * entry index j and the folder name, so the links depend on the order of entries at render
	 * time. Each flag chooses between two link texts.
	 */
	public String buildEntriesHtml(HttpServletResponse response) {
		StringBuffer buffer = new StringBuffer();
		String locker;
		if (this.entries.size() == 0) {
			buffer.append(A.F(""));
		} else for (int j = 0; j < this.entries.size(); ++j) {
			String baseUrl = new StringBuilder(A.F("")).append(response.encodeURL(A.F(""))).toString();
			
			locker = new StringBuilder(String.valueOf(baseUrl)).append(A.F("")).append(j).append(A.F("")).append(this.name).append(A.F("")).toString();
			
			
			
			
			
			String defaultPath;
			try {
				// getItem may return null; the resulting exception is caught below and a fixed
				// path text is used instead.
				TrackedItem titem = ItemRegistry.getInstance().getItem(entries.get(j).getKey());
				defaultPath = titem.getRootPath();
			} catch (Throwable ignore) {
				defaultPath = A.F("");
			}
			
			
			
			buffer.append(A.F("")).append(defaultPath).append(A.F("")).append(this.entries.get(j).getItemName()).append(A.F(""));
			buffer.append(A.F(""));
			if (this.entries.get(j).isPinned()) {
				buffer.append(locker).append(A.F("")).append(A.F(""));
			} else {
				buffer.append(locker).append(A.F("")).append(A.F(""));
			}
			
			locker = new StringBuilder(String.valueOf(baseUrl)).append(A.F("")).append(j).append(A.F("")).append(this.name).append(A.F("")).toString();
			if (this.entries.get(j).isShared()) {
				buffer.append(locker).append(A.F("")).append(A.F(""));
			} else {
				buffer.append(locker).append(A.F("")).append(A.F(""));
			}
			
			locker = new StringBuilder(String.valueOf(baseUrl)).append(A.F("")).append(j).append(A.F("")).append(this.name).append(A.F("")).toString();
			if (this.entries.get(j).isLocked()) {
				buffer.append(locker).append(A.F("")).append(A.F(""));
			} else {
				buffer.append(locker).append(A.F("")).append(A.F(""));
			}
			
			String link = new StringBuilder(String.valueOf(baseUrl)).append(A.F("")).append(j).append(A.F("")).append(this.name).append(A.F("")).toString();
			if (this.entries.get(j).isRecursive()) {
				buffer.append(link).append(A.F("")).append(A.F(""));
			} else {
				buffer.append(link).append(A.F("")).append(A.F(""));
			}
			
			link = new StringBuilder(String.valueOf(baseUrl)).append(A.F("")).append(j).append(A.F("")).append(this.name).append(A.F("")).toString();
			if (this.entries.get(j).isDirty()) {
				buffer.append(link).append(A.F("")).append(A.F(""));
			} else {
				buffer.append(link).append(A.F("")).append(A.F(""));
			}
			
			link = new StringBuilder(String.valueOf(baseUrl)).append(A.F("")).append(j).append(A.F("")).append(this.name).append(A.F("")).toString();
			if (this.entries.get(j).isHidden()) {
				buffer.append(link).append(A.F("")).append(A.F(""));
			} else {
				buffer.append(link).append(A.F("")).append(A.F(""));
			}
			
			link = new StringBuilder(String.valueOf(baseUrl)).append(A.F("")).append(j).append(A.F("")).append(this.name).append(A.F("")).toString();
			if (this.entries.get(j).isSynced()) {
				buffer.append(link).append(A.F("")).append(A.F(""));
			} else {
				buffer.append(link).append(A.F("")).append(A.F(""));
			}
			
			link = new StringBuilder(String.valueOf(baseUrl)).append(A.F("")).append(j).append(A.F("")).append(this.name).append(A.F("")).toString();
			if (this.entries.get(j).isSelected()) {
				buffer.append(link).append(A.F("")).append(A.F(""));
			} else {
				buffer.append(link).append(A.F("")).append(A.F(""));
			}
			
			
			
			
			buffer.append(A.F("")).append(baseUrl).append(A.F("")).append(j).append(A.F(""))
			.append(this.name).append(A.F("")).append(this.entries.get(j).getItemName())
			.append(A.F("")).append(this.name).append(A.F("")).append(A.F("")).append(A.F(""));
			buffer.append(A.F(""));
			
			buffer.append(A.F(""));
		}
		return buffer.toString();
	}
	
	
	
	
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * Callers treat a result of -1 as no valid stamp, and a result of zero or less as an
	 * ineffective one.
	 */
	public long getStampMillis() {
		return FileUtils2.parseLong(stamp);
	}
}
