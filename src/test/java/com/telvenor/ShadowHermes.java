/*
 * Groups two Robolectric shadows for Hermes. Executor turns the native-library load into a no-op.
 * Factory makes building an executor throw UnsupportedOperationException, so no native engine code
 * is reached on the JVM. Tests enable both through their @Config shadows.
 */
package com.telvenor;

import com.facebook.hermes.reactexecutor.HermesExecutor;
import com.facebook.hermes.reactexecutor.HermesExecutorFactory;
import com.facebook.react.bridge.JavaScriptExecutor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Hermes, the JavaScript engine that MainApplication's host asks for, is a native library
 * (libhermes.so): on the JVM it does not load, and no JavaScript runs.
 */
public final class ShadowHermes {
    private ShadowHermes() {
    }

    @Implements(HermesExecutor.class)
    public static class Executor {
        @Implementation
        public static void loadLibrary() {
        }
    }

    @Implements(HermesExecutorFactory.class)
    public static class Factory {
        @Implementation
        public JavaScriptExecutor create() {
            // Any caller that builds a JavaScript executor through this factory gets this
            // exception instead of an engine.
            throw new UnsupportedOperationException("no JavaScript engine on the JVM");
        }
    }
}
