/*
 * Turns JSON text into nested java.util maps and lists, so the result holds no org.json types.
 * parse builds a JSONObject, toMap copies its entries, and unwrap recurses into each value. For
 * example {"a":[1,{"b":null}]} becomes a map whose "a" is a list of 1 and a map with b mapped to
 * null.
 */
package gauth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object into plain maps and lists, as GauthToken.parse needs; text that is not a
 * JSON object throws IOException.
 */
public abstract class MapParser {

    public static Map parse(String json) throws IOException {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            // Any parse error reaches the caller as IOException, with the JSONException as its
            // cause. This includes text that is a JSON array rather than an object.
            throw new IOException(e);
        }
    }

    private static Map toMap(JSONObject object) throws JSONException {
        Map map = new HashMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, unwrap(object.get(key)));
        }
        return map;
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a real null, and strings, numbers and booleans pass through
        // unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
