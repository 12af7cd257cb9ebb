package com.velronia.cache;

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
	Archiver.class,
	FileCacheConcurrencyTest.class
})	
public class CacheTestSuite {

}
