/*
 * Typed lookups on a loosely typed HashMap<String, Object>, plus a toast helper. Each getter
 * returns the value at key only when the map is non-null and the value is an instance of the
 * expected type. Otherwise it returns a fallback: an empty string or the caller's default for
 * strings, null for lists and maps, false for booleans and 0 for numbers.
 */
package com.renrirel.knownuggetssdk;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class MapValueHelper {

    public static String getStringFromMap(HashMap<String, Object> sourceMap, String key) {
        // The instanceof test already rejects null, and the map is looked up up to three times per
        // call.
        return (sourceMap != null && sourceMap.get(key) != null && sourceMap.get(key) instanceof String) ? (String) sourceMap.get(key) : "";
    }

    public static String getStringFromMap(HashMap<String, Object> sourceMap, String key,String defaultValue) {
        return (sourceMap != null && sourceMap.get(key) != null && sourceMap.get(key) instanceof String) ? (String) sourceMap.get(key) : defaultValue;
    }

    public static ArrayList<Object> getAnyArrayfromMap(HashMap<String, Object> sourceMap, String key) {
        // Only the outer ArrayList type is checked, so the elements are returned unchecked.
        return (sourceMap != null && sourceMap.get(key) != null && sourceMap.get(key) instanceof ArrayList) ? (ArrayList<Object>) sourceMap.get(key) : null;
    }

    public static boolean getBooleanFromMap(HashMap<String, Object> sourceMap, String key) {
        // Returns false for a null map, a missing key, a non-Boolean value or a stored false.
        return sourceMap != null && sourceMap.get(key) != null && sourceMap.get(key) instanceof Boolean && (boolean) sourceMap.get(key);
    }

    public static HashMap<String, Object> getHashMapfromMap(HashMap<String, Object> sourceMap, String key) {
        return (sourceMap != null && sourceMap.get(key) != null && sourceMap.get(key) instanceof HashMap) ? (HashMap<String, Object>) sourceMap.get(key) : null;
    }

    public static Long getIntFromMap(HashMap<String, Object> sourceMap, String key) {
        // Only a Long value passes the check, so an Integer stored under key yields 0 rather than
        // being converted; the result is boxed.
        return sourceMap != null && sourceMap.get(key) != null && sourceMap.get(key) instanceof Long ? (long) sourceMap.get(key) : 0;
    }

    public static long getLongFromMap(HashMap<String, Object> sourceMap, String key) {
        // As with the other numeric getter, Integer or Double values are not widened and give 0.
        return (sourceMap != null && sourceMap.get(key) != null && sourceMap.get(key) instanceof Long) ? (long) sourceMap.get(key) : 0;
    }

    public static ArrayList<String> getStringArrayfromMap(HashMap<String, Object> sourceMap, String key) {
        // Element types are erased at runtime, so a list of non-strings passes here and fails only
        // when an element is read as a String.
        return (sourceMap != null && sourceMap.get(key) != null && sourceMap.get(key) instanceof ArrayList) ? (ArrayList<String>) sourceMap.get(key) : null;
    }

    /**
     * Unlike the getters, this is an instance method and needs an instance to be called.
     */
    public void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
