/*
 * Sorts report records with Collections.sort, which uses their own ordering, and checks the
 * resulting content order.
 */
package com.velronia.sradef.records;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Report records sort by content, highest first; a record without content comes last */
public class ReportRecordTest {

	@Test
	public void recordsWithoutContentSortLast() {
		List<ReportRecord> records = new ArrayList<ReportRecord>();
		// The input b, null, c, a comes out as c, b, a, null: descending, with the null content
		// placed last.
		for (String content : new String[] {"b", null, "c", "a"}) {
			ReportRecord r = new ReportRecord();
			r.setContent(content);
			records.add(r);
		}
		Collections.sort(records);
		List<String> order = new ArrayList<String>();
		for (ReportRecord r : records) {
			order.add(r.getContent());
		}
		assertEquals("[c, b, a, null]", order.toString());
	}
}
