/*
 * Builds a Gson instance that writes android Uri values as their string form and reads them back
 * with Uri.parse, so Uri fields round-trip through JSON as plain strings.
 */
package com.renrirel.knownuggetssdk.utils;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public abstract class GsonWrapper {

    public static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        // A hierarchy adapter is used rather than a plain type adapter because concrete Uri
        // objects are subclasses of the abstract Uri class.
        gsonBuilder.registerTypeHierarchyAdapter(Uri.class , new GsonUriConverter());

        return gsonBuilder.create();
    }

    private static class GsonUriConverter implements JsonDeserializer<Uri> , JsonSerializer<Uri> {

        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return Uri.parse( json.getAsString() );
        }

        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }
}
