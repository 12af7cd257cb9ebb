/*
 * Checks the connections of the two Derby server singletons in turn, skipping any whose
 * getInstance returns null, and then writes one INFO line to PerfLog once both checks have run.
 */
package com.velronia.wefmanager;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.records.DerbyServerManager;
import com.velronia.wefmanager.database.DerbyServer;

import unnamed.StringDecoder;

public class MaintenanceTask implements Runnable
{
	@Override
	public void run() 
	{
		{
			// Test DerbyServerManager
			DerbyServerManager dsm = DerbyServerManager.getInstance();
			if (dsm != null)
			{
				dsm.testConnection();
			}
		}
		{		
			// Test DerbyServer
			DerbyServer ds = DerbyServer.getInstance();
			if (ds != null)
			{
				ds.testConnection();
			}
		}		
		
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));		
	}
}
