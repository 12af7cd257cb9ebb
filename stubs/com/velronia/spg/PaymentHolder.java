package com.velronia.spg;

/**
 * Stand-in (see {@link VelroniaPaymentGateway}): the billing and contact details of a customer that the payment
 * page fills in and hands to the gateway.
 */
public class PaymentHolder
{
	private String address1, address2, billingEmail, cardHolderName, cardNumber, city, company, contactFn, contactLn,
			contactMi, country, email, jobTitle, learnedHow, phone, securityCode, state, zip;
	private int cardType, expMonth, expYear, licCount;

	public String getAddress1() { return address1; }
	public void setAddress1(String s) { address1 = s; }
	public String getAddress2() { return address2; }
	public void setAddress2(String s) { address2 = s; }
	public String getBillingEmail() { return billingEmail; }
	public void setBillingEmail(String s) { billingEmail = s; }
	public String getCardHolderName() { return cardHolderName; }
	public void setCardHolderName(String s) { cardHolderName = s; }
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String s) { cardNumber = s; }
	public int getCardType() { return cardType; }
	public void setCardType(int i) { cardType = i; }
	public String getCardTypeStr() { return String.valueOf(cardType); }
	public String getCity() { return city; }
	public void setCity(String s) { city = s; }
	public String getCompany() { return company; }
	public void setCompany(String s) { company = s; }
	public String getContactFn() { return contactFn; }
	public void setContactFn(String s) { contactFn = s; }
	public String getContactLn() { return contactLn; }
	public void setContactLn(String s) { contactLn = s; }
	public String getContactMi() { return contactMi; }
	public void setContactMi(String s) { contactMi = s; }
	public String getCountry() { return country; }
	public void setCountry(String s) { country = s; }
	public String getEmail() { return email; }
	public void setEmail(String s) { email = s; }
	public int getExpMonth() { return expMonth; }
	public void setExpMonth(int i) { expMonth = i; }
	public int getExpYear() { return expYear; }
	public void setExpYear(int i) { expYear = i; }
	public String getCardExpDateStr() { return String.format("%02d/%d", expMonth, expYear); }
	public String getJobTitle() { return jobTitle; }
	public void setJobTitle(String s) { jobTitle = s; }
	public String getLearnedHow() { return learnedHow; }
	public void setLearnedHow(String s) { learnedHow = s; }
	public void setLicCount(int i) { licCount = i; }
	public String getPhone() { return phone; }
	public void setPhone(String s) { phone = s; }
	public String getSecurityCode() { return securityCode; }
	public void setSecurityCode(String s) { securityCode = s; }
	public String getState() { return state; }
	public void setState(String s) { state = s; }
	public String getZip() { return zip; }
	public void setZip(String s) { zip = s; }
}
