/*
 * Sets up the React Native host for the app. The host loads the JavaScript entry "index" with
 * developer support off, and it has the new architecture and Hermes turned on. Its package list is
 * the stock MainReactPackage followed by CthuloidPackage. onCreate initialises SoLoader before
 * loading the new-architecture entry point, so that native libraries can be loaded by then.
 */
package org.valtalin.cthuloid

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // The order here is asserted by AppStartTest: MainReactPackage first, then
        // CthuloidPackage.
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), CthuloidPackage())
        override fun getJSMainModuleName(): String = "index"
        // With developer support off, the JavaScript bundle is not fetched from a development
        // server.
        override fun getUseDeveloperSupport(): Boolean = false
        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Built from reactNativeHost, so the ReactHost uses the same packages and flags.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
