/*
 * Lets React Native JavaScript call AppMeasure.start and AppMeasure.end with a source string,
 * through two bridge methods.
 */
package com.telvenor.rn_modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import nc.AppMeasure

class NativeAppMeasureModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    @ReactMethod
    fun startSegment(source: String) {
        AppMeasure.start(source)
    }

    @ReactMethod
    fun endSegment(source: String) {
        AppMeasure.end(source)
    }

    override fun getName(): String {
        // React Native exposes the module to JavaScript under this returned name.
        return "NativeAppMeasureModule"
    }
}
