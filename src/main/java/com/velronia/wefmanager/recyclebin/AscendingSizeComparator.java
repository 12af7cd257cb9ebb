/*
 * Orders recycle items by their pre-deletion size, smallest first, with Long.compare avoiding
 * subtraction overflow.
 */
package com.velronia.wefmanager.recyclebin;

import java.util.Comparator;

public class AscendingSizeComparator implements Comparator<RecycleItem> {

	@Override
	public int compare (RecycleItem o1, RecycleItem o2) {
		return Long.compare (o1.originalSize, o2.originalSize);
	}

}
