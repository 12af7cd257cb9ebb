/*
 * Represents one year-and-month group of backup files and derives from it a grouping key, an
 * archive name, a name filter and whether the group is in the present month. Year and month come
 * through the setters, files are appended by addFile, and createFilter reads the files as they
 * stand when it is called.
 */
package com.velronia.backup;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class BackupEntry {
	private int year;
	private int month;
	private List<File> files = new ArrayList<File>();

	public int getYear() {
		return year;
	}

	public FilenameFilter createFilter() {
		// Names are copied now, so files added after this call are not matched, and a matching
		// name is accepted from any directory.
		final Set<String> set = new HashSet<String>();
		Iterator<File> iter = files.iterator();
		while (iter.hasNext()) {
			File file = iter.next();
			set.add(file.getName());
		}
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return set.contains(name);
			}
		};
	}

	public boolean isCurrentMonth() {
		Calendar cal = GregorianCalendar.getInstance();
		long now = System.currentTimeMillis();
		cal.setTimeInMillis(now);
		int currentYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH starts at 0, so one is added to compare with the 1-based month field.
		int currentMonth = cal.get(Calendar.MONTH) + 1;
		if (year == currentYear && month == currentMonth)
			return true;
		return false;
	}

	public int getMonth() {
		return month;
	}

	public List<File> getFiles() {
		return files;
	}

	public void printSummary() {
		System.out.println(year + StringDecoder.decode("") + month + StringDecoder.decode("") + files.size()
				+ StringDecoder.decode("") + buildName((String) null) + StringDecoder.decode("") + isCurrentMonth());
	}

	public String buildName(String prefix) {
		return (prefix == null || prefix.isEmpty()) ? year
				+ FileUtils2.padNumber((long) month, 2) + StringDecoder.decode("")
				: year + FileUtils2.padNumber((long) month, 2)
						+ prefix + StringDecoder.decode("");
	}

	public void addFile(File file) {
		files.add(file);
	}

	public String key() {
		// No padding is applied: year 2023, month 3 gives "20233".
		return year + "" + month;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setMonth(int month) {
		this.month = month;
	}

}
