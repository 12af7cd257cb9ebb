package com.velronia.util;

import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

/**
 * Implements download/upload speed limits
 */
public class BandwidthThrottler {

	static final String loggerName = "BandwidthThrottler";
	/**
	 * Determines whether the concurrent processing needs to be throttled. If so,
	 * it sleeps in-line to compensate.
	 *
	 * @param maxKBPS
	 *            specifies speed limit in Kilo Bytes Per Second.
	 * @param totalBytes
	 *            specifies total number of bytes processed (uploaded or
	 *            downloaded) since the user started a task.
	 * @param startTime
	 *            specifies the time when the operation started for calculating
	 *            the overall download/upload rate.
	 */
	public static void throttle(int maxKBPS, long totalBytes, long startTime) {

		long delta = System.currentTimeMillis() - startTime;
		if (delta == 0) {
			return;
		}
		double kbRate = (totalBytes / 1024.0) / delta;

		if(PerfLog.isDebugEnabled2(loggerName)){
			PerfLog.log3(PerfLog.DEBUG, loggerName, 
					StringDecoder.decode("") + maxKBPS + StringDecoder.decode("") + totalBytes + StringDecoder.decode("") + startTime + StringDecoder.decode("") + kbRate * 1000 + StringDecoder.decode("") + delta);
		}
		
		if (kbRate * 1000 > maxKBPS) {
			long sleepMS = (long) (kbRate * 1000 - maxKBPS);

			PerfLog.log3(PerfLog.DEBUG, loggerName, 
					StringDecoder.decode("") + (sleepMS) + StringDecoder.decode("") + kbRate * 1000  + StringDecoder.decode("") + maxKBPS);
			try {
				if (sleepMS > 0) {
					Thread.sleep(sleepMS);
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	public static void throttleRate(int maxKBPS, long totalBytes, long startTime) {
		try{
			long delta = System.currentTimeMillis() - startTime;
			if (delta == 0) {
				return;
			}
			
			int speed = maxKBPS * 1024 / 1000;
			double durationOfSend = (double) totalBytes / speed; //600000 bytes / 60 kbps = 10 seconds
			
			
			double kbProcessed = totalBytes / 1024;
			double kbRate = 1000.0 / delta * kbProcessed;
	
			if(PerfLog.isDebugEnabled2(loggerName)){
				PerfLog.log3(PerfLog.DEBUG, loggerName, 
						StringDecoder.decode("") + maxKBPS + StringDecoder.decode("") + totalBytes + StringDecoder.decode("") + startTime + StringDecoder.decode("") + kbRate * 1000 + StringDecoder.decode("") + delta);
			}
			if (kbRate > maxKBPS) {
				long sleepMS = (long) (durationOfSend - delta); //the delta is the time already spent sending the bytes
				PerfLog.log3(PerfLog.DEBUG, loggerName, 
						StringDecoder.decode("") + (sleepMS) + StringDecoder.decode("") + kbRate * 1000  + StringDecoder.decode("") + maxKBPS);
				try {
					if (sleepMS > 0) {
						Thread.sleep(sleepMS);
					}
				} catch (InterruptedException e) {
				}
			}
		}catch (Throwable e){
			PerfLog.log3(PerfLog.ERROR, "com.velronia.k.e.Eb", 
					StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
		}
	}
}
