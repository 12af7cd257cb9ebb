package json;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class provides functions to map JSON documents to Java properties and to map Java properties to JSON instances.
 */
public class JsonProperties {

    /**
     * Converts a JSON document to a java properties object.
     *
     * @param json JSON document.
     * @return Java properties object.
     * @throws ParserException
     */
    public static Properties toProperties(DocumentParser json) throws ParserException {
        final Properties property = new Properties();
        if (json != null) {
            for (final Iterator<?> keys = json.keys().iterator(); keys.hasNext(); ) {
                final String key = (String) keys.next();
                final Object value = json.get(key);
                if (!DocumentParser.NULL_VALUE.equals(value)) {
                    property.put(key, value.toString());
                }
            }
        }
        return property;
    }

    /**
     * Converts java properties to a JSON object.
     *
     * @param property Java properties object.
     * @return JSON Object.
     * @throws ParserException
     */
    public static DocumentParser fromProperties(Properties property) throws ParserException {
        final DocumentParser result = new DocumentParser();
        if (property != null && !property.isEmpty()) {
            for (final Enumeration<?> names = property.propertyNames(); names.hasMoreElements(); ) {
                final String name = (String) names.nextElement();
                result.put(name, property.getProperty(name));
            }
        }
        return result;
    }
}
