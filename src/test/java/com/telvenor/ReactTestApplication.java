package com.telvenor;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.BaseApplication;

/**
 * Test host for the React Native screens while com.telvenor.MainApplication is out of the build
 * (it waits for the SDK core): a BaseApplication that is a ReactApplication over React Native's
 * own host classes. SoLoader needs a native library folder, which the JVM does not give.
 */
public class ReactTestApplication extends BaseApplication implements ReactApplication {
    private final ReactNativeHost host = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return new ArrayList<>();
        }

        // Hermes is a native library: there is no JavaScript engine on the JVM
        @Override
        protected JavaScriptExecutorFactory getJavaScriptExecutorFactory() {
            return new JavaScriptExecutorFactory() {
                @Override
                public JavaScriptExecutor create() {
                    throw new UnsupportedOperationException("no JavaScript engine on the JVM");
                }

                @Override
                public void startSamplingProfiler() {
                }

                @Override
                public void stopSamplingProfiler(String filename) {
                }
            };
        }
    };

    @Override
    public void onCreate() {
        TestMainApplication.prepareReactNativeOnTheJvm(this);
        super.onCreate();
        try {
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }
}
