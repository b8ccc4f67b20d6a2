/*
 * Drives LampFinderModule through Robolectric's NsdManager shadow. Lamps plays what the network
 * reports (found, resolved, lost) into the listeners the module registered. JsSide queues every
 * event the module emits, and events() turns them into plain maps. The tests cover event contents,
 * one start per run, stopping, and one-at-a-time resolving before API 34.
 */
package org.valtalin.cthuloid

import android.net.nsd.NsdManager
import android.os.Build
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LampFinderTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide(app)
  private val finder = js.modules.getValue(LampFinderModule.NAME) as LampFinderModule
  private val lamps = Lamps(app)

  /**
   * Draining empties the queue, so each call returns only the events since the last one. Every
   * event must carry the module's EVENT name.
   */
  private fun events() = js.drain().map { (name, map) -> assertEquals(LampFinderModule.EVENT, name); (map as ReadableMap).toHashMap() }

  @Test
  fun findsAndLosesLamps() {
    finder.start()
    val kitchen = lamps.lamp("kitchen", 4242, "2", "fe80::1", "192.0.2.7")
    // hall has no proto attribute, and its unit-up is expected with proto 0.0.
    val hall = lamps.lamp("hall", 80, null, "192.0.2.8")
    listOf(kitchen, hall).forEach { lamps.found(it); lamps.resolved(it) }
    lamps.lost(kitchen)
    assertEquals(listOf(
        mapOf("t" to "discovery", "available" to true, "reason" to ""),
        mapOf("t" to "unit-up", "name" to "kitchen", "host" to "kitchen.local", "addr" to "192.0.2.7", "port" to 4242.0, "proto" to 2.0),
        mapOf("t" to "unit-up", "name" to "hall", "host" to "hall.local", "addr" to "192.0.2.8", "port" to 80.0, "proto" to 0.0),
        mapOf("t" to "unit-down", "name" to "kitchen")), events())
  }

  @Test
  fun startsOnceAgainOnlyAfterAFailureAndStopsWhole() {
    finder.start()
    // The second start emits nothing: only true, false, true appear below, so a running discovery
    // is not started twice.
    finder.start()
    lamps.discovery.single().onStartDiscoveryFailed(LampFinderModule.SERVICE, 3)
    // After the failure, start runs discovery again and reports available once more.
    finder.start()
    val events = events()
    assertEquals(listOf(true, false, true), events.map { it["available"] })
    assertEquals("lamp discovery failed to start (NsdManager error 3)", events[1]["reason"])
    val kitchen = lamps.lamp("kitchen", 4242, "2", "192.0.2.7")
    lamps.found(kitchen)
    // Finding a lamp registers exactly one service-info callback for it.
    assertEquals(1, lamps.callbacks(kitchen).size)
    finder.stop()
    // stop removes that callback along with the discovery.
    assertEquals(0, lamps.callbacks(kitchen).size)
  }

  @Test
  fun beforeApi34ResolvesOneAtATimeAndGoesOnAfterAFailure() {
    // At SDK 33 the module resolves through resolve listeners. b gets none until a's resolve ends,
    // and a's failure still lets b go on.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33) // Robolectric resets it after the test
    finder.start()
    val (a, b) = listOf("a", "b").map { lamps.lamp(it, 80, "1", "192.0.2.7") }
    lamps.found(a); lamps.found(b)
    assertEquals(0, lamps.resolves(b).size)
    lamps.resolves(a).single().onResolveFailed(a, NsdManager.FAILURE_INTERNAL_ERROR)
    lamps.resolved(b)
    lamps.lost(b)
    // Only b comes up and goes down; the failed a emits no unit event.
    assertEquals(listOf("discovery", "unit-up", "unit-down"), events().map { it["t"] })
  }
}
