/*
 * Turns a socket into a CacheCallback that handles it.
 */
package com.velronia.cache3;

import java.net.Socket;

public interface ConnectionFactory {
	public CacheCallback createHandler(Socket socket);
}
