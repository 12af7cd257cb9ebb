/*
 * Orders recycle items by pre-deletion size, largest first, by passing the operands to
 * Long.compare swapped.
 */
package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

public class DescendingSizeComparator implements Comparator<RecycleItem> {

	@Override
	public int compare(RecycleItem o1, RecycleItem o2) {
		return Long.compare (o2.originalSize, o1.originalSize);
	}

}
