/*
 * Orders recycle entries by deletion time, newest first, by comparing the second's deletedTime
 * with the first's.
 */
package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

public class RecycleSizeComparator implements Comparator<RecycleItem> {
     
    @Override
    public int compare(RecycleItem o1, RecycleItem o2) {
        return Long.compare(o2.deletedTime, o1.deletedTime);
    }
}
