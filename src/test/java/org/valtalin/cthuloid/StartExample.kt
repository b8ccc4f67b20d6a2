/*
 * Runs both modules end to end from system properties and prints every event and promise answer.
 * "lamps" lists name=ip:port:proto entries that are found and resolved, and "lost" names the ones
 * then lost. "url" optionally names a file to download and install after the permission calls.
 */
package org.valtalin.cthuloid

import com.facebook.react.bridge.Promise
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start command (see the README): plays the app's JavaScript and prints what the modules answer. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide(app)

  /**
   * A missing or empty property gives an empty list; blank entries are dropped.
   */
  private fun prop(name: String) = System.getProperty(name).orEmpty().split(',').filter { it.isNotBlank() }
  private fun show() = js.drain().forEach { (name, payload) -> println("event $name $payload") }
  /**
   * Takes the next activity the app started, or null if there is none, with its data URI.
   */
  private fun started() = shadowOf(app).nextStartedActivity?.run { "$this $data" }
  private fun call(what: String, method: (Promise) -> Unit) =
      Answer(method).also { show(); println("$what: $it") }

  @Test
  fun run() {
    val finder = js.modules.getValue(LampFinderModule.NAME) as LampFinderModule
    val lamps = Lamps(app)
    finder.start()
    val found = prop("lamps").associate { lamp ->
      val (name, ip, port, proto) = lamp.split('=', ':')
      name to lamps.lamp(name, port.toInt(), proto, ip)
    }
    found.values.forEach { lamps.found(it); lamps.resolved(it) }
    // Names not in "lamps" are ignored.
    prop("lost").forEach { found[it]?.let(lamps::lost) }
    finder.stop()
    show()

    val updater = js.modules.getValue(UpdaterModule.NAME) as UpdaterModule
    println("constants: ${updater.constants}")
    call("canInstall") { updater.canInstall(it) }
    call("openInstallSettings") { updater.openInstallSettings(it) }
    println("started: ${started()}")
    // Without "url", the run ends after the permission calls.
    val url = System.getProperty("url") ?: return
    // The target is the updates folder plus the URL's last segment, e.g. ".../app.apk" for a URL
    // ending in /app.apk.
    val path = File(updater.constants["updatesDir"] as String, url.substringAfterLast('/')).path
    val download = { promise: Promise -> updater.download(url, path, promise) }
    // A rejected download is tried once more; a second failure is only printed.
    if (call("download", download).code != null) call("download", download)
    call("install") { updater.install(path, it) }
    println("started: ${started()}")
  }
}
