/*
 * Holds a JSON object as an insertion-ordered map, filled either by parsing text through a
 * JsonReader or by put, and written back as JSON text by toString. The static toJson writes each
 * value, and JsonArray uses it for its elements too, so nested values print the same way in both.
 * A JSON null is kept as the NULL_VALUE marker, so its key stays present.
 */
package json;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: names mapped to values, read from and written as JSON text.
 * Values are strings, numbers, booleans, nested objects, JsonArrays or NULL_VALUE.
 */
public class DocumentParser {

    /** The JSON null. */
    public static final Object NULL_VALUE = new Object() {
        // Equal to itself and to Java null, so NULL_VALUE.equals(x) is the single test that
        // getValue and toJson use for both kinds of null.
        @Override
        public boolean equals(Object o) {
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * LinkedHashMap keeps keys in first-insertion order, so toString writes them in the order they
     * were parsed or put; putting an existing key replaces its value but keeps its place.
     */
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public DocumentParser() {
    }

    public DocumentParser(Map<String, String> values) {
        map.putAll(values);
    }

    public DocumentParser(String json) {
        this(new JsonReader(json));
    }

    public DocumentParser(JsonReader reader) {
        if (reader.nextNonWhitespace() != '{') {
            throw reader.syntaxError("A JSON object must begin with '{'");
        }
        // An empty object ends here; otherwise the character just read belongs to the first key
        // and is handed back before readValue runs.
        char c = reader.nextNonWhitespace();
        if (c == '}') {
            return;
        }
        reader.pushBack();
        for (;;) {
            String key = reader.readValue().toString();
            if (reader.nextNonWhitespace() != ':') {
                throw reader.syntaxError("Expected a ':' after a key");
            }
            map.put(key, reader.readValue());
            c = reader.nextNonWhitespace();
            if (c == '}') {
                return;
            }
            if (c != ',') {
                throw reader.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    public Object get(String key) {
        return map.get(key);
    }

    /** @return the value as text, null when there is none */
    public String getValue(String key) {
        Object value = map.get(key);
        // An absent key and a stored JSON null both give null here, while get returns NULL_VALUE
        // for the latter.
        return value == null || NULL_VALUE.equals(value) ? null : value.toString();
    }

    public String getString(String key) {
        return getValue(key);
    }

    public DocumentParser put(String key, String value) {
        map.put(key, value == null ? NULL_VALUE : value);
        return this;
    }

    public Collection<String> keys() {
        return map.keySet();
    }

    /**
     * @return the value of an unquoted literal: true, false, null, a number, or the text itself
     */
    public static Object parseLiteral(String text) {
        if (text.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (text.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (text.equalsIgnoreCase("null")) {
            return NULL_VALUE;
        }
        try {
            // A plain digit run becomes a Long, so "42" gives 42L, and other numeric text becomes
            // a Double, such as "4.2"; a digit run too long for a long, or text like "abc", throws
            // and falls back to the text itself.
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** Writes the value as JSON text. */
    static String toJson(Object value) {
        if (value == null || NULL_VALUE.equals(value) || value instanceof Number || value instanceof Boolean
                || value instanceof DocumentParser || value instanceof JsonArray) {
            return String.valueOf(value);
        }
        if (value instanceof JsonSerializable) {
            return ((JsonSerializable) value).toJsonString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            // Quote, backslash and slash get a leading backslash; control characters below space
            // become four-digit hex unicode escapes, so a tab is written with hex 0009.
            if (c == '"' || c == '\\' || c == '/') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // The builder holds more than the opening brace only after the first entry, so a comma
            // goes before every entry but the first.
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
        }
        return sb.append('}').toString();
    }
}
