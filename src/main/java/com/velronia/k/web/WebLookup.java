/*
 * Fetches a document for each input term and pulls one attribute out of the parsed result. The
 * request is built from fixed query parts, the URL-encoded term and a field value. printBatch
 * drives this loop by hand: it reads terms until a sentinel is entered, runs six lookups per term
 * with different field constants and prints labelled results. The other methods are independent
 * string helpers. Two of them cut fixed character ranges from the first regex match, and two apply
 * fixed chains of replacements. No instance state is shared between calls.
 */
package com.velronia.k.web;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexUtil;
import com.velronia.errors.CodedException;

import java.io.UnsupportedEncodingException;

import markup.parser.DocumentParser;
import markup.parser.ParserException;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class WebLookup {
	/**
	 * These constants are arguments to queryAndParse. emptyValueC2 is the charset for URL-encoding
	 * the term, emptyValueD2 is the charset for decoding the fetched bytes, and the lower-case q,
	 * x, w, y, t and v fields pick the six lookups in printBatch.
	 */
	public static final String emptyValueEa = "";
	public static final String emptyValueBa = "";
	public static final String emptyValueX = "";
	public static final String emptyValueT = "";
	public static final String emptyValueU = "";
	public static final String emptyValueR = "";
	public static final String emptyValueS = "";
	public static final String emptyValueZ = "";
	public static final String emptyValueO = "";
	public static final String emptyValueLowerX = "";
	public static final String emptyValueW = "";
	public static final String emptyValueN = "";
	public static final String emptyValueP = "";
	public static final String emptyValueNUpper = "";
	public static final String emptyValueV2 = "";
	public static final String emptyValueLowerW = "";
	public static final String emptyValueZUpper = "";
	public static final String emptyValueLowerT = "";
	public static final String emptyValueLowerV = "";
	public static final String emptyValueSUpper = "";
	public static final String emptyValueY = "";
	public static final String emptyValueLowerU = "";
	public static final String emptyValueLowerQ = "";
	public static final String emptyValueLowerY = "";
	public static final String emptyValueQ = "";
	public static final String emptyValueRUpper = "";
	public static final String emptyValueP2 = "";
	public static final String emptyValueLowerO = "";
	public static final String emptyValueLowerH = "";
	public static final String emptyValueM = "";
	public static final String emptyValueH = "";
	public static final String emptyValueI = "";
	public static final String emptyValueA = "";
	public static final String emptyValueJ = "";
	public static final String emptyValueA2 = "";
	public static final String emptyValueF = "";
	public static final String emptyValueL = "";
	public static final String emptyValueK = "";
	public static final String emptyValueE = "";
	public static final String emptyValueM2 = "";
	public static final String emptyValueLUpper = "";
	public static final String emptyValueLowerK = "";
	public static final String emptyValueB = "";
	public static final String emptyValueEUpper = "";
	public static final String emptyValueG3 = "";
	public static final String emptyValueD = "";
	public static final String emptyValueC2 = "";
	public static final String emptyValueIUpper = "";
	public static final String emptyValueG = "";
	private static final String emptyValueBPrivate = "";
	public static final String emptyValueFUpper = "";
	public static final String emptyValueC = "";
	public static final String emptyValueD2 = "";
	public static final String emptyValueJ2 = "";
	/**
	 * Takes the first match of a fixed pattern in s and returns its characters at indices 4 and 5.
	 * A match shorter than six characters gives an empty string; for a match of abcdefgh the
	 * result is ef.
	 */
	public String getSubstring4to6(String s) {
		String z = StringDecoder.decode("");
		String i = RegexUtil.firstMatch(s, z);
		if(i.length()<6) return "";
		else
			return i.substring(4, 6);
	}
	public String queryAndParse(String g, String flValMap, boolean split) throws CodedException {
		String base = StringDecoder.decode("") ;
		String qs = StringDecoder.decode("");
		StringBuilder xp=new StringBuilder();
		try {
			// If the charset is not supported, the exception is ignored and the term goes into the
			// query unencoded.
			g=java.net.URLEncoder.encode(g, emptyValueC2);
		}catch(UnsupportedEncodingException ignore) {}

		// The request text is the base, the query part, the encoded term and a fixed separator,
		// followed by flValMap exactly as given, without any encoding.
		xp.append(base).append(qs).append(g).append(StringDecoder.decode("")).append(flValMap);


		String o;
		try {
			// Bytes are decoded with the emptyValueD2 charset. An unsupported charset here
			// surfaces as a CodedException from the catch below, unlike the ignored one above.
			o = new String(FileUtils2.fetchBytes(xp.toString()), emptyValueD2);
			PerfLog.log3(PerfLog.DEBUG, this, o);
			// The result is an attribute of the first child element found under the located
			// element, so the lookup depends on the response keeping that structure.
			String results = new DocumentParser(o).findElement(StringDecoder.decode("")).findElements(
					StringDecoder.decode("")).get(0).getAttribute(StringDecoder.decode(""));
			// The split flag only decides whether HTML entities in the attribute are turned back
			// into characters; printBatch always passes true.
			if(split)
			results = StringEscapeUtils.unescapeHtml(results);
			return results ;
		} catch (ParserException e) {
			throw new CodedException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new CodedException(e.getMessage(), e);
		}
	}
	private void printBatch() {
		String value;
		String flMapVal = StringDecoder.decode("");	
		// Reads terms until one equals the sentinel, ignoring case; each term is looked up and
		// printed before the next read.
		while(!(value=FileUtils2.readInput(StringDecoder.decode("")
				, StringDecoder.decode(""))).equalsIgnoreCase(StringDecoder.decode(""))){
			try {
				// All six lookups run before anything is printed. A CodedException from any one of
				// them skips the whole printed block for this term, and the loop goes on with the
				// next input.
				String x = queryAndParse(value, emptyValueLowerQ, true);
				String y = queryAndParse(value, emptyValueLowerX, true);
				String z = queryAndParse(value, emptyValueLowerW, true);
				String zz = queryAndParse(value, emptyValueLowerY, true);
				String j1 = queryAndParse(value, emptyValueLowerT, true);
				String j2 = queryAndParse(value, emptyValueLowerV, true);
				// The labelled lines come out in a fixed order that differs from the query order,
				// with y printed before x.
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(value).toString());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(flMapVal).toString());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(y).toString());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(x).toString());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(z).toString());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(zz).toString());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(j1).toString());
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(j2).toString());
				System.out.println(StringDecoder.decode(""));
			} catch (CodedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Applies twenty-one replacements in sequence, each on the output of the one before, passing
	 * true to FileUtils2.replace every time. A later pair can match text produced by an earlier
	 * pair, so reordering the calls can change the result.
	 */
	public String applyRoundsOfDecoding(String s) {
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		return s;
	}
	/**
	 * A separate chain of twenty-one ordered replacements, built the same way as
	 * applyRoundsOfDecoding, where each step works on the previous step's output.
	 */
	public String applyRoundsOfEncoding(String s) {
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		s = FileUtils2.replace(s,  StringDecoder.decode(""), StringDecoder.decode(""), true);
		return s;
	}
	public static void main(String[] args) {
		// printBatch is private, so this main method is the only way to start the interactive
		// loop.
		new WebLookup().printBatch();
	}
	/**
	 * Uses the same matching as getSubstring4to6 but returns indices 1 and 2. It still needs a
	 * match of at least six characters, so abcdef gives bc and abcde gives an empty string.
	 */
	public String getChars1to3(String s1) {
		String z = StringDecoder.decode("");
		String i = RegexUtil.firstMatch(s1, z);
		if(i.length()<6) return "";
		else
			return i.substring(1, 3);
	}
}
