/*
 * Checks the page count and last page size that Pagination derives from a page size and a total
 * length; the first case is only printed.
 */
package com.velronia.cache;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class PageLayoutTest {

	public static final long MAX_FILE_SIZE = 1073741824;

	
	@Before
	public void setUp() throws Exception {
	}
	

	@Test
	public void testPageCount() {
		Pagination l;
		l = new Pagination(507,20971520);
		
		System.out.println(StringDecoder.decode("") + l.pageCount);
		
		l = new Pagination(50000,50000);
		
		Assert.assertEquals(1,l.pageCount);
		Assert.assertEquals(50000,l.lastPageSize);

		l = new Pagination(20,45);
		Assert.assertEquals(3,l.pageCount);
		Assert.assertEquals(5,l.lastPageSize);

		// 1073791824 is 1024 × 1048576 + 50000, so 1024 full pages plus one of 50000 bytes.
		l = new Pagination(1048576,1073791824);
		Assert.assertEquals(1025,l.pageCount);
		Assert.assertEquals(50000,l.lastPageSize);

		// 53687141200 is 51200 × 1048576 + 50000, which needs a long literal and gives 51201
		// pages.
		l = new Pagination(1048576,53687141200l);
		Assert.assertEquals(51201,l.pageCount);
		Assert.assertEquals(50000,l.lastPageSize);
	}

	@After
	public void tearDown() throws Exception {
		
	}

}
