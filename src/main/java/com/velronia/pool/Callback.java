package com.velronia.pool;

/*
 * Callback interface that a pool worker calls when it is woken up
 */

public interface Callback {

	/*
	 * @param result - Task object assigned to the worker
	 */
	public void onResult(Object result);
}
