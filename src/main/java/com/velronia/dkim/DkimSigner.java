/*
 * Holds one RSA key pair for DKIM and uses it with jDKIM to sign raw message bytes and to verify
 * signed ones. saveKeys generates a pair and writes it, with selector and domain, to a binary file
 * that loadKeys reads back. Signing and verification feed the whole message through
 * CrlfOutputStream and then DelimiterSkipStream into the library's body hasher, while
 * MessageHeaders supplies the parsed headers. Selector, domain and keys are instance state that
 * saveKeys, loadKeys, onKeysGenerated and checkSignature set, and that sign and getSummary read.
 * Most failures are reported through errorMessage and lastThrowable or as a status, not thrown.
 */
package com.velronia.dkim;

import com.velronia.cache2.DnsLookup;
import com.velronia.core.util.cache2.codec.Codec;
import com.velronia.license.log.PerfLog;
import com.velronia.security.RsaKeyManager;
import com.velronia.util.AppContext;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.james.jdkim.DKIMSigner;
import unnamed.StringDecoder;

public class DkimSigner extends RsaKeyManager {
	/**
	 * sign wraps the hash stream in CrlfOutputStream only while this is true. verify always does.
	 */
	private boolean normalizeCrlf = true;

	private String selector;

	private String domain;

	private PrivateKey privateKey2;

	private PublicKey publicKey2;

	private List<org.apache.james.jdkim.api.SignatureRecord> signatures;

	public String getPublicKeyRecord() {
		lastThrowable = null;
		if (publicKey2 == null) {
			errorMessage = "";
			return null;
		}
		// The record text is a fixed prefix followed by the Codec-encoded key bytes after
		// cleanText.
		String s = Codec.encode(publicKey2.getEncoded());
		return StringDecoder.decode("") + FileUtils2.cleanText(s, true);
	}

	public List<org.apache.james.jdkim.api.SignatureRecord> getSignatures() {
		return signatures;
	}

	public VerifyStatus verify(byte[] contents) {

		org.apache.james.jdkim.api.BodyHasher headerSink = null;
		MessageHeaders msgHeaders = null;
		try {
			msgHeaders = new MessageHeaders(contents);
			String h = msgHeaders.getSignatureHeader();

			if (h == null || h.isEmpty()) {
				return VerifyStatus.NO_SIGNATURE;
			}

			// checkSignature also copies the header's domain and selector into this object's
			// fields. It returns false only when the key lookup answer is rejected.
			if (!checkSignature(h)) {
				return VerifyStatus.NO_SIGNATURE;
			}

			org.apache.james.jdkim.DKIMVerifier av = new org.apache.james.jdkim.DKIMVerifier();
			headerSink = av.newBodyHasher(msgHeaders);
			OutputStream out = null;
			boolean convertCrlf = true;
			try {
				if (headerSink != null) {
					// The outermost stream is CrlfOutputStream, so line endings are normalized
					// first. DelimiterSkipStream then drops everything up to its delimiter, and
					// only the rest reaches the hasher.
					out = new DelimiterSkipStream(headerSink.getOutputStream());
					if (convertCrlf) {
						out = new CrlfOutputStream(out);
					}
					out.write(contents);

					// Closing the hasher's own stream ends the body input before av.verify reads
					// it. The wrapper chain is closed only afterwards.
					headerSink.getOutputStream().close();

				}
			} catch (IOException e) {
				errorMessage = StringDecoder.decode("") + e.getMessage();
				if (out != null) {
					try {
						out.close();
					} catch (IOException e1) {
						// ignore
					}
				}
				return VerifyStatus.ERROR;
			}

			// The returned records are kept for getSignatures. Any FailException raised here
			// becomes a PERM_FAIL or TEMP_FAIL status below.
			signatures = av.verify(headerSink);

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}

			return VerifyStatus.VERIFIED;
		} catch (MessagingException e) {
			errorMessage = StringDecoder.decode("") + e.getMessage();
			return VerifyStatus.ERROR;
		} catch (org.apache.james.jdkim.exceptions.PermFailException e) {
			errorMessage = StringDecoder.decode("") + e.getMessage();
			return VerifyStatus.PERM_FAIL;
		} catch (org.apache.james.jdkim.exceptions.TempFailException e) {
			errorMessage = StringDecoder.decode("") + e.getMessage();
			return VerifyStatus.TEMP_FAIL;
		} catch (org.apache.james.jdkim.exceptions.FailException e) {
			errorMessage = StringDecoder.decode("") + e.getMessage();
			return VerifyStatus.TEMP_FAIL;
		}
	}

	/**
	 * Writes, in the order loadKeys reads them: int format 1, one unused string, selector, domain,
	 * the int radix, then each key as a long length and its raw bytes, private key first. The keys
	 * are first generated into two temporary files.
	 */
	public boolean saveKeys(File f, String selector, String domain, int radix) {
		File fPublicKey = AppContext.getInstance().createTempFile();
		File fPrivateKey = AppContext.getInstance().createTempFile();
		if (!generateKeyFiles(fPublicKey, fPrivateKey, radix)) {
			return false;
		}
		try {
			this.selector = selector;
			this.domain = domain;
			// Step 1: Create stream...
			FileOutputStream out = new FileOutputStream(f);
			DataOutputStream dout = new DataOutputStream(out);
			String keyValue = "";
			int format = 1;
			dout.writeInt(format);
			dout.writeUTF(keyValue);
			dout.writeUTF(selector);
			dout.writeUTF(domain);
			dout.writeInt(radix);
			// The length prefix lets loadKeys size its buffer before reading the key bytes.
			dout.writeLong(fPrivateKey.length());
			dout.write(FileUtils2.readBytes(fPrivateKey)); // Private key
			dout.writeLong(fPublicKey.length());
			dout.write(FileUtils2.readBytes(fPublicKey)); // Public key
			// Finish!
			dout.close();
			out.close();
		} catch (IOException e) {
			errorMessage = StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage();
			lastThrowable = e;
			return false;
		}
		return true;
	}

	/**
	 * Maps each status to its own fixed text. Null or any other value falls through to the last
	 * one.
	 */
	public static String describeStatus(VerifyStatus status) {
		if (status == VerifyStatus.NO_SIGNATURE) {
			return StringDecoder.decode("");
		}
		if (status == VerifyStatus.VERIFIED) {
			return StringDecoder.decode("");
		}
		if (status == VerifyStatus.PERM_FAIL) {
			return StringDecoder.decode("");
		}
		if (status == VerifyStatus.TEMP_FAIL) {
			return StringDecoder.decode("");
		}
		if (status == VerifyStatus.ERROR) {
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
	}

	/**
	 * @return the selector
	 */
	public String getSelector() {
		return selector;
	}


	/** The selector, the domain and the DNS TXT record of the loaded keys, one a line. */
	public String getSummary() {
		String nl = System.lineSeparator();
		return selector + nl + domain + nl + getPublicKeyRecord();
	}

	public PrivateKey getPrivateKey() {
		return privateKey2;
	}

	/**
	 * Joins domain and selector with fixed text into the name used as the signature template in
	 * sign.
	 */
	public String buildKeyName(String selector, String domain) {
		return StringDecoder.decode("") + domain + StringDecoder.decode("") + selector
				+ StringDecoder.decode("");
	}

	@Override
	protected void onKeysGenerated(PrivateKey privateKey, PublicKey publicKey) {
		this.publicKey2 = publicKey;
		this.privateKey2 = privateKey;
	}

	/**
	 * Uses whatever selector, domain and private key this object currently holds. It returns the
	 * signature text from DKIMSigner, or logs the failure and returns an empty string.
	 */
	public String sign(byte[] contents, String prefix) {
		String publicKeyName = buildKeyName(selector, domain);
		DKIMSigner ss = new DKIMSigner(publicKeyName, privateKey2);
		org.apache.james.jdkim.api.SignatureRecord sig = ss.newSignatureRecordTemplate(publicKeyName);
		String retVal;
		try {
			org.apache.james.jdkim.api.BodyHasher sink = ss.newBodyHasher(sig);
			MessageHeaders mimeHeaders = new MessageHeaders(contents);

			OutputStream out = null;
			try {
				out = new DelimiterSkipStream(sink.getOutputStream());
				if (normalizeCrlf) {
					out = new CrlfOutputStream(out);
				}
				out.write(contents);
				// The hasher's stream must be closed before ss.sign so that the body hash is
				// complete when the signature is computed.
				sink.getOutputStream().close();
				retVal = ss.sign(mimeHeaders, sink);
				out.close();

			} catch (IOException e) {
				// Rewrapped so the outer handler logs I/O failures the same way as header errors.
				throw new MessagingException(StringDecoder.decode("") + e.getMessage(), e);
			}

		} catch (org.apache.james.jdkim.exceptions.PermFailException e) {
			PerfLog.log3(PerfLog.ERROR, this,
					StringDecoder.decode("") + e.getMessage());
			return "";

		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return "";
		}
		return retVal;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @return true if successful, false otherwise.
	 */
	public boolean loadKeys(File f, String domain)  {
		lastThrowable = null;
		InputStream is = null;
		DataInputStream din = null;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			din = new DataInputStream(is);
			// Only format 1 is accepted. Fields are read in the same order that saveKeys wrote
			// them.
			int version = din.readInt();
			if (version == 1) {
				din.readUTF();
				selector = din.readUTF();
				String s = din.readUTF();
				// The file's domain must match the requested one, ignoring case. By this point
				// selector has already been replaced with the file's value.
				if (!s.equalsIgnoreCase(domain)) {
					errorMessage = StringDecoder.decode("") + domain + StringDecoder.decode("")
							+ s;
					return false;
				}
				this.domain = s;
				// key size, not needed here
				din.readInt();
				// Read private key
				int keyLength = (int) din.readLong();
				// Rejects a private key length above 1 MiB (1048576 bytes) before allocating the
				// buffer.
				if (keyLength > 1024*1024) {
					errorMessage = StringDecoder.decode("") + keyLength
							+ StringDecoder.decode("") + f;
					return false;
				}
				byte b[] = new byte[keyLength];
				din.read(b, 0, b.length);
				privateKey2 = parsePrivateKey(b);
				keyLength = (int) din.readLong();
				b = new byte[keyLength];
				din.read(b, 0, b.length);
				publicKey2 = parsePublicKey(b);
			} else {
				errorMessage = StringDecoder.decode("") + f;
				return false;
			}
			return true;
		} catch (IOException e) {
			errorMessage = StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage();
			lastThrowable = e;
			return false;
		} finally {
			try {
				if (din != null) {
					din.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// ignore this exception
			}
		}
	}

	public PublicKey getPublicKey() {
		return publicKey2;
	}

	/**
	 * Tokenizes the header and takes the text after the first two characters of matching tokens as
	 * domain and selector, lower-cased and trimmed. If either is missing, or anything throws
	 * (lookup errors included), it returns true. When both are present they overwrite this
	 * object's domain and selector before the key lookup.
	 */
	private boolean checkSignature(String signature) {
		ArgumentTokenizer at = new ArgumentTokenizer(signature, StringDecoder.decode(""));
		String domain = null;
		String selector = null;
		try {
			for (int i = 0; i < at.count(); i++) {
				String s = at.getToken(i).toLowerCase().trim();
				if (s.startsWith(StringDecoder.decode(""))) {
					domain = s.substring(2);
				}
				if (s.startsWith(StringDecoder.decode(""))) {
					selector = s.substring(2);
				}
			}
			if (domain == null || selector == null) {
				return true;
			}
			this.domain = domain.toLowerCase();
			this.selector = selector;
			String record = selector + StringDecoder.decode("") + domain;
			DnsLookup dns = DnsLookup.getInstance();
			record = dns.lookupPrefixed(null, record);
			if (record.equals("") ||
					record.equals("")) {
				return false;
			}

		} catch (Throwable t) {
			// ignore lookup errors
		}
		return true;
	}

}
