/*
 * Stand-in (see VelroniaPaymentGateway): an order for the payment gateway.
 */
package com.velronia.spg;

public class PurchaseHolder
{
	final String company;
	final String serial;
	final int userCount;
	final float price;
	final String currency;
	final long serverExpiry;
	final long clientExpiry;
	String description;
	int authType;

	public PurchaseHolder(String company, String serial, int userCount, float price, String currency, long serverExpiry, long clientExpiry)
	{
		this.company = company;
		this.serial = serial;
		this.userCount = userCount;
		this.price = price;
		this.currency = currency;
		this.serverExpiry = serverExpiry;
		this.clientExpiry = clientExpiry;
	}

	public void setDescription(String description) { this.description = description; }
	public void setAuthType(int authType) { this.authType = authType; }
}
