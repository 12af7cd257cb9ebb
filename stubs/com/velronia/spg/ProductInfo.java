/*
 * Stand-in (see VelroniaPaymentGateway): the gateway's answer to an order. Status 1 would be paid; the
 * stand-in only answers unpaid, so no licence count, dates or receipt are granted.
 */
package com.velronia.spg;

public class ProductInfo
{
	private final int status;
	private final String message;
	private final PurchaseHolder order;

	ProductInfo(int status, String message, PurchaseHolder order)
	{
		this.status = status;
		this.message = message;
		this.order = order;
	}

	public int getStatus() { return status; }
	public String getMessage() { return message; }
	public String getCompanyName() { return order.company; }
	public String getSerialNumber() { return order.serial; }
	public int getLicenseCount() { return 0; }
	public long getExpirationDate() { return 0L; }
	public long getSuppExpDate() { return 0L; }
	public String getReceiptNum() { return ""; }
}
