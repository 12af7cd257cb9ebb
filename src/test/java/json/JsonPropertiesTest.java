package json;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class JsonPropertiesTest {

	/** Properties written as a JSON object and read back through JsonReader come out the same. */
	@Test
	public void propertiesSurviveAJsonRoundTrip() {
		Properties in = new Properties();
		// The quotes and the backslash test escaping in both directions.
		in.setProperty("user", "ann \"a\" \\ b");
		in.setProperty("level", "3");
		String json = JsonProperties.fromProperties(in).toString();
		assertEquals(in, JsonProperties.toProperties(new DocumentParser(json)));
		// The parser accepts single-quoted names and nested arrays and objects.
		assertEquals("3", new DocumentParser("{ 'level' : \"3\", \"list\": [\"a\", {\"b\": \"c\"}] }").getValue("level"));
	}

	@Test(expected = ParserException.class)
	public void anUnclosedObjectIsRefused() {
		// A missing closing brace throws when the parser is constructed.
		new DocumentParser("{\"a\": \"b\"");
	}
}
