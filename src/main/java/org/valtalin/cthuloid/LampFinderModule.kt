/*
 * Finds lamps on the local network with NsdManager and reports each one to JavaScript as it
 * appears, resolves or disappears. The resolve step depends on the API level. On API 34 and up,
 * each found service gets its own ServiceInfoCallback, keyed by service name and run on a
 * single-thread executor. Below API 34, found services wait in a queue and are resolved one at a
 * time. `start` sets up the discovery listener, and `stop` tears down that listener, every
 * callback and the pending queue.
 */
package org.valtalin.cthuloid

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.net.Inet4Address
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Discovers the info lamps (`_cthuloid._tcp`) with Android's own NsdManager and
 * resolves each one to its IPv4 address. Emitted events:
 *
 *   { t: 'discovery', available, reason }
 *   { t: 'unit-up', name, host, addr, port, proto }   (addr = resolved IPv4)
 *   { t: 'unit-down', name }
 */
class LampFinderModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "CthuloidLampFinder"
    const val EVENT = "cthuloid-unit"
    const val SERVICE = "_cthuloid._tcp"
  }

  override fun getName() = NAME

  private val nsd: NsdManager by lazy { ctx.getSystemService(Context.NSD_SERVICE) as NsdManager }
  /**
   * With a single thread, API 34+ updates for all lamps run one after another rather than
   * concurrently.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private var discovery: NsdManager.DiscoveryListener? = null
  /**
   * A key stays here from registration until `stop`. A failed registration removes it, so a later
   * `onServiceFound` for that name can try again.
   */
  private val callbacks = ConcurrentHashMap<String, NsdManager.ServiceInfoCallback>() // API 34+
  private val resolveQueue = ArrayDeque<NsdServiceInfo>()                   // before API 34
  /**
   * Read and written only under the `resolveQueue` lock. It is true while one `resolveService`
   * call is outstanding.
   */
  private var resolving = false

  private fun emit(map: WritableMap) {
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(EVENT, map)
  }

  private fun available(ok: Boolean, reason: String = "") {
    emit(Arguments.createMap().apply {
      putString("t", "discovery"); putBoolean("available", ok); putString("reason", reason)
    })
  }

  private fun up(info: NsdServiceInfo, addr: String) {
    // The TXT bytes are read as text and parsed, so "2" gives 2. A missing or non-numeric value
    // gives 0.
    val proto = info.attributes["proto"]?.let { String(it).toIntOrNull() } ?: 0
    emit(Arguments.createMap().apply {
      putString("t", "unit-up")
      putString("name", info.serviceName)
      putString("host", "${info.serviceName}.local")
      putString("addr", addr)
      putInt("port", info.port)
      putInt("proto", proto)
    })
  }

  private fun down(name: String) {
    emit(Arguments.createMap().apply { putString("t", "unit-down"); putString("name", name) })
  }

  private fun ipv4Of(info: NsdServiceInfo): String? {
    val addrs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) info.hostAddresses
                else listOfNotNull(@Suppress("DEPRECATION") info.host)
    // The first IPv4 address wins. If there is none, the first address of any family is used, so
    // `addr` can be IPv6. With no addresses at all the result is null and no `unit-up` is sent.
    return (addrs.firstOrNull { it is Inet4Address } ?: addrs.firstOrNull())?.hostAddress
  }

  /**
   * No-ops: events are emitted whether or not JavaScript has subscribed.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  @ReactMethod
  fun start() {
    // A second `start` while discovery is active does nothing.
    if (discovery != null) return
    val listener = object : NsdManager.DiscoveryListener {
      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        // Clearing the field lets a later `start` try again.
        discovery = null
        available(false, "lamp discovery failed to start (NsdManager error $errorCode)")
      }
      override fun onDiscoveryStarted(serviceType: String) { available(true) }
      override fun onServiceFound(info: NsdServiceInfo) { resolve(info) }
      // On API 34+, loss is reported by the per-service callback instead, so skipping it here
      // avoids a duplicate `unit-down`.
      override fun onServiceLost(info: NsdServiceInfo) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) down(info.serviceName) }
      override fun onDiscoveryStopped(serviceType: String) {}
      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }
    discovery = listener
    nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, listener)
  }

  @ReactMethod
  fun stop() {
    // A listener that is not registered makes this throw IllegalArgumentException, which is
    // ignored.
    discovery?.let { try { nsd.stopServiceDiscovery(it) } catch (_: IllegalArgumentException) {} }
    discovery = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      callbacks.values.forEach { try { nsd.unregisterServiceInfoCallback(it) } catch (_: IllegalArgumentException) {} }
    }
    callbacks.clear()
    synchronized(resolveQueue) { resolveQueue.clear() }
  }

  private fun resolve(info: NsdServiceInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Push-based: the callback delivers (and re-delivers) the resolved info.
      if (callbacks.containsKey(info.serviceName)) return
      val cb = object : NsdManager.ServiceInfoCallback {
        override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) { callbacks.remove(info.serviceName) }
        // This can fire many times for the same lamp, and each update that has an address sends
        // another `unit-up`.
        override fun onServiceUpdated(si: NsdServiceInfo) { ipv4Of(si)?.let { up(si, it) } }
        override fun onServiceLost() { down(info.serviceName) }
        override fun onServiceInfoCallbackUnregistered() {}
      }
      callbacks[info.serviceName] = cb
      nsd.registerServiceInfoCallback(info, executor, cb)
    } else {
      // Before API 34, resolve one service at a time; serialize through a queue.
      synchronized(resolveQueue) { resolveQueue.add(info) }
      nextResolve()
    }
  }

  @Suppress("DEPRECATION")
  private fun nextResolve() {
    val next: NsdServiceInfo
    synchronized(resolveQueue) {
      // Only one resolve runs at a time. Later ones stay queued until its listener pumps the
      // queue.
      if (resolving) return
      next = resolveQueue.poll() ?: return
      resolving = true
    }
    nsd.resolveService(next, object : NsdManager.ResolveListener {
      override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
        // A failed resolve is dropped, not retried, and the queue moves on.
        synchronized(resolveQueue) { resolving = false }
        nextResolve()
      }
      override fun onServiceResolved(si: NsdServiceInfo) {
        // `unit-up` goes out before the flag is released, so it precedes the next resolve.
        ipv4Of(si)?.let { up(si, it) }
        synchronized(resolveQueue) { resolving = false }
        nextResolve()
      }
    })
  }
}
