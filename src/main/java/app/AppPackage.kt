/*
 * React Native asks this package for its modules when it builds a React context, and each module
 * is created new with that context. JavaScript reaches the modules by their names, not by their
 * place in the list.
 */
package app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.telvenor.rn_modules.AnalyticsModule
import com.telvenor.rn_modules.CameraModules
import com.telvenor.rn_modules.KnowSDKModule
import com.telvenor.rn_modules.NativeAppMeasureModule
import com.telvenor.rn_modules.SessionModule
import com.telvenor.rn_modules.ThermalPrinterModule

/**
 * Registers the app's native modules with React Native; it adds no views.
 */
class AppPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            KnowSDKModule(reactContext),
            CameraModules(reactContext),
            AnalyticsModule(reactContext),
            SessionModule(reactContext),
            ThermalPrinterModule(reactContext),
            NativeAppMeasureModule(reactContext),
        )

    /**
     * An empty list rather than null lets the package register while contributing no view
     * managers.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
