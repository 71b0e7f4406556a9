/*
 * Typed reads from an untyped HashMap that never return null: a null map, a missing key, a null
 * value or a value of another type gives "", false or a new empty HashMap.
 */
package com.renrirel.knownuggetssdk.utils;

import java.util.HashMap;

//Get values from map
public abstract class MapValueReader {
    public static String getString(HashMap hashMap, String key){
        if(hashMap != null && hashMap.get(key) != null && hashMap.get(key) instanceof String){
            return (String) hashMap.get(key);
        }
        return "";
    }

    public static Boolean getBoolean(HashMap hashMap, String key){
        if(hashMap != null && hashMap.get(key) != null && hashMap.get(key) instanceof Boolean){
            return (Boolean) hashMap.get(key);
        }
        return false;
    }

    public static HashMap getMap(HashMap hashMap, String key){
        // The fresh empty default lets callers chain getMap into nested maps without null checks;
        // writes to that default never reach the source map.
        if(hashMap != null && hashMap.get(key) != null && hashMap.get(key) instanceof HashMap){
            return (HashMap) hashMap.get(key);
        }
        return new HashMap();
    }
}
