package com.telvenor

import com.facebook.react.L_2
import com.facebook.react.defaults.d_2
import com.facebook.react.defaults.g_2
import com.facebook.react.k_2
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.w_2
import com.facebook.react.y_2
import com.facebook.soloader.SoLoader
import com.newrelic.agent.android.NewRelic
import com.telvenor.feature.knowSDK.helpers.KnowSDKHelper

import app.AppPackage
import app.BaseApplication

/**
 * Sets up the React host with Hermes enabled and the new architecture off, then starts crash
 * reporting and the Know SDK.
 */
class MainApplication : BaseApplication(), w_2 {

  private val reactNativeHost: L_2 = object : g_2(this) {
    private var newArchEnabled = false
    private val hermesEnabled = true

    // The JS bundle entry file is index.
    override fun j(): String = "index"

    override fun m() = k_2(this).a().apply {
      // App packages are added manually here
      add(AppPackage())
    }

    override fun u(): Boolean = false

    override fun y(): Boolean? = hermesEnabled

    override fun z(): Boolean = newArchEnabled
  }

  override fun a(): L_2 {
    return reactNativeHost
  }

  override fun b(): y_2 {
    return d_2.b(applicationContext, a())
  }

  override fun onCreate() {
    super.onCreate()
    // SoLoader must load native libraries before any React code runs.
    SoLoader.l(this, OpenSourceMergedSoMapping.a)
    // The token shown is a placeholder and must be replaced with a real application token.
    NewRelic.withApplicationToken(
            "YOUR_NEW_RELIC_APPLICATION_TOKEN"
    ).withCrashReportingEnabled(true).start(applicationContext)

    // Initialize Know SDK
    KnowSDKHelper.initKnowSDK(this)
  }
}
