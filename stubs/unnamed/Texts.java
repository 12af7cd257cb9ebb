/*
 * Stand-in for the decoder of the code's hidden strings, which is not part of this source.
 * It decodes nothing: it returns its argument, except that an empty argument comes back as
 * a single space (lookups such as System.getProperty refuse an empty name).
 */
package unnamed;

public final class Texts {

	private Texts() {
	}

	public static String resolve(String s) {
		return s == null || !s.isEmpty() ? s : " ";
	}
}
