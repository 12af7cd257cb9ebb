/*
 * Parses a JSON array from a JsonReader into a list of values and prints it back, with each
 * element written by DocumentParser.toJson so nested values match object output.
 */
package json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array, read from JSON text.
 */
public class JsonArray {

    private final List<Object> values = new ArrayList<Object>();

    public JsonArray(JsonReader reader) {
        if (reader.nextNonWhitespace() != '[') {
            throw reader.syntaxError("A JSON array must begin with '['");
        }
        // An empty array returns at once; otherwise the character just read is handed back so
        // readValue starts on the first element.
        if (reader.nextNonWhitespace() == ']') {
            return;
        }
        reader.pushBack();
        for (;;) {
            values.add(reader.readValue());
            char c = reader.nextNonWhitespace();
            if (c == ']') {
                return;
            }
            if (c != ',') {
                throw reader.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object value : values) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(DocumentParser.toJson(value));
        }
        return sb.append(']').toString();
    }
}
