package com.velronia.cache;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * TransferStats as the TransferListener of an upload: the progress it is handed adds up, and its report gives the
 * share of the total. (A real upload through FileTransferClient stops before it reports: StreamCodec cannot encode.)
 */
public class TransferStatsTest
{
	@Test
	public void reportsTheShareOfTheTotal()
	{
		TransferListener listener = new TransferStats(false);
		listener.setTotal(400);
		listener.addProgress(100);
		listener.addProgress(200);
		listener.setLastRecord(3);
		assertTrue(listener.toString(), listener.toString().contains("75"));
	}
}
