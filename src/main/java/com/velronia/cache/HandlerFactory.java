/*
 * Builds a new FileTransferHandler for each client socket passed in, so that handler serves the
 * socket's requests.
 */
package com.velronia.cache;

import com.velronia.cache3.CacheCallback;
import com.velronia.cache3.ConnectionFactory;

import java.net.Socket;

public class HandlerFactory implements ConnectionFactory {
	
	@Override
	public CacheCallback createHandler(Socket clientSocket) {
		// Each call returns a fresh handler; no state is shared between sockets.
		return new FileTransferHandler(clientSocket);
	}

}
