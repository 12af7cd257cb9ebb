/*
 * Orders recycle items by their original path, in ascending natural string order.
 */
package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

public class AscendingPathComparator implements Comparator<RecycleItem> {
	@Override
	public int compare (RecycleItem o1, RecycleItem o2) {
		return o1.path.compareTo(o2.path);
	}
}
