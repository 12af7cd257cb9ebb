/*
 * Orders recycle items by original path in reverse string order by swapping the operands.
 */
package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

public class DescendingPathComparator implements Comparator<RecycleItem> {
	@Override
	public int compare (RecycleItem o1, RecycleItem o2) {
		return o2.path.compareTo(o1.path);
	}
}
