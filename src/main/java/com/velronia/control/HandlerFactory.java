/*
 * Gives the server a new CommandHandler for each accepted socket.
 */
package com.velronia.control;

import com.velronia.cache3.CacheCallback;
import com.velronia.cache3.ConnectionFactory;

import java.net.Socket;

public class HandlerFactory implements ConnectionFactory
{
	@Override
	public CacheCallback createHandler (Socket s)
	{
		return new CommandHandler (s);
	}
}
