/*
 * Stand-in for the client of the vendor's payment gateway, a billing service that cannot be had here.
 * It offers no price and answers every order as unpaid, so the licence checks stay in force.
 */
package com.velronia.spg;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;

public class VelroniaPaymentGateway
{
	private static VelroniaPaymentGateway instance;

	public static synchronized VelroniaPaymentGateway getInstance()
	{
		if (instance == null)
		{
			instance = new VelroniaPaymentGateway();
		}
		return instance;
	}

	private PaymentHolder paymentHolder;

	/** The gateway cannot be reached from here. */
	public boolean isAvailable()
	{
		return false;
	}

	/** No earlier pricing is honoured. */
	public boolean isGrandfathered(String referenceDate, String grandfatherDate)
	{
		return false;
	}

	public PaymentHolder getPaymentHolder() { return paymentHolder; }
	public void setPaymentHolder(PaymentHolder paymentHolder) { this.paymentHolder = paymentHolder; }

	/** The gateway cannot be reached, so the details are never stored with it. */
	public void savePaymentInfo() throws ServiceException, CodedException
	{
		throw new CodedException("The payment gateway is not available");
	}

	/** No price is offered: 0. */
	public float getCost(int userCount, String licenseModel, long expiry, String currencyCode)
	{
		return 0F;
	}

	/** Every order comes back unpaid (status 2). */
	public ProductInfo purchase(PurchaseHolder order)
	{
		return new ProductInfo(2, "unpaid", order);
	}
}
