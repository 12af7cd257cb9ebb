/*
 * JUnit 3 tests for DkimSigner. One generates a 2048-bit key pair, saves it to a temporary file
 * and reloads it into a second signer. It checks that both keys match, then signs a sample file.
 * The other verifies four stored messages and expects two valid results, one invalid and one
 * without a signature.
 */
package app.crypto.sign;

import com.velronia.dkim.DkimSigner;
import com.velronia.dkim.VerifyStatus;
import com.velronia.util.AppContext;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class SigningTest extends TestCase {
	boolean verbose = true;

	protected void setUp() throws Exception {
		super.setUp();

	}

	public void testSignatureRoundTrip() {
		File f = AppContext.getInstance().getTempFile();
		DkimSigner s = new DkimSigner();
		s.saveKeys(f, unnamed.A.F(""), unnamed.A.F(""), 2048);
		DkimSigner s2 = new DkimSigner();
		// The second signer must read back the exact keys the first one wrote, so equality is
		// checked on both halves of the pair.
		assertTrue(s2.loadKeys(f, unnamed.A.F("")));
		assertEquals(s.getPrivateKey(), s2.getPrivateKey());
		assertEquals(s.getPublicKey(), s2.getPublicKey());

		verifyOutputs(s);

		// The temporary key file is removed only when every assertion above has passed, since a
		// failed assertion ends the method first.
		f.delete();
	}

	public void testResultTypes() {
		DkimSigner signer = new DkimSigner();

		try {
			VerifyStatus retVal = signer.verify(FileUtils2.readBytes(new File(unnamed.A.F(""), unnamed.A.F(""))));
			assertEquals(VerifyStatus.VALID, retVal);
			VerifyStatus retVal2 = signer.verify(FileUtils2.readBytes(new File(unnamed.A.F(""), unnamed.A.F(""))));
			assertEquals(VerifyStatus.VALID, retVal2);
			VerifyStatus retVal3 = signer.verify(FileUtils2.readBytes(new File(unnamed.A.F(""), unnamed.A.F(""))));
			assertEquals(VerifyStatus.INVALID, retVal3);
			VerifyStatus retVal4 = signer.verify(FileUtils2.readBytes(new File(unnamed.A.F(""), unnamed.A.F(""))));
			assertEquals(VerifyStatus.NO_SIGNATURE, retVal4);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void verifyOutputs(DkimSigner signer) {
		String summary = signer.getSummary();
		assertNotNull(summary);
		System.out.println(summary);
		assertNotNull(signer.getPublicKey());
		assertNotNull(signer.getPrivateKey());

		File f = new File(unnamed.A.F(""), unnamed.A.F(""));
		byte[] raw;
		try {
			raw = FileUtils2.readBytes(f);
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
			// The return satisfies definite assignment of raw, since the compiler cannot see that
			// fail always throws.
			return;
		} catch (IOException e) {
			fail(e.getMessage());
			return;
		}
		// A non-null signature is the only property checked; the text is printed for inspection.
		String sig = signer.sign(raw, unnamed.A.F(""));
		assertNotNull(sig);

		System.out.println(sig);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
