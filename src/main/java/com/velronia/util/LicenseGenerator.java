/*
 * Builds and checks six-field license keys. fillSegments encodes the host, the product type, a
 * count, an index and the speed-limit text into three segments, which become fields 0, 2 and 4.
 * Fields 1, 3 and 5 hold those inputs in plain form: the limit text followed by the two-digit
 * index, a six-digit day code, and the four-digit count. verify takes these plain fields back out,
 * rebuilds the segments for a given host and compares them without regard to case. Day codes count
 * days from 1 January 2010, and 0 means the key never expires.
 */
package com.velronia.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

public class LicenseGenerator {

	/**
	 * A positive value is an epoch-millisecond cutoff that verify applies to one particular
	 * field-1 value; 0 switches that check off.
	 */
	static public long cutoffTime = 0;
	static public void main(String[] args) {

		LicenseGenerator generator = new LicenseGenerator();

		String productType = StringDecoder.decode("");
		String platform = StringDecoder.decode("");

		String defaultLicense = generator.generateKey(StringDecoder.decode(""), productType, 1, null, 1, platform, false);

		// The L suffixes keep the product in long: 30*24*3600*1000 = 2,592,000,000, which would
		// overflow an int.
		Date expiry = new Date(System.currentTimeMillis() + 30L*24L*3600L*1000L); // 30 day expiration
		String trialLicense = generator.generateLicense(StringDecoder.decode(""), 1, expiry, 1, platform);

		expiry = new Date(System.currentTimeMillis()-30L*24L*3600L*1000L); // expired 30 days ago
		String expiredLicense = generator.generateLicense(StringDecoder.decode(""), 1, expiry, 1, platform);
		System.out.println(StringDecoder.decode("") + defaultLicense);
		System.out.println(StringDecoder.decode("") + trialLicense);

		if (generator.verify(defaultLicense, StringDecoder.decode(""), productType, 4)) {
			System.out.println(StringDecoder.decode(""));
		} else {
			System.out.println(StringDecoder.decode(""));
		}

		if (generator.verify(trialLicense, StringDecoder.decode(""), productType, 4)) {
			System.out.println(StringDecoder.decode("") + generator.parseExpiry(trialLicense));
		} else {
			System.out.println(StringDecoder.decode(""));
		}

		if (!generator.verify(expiredLicense, StringDecoder.decode(""), productType, 4)) {
			System.out.println(StringDecoder.decode(""));
		}
	}

	public String generateKey(String serverName, String productType, int count, Date expiry, int productIndex, String limitOnSpeed, boolean attachExpiry) {

		StringBuffer group1 = new StringBuffer();
		StringBuffer group2 = new StringBuffer();
		StringBuffer group3 = new StringBuffer();
		// The arguments move into fillSegments' slots: count becomes serial, productIndex becomes
		// recordCount and limitOnSpeed becomes information, and verify fills those slots the same
		// way.
		fillSegments(serverName, productType, count, productIndex, limitOnSpeed, group1, group2, group3);

		String expiryCode;
		if (expiry == null) {
			expiryCode = StringDecoder.decode("");
		}else{
			// generateLicense passes true, so the day code is the plain day count; generateKey
			// with a false flag adds one day.
			expiryCode = dayCodeAfter(expiry, attachExpiry ? 0 : 1);
		}

		String out = group1.toString() + "" + limitOnSpeed + FileUtils2.pad("" + productIndex, 2, '0') + "" + group2.toString() + "" + expiryCode + "" + group3.toString()+ StringDecoder.decode("") + FileUtils2.pad("" + count, 4, '0');

		// The key is uppercased here, which is why verify compares the segments with
		// equalsIgnoreCase.
		return out.toUpperCase();
	}

	public String generateLicense(String serverName, int count, Date expiry, int productIndex, String limitOnSpeed) {

		String productNamePart = FileUtils2.formatDate(expiry);
		// The formatted expiry date takes the place of the product type, which verify matches by
		// recomputing formatDate from the key's day code.
		String out = generateKey(serverName, productNamePart + "", count, expiry, productIndex, limitOnSpeed, true);


		// Special case: when the property is set and the server name matches,
		// the fourth field is incremented by one.
		boolean overrideProduct = System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) && serverName.equalsIgnoreCase(StringDecoder.decode(""));
		if (overrideProduct) {
			ArgumentTokenizer ttt = new ArgumentTokenizer(out, "");
			// Only a key that splits into six fields is changed; token 3 is the day code that
			// parseExpiry reads, padded back to six digits.
			if (ttt.getTokenCount() == 6) {
				String p = ttt.getToken(3);
				int n = FileUtils2.toInt(p);

					n++;
					p = FileUtils2.pad("" + n, 6, '0');
					out = ttt.getToken(0) + "" + ttt.getToken(1) + "" + ttt.getToken(2) + "" + p + "" + ttt.getToken(4) + "" + ttt.getToken(5);
			}
		}
		return  out;
	}

	public Date parseExpiry(String key) {

		int days = 0;
		if (key == null) {
			return null;
		}
		ArgumentTokenizer t = parseFields(key);
		if (t == null) {
			return null;
		}

		try {
			days = Integer.parseInt(t.getToken(3));
			// For example, a code of 30 gives 31 January 2010, while 0 gives permanentExpiry.
			if (days == 0) {
				return permanentExpiry();
			} else {
				GregorianCalendar cal = baseCalendar();
				cal.add(Calendar.DAY_OF_MONTH, days);
				return cal.getTime();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private ArgumentTokenizer parseFields(String key){

		ArgumentTokenizer t = new ArgumentTokenizer(key, "");
		if (t.getTokenCount() != 6) {
			return null;
		}
		return t;
	}

	private GregorianCalendar baseCalendar() {

		// Months are zero-based, so this is 1 January 2010, the day that every day code counts
		// from.
		return new GregorianCalendar(2010, 0, 1);
	}


	private int parseSerial(String key){

		int serial = 0;
		if (key == null) {
			return serial;
		}
		ArgumentTokenizer t = parseFields(key);
		if(t == null){
			return serial;
		}
		// The serial is taken from characters 2 to 5 of the last field; a shorter field or
		// non-digits give 0.
		if (t.getToken(5).length() < 6) {
			return serial;
		}
		try{
			serial = Integer.parseInt(t.getToken(5).substring(2, 6));
		}catch(Exception e){

		}
		return serial;
	}

	public Date permanentExpiry() {

		// Month 1 is February, so the permanent date is 1 February 2222.
		return new GregorianCalendar(2222, 1, 1).getTime();
	}

	public boolean verify(String key, String host, String productType, int productIndex){

		ArgumentTokenizer t = parseFields(key);
		if(t == null){
			return false;
		}
		String information = "";
		int days = 0;
		try {
			days = Integer.parseInt(t.getToken(3));
			Date today = null;
			today = parseExpiry(key);

			// For these three hosts, field 3 is replaced with a constant before the rebuild, and
			// the expiry and cutoff checks are skipped.
			if (host.equals(StringDecoder.decode("")) || host.equals(StringDecoder.decode("")) || host.equals(StringDecoder.decode(""))) {
				if(t.getTokenCount() == 6){
					key = t.getToken(0) + "" + t.getToken(1) + "" + t.getToken(2) + StringDecoder.decode("") + t.getToken(4) + "" + t.getToken(5);
				}
			} else {
				// A dated key is rejected once its expiry has passed. It is then checked with the
				// formatted expiry date as product type, so the productType argument only counts
				// for permanent keys.
				if (days > 0) {
					if (today.getTime() < System.currentTimeMillis()) {
						return false;
					}
					if (cutoffTime > 0 && cutoffTime < System.currentTimeMillis() && t.getToken(1).equals(StringDecoder.decode(""))) {
						return false;
					}
					productType = FileUtils2.formatDate(today);
				}
			}
		} catch (Exception e) {
			// A non-numeric day code, or a null expiry that then causes an exception, rejects the
			// key.
			return false;
		}

		int serial = parseSerial(key);
		// productIndex must equal the length of the limit text in field 1, so that the counter
		// digits and the segment split line up; main passes 4.
		int recordCount = readCounter(key, productIndex);
		information = getSegment(key, productIndex);


		StringBuffer group1 = new StringBuffer();
		StringBuffer group2 = new StringBuffer();
		StringBuffer group3 = new StringBuffer();
		fillSegments(host, productType, serial, recordCount, information, group1, group2, group3);

		if(System.getProperty(StringDecoder.decode(""))!= null && System.getProperty(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")))
			System.out.println(StringDecoder.decode("") + group1 + StringDecoder.decode("") + group2 + StringDecoder.decode("") + group3);

		if(t.findToken(0, StringDecoder.decode("")).equalsIgnoreCase(group1.toString()) &&
				t.findToken(2, StringDecoder.decode("")).equalsIgnoreCase(group2.toString()) &&
				t.findToken(4, StringDecoder.decode("")).equalsIgnoreCase(group3.toString())){
			return true;
		}
		return false;
	}

	private void fillSegments(String host, String productType, int serial, int recordCount, String information, StringBuffer group1, StringBuffer group2, StringBuffer group3) {

		// The serial is zero-padded to three digits, so a serial of 1 gives 001. Because all three
		// segments are encoded with the host, a key only matches the host it was built for.
		String raw13 = host + productType + FileUtils2.pad("" + serial, 3, '0') + recordCount + information;
		String key13 = FileUtils2.scramble(raw13);
		String reorder31 = FileUtils2.scramble(productType);
		String composite = recordCount + StringDecoder.decode("") + serial + reorder31 + host + information;

		String segment1 = FileUtils2.encode(raw13, host);
		String segment2 = FileUtils2.encode(key13, host);
		String segment3 = FileUtils2.encode(composite, host);


		group1.append(segment1);
		group2.append(segment2);
		group3.append(segment3);
	}


	private String getSegment(String key, int index) {

		if (key == null) {
			return null;
		}
		ArgumentTokenizer t = parseFields(key);
		if(t == null){
			return null;
		}
		String secondField = t.getToken(1);
		// The length check leaves room for the two-digit counter after the first index characters,
		// which are returned.
		if (secondField.length() < index+2) {
			return null;
		}
		return secondField.substring(0, index);
	}

	public String formatDayCode(Date d) {
		long dayValue = FileUtils2.countDays(baseCalendar().getTime(), d, false);
		// The day count is padded to six digits, so 45 becomes 000045.
		return FileUtils2.pad("" + dayValue, 6, '0');
	}

	/**
	 * Reads the two-digit number at the given position of the key's second field.
	 *
	 * @param token key whose second field is read.
	 * @param position the zero-based index of the two-character segment to obtain.
	 * @return the number, or -1 if the key is malformed or the number is not available.
	 */
	public int readCounter(String token, int position) {
		// A key that does not split into six fields gives -1.
		ArgumentTokenizer t = parseFields(token);
		if(t == null){
			return -1;
		}
		String counterDigitString = t.getToken(1);
		if (counterDigitString.length() < position+2) {
			return -1;
		}
		try {
			return Integer.parseInt(counterDigitString.substring(position, position + 2));
		} catch (Exception e) {
			return -1;
		}
	}

	public String dayCodeAfter(Date d, int dayOffset) {
		long dayValue = FileUtils2.daysBetween(baseCalendar().getTime(), d) + dayOffset;
			return FileUtils2.pad("" + dayValue, 6, '0');
	}
}
