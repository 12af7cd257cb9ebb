/*
 * Builds two static string-to-string tables once, when the class is initialized, and answers
 * lookups against them through two static methods. The static initializer fills each Hashtable in
 * a fixed order, with most keys and values passed through decode. A put whose key is already
 * present replaces the earlier value, so the last put for a key wins. One primary entry is chosen
 * from a system property read during that initialization. Each lookup method upper-cases the
 * caller's key with the default locale and returns the stored value, or null when no entry
 * matches.
 */
package com.velronia.lookup;

import java.util.Hashtable;

import static unnamed.StringDecoder.decode;

/**
 * Two static lookup tables. Lookups are case-insensitive: the given key is
 * upper-cased before it is looked up. It cannot be instantiated.
 */
public class LookupTable {
    /**
     * Read only through lookupPrimary, which upper-cases the caller's key first, so an entry is
     * reachable only if its stored key equals that upper-cased form; a stored key containing
     * lower-case letters can never be matched.
     */
    private static Hashtable<String, String> primaryTable;
    /**
     * Filled after primaryTable in the same initializer and read only through lookupSecondary,
     * with the same upper-casing rule for reaching an entry.
     */
    private static Hashtable<String, String> secondaryTable;

    static {
        // The table is created and filled inside the static initializer, which the JVM runs once
        // under the class-initialization lock, so any thread calling a lookup sees the fully built
        // table.
        primaryTable = new Hashtable<>();
        // Hashtable rejects null keys and values, so a null here throws NullPointerException. That
        // surfaces as ExceptionInInitializerError, and later uses of the class fail with
        // NoClassDefFoundError.
        primaryTable.put("", "");
        primaryTable.put("", "");
        // From here keys come from decode. If decode returns null for a key or value, put throws
        // and class initialization fails as described above.
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put("", "");
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put("", "");
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put(decode(""), "");
        primaryTable.put("", "");
        // From this entry on, both key and value go through decode. Insertion order still matters,
        // because a later put with an equal key silently overwrites the value stored here.
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));

        // One entry depends on a system property value
        String propertyValue = System.getProperty(decode(""));
        // The property must be set, since System.getProperty returns null for an unset property
        // and calling equals on null throws, failing class initialization. The first branch runs
        // only when the value both differs from the first decoded string and lacks the second as a
        // prefix. A value equal to the first string goes to the else branch even though it would
        // pass the prefix test.
        if (!propertyValue.equals(decode("")) && !propertyValue.startsWith(decode(""))) {
            // Either branch adds exactly one entry, so the table's contents, not its size, depend
            // on the runtime property.
            primaryTable.put(decode(""), decode(""));
        } else {
            // Taken when the property matches either test in the condition above.
            primaryTable.put(decode(""), decode(""));
        }

        // These puts run after the property-dependent entry. If any of them uses an equal key, it
        // replaces whichever value the branch stored.
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));
        primaryTable.put(decode(""), decode(""));

        // Built independently of primaryTable. Nothing here reads primaryTable, so the order
        // between the two blocks affects only when each table becomes complete.
        secondaryTable = new Hashtable<>();
        // These keys are literals stored exactly as written, not passed through decode. They can
        // be found only when the caller's upper-cased string is equal to them.
        secondaryTable.put("", "");
        secondaryTable.put("", "");
        // Only the value is decoded here; a null result from decode makes put throw and aborts
        // initialization.
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", "");
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", "");
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", decode(""));
        secondaryTable.put("", "");
        // From here both key and value are decoded. Later puts with an equal key overwrite earlier
        // ones, so this order is part of the table's meaning.
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
        secondaryTable.put(decode(""), decode(""));
    }

    public static String lookupPrimary(String val) {
        // val must not be null, or toUpperCase throws NullPointerException. toUpperCase() uses the
        // default locale; under a Turkish locale "i" becomes the dotted capital "İ" rather than
        // "I", so a key stored with "I" would be missed. Hashtable.get returns null when no key
        // matches, so callers must handle a null result.
        return primaryTable.get(val.toUpperCase());
    }

    public static String lookupSecondary(String val) {
        // Same rules as lookupPrimary: a null val throws, the default locale drives the
        // upper-casing, and an unmatched key yields null.
        return secondaryTable.get(val.toUpperCase());
    }

    // Prevent creation of instance. Use static methods.
    private LookupTable() {
    }
}
