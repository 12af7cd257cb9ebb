package com.velronia.cache;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * TransferStats as the TransferListener of a transfer: its report gives, in this order, the last record, the bytes
 * received, the count of records and the share of the total that the progress handed to it adds up to.
 * (A real upload through FileTransferClient stops before it reports: StreamCodec cannot encode.)
 */
public class TransferStatsTest
{
	@Test
	public void reportsTheFiguresAndTheShareOfTheTotal()
	{
		TransferListener listener = new TransferStats(false);
		listener.setTotal(800);
		listener.addProgress(200);
		listener.addProgress(100);
		listener.setReceived(4096);
		listener.increment();
		listener.increment();
		listener.setLastRecord(9);
		String report = listener.toString();
		assertTrue(report, report.matches("\\D*9\\D+4096\\D+2\\D+37\\D*"));
	}

	/** A listener that logs reports the last record before the total is known, without stopping the transfer. */
	@Test
	public void reportsBeforeTheTotalIsKnown()
	{
		TransferListener listener = new TransferStats(false);
		listener.setLastRecord(1);
		assertTrue(listener.toString(), listener.toString().matches("\\D*1\\D+0\\D+0\\D+0\\D*"));
	}
}
