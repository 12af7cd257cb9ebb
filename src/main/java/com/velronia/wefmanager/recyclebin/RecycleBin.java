/*
 * Keeps one in-memory table of recycled entries. The table is filled from header files in the
 * recycle bin directory when the single instance is built, and it serves lists filtered by name,
 * parent path or user, ordered by a chosen SortOrder. Deleting a path first checks the license
 * level, the folder's settings, the retention days and the size limit. When all of these allow it,
 * the file, or a directory zipped into one archive, is moved into the bin and entered in the
 * table. Registered as a scheduled task, the class drops expired entries on a background thread,
 * and restoring an entry removes it from the table only when the restore reports code 1.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.errors.CodedException;
import com.velronia.filecache.FileHeaderStore;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.FlaggedBase;
import com.velronia.util.ZipUtil;
import com.velronia.wefmanager.branding.FileItem;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecycleBin implements Task {

    private static RecycleBin instance = null;

    /**
     * Used by the loader thread, the expiry thread and callers; as a Hashtable, each single get,
     * put and remove is synchronized. It is assigned only in loadItems, which replaces it with a
     * new table.
     */
    private Hashtable<String, RecycleItem> items;      // Keyed by RecycleItem#buildKey()

    /**
     * Source name passed to PerfLog by both the static and instance methods of this class.
     */
    private static final String className = "com.velronia.wefmanager.l.l";
    
    /**
     * This returns a list of RecycleItems, sorted when a sort order is given
     */
    public List<RecycleItem> listItems(SortOrder sortOrder) {
        // A fresh list is returned, so removeExpired and callers can change the table while
        // walking the result.
        List<RecycleItem> list = new ArrayList<RecycleItem>();
        list.addAll(items.values());
        if (sortOrder == null)
            return list;
        else            
            return sortItems(sortOrder, list);
    }

    
    public List<RecycleItem> listUserItems(SortOrder sortOrder, String user) {
        List<RecycleItem> items2 = new ArrayList<RecycleItem>();

        for (RecycleItem next : items.values()) {
            // Home-directory entries are matched by the user-home marker as parent path and by
            // user name ignoring case. A null sortOrder matches no branch in sortItems, so the
            // list comes back unsorted.
            if (next.parentPath.equals("SYNAMAN_USER_HOME") && next.name.equalsIgnoreCase(user)) {
                items2.add(next);
            }
        }

        return sortItems(sortOrder, items2);
    }

    private void removeExpired() {
        // Walks a snapshot from listItems, so removing from the table inside the loop cannot
        // disturb the iteration; the table entry goes first, then the stored copy is deleted.
        for (RecycleItem next : listItems(null)) {
            if (next.isExpired()) {
                items.remove(next.buildKey());
                next.deleteRecycled();
            }
        }
    }
    
    public int size() {
        return items.size();
    }

    public SortOrder toSortOrder(String s) {
        // A null string is replaced by a fixed value before matching, an empty string gives
        // DEFAULT, and any value matching no case falls back to DELETED_TIME_DESC.
        if (s == null)
            s = unnamed.A.F("");
        if (s.equals(""))            return SortOrder.DEFAULT;
        if (s.equals(unnamed.A.F("")))   return SortOrder.DELETED_TIME_DESC;
        if (s.equals(unnamed.A.F("")))  return SortOrder.SIZE_ASC;
        if (s.equals(unnamed.A.F("")))  return SortOrder.SIZE_DESC;
        if (s.equals(unnamed.A.F("")))        return SortOrder.PATH_ASC;
        if (s.equals(unnamed.A.F("")))      return SortOrder.PATH_DESC;
        return SortOrder.DELETED_TIME_DESC;
    }

    @Override
    public String getName3() {
        return unnamed.A.F("");
    }

    /**
     * Get item given the key. See {@link RecycleItem#buildKey()} for more details about the key used.
     * @param key
     * @return RecycleItem
     */
    public RecycleItem getItem(String key) {
        return items.get(key);
    }

    @Override
    public void execute(boolean exiting) {
        // When the scheduler calls this while exiting, no cleanup thread is started.
        if (exiting)
            return;

        // Run in a separate thread
        Runnable r = new Runnable() {
            
            @Override
            public void run() {
                Thread.currentThread().setName(unnamed.A.F(""));
                removeExpired();
            }
        };
        // Each call starts its own thread, so the scheduler does not wait while stored copies are
        // deleted.
        new Thread(r).start();
    }


    public List<RecycleItem> listItemsByName(SortOrder order, String name) {

        List<RecycleItem> matches = new ArrayList<RecycleItem>();
        for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
            RecycleItem next = (RecycleItem) iterator.next();
            File whichFile = new File(next.path);
            // Folder entries match on folderName and file entries on the last part of their stored
            // path, both case-sensitively; for example, path a/b/report.txt matches name
            // report.txt.
            if (next.folder) {
                if (next.folderName != null && next.folderName.equals(name))
                    matches.add(next);
            } else {
                if (whichFile.getName().equals(name))
                    matches.add(next);
            }
        }

        return sortItems(order, matches);
    }   
    
    public List<RecycleItem> listItemsOfType(SortOrder order, String type) {

        List<RecycleItem> matches = new ArrayList<RecycleItem>();

        for (RecycleItem next : items.values()) {
            // The type is compared exactly against the parent path, so passing the user-home
            // marker selects home-directory entries.
            if (next.parentPath.equals(type)) {
                matches.add(next);
            }
        }

        return sortItems(order, matches);
    }


    public FlaggedBase delete(String folderName, String name, File toBeDeleted, boolean permanently) {
        return deletePath(folderName, name, toBeDeleted, permanently);
    }

    /**
     * Groups recycle bin entries into two groups: those belonging to home directories and those belonging
     * to other folders.
     * 
     * @param groupedUser gets filled with {@link PlainNameEntry}s, each containing the user's name and the amount
     *                                of space occupied for that user's files.
     * @param groupedShared gets filled with {@link EncodedNameEntry}s, one per parent path
     */
    public void groupItems(List<FileItem> groupedUser, List<FileItem> groupedShared) {
        // Entries under the user-home marker are summed per user name and all others per parent
        // path. The first entry for a key creates the group with its size, and later ones add to
        // it; for example, two entries for user ann of 10 and 5 bytes give one group of 15.
        List<RecycleItem> allItems = listItems(null);
        Map<String, FileItem> userGroup = new HashMap<String, FileItem>();
        Map<String, FileItem> sharedGroup = new HashMap<String, FileItem>();

        for (RecycleItem recycleItem : allItems) {
            if (recycleItem.parentPath.equals("SYNAMAN_USER_HOME")) {
                FileItem existing = userGroup.get(recycleItem.name);
                if (existing == null) {
                    PlainNameEntry pne = new PlainNameEntry(recycleItem.name, recycleItem.size);
                    userGroup.put(recycleItem.name, pne);
                } else {
                    existing.addSize(recycleItem.size);
                }
            } else {
                FileItem existing = sharedGroup.get(recycleItem.parentPath);
                if (existing == null) {
                    EncodedNameEntry pne = new EncodedNameEntry(recycleItem.parentPath, recycleItem.size);
                    sharedGroup.put(recycleItem.parentPath, pne);
                } else {
                    existing.addSize(recycleItem.size);
                }
            }
        }
        
        groupedUser.addAll(userGroup.values());
        groupedShared.addAll(sharedGroup.values());
        
        // Both output lists are sorted by FileItem's natural order, together with anything the
        // caller already put in them.
        Collections.sort(groupedUser);
        Collections.sort(groupedShared);
    }
    
    /** 
     * Deletes either a file or a directory, putting it in the recycle bin first when the folder allows it.
     * When permanently is false nothing is deleted; only the files are counted.
     *
     * @return the number of files and the space occupied by them, or null if recycling failed and
     * the settings say to abort, or if toBeDeleted is neither a file nor a directory.
     */
    public FlaggedBase deletePath(String folderName, String name, File toBeDeleted, boolean permanently) {
        PerfLog.log3(PerfLog.DEBUG, className, unnamed.A.F("") + toBeDeleted + unnamed.A.F("") + folderName + unnamed.A.F("") + name);

        // The length is read before anything moves, so the same value serves the size-limit check
        // and the reported byte count. Recycling needs all three tests below to pass, and
        // isRecyclable runs first, so its license check and lookups happen even when retention is
        // 0.
        long size = toBeDeleted.length();

        // Check if user wants to keep it in the Recycle Bin         
        if (isRecyclable(folderName, name)                          && 
            getRetentionDays() > 0                              && 
            size < getMaxSize())                                
        {
            // Put item in recycle bin. If addItem() returns null, do not go on 
            // with the deletion when the settings say to abort.
            RecycleItem addItem = addItem(folderName, name, toBeDeleted);
            // A failed recycle stops the deletion only when recycleBinAbortOnError is set;
            // otherwise deletion goes on with no copy kept in the bin.
            if (addItem == null && SettingsStore.getInstance().getBoolean("recycleBinAbortOnError")) {
            	PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + toBeDeleted.getAbsolutePath() + unnamed.A.F(""));
                return null;
            }
        }
        
        // Only in this branch is anything removed. A file that cannot be deleted yields zero
        // counts, and a directory goes to FileUtils.deleteFiles with no filter.
        if (permanently) {
            if (toBeDeleted.isFile()) {
                if (toBeDeleted.delete())
                    return new FlaggedBase(1, size);   // 1 file, saving  "size" bytes of space
                else
                    return new FlaggedBase(0, 0);  // no files deleted
            }
            else if (toBeDeleted.isDirectory()) {
                return FileUtils.deleteFiles(toBeDeleted, (FileFilter) null);
                
            }
            else
                return null;   // 0 files
        } else {
            // Without permanently, the same counts are produced without removing anything; for a
            // directory, FileUtils.computeStats is added to a zero FlaggedBase.
            if (toBeDeleted.isFile()) {
                return new FlaggedBase(1, size);
            }
            else if (toBeDeleted.isDirectory()) {
                FlaggedBase stats = new FlaggedBase(0, 0);
                stats.add(FileUtils.computeStats(toBeDeleted, null));
                return stats;
            }
            else
                return null;   // 0 files

        }            
    }
    
    /**
     * @return the recycle bin directory, or null if it cannot be created
     */
    public static File getRecyclingBinDir() {
        // The location comes from the recyclingBinPath setting; a missing directory is created
        // along with its parents, and a failed creation is logged and yields null.
        String dirName = SettingsStore.getInstance().getString(
                "recyclingBinPath", unnamed.A.F(""));
        File dir = new File(dirName);

        // Create it if it doesnt exists
        if (!dir.exists() && !dir.mkdirs()) {
            PerfLog.log3(PerfLog.ERROR, className, unnamed.A.F("") + dirName);
            return null;
        }
        return dir;
    }

    /**
     * Load items from disk 
     */
    private void loadItems() {
        // Entries are rebuilt from disk into a new table, one per file carrying the
        // FileHeaderStore marker suffix.
        items = new Hashtable<String, RecycleItem>();
        // Only header files 
        FileNameFilter filter = new FileNameFilter();
        filter.addIncludeSuffix(FileHeaderStore.getMarker());

        File[] headers = getRecyclingBinDir().listFiles(filter);
        for (File next : headers) {
            try {
                RecycleItem it = new RecycleItem(next);
                items.put(it.buildKey(), it);
            } catch (CodedException e) {
                // A header that cannot be parsed is logged and skipped, so the remaining entries
                // still load.
                PerfLog.log3(PerfLog.ERROR, className, unnamed.A.F("") + next.getAbsolutePath() + unnamed.A.F("") + e.getMessage());
                continue;
            }
        }
    }

    /**
     * Sorts the given list in place and returns that same list; a null or unmatched order returns
     * it unchanged. DELETED_TIME_DESC uses RecycleSizeComparator, which orders by deletedTime,
     * newest first.
     */
    private List<RecycleItem> sortItems(SortOrder sortOrder, List<RecycleItem> list) {
            if (sortOrder == SortOrder.DEFAULT) {
                Collections.sort(list);
                return list;
            } else if (sortOrder == SortOrder.DELETED_TIME_DESC) {
                Collections.sort(list, new RecycleSizeComparator());
                return list;
            } else if (sortOrder == SortOrder.SIZE_ASC) {
                Collections.sort(list, new AscendingSizeComparator());
                return list;
            } else if (sortOrder == SortOrder.SIZE_DESC) {
                Collections.sort(list, new DescendingSizeComparator());
                return list;
            } else if (sortOrder == SortOrder.PATH_ASC) {
                Collections.sort(list, new AscendingPathComparator());
                return list;
            } else if (sortOrder == SortOrder.PATH_DESC) {
                Collections.sort(list, new DescendingPathComparator());
            }            
            return list;
    }   

    private RecycleItem addItem(String folderName, String path, File toBeRecycled) {
        // Get rid of trailing slashes
        if (path.endsWith(unnamed.A.F(""))){
            path = path.substring(0, path.length()-1);
        }
        
        boolean zippedFile = false;
        String name = toBeRecycled.getName();
        
        // A directory is zipped into an archive beside it, named by an eight-character random
        // string plus a fixed suffix, and that archive is recycled instead; name still holds the
        // directory's own name for the entry.
        if (toBeRecycled.isDirectory()) { 
            String uniqueFileName = FileUtils2.randomString(8) + unnamed.A.F(""); 
            String zippedFileName = toBeRecycled.getParentFile().getAbsolutePath() + FileUtils2.separator + uniqueFileName;
            try {
                ZipUtil.zipDirectory(toBeRecycled.getAbsolutePath(), zippedFileName);
                toBeRecycled = new File(zippedFileName);
                zippedFile = true;
            } catch (Throwable e) {
                // Any Throwable while zipping yields null, leaving deletePath to decide whether to
                // abort.
                PerfLog.log3(PerfLog.ERROR, className, unnamed.A.F("") + e.getClass().getName() + unnamed.A.F("") + e.getMessage());                            
                return null;                
            }
        } 

        RecycleItem ri = new RecycleItem(toBeRecycled, folderName, path, zippedFile, name);
        OperationResult result = ri.moveToRecycleBin(false);
        // The temporary archive is deleted whether or not the move succeeded, while the directory
        // itself is left for deletePath.
        if (zippedFile) 
            toBeRecycled.delete();
        // Code 1 marks success, and only then is the entry stored under its key.
        if (result.getCode() == 1) {
            items.put(ri.buildKey(), ri);
            return ri;
        }
        else {
            PerfLog.log3(PerfLog.ERROR, className, unnamed.A.F("") + toBeRecycled.getAbsolutePath() + unnamed.A.F("") + result.getMessage());
            
            return null;
        }
    }
        
    /**
     * Singleton pattern
     */
    public static RecycleBin getInstance() {
        // Created on first call, and creating it starts the load from disk.
        if (instance == null) {
            instance = new RecycleBin();
        }
        return instance;
    }

     /**
     * Returns either {@link TrackedItem#isActive()} if prefix does not denote a user's home, or {@link CacheFolder#isShared()} 
     * if prefix denotes a folder belonging to a user.
     * 
     * @param prefix - relative path
     */
    protected boolean isRecyclable(String folderName, String prefix) {
        // Recycling needs license level 3 or above; a null prefix is never recyclable.
        if (LicenseLimits.getInstance().getLicenseLevel() < 3)
            return false;

        if (prefix == null) {
            return false;
        }

        // One trailing character is trimmed before the prefix is compared or looked up.
        if (prefix.endsWith(unnamed.A.F(""))) {
            prefix = FileUtils2.trimRight(prefix, 1);
        }

        // Home prefixes look up folderName as a cache folder and recycle when it is shared; other
        // prefixes look up a tracked item and recycle when it is active. A failed lookup is logged
        // and counts as not recyclable.
        if (prefix.startsWith("SYNAMAN_USER_HOME")) {
            CacheFolder cf = ItemRegistry.getInstance().getCacheFolder(folderName);
            if (cf == null) {
                PerfLog.log3(PerfLog.ERROR, className, unnamed.A.F("") + folderName + unnamed.A.F(""));
                return false;
            }
            return cf.isShared();
        } else {
            TrackedItem ti = ItemRegistry.getInstance().getTrackedItem(prefix);
            if (ti == null) {
                PerfLog.log3(PerfLog.ERROR, className, unnamed.A.F("") + prefix + unnamed.A.F(""));
                return false;
            }
            return ti.isActive();
        }
    }

    /**
     * Private constructor
     */
    private RecycleBin() {
        Runnable r = new Runnable() {
            
            @Override
            public void run() {
                Thread.currentThread().setName(unnamed.A.F(""));
                loadItems();
            }
        };
        // When the property equals a fixed value, loading runs on the calling thread and the
        // instance is not scheduled. Otherwise loading runs on its own thread and the scheduler
        // will later call execute.
        if (System.getProperty("skip.threading.when.reading.recycle.artifacts", "false").equalsIgnoreCase(unnamed.A.F(""))) {
            r.run();
        } else {
            new Thread(r).start();
            TaskScheduler.getInstance().addTask(this);            
        }
    }
    
    /**
     * If item is restored, it is no longer associated with the Recycler bin, so delete it 
     * from the recycler bin storage
     * @param it
     */
    public void removeItem(RecycleItem it) {
        // The restore runs first; when it fails, the entry stays in the table and the message is
        // logged.
        OperationResult result = it.restore();
        if (result.getCode() == 1)
            items.remove(it.buildKey());
        else
            PerfLog.log3(PerfLog.ERROR, className, unnamed.A.F("") + result.getMessage());
    }

    public int getRetentionDays() {

        // Defaults to 7 days; deletePath only recycles when this is above 0.
        return SettingsStore.getInstance().getInt(
                "recycleBinRetentionDays", 7);
    }
    
    public long getMaxSize() {
        String size = SettingsStore.getInstance().getString("recycleBinMaxSize", unnamed.A.F("")); 
        long bytes = FileUtils2.parseSize(size);
        // A parse result of -1 falls back to 2147483648 bytes, which is 2 GiB.
        if (bytes == -1)
            bytes = 2147483648L;

        return bytes;
    }


}
