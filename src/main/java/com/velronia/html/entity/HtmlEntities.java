/*
 * Maps HTML entity references to Unicode code points and back, using one shared instance built
 * from the static entity table. The first call to getInstance creates that instance and copies
 * every table entry into a name-keyed Hashtable. lookupCode then resolves numeric references by
 * parsing them and named references through findEntity, while nameOf goes the other way by
 * scanning the registered entities for a code. Every lookup works only on what getInstance has
 * registered, so callers obtain the instance through getInstance rather than holding the map
 * directly.
 */
package com.velronia.html.entity;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This class treats HTML entities as a set to help in entity lookup.
 * 
 * This is a singleton. To obtain the instance, use the getInstance() method. 
 */
public final class HtmlEntities
{
   /**
    * A flat list of all entities, registered when the instance is created
    */
   private static HtmlEntity [] entities = new HtmlEntity [] {
         new HtmlEntity(unnamed.A.F(""), 160), 
         new HtmlEntity(unnamed.A.F(""), 161), 
         new HtmlEntity(unnamed.A.F(""), 162), 
         new HtmlEntity(unnamed.A.F(""), 163), 
         new HtmlEntity(unnamed.A.F(""), 164), 
         new HtmlEntity(unnamed.A.F(""), 165), 
         new HtmlEntity(unnamed.A.F(""), 166), 
         new HtmlEntity(unnamed.A.F(""), 167), 
         new HtmlEntity(unnamed.A.F(""), 168), 
         new HtmlEntity(unnamed.A.F(""), 169), 
         new HtmlEntity(unnamed.A.F(""), 170), 
         new HtmlEntity(unnamed.A.F(""), 171), 
         new HtmlEntity(unnamed.A.F(""), 172), 
         new HtmlEntity(unnamed.A.F(""), 173), 
         new HtmlEntity(unnamed.A.F(""), 174), 
         new HtmlEntity(unnamed.A.F(""), 175), 
         new HtmlEntity(unnamed.A.F(""), 176), 
         new HtmlEntity(unnamed.A.F(""), 177), 
         new HtmlEntity(unnamed.A.F(""), 178), 
         new HtmlEntity(unnamed.A.F(""), 179), 
         new HtmlEntity(unnamed.A.F(""), 180), 
         new HtmlEntity(unnamed.A.F(""), 181), 
         new HtmlEntity(unnamed.A.F(""), 182), 
         new HtmlEntity(unnamed.A.F(""), 183), 
         new HtmlEntity(unnamed.A.F(""), 184), 
         new HtmlEntity(unnamed.A.F(""), 185), 
         new HtmlEntity(unnamed.A.F(""), 186), 
         new HtmlEntity(unnamed.A.F(""), 187), 
         new HtmlEntity(unnamed.A.F(""), 188), 
         new HtmlEntity(unnamed.A.F(""), 189), 
         new HtmlEntity(unnamed.A.F(""), 190), 
         new HtmlEntity(unnamed.A.F(""), 191), 
         new HtmlEntity(unnamed.A.F(""), 192), 
         new HtmlEntity(unnamed.A.F(""), 193), 
         new HtmlEntity(unnamed.A.F(""), 194), 
         new HtmlEntity(unnamed.A.F(""), 195), 
         new HtmlEntity(unnamed.A.F(""), 196), 
         new HtmlEntity(unnamed.A.F(""), 197), 
         new HtmlEntity(unnamed.A.F(""), 198), 
         new HtmlEntity(unnamed.A.F(""), 199), 
         new HtmlEntity(unnamed.A.F(""), 200), 
         new HtmlEntity(unnamed.A.F(""), 201), 
         new HtmlEntity(unnamed.A.F(""), 202), 
         new HtmlEntity(unnamed.A.F(""), 203), 
         new HtmlEntity(unnamed.A.F(""), 204), 
         new HtmlEntity(unnamed.A.F(""), 205), 
         new HtmlEntity(unnamed.A.F(""), 206), 
         new HtmlEntity(unnamed.A.F(""), 207), 
         new HtmlEntity(unnamed.A.F(""), 208), 
         new HtmlEntity(unnamed.A.F(""), 209), 
         new HtmlEntity(unnamed.A.F(""), 210), 
         new HtmlEntity(unnamed.A.F(""), 211), 
         new HtmlEntity(unnamed.A.F(""), 212), 
         new HtmlEntity(unnamed.A.F(""), 213), 
         new HtmlEntity(unnamed.A.F(""), 214), 
         new HtmlEntity(unnamed.A.F(""), 215), 
         new HtmlEntity(unnamed.A.F(""), 216), 
         new HtmlEntity(unnamed.A.F(""), 217), 
         new HtmlEntity(unnamed.A.F(""), 218), 
         new HtmlEntity(unnamed.A.F(""), 219), 
         new HtmlEntity(unnamed.A.F(""), 220), 
         new HtmlEntity(unnamed.A.F(""), 221), 
         new HtmlEntity(unnamed.A.F(""), 222), 
         new HtmlEntity(unnamed.A.F(""), 223), 
         new HtmlEntity(unnamed.A.F(""), 224), 
         new HtmlEntity(unnamed.A.F(""), 225), 
         new HtmlEntity(unnamed.A.F(""), 226), 
         new HtmlEntity(unnamed.A.F(""), 227), 
         new HtmlEntity(unnamed.A.F(""), 228), 
         new HtmlEntity(unnamed.A.F(""), 229), 
         new HtmlEntity(unnamed.A.F(""), 230), 
         new HtmlEntity(unnamed.A.F(""), 231), 
         new HtmlEntity(unnamed.A.F(""), 232), 
         new HtmlEntity(unnamed.A.F(""), 233), 
         new HtmlEntity(unnamed.A.F(""), 234), 
         new HtmlEntity(unnamed.A.F(""), 235), 
         new HtmlEntity(unnamed.A.F(""), 236), 
         new HtmlEntity(unnamed.A.F(""), 237), 
         new HtmlEntity(unnamed.A.F(""), 238), 
         new HtmlEntity(unnamed.A.F(""), 239), 
         new HtmlEntity(unnamed.A.F(""), 240), 
         new HtmlEntity(unnamed.A.F(""), 241), 
         new HtmlEntity(unnamed.A.F(""), 242), 
         new HtmlEntity(unnamed.A.F(""), 243), 
         new HtmlEntity(unnamed.A.F(""), 244), 
         new HtmlEntity(unnamed.A.F(""), 245), 
         new HtmlEntity(unnamed.A.F(""), 246), 
         new HtmlEntity(unnamed.A.F(""), 247), 
         new HtmlEntity(unnamed.A.F(""), 248), 
         new HtmlEntity(unnamed.A.F(""), 249), 
         new HtmlEntity(unnamed.A.F(""), 250), 
         new HtmlEntity(unnamed.A.F(""), 251), 
         new HtmlEntity(unnamed.A.F(""), 252), 
         new HtmlEntity(unnamed.A.F(""), 253), 
         new HtmlEntity(unnamed.A.F(""), 254), 
         new HtmlEntity(unnamed.A.F(""), 255), 
         new HtmlEntity(unnamed.A.F(""), 402), 
         new HtmlEntity(unnamed.A.F(""), 913), 
         new HtmlEntity(unnamed.A.F(""), 914), 
         new HtmlEntity(unnamed.A.F(""), 915), 
         new HtmlEntity(unnamed.A.F(""), 916), 
         new HtmlEntity(unnamed.A.F(""), 917), 
         new HtmlEntity(unnamed.A.F(""), 918), 
         new HtmlEntity(unnamed.A.F(""), 919), 
         new HtmlEntity(unnamed.A.F(""), 920), 
         new HtmlEntity(unnamed.A.F(""), 921), 
         new HtmlEntity(unnamed.A.F(""), 922), 
         new HtmlEntity(unnamed.A.F(""), 923), 
         new HtmlEntity(unnamed.A.F(""), 924), 
         new HtmlEntity(unnamed.A.F(""), 925), 
         new HtmlEntity(unnamed.A.F(""), 926), 
         new HtmlEntity(unnamed.A.F(""), 927), 
         new HtmlEntity(unnamed.A.F(""), 928), 
         new HtmlEntity(unnamed.A.F(""), 929), 
         new HtmlEntity(unnamed.A.F(""), 931), 
         new HtmlEntity(unnamed.A.F(""), 932), 
         new HtmlEntity(unnamed.A.F(""), 933), 
         new HtmlEntity(unnamed.A.F(""), 934), 
         new HtmlEntity(unnamed.A.F(""), 935), 
         new HtmlEntity(unnamed.A.F(""), 936), 
         new HtmlEntity(unnamed.A.F(""), 937), 
         new HtmlEntity(unnamed.A.F(""), 945), 
         new HtmlEntity(unnamed.A.F(""), 946), 
         new HtmlEntity(unnamed.A.F(""), 947), 
         new HtmlEntity(unnamed.A.F(""), 948), 
         new HtmlEntity(unnamed.A.F(""), 949), 
         new HtmlEntity(unnamed.A.F(""), 950), 
         new HtmlEntity(unnamed.A.F(""), 951), 
         new HtmlEntity(unnamed.A.F(""), 952), 
         new HtmlEntity(unnamed.A.F(""), 953), 
         new HtmlEntity(unnamed.A.F(""), 954), 
         new HtmlEntity(unnamed.A.F(""), 955), 
         new HtmlEntity(unnamed.A.F(""), 956), 
         new HtmlEntity(unnamed.A.F(""), 957), 
         new HtmlEntity(unnamed.A.F(""), 958), 
         new HtmlEntity(unnamed.A.F(""), 959), 
         new HtmlEntity(unnamed.A.F(""), 960), 
         new HtmlEntity(unnamed.A.F(""), 961), 
         new HtmlEntity(unnamed.A.F(""), 962), 
         new HtmlEntity(unnamed.A.F(""), 963), 
         new HtmlEntity(unnamed.A.F(""), 964), 
         new HtmlEntity(unnamed.A.F(""), 965), 
         new HtmlEntity(unnamed.A.F(""), 966), 
         new HtmlEntity(unnamed.A.F(""), 967), 
         new HtmlEntity(unnamed.A.F(""), 968), 
         new HtmlEntity(unnamed.A.F(""), 969), 
         new HtmlEntity(unnamed.A.F(""), 977), 
         new HtmlEntity(unnamed.A.F(""), 978), 
         new HtmlEntity(unnamed.A.F(""), 982), 
         new HtmlEntity(unnamed.A.F(""), 8226), 
         new HtmlEntity(unnamed.A.F(""), 8230), 
         new HtmlEntity(unnamed.A.F(""), 8242), 
         new HtmlEntity(unnamed.A.F(""), 8243), 
         new HtmlEntity(unnamed.A.F(""), 8254), 
         new HtmlEntity(unnamed.A.F(""), 8260), 
         new HtmlEntity(unnamed.A.F(""), 8472), 
         new HtmlEntity("", 8465), 
         new HtmlEntity(unnamed.A.F(""), 8476), 
         new HtmlEntity(unnamed.A.F(""), 8482), 
         new HtmlEntity(unnamed.A.F(""), 8501), 
         new HtmlEntity(unnamed.A.F(""), 8592), 
         new HtmlEntity(unnamed.A.F(""), 8593), 
         new HtmlEntity(unnamed.A.F(""), 8594), 
         new HtmlEntity(unnamed.A.F(""), 8595), 
         new HtmlEntity(unnamed.A.F(""), 8596), 
         new HtmlEntity(unnamed.A.F(""), 8629), 
         new HtmlEntity(unnamed.A.F(""), 8656), 
         new HtmlEntity(unnamed.A.F(""), 8657), 
         new HtmlEntity(unnamed.A.F(""), 8658), 
         new HtmlEntity(unnamed.A.F(""), 8659), 
         new HtmlEntity(unnamed.A.F(""), 8660), 
         new HtmlEntity(unnamed.A.F(""), 8704), 
         new HtmlEntity(unnamed.A.F(""), 8706), 
         new HtmlEntity(unnamed.A.F(""), 8707), 
         new HtmlEntity(unnamed.A.F(""), 8709), 
         new HtmlEntity(unnamed.A.F(""), 8711), 
         new HtmlEntity(unnamed.A.F(""), 8712), 
         new HtmlEntity(unnamed.A.F(""), 8713), 
         new HtmlEntity(unnamed.A.F(""), 8715), 
         new HtmlEntity(unnamed.A.F(""), 8719), 
         new HtmlEntity(unnamed.A.F(""), 8721), 
         new HtmlEntity(unnamed.A.F(""), 8722), 
         new HtmlEntity(unnamed.A.F(""), 8727), 
         new HtmlEntity(unnamed.A.F(""), 8730), 
         new HtmlEntity(unnamed.A.F(""), 8733), 
         new HtmlEntity(unnamed.A.F(""), 8734), 
         new HtmlEntity(unnamed.A.F(""), 8736), 
         new HtmlEntity(unnamed.A.F(""), 8743), 
         new HtmlEntity(unnamed.A.F(""), 8744), 
         new HtmlEntity(unnamed.A.F(""), 8745), 
         new HtmlEntity(unnamed.A.F(""), 8746), 
         new HtmlEntity(unnamed.A.F(""), 8747), 
         new HtmlEntity(unnamed.A.F(""), 8756), 
         new HtmlEntity(unnamed.A.F(""), 8764), 
         new HtmlEntity(unnamed.A.F(""), 8773), 
         new HtmlEntity(unnamed.A.F(""), 8776), 
         new HtmlEntity(unnamed.A.F(""), 8800), 
         new HtmlEntity(unnamed.A.F(""), 8801), 
         new HtmlEntity(unnamed.A.F(""), 8804), 
         new HtmlEntity(unnamed.A.F(""), 8805), 
         new HtmlEntity(unnamed.A.F(""), 8834), 
         new HtmlEntity(unnamed.A.F(""), 8835), 
         new HtmlEntity(unnamed.A.F(""), 8836), 
         new HtmlEntity(unnamed.A.F(""), 8838), 
         new HtmlEntity(unnamed.A.F(""), 8839), 
         new HtmlEntity(unnamed.A.F(""), 8853), 
         new HtmlEntity(unnamed.A.F(""), 8855), 
         new HtmlEntity(unnamed.A.F(""), 8869), 
         new HtmlEntity(unnamed.A.F(""), 8901), 
         new HtmlEntity(unnamed.A.F(""), 8968), 
         new HtmlEntity(unnamed.A.F(""), 8969), 
         new HtmlEntity(unnamed.A.F(""), 8970), 
         new HtmlEntity(unnamed.A.F(""), 8971), 
         new HtmlEntity(unnamed.A.F(""), 9001), 
         new HtmlEntity(unnamed.A.F(""), 9002), 
         new HtmlEntity(unnamed.A.F(""), 9674), 
         new HtmlEntity(unnamed.A.F(""), 9824), 
         new HtmlEntity(unnamed.A.F(""), 9827), 
         new HtmlEntity(unnamed.A.F(""), 9829), 
         new HtmlEntity(unnamed.A.F(""), 9830), 
         new HtmlEntity(unnamed.A.F(""), 34), 
         new HtmlEntity(unnamed.A.F(""), 38), 
         new HtmlEntity("", 60), 
         new HtmlEntity(unnamed.A.F(""), 62), 
         new HtmlEntity(unnamed.A.F(""), 338), 
         new HtmlEntity(unnamed.A.F(""), 339), 
         new HtmlEntity(unnamed.A.F(""), 352), 
         new HtmlEntity(unnamed.A.F(""), 353), 
         new HtmlEntity(unnamed.A.F(""), 376), 
         new HtmlEntity(unnamed.A.F(""), 710), 
         new HtmlEntity(unnamed.A.F(""), 732), 
         new HtmlEntity(unnamed.A.F(""), 8194), 
         new HtmlEntity(unnamed.A.F(""), 8195), 
         new HtmlEntity(unnamed.A.F(""), 8201), 
         new HtmlEntity(unnamed.A.F(""), 8204), 
         new HtmlEntity(unnamed.A.F(""), 8205), 
         new HtmlEntity(unnamed.A.F(""), 8206), 
         new HtmlEntity(unnamed.A.F(""), 8207), 
         new HtmlEntity(unnamed.A.F(""), 8211), 
         new HtmlEntity(unnamed.A.F(""), 8212), 
         new HtmlEntity(unnamed.A.F(""), 8216), 
         new HtmlEntity(unnamed.A.F(""), 8217), 
         new HtmlEntity(unnamed.A.F(""), 8218), 
         new HtmlEntity(unnamed.A.F(""), 8220), 
         new HtmlEntity(unnamed.A.F(""), 8221), 
         new HtmlEntity(unnamed.A.F(""), 8222), 
         new HtmlEntity(unnamed.A.F(""), 8224), 
         new HtmlEntity(unnamed.A.F(""), 8225), 
         new HtmlEntity(unnamed.A.F(""), 8240), 
         new HtmlEntity(unnamed.A.F(""), 8249), 
         new HtmlEntity(unnamed.A.F(""), 8250), 
         new HtmlEntity(unnamed.A.F(""), 8364)
         };
   
   /**
    * Entities stored here identified by their name
    */
   private Map entityMap = new Hashtable();
   
   /**
    * The only instance of this class 
    */
   private static HtmlEntities instance;
   
   /**
    * Given an entity, lookup for it and if found, return the corresponding Unicode
    * code
    * @param entity The entity string; its first character is skipped
    * @return the corresponding Unicode, or 0 if none is found
    */
   public int lookupCode(String entity)
   {
      // A null argument throws NullPointerException here, so callers must pass a non-null string.
      // A string of length 0 or 1 holds nothing after the skipped leading character, so it
      // resolves to 0, the same value used for "not found".
      if (entity.length() <= 1)
      {
         // Zero doubles as the failure result throughout, so callers cannot tell a reference to
         // code point 0 apart from an unknown one.
         return 0;
      }
      
      // Only the second character picks the branch, and the first character is never checked. For
      // example, "&#65" and "?#65" both take the numeric path.
      if (entity.charAt(1) == '#')
      {
         //
         // Numeric reference: hexadecimal after "#x", decimal after "#"
         //
         int unicode = 0;
         // Any text that Integer.parseInt rejects ends in the empty catch, so unicode keeps its
         // initial 0. This covers a trailing ';', stray letters, or a value beyond int range such
         // as "&#99999999999".
         try
         {
            // The length check of at least 4 makes sure at least one character follows "#x". A
            // bare "&#x" (length 3) falls through to the decimal branch instead, where parsing "x"
            // fails and the result is 0. The test is for a lowercase 'x' only. "&#X41" goes to the
            // decimal branch and also yields 0.
            if (entity.length() >= 4 && entity.charAt(2) == 'x')
            {
               // Worked example: "&#x41" gives substring(3) = "41", and parsing it in base 16
               // gives 4*16 + 1 = 65.
               unicode = Integer.parseInt (entity.substring (3), 16);
            }
            else if (entity.length() >= 3)
            {
               // Worked example: "&#169" gives substring(2) = "169", which parses in base 10 to
               // 169. A lone "&#" (length 2) matches neither branch and returns 0.
               unicode = Integer.parseInt (entity.substring (2));
            }
         }
         catch (NumberFormatException ex)
         {
         }
         // The parsed value is returned as is, with no check that it belongs to the entity table.
         // For example, "&#12345" yields 12345 even though no registered entity has that code.
         return unicode;
      }
      
      //
      // Named entity: find if there's a mapped code
      //
      HtmlEntity e = findEntity (entity.substring (1));
      // The name is everything after the first character, matched exactly and case-sensitively.
      // For example, "&abc;" looks up "abc;" with the semicolon included, so callers must strip
      // any terminator themselves.
      return e != null ?
         e.getCodePoint () : 
         0;
   }
   
   /**
    * Given an entity name, returns the entity 
    * @param name The entity name
    * @return the entity or null if not found
    */
   public HtmlEntity findEntity (String name)
   {
      // The lookup is a single hash lookup on the exact name, so it costs the same whatever the
      // table size. A name nobody registered gives null, and Hashtable.get throws
      // NullPointerException for a null name.
      return (HtmlEntity) entityMap.get (name);
   }
   
   /**
    * Registers a given HTML entity under its name
    * @param entity The object to save with inside a Map object
    * @return the previously registred entity or null
    */
   private HtmlEntity register (HtmlEntity entity)
   {
      // Hashtable.put replaces any entity already stored under the same name and returns it. When
      // two table entries share a name, the later one in array order is the one that stays
      // findable.
      return (HtmlEntity) entityMap.put (entity.getName(), entity);
   }
   
   /**
    * Identifier method<pre>
    * Given a short that represents a Unicode code, this method scans for an entity
    * where the corresponding code is the same. And if found, this method returns
    * the corresponding entity name.
    *
    * @param code short as the Unicode code
    * @return the corresponding String as the entity name, or null if not found
    * </pre>
    */
   public String nameOf(short code)
   {
      // Unlike findEntity, this is a linear scan over every registered entity. Its cost grows with
      // the table size, so it is better kept out of tight loops.
      for (Iterator it = entityMap.values().iterator(); it.hasNext();)
      {
         // Values come from the live Hashtable in no order tied to the source array. If two
         // entities share a code point, which name is returned is not defined by the table order.
         HtmlEntity e = (HtmlEntity) it.next();
         // The short argument is widened to int before the comparison. For example, nameOf((short)
         // 169) matches an entity whose code point is 169.
         if (e.getCodePoint () == code)
         {
            // The method returns at the first match, so at most one name comes back even when
            // several registered entities share a code point.
            return e.getName();
         }
      }
      // Null is returned when no entity has the code. Entities that were replaced during
      // registration by a later entry with the same name are no longer in the map, so they are
      // never found here.
      return null;
   }
   
   /**
    * Retrieve the singleton, registering all entities on first use
    * @return the singleton instance
    */
   public static HtmlEntities getInstance() 
   {
      // The check-then-create runs only on the first call. Every later call returns the same
      // object with its map already filled.
      if (instance == null)
      {
         // The instance is assigned to the static field before any entity is registered. Its map
         // is filled only by the loop that follows.
         instance = new HtmlEntities ();
         // The loop counter is advanced inside the body by the post-increment. Each index from 0
         // to entities.length - 1 is registered exactly once, in array order.
         for (int i = 0; i < entities.length; )
         {
            // The value returned by register is ignored, so a name that appears twice in the table
            // keeps its later entry without any notice.
            instance.register (entities [i++]);
         }
      }
      // Every caller shares this one object, so findEntity, lookupCode and nameOf all read the
      // same map.
      return instance;
   }
   
   /**
    * Private constructor (for singleton)
    */
   private HtmlEntities() 
   {
   }
}
