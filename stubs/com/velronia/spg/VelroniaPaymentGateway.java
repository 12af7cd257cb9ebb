package com.velronia.spg;

import com.velronia.errors.ServiceException;

/**
 * Stand-in for the client of the vendor's payment gateway, a billing service that cannot be had here.
 * It offers no price and answers every order as unpaid, so the licence checks stay in force.
 */
public class VelroniaPaymentGateway
{
	private static VelroniaPaymentGateway instance;
	private PaymentHolder paymentHolder;

	public static synchronized VelroniaPaymentGateway getInstance()
	{
		if (instance == null)
		{
			instance = new VelroniaPaymentGateway();
		}
		return instance;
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

	/** The gateway cannot be reached. */
	public boolean isAvailable()
	{
		return false;
	}

	/** No older price applies to anyone. */
	public boolean isGrandfathered(String refDate, String grandfatherDate)
	{
		return false;
	}

	public PaymentHolder getPaymentHolder()
	{
		return paymentHolder;
	}

	public void setPaymentHolder(PaymentHolder paymentHolder)
	{
		this.paymentHolder = paymentHolder;
	}

	/** The payment details cannot be stored with the gateway. */
	public void savePaymentInfo() throws ServiceException, com.velronia.errors.CodedException
	{
		throw new ServiceException("payment gateway not available");
	}
}
