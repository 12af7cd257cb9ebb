package com.velronia.cache3;

public interface EventListener {

	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;

	/**
	 * The specific type depends on the object implementing the interface	 */
	public void onEvent(int type, Object event);
}
