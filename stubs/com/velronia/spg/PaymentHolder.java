/*
 * Stand-in (see VelroniaPaymentGateway): the card and contact details of a buyer, as the checkout page
 * fills and shows them.
 */
package com.velronia.spg;

public class PaymentHolder
{
	private String address1;
	private String address2;
	private String billingEmail;
	private String cardHolderName;
	private String cardNumber;
	private int cardType;
	private String city;
	private String company;
	private String contactFn;
	private String contactLn;
	private String contactMi;
	private String country;
	private String email;
	private int expMonth;
	private int expYear;
	private String jobTitle;
	private String learnedHow;
	private int licCount;
	private String phone;
	private String securityCode;
	private String state;
	private String zip;

	public String getAddress1() { return address1; }
	public void setAddress1(String address1) { this.address1 = address1; }
	public String getAddress2() { return address2; }
	public void setAddress2(String address2) { this.address2 = address2; }
	public String getBillingEmail() { return billingEmail; }
	public void setBillingEmail(String billingEmail) { this.billingEmail = billingEmail; }
	public String getCardHolderName() { return cardHolderName; }
	public void setCardHolderName(String cardHolderName) { this.cardHolderName = cardHolderName; }
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
	public int getCardType() { return cardType; }
	public void setCardType(int cardType) { this.cardType = cardType; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getCompany() { return company; }
	public void setCompany(String company) { this.company = company; }
	public String getContactFn() { return contactFn; }
	public void setContactFn(String contactFn) { this.contactFn = contactFn; }
	public String getContactLn() { return contactLn; }
	public void setContactLn(String contactLn) { this.contactLn = contactLn; }
	public String getContactMi() { return contactMi; }
	public void setContactMi(String contactMi) { this.contactMi = contactMi; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public int getExpMonth() { return expMonth; }
	public void setExpMonth(int expMonth) { this.expMonth = expMonth; }
	public int getExpYear() { return expYear; }
	public void setExpYear(int expYear) { this.expYear = expYear; }
	public String getJobTitle() { return jobTitle; }
	public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
	public String getLearnedHow() { return learnedHow; }
	public void setLearnedHow(String learnedHow) { this.learnedHow = learnedHow; }
	public void setLicCount(int licCount) { this.licCount = licCount; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getSecurityCode() { return securityCode; }
	public void setSecurityCode(String securityCode) { this.securityCode = securityCode; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getZip() { return zip; }
	public void setZip(String zip) { this.zip = zip; }

	/** The card type as a text: its number, as no card names are known here. */
	public String getCardTypeStr() { return String.valueOf(cardType); }

	/** The card expiry as MM/YYYY. */
	public String getCardExpDateStr() { return String.format("%02d/%d", expMonth, expYear); }
}
