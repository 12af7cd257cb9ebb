/*
 * Keeps a running count per string key in one shared instance that is created on first use.
 * nextIndex adds one to the stored count for a key and returns the new value, so the first call
 * for a key returns 1 and the second returns 2.
 */
package com.velronia.util;

import java.util.Hashtable;

/**
 * Counts hits per string key.
 */
public class HitCounter2 {private static HitCounter2 instance = null;
	private Hashtable<String, Integer> counts  = new Hashtable<String, Integer>(4999);
      
        private int bump(String name){
                Integer i = counts.get(name);
                if(i == null){
                        i = new Integer(1);
                }else{
                        i = new Integer(i.intValue() + 1);
                }
                counts.put(name, i);
                return i;
        }
        
        private HitCounter2(){}
        
        /**
         * Creates the instance on the first call; every later call reuses it, so counts persist
         * for the life of the class.
         */
        public static int nextIndex(String name){
                if(instance == null){
                        instance = new HitCounter2();
                }
                return instance.bump(name);
        }
        
}
