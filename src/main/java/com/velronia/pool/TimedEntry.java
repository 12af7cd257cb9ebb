package com.velronia.pool;

/**
 * A value together with the time it was set 
 */ 
public class TimedEntry implements Comparable<TimedEntry> {

	public Object value ;
	public long timestamp;
	public boolean marked ;

	public void setValue( Object value ) {
		this.value = value ;
		this.timestamp = System.currentTimeMillis() ;
	}
	
	@Override
	public int compareTo( TimedEntry other ) {
		return (int)( timestamp - other.timestamp );
	}
}
