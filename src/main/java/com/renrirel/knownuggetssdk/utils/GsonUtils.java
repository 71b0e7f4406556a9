/*
 * Converts untyped HashMaps to and from JSON through the instrumentation wrappers. It uses one
 * shared Gson instance, which GsonWrapper.createGson builds once in the static initializer.
 */
package com.renrirel.knownuggetssdk.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.lang.reflect.Type;
import java.util.HashMap;

public abstract class GsonUtils {
    private static Gson gson;

    static {
        gson = GsonWrapper.createGson();
    }

    public static String toJson(HashMap data) {
        return GsonInstrumentation.toJson(gson, data);
    }

    public static HashMap fromJson(String json) {
        Type type = new TypeToken<HashMap>() {
        }.getType();
        return (HashMap) GsonInstrumentation.fromJson(gson, json, type);
    }
}
