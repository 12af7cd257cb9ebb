package com.velronia.sradef.records;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class NameQuery extends RecordList3
{
	public int count(String p_strIds)
	{
		return 0;
	}
	public List<String>	queryNames(String p_sql)
	{
		p_sql = StringDecoder.decode("") + ContentIncluder.normalizeValue( p_sql ) + StringDecoder.decode("");
		try
		{
			Statement	stmt = connection.createStatement();
			ResultSet	rst	 = stmt.executeQuery( p_sql );
			
			List<String>	list = new ArrayList<String>();

			while( rst.next())
			{
				list.add( rst.getString( 1 ));
			}
			
			rst.close();
			stmt.close();
	
			return list;
		}
		catch( SQLException E )
		{
			PerfLog.log2( 40000, this, E.getMessage(), E );
			return null;
		}
	}
	
	public NameQuery(Connection p_conn)
	{
		super(p_conn);
	}
}
