/*
 * A Robolectric shadow: when listed in a test's @Config, Arguments.createMap returns a
 * JavaOnlyMap. That plain Java map needs no native library, so event maps can be read back with
 * getString.
 */
package com.telvenor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * React Native's maps for JavaScript are native (libreactnative.so): on the JVM they are its
 * Java-only maps, as in React Native's own JVM tests.
 */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
