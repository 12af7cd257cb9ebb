package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ItemContainer implements Serializable
{
	public static final int STATUS_NONE = 0;

	public static final int STATUS_PENDING = 1;

	public static final int STATUS_PARTIAL = 2;

	public static final int STATUS_COMPLETE = 3;

	private Settings[] items;

	private int status = 0;

	private String message = "";

	public Settings[] getItems()
	{
		return items;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setItems(Settings[] items)
	{
		this.items = items;
	}

	public void appendMessage(String message2append)
	{
		if (message == null)
			message = message2append;
		else
			message += "\r\n" + message2append;
	}

	public String getMessage()
	{
		return message;
	}

	public int getStatus()
	{
		return status;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
	
	/**
	 * Searches items and returns an item by its label. 
	 * If label is not found, null value is returned.
	 * @param label
	 * @return The Settings object for the specified label
	 */
	public Settings findItem(String label)
	{
		for (int i=0; i<items.length; i++)
			if (items[i].getLabel().equals(label))
				return items[i];
		return null;
	}
}
