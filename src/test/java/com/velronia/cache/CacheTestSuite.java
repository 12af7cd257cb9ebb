/*
 * Runs the listed classes, including ZipUtil from the util package, as one JUnit suite in the
 * order given, ending with FileCacheConcurrencyTest.
 */
package com.velronia.cache;

import com.velronia.util.ZipUtil;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ 
	PageLayoutTest.class, 
	CachedFileTest.class, 
	FileResolverTest.class, 
	ChunkedFileTest.class, 
	HeaderRoundTripTest.class,
	TransferStatsTest.class,
	ZipUtil.class,
	FileCacheConcurrencyTest.class
})	
public class CacheTestSuite {

}
