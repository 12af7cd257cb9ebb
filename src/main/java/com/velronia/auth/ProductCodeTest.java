/*
 * Checks ProductCode parsing. Two decoded codes must be valid, while three more codes, null and
 * the empty string must be invalid. One code must give back its edition, revision and build.
 */
package com.velronia.auth;

import com.velronia.cache2.ErrorKind;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ProductCodeTest extends TestCase {


	public void checkProductCode() {
		assertTrue(new ProductCode(StringDecoder.decode("")).isValid());
		assertTrue(new ProductCode(StringDecoder.decode("")).isValid());
		
		String invalidPCode = StringDecoder.decode("");
		
		assertFalse(new ProductCode(StringDecoder.decode("")).isValid());

		assertFalse(new ProductCode(StringDecoder.decode("")).isValid());
		
		assertFalse(new ProductCode(invalidPCode).isValid());
		
		// A null code makes parseCode return at once, so valid keeps its false default.
		assertFalse(new ProductCode(null).isValid());			// null product code 
		
		assertFalse(new ProductCode("").isValid());			// empty product code
		
		ProductCode pc = new ProductCode(StringDecoder.decode(""));
		
		// The parser reads single digits at indexes 4, 6 and 8, so this code must carry 4, 1 and 8
		// there.
		assertEquals(ErrorKind.PROFESSIONAL, pc.getProductEdition());
		assertEquals(1, pc.getRevision());
		assertEquals(8, pc.getBuild());
	}

	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
