// Stand-ins, shared by the tests and the start example, for what cannot run on this JVM.
package org.valtalin.cthuloid

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** React Native's native map: `Arguments.createMap()` gives its Java-only map. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object { @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap() }
}

/** The JavaScript side: a React context whose event emitter records each event. */
class JsSide(app: Context) : BridgeReactContext(app) {
  private val events = ConcurrentLinkedQueue<Pair<String, Any?>>()
  val modules = CthuloidPackage().createNativeModules(this).associateBy { it.name }

  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
      type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, a -> events.add(a[0] as String to a[1]) })

  fun drain() = generateSequence { events.poll() }.toList()
}

/** A JavaScript promise handed to `method`: waits for its value, or its reject's code and message. */
class Answer(method: (Promise) -> Unit) {
  private val done = CountDownLatch(1)
  var code: String? = null
  var value: Any? = null

  init {
    method(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, a ->
      if (m.name == "resolve") value = a[0] else { code = a[0] as String; value = a[1] }
      done.countDown(); null
    } as Promise)
    done.await(30, TimeUnit.SECONDS)
  }

  override fun toString() = if (code == null) "resolve $value" else "reject $code $value"
}

/** The lamps on the network: hands NsdManager's recorded listeners what a lamp sends. */
class Lamps(ctx: Context) {
  private val nsd = shadowOf(ctx.getSystemService(NsdManager::class.java))
  val discovery get() = nsd.getDiscoveryListeners(LampFinderModule.SERVICE).orEmpty()
  fun callbacks(info: NsdServiceInfo) = nsd.getServiceInfoCallbacks(info).orEmpty()
  fun resolves(info: NsdServiceInfo) = nsd.getResolveListeners(info).orEmpty()

  fun lamp(name: String, port: Int, proto: String?, vararg addrs: String) = NsdServiceInfo().apply {
    serviceName = name; serviceType = LampFinderModule.SERVICE; this.port = port
    hostAddresses = addrs.map { InetAddress.getByName(it) }
    proto?.let { setAttribute("proto", it) }
  }

  fun found(info: NsdServiceInfo) = discovery.forEach { it.onServiceFound(info) }

  fun resolved(info: NsdServiceInfo) {
    callbacks(info).forEach { it.onServiceUpdated(info) }
    resolves(info).forEach { it.onServiceResolved(info) }
  }

  fun lost(info: NsdServiceInfo) {
    discovery.forEach { it.onServiceLost(info) }
    callbacks(info).forEach { it.onServiceLost() }
  }
}
