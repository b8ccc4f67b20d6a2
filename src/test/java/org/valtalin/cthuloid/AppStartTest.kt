/*
 * Checks under Robolectric that the launcher intent resolves to MainActivity, and that the host's
 * package list is exactly MainReactPackage then CthuloidPackage.
 */
package org.valtalin.cthuloid

import com.facebook.react.ReactNativeHost
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun launcherStartsMainActivityAndHostHasBothModules() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)
    // getPackages is protected, so it is fetched by reflection and made accessible. Invoking it on
    // the anonymous host runs the override.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    // A fresh MainApplication is constructed without onCreate; only its host's package list is
    // read.
    val packages = getPackages.invoke(MainApplication().reactNativeHost) as List<*>
    assertEquals(listOf(MainReactPackage::class.java, CthuloidPackage::class.java), packages.map { it!!.javaClass })
  }
}
