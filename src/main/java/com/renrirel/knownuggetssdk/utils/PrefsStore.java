/*
 * Wraps Android SharedPreferences so that keys are Base64-encoded and string values are encrypted
 * through the inherited AesCrypto helpers. The long and string readers fall back to the plain key
 * for entries stored without encoding. Map settings are kept as plain Gson JSON in a file named
 * after the stored current_db_key. Whole maps can also be written to and read from files with Java
 * serialization. Every SharedPreferences write uses apply(), so it reaches disk asynchronously.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class PrefsStore extends AesCrypto{

    /**
     * Removes the plain "project" entry and the entry keyed by the encoded nugget id from
     * "checkInProject". checkedInNugget must be non-null because its bytes are encoded.
     */
    public static void clearCheckInProject(Context context, String checkedInNugget) {
        SharedPreferences sharedPref = context.getSharedPreferences("checkInProject", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("project").apply();
        // The editor is reused, and this second apply commits the removal queued after the first
        // one.
        editor.remove(AesCrypto.encodeBase64(checkedInNugget.getBytes())).apply();
    }

    public static Long getLongPref(Context context, String pref, String key) {

        return getLongPrefOrDefault(context, pref, key, Long.valueOf(0));
    }
    public static Long getLongPrefOrDefault(Context context, String pref, String key, Long default_value) {
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        // Zero counts as absent: the encoded key wins only when its value is non-zero, otherwise
        // the plain key is read. With getLongPref's default of 0, a missing or zero encoded entry
        // falls through to the plain key. With a default of 5 and no encoded entry, 5 is returned
        // and the plain key is never checked.
        if(sharedPref.getLong(AesCrypto.encodeBase64(key.getBytes()), default_value)!=0){

            return sharedPref.getLong(AesCrypto.encodeBase64(key.getBytes()), default_value);
        }
        else{

            return sharedPref.getLong(key, default_value);
        }

    }

    // Values live under an encoded key with encrypted content; the plain key is read as a fallback.
    public static String getStringPref(Context context, String pref, String key, String default_value) {
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);

        // With a "" default, a missing encoded entry reads as "" and sends the lookup to the plain
        // key. A present entry is decrypted, and a decrypt result of null or "" returns
        // default_value without trying the plain key.
        if(sharedPref.getString(AesCrypto.encodeBase64(key.getBytes()), default_value)!=null && !sharedPref.getString(AesCrypto.encodeBase64(key.getBytes()), default_value).isEmpty()){

            String result = AesCrypto.decrypt(context, sharedPref.getString(AesCrypto.encodeBase64(key.getBytes()), default_value));
            if(result!=null && !result.isEmpty()) {
                return result;
            }else{
                return default_value;
            }
        }
        else{
            return sharedPref.getString(key, default_value);
        }

    }

    /**
     * Booleans are read only under the encoded key; unlike the long and string readers, there is
     * no plain-key fallback.
     */
    public static boolean getBooleanPref(Context context, String pref, String key, boolean default_value) {
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(AesCrypto.encodeBase64(key.getBytes()), default_value);
    }

    public static void putLongPref(Context context, String pref, String key, Long val) {
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong(AesCrypto.encodeBase64(key.getBytes()), val);
        editor.apply();
    }

    public static void putStringPref(Context context, String pref, String key, String val) {
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Pairs with getStringPref: the value is stored encrypted under the encoded key, so it
        // reads back as text only through that decrypting reader.
        editor.putString(AesCrypto.encodeBase64(key.getBytes()), AesCrypto.encrypt(context, val ));
        editor.apply();
    }

    public static void putBooleanPref(Context context, String pref, String key, boolean val) {
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(AesCrypto.encodeBase64(key.getBytes()), val);
        editor.apply();
    }

    public static void storeMapJson(Context context, String key, HashMap obj) {
        // The file is the stored current_db_key plus "-Knownuggets", so maps are kept per db key;
        // with no key stored, the file is "-Knownuggets". Keys and JSON here are neither encoded
        // nor encrypted.
        SharedPreferences sharedPref = context.getSharedPreferences(getStringPref(context, "Knownuggets", "current_db_key", "") + "-" + "Knownuggets", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson gson = new Gson();
            String json = GsonInstrumentation.toJson(gson, obj);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, json);
            editor.apply();
        }
    }

    public static HashMap getMapPref(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(getStringPref(context, "Knownuggets", "current_db_key", "") + "-" + "Knownuggets", Context.MODE_PRIVATE);
        // A missing key reads as "{}", so the result is an empty map rather than null.
        String defValue = GsonInstrumentation.toJson(new Gson(), new HashMap<String, Object>());
        String json = sharedPref.getString(key, defValue);
        Gson gson = new Gson();
        // Gson parses untyped JSON numbers as Double, so a stored 1 comes back as 1.0.
        Map<String, Object> myMap = GsonInstrumentation.fromJson(gson, json, Map.class);
        HashMap<String, Object> hashMap = new HashMap<>();
        if (myMap != null) {
            for (Map.Entry<String, Object> entry : myMap.entrySet()) {
                Object object = entry.getValue();
                // Only the first level of nested maps is copied into HashMap; deeper maps keep the
                // map type Gson produced.
                if (object instanceof Map) {
                    HashMap<String, Object> subHashMap = new HashMap<>((Map<String, Object>) object);
                    hashMap.put(entry.getKey(), subHashMap);
                } else {
                    hashMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return hashMap;
    }

    public static void writeMapToFile(String fileName, HashMap map) {
        try {

            // Java serialization writes to fileName plus ".txt", so every entry must be
            // Serializable. Any error is printed and swallowed, so the caller gets no failure
            // signal.
            FileOutputStream fileOut = new FileOutputStream(fileName + ".txt");
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(map);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static HashMap readMapFromFile(String fileName) {
        // On any failure, including a missing file or an object that is not a HashMap, this empty
        // map is returned.
        HashMap map = new HashMap<>();
        try {

            ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(fileName + ".txt"));
            Object object = inputStream.readObject();
            System.out.println("map from file " + object);

            map = (HashMap) object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
