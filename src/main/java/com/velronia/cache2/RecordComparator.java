package com.velronia.cache2;

import java.util.Comparator;

/**
 * Orders "priority host" answers by their leading priority number; answers without one come last.
 */
public class RecordComparator implements Comparator<String> {

	public int compare(String a, String b) {
		long pa = priority(a);
		long pb = priority(b);
		return pa < pb ? -1 : (pa == pb ? 0 : 1);
	}

	private long priority(String s) {
		if (s == null) {
			return Long.MAX_VALUE;
		}
		int i = 0;
		String t = s.trim();
		while (i < t.length() && Character.isDigit(t.charAt(i))) {
			i++;
		}
		// No leading digits sorts last. So do more than nine digits, which keeps the parse from
		// overflowing; "10 mx" gives 10.
		if (i == 0 || i > 9) {
			return Long.MAX_VALUE;
		}
		return Long.parseLong(t.substring(0, i));
	}
}
