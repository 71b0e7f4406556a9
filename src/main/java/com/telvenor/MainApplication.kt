/*
 * Supplies the React Native host configuration: JS entry module "index", autolinked packages plus
 * AppPackage, Hermes on, new architecture off and developer support off. On startup it loads
 * native libraries, starts the monitoring agent with crash reporting and then initializes the Know
 * SDK helper.
 */
package com.telvenor

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.newrelic.agent.android.NewRelic
import com.telvenor.feature.knowSDK.helpers.KnowSDKHelper

import app.AppPackage
import app.BaseApplication

open class MainApplication : BaseApplication(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    private var newArchEnabled = false
    private val hermesEnabled = true

    override fun getJSMainModuleName(): String = "index"

    // Autolinked packages come from PackageList, and AppPackage is appended to that list.
    override fun getPackages() = PackageList(this).packages.apply {
      // App packages are added manually here
      add(AppPackage())
    }

    override fun getUseDeveloperSupport(): Boolean = false

    override val isHermesEnabled: Boolean? = hermesEnabled

    override val isNewArchEnabled: Boolean = newArchEnabled
  }

  /**
   * Builds the host from the application context and the reactNativeHost above on every read.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Native libraries have to be initialized before React loads its native code, and the merged
    // so mapping is used for that.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    NewRelic.withApplicationToken(
            "YOUR_NEW_RELIC_APPLICATION_TOKEN"
    ).withCrashReportingEnabled(true).start(applicationContext)

    // Initialize Know SDK
    KnowSDKHelper.initKnowSDK(this)
  }
}
