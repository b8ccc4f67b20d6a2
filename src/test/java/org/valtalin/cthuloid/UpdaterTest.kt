/*
 * Tests UpdaterModule against a local HttpServer that serves a fixed 200,000-byte body. The tests
 * check the reported constants, downloading with progress, resuming through Range and If-Range,
 * the error codes for bad downloads and bad paths, the install-permission calls, and install
 * through a content URI. Each test gets its own server on a free port. The var mode bends the
 * server's partial responses, and stopServer shuts it down afterwards.
 */
package org.valtalin.cthuloid

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide(app)
  private val updater = js.modules.getValue(UpdaterModule.NAME) as UpdaterModule
  /**
   * Created up front; its path must match the updatesDir constant.
   */
  private val dir = File(app.cacheDir, UpdaterModule.DIR).apply { mkdirs() }
  private val apk = File(dir, "app.apk")
  /**
   * A byte pattern rather than zeros, so bytes written at a wrong offset fail assertArrayEquals.
   */
  private val body = ByteArray(200_000) { (it % 251).toByte() }
  private val n = body.size
  private val stamp = 1_780_617_600_000L
  private val date = "Fri, 05 Jun 2026 00:00:00 GMT" // stamp, as Last-Modified

  /** Serves `body` at /app.apk, honouring Range and If-Range unless `mode` says otherwise. */
  private var mode = ""
  /**
   * Port 0 picks a free port; a backlog of 0 leaves the system default.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // Only the digits of Range are kept, e.g. "bytes=70000-" gives 70000. That offset is honoured
    // only when If-Range is absent or equals date; otherwise the body is sent whole with 200.
    createContext("/") { x ->
      val from = x.requestHeaders.getFirst("Range")?.filter { it.isDigit() }?.toInt()
          ?.takeIf { x.requestHeaders.getFirst("If-Range") in listOf(null, date) }
      x.responseHeaders.add("Last-Modified", date)
      // Any other path gets 404 with no body.
      if (x.requestURI.path != "/app.apk") x.sendResponseHeaders(404, -1)
      else if (from == null) x.sendResponseHeaders(200, n.toLong()).also { x.responseBody.write(body) }
      else if (from >= n) x.sendResponseHeaders(416, -1)
      else {
        // In "offset" mode the reply starts one byte late, e.g. a request from 1000 gets "bytes
        // 1001-199999/200000".
        val at = if (mode == "offset") from + 1 else from
        // In "short" mode the total is claimed as n + 10 = 200010 while only n bytes exist.
        x.responseHeaders.add("Content-Range", "bytes $at-${n - 1}/${if (mode == "short") n + 10 else n}")
        // The length is what remains, e.g. 200000 - 70000 = 130000 bytes from offset 70000.
        x.sendResponseHeaders(206, (n - at).toLong()); x.responseBody.write(body, at, n - at)
      }
      x.close()
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}/app.apk"

  @After fun stopServer() = server.stop(0)

  /**
   * Each Answer blocks until the module resolves or rejects the promise.
   */
  private fun download(url: String = this.url, path: String = apk.path) = Answer { updater.download(url, path, it) }
  private fun install(file: File) = Answer { updater.install(file.path, it) }

  @Test
  fun reportsVersionAndUpdatesFolder() = assertEquals(mapOf("versionName" to "1.0", "updatesDir" to dir.path), updater.constants)

  @Test
  fun downloadsWithProgress() {
    // The resolved value is the file's byte count as a double.
    assertEquals(n.toDouble(), download().value)
    assertArrayEquals(body, apk.readBytes())
    // The final progress event has done equal to total.
    val (event, progress) = js.drain().last()
    assertEquals("cthuloid-update-progress", event)
    assertEquals(mapOf("done" to n.toDouble(), "total" to n.toDouble()), (progress as ReadableMap).toHashMap())
  }

  @Test
  fun resumesAPartialFileAndStartsOverOn200() {
    apk.writeBytes(ByteArray(70_000)) // another version's partial file: If-Range has it sent whole
    // Round 0 keeps a 70,000-byte zero file whose time differs from date, so the server answers
    // 200. Round 70,000 has a true prefix stamped with date, so it answers 206. Round n asks from
    // 200000 and gets 416. Each round still ends with the whole body.
    for (part in listOf(0, 70_000, n)) { // 200 (If-Range differs), then 206, then 416
      if (part > 0) apk.run { writeBytes(ByteArray(part) { body[it] }); setLastModified(stamp) }
      assertEquals(n.toDouble(), download().value)
      assertArrayEquals(body, apk.readBytes())
      // Holds after every round, including the 200 one, so the downloaded file takes the server's
      // Last-Modified time.
      assertEquals(stamp, apk.lastModified())
    }
  }

  @Test
  fun rejectsBadDownloads() {
    // A true 1000-byte prefix stamped with date, so both bad modes go down the 206 path.
    apk.run { writeBytes(body.copyOf(1000)); setLastModified(stamp) }
    mode = "offset"
    assertEquals("reject E_DOWNLOAD server resumed at the wrong offset", "${download()}")
    mode = "short"
    // The file reaches 200000 bytes, but the claimed total is 200010.
    assertEquals("reject E_DOWNLOAD download ended early (200000 of 200010 bytes)", "${download()}")
    assertEquals("reject E_DOWNLOAD HTTP 404", "${download(url = url.replace("app", "none"))}")
    // A path directly in cacheDir, outside the updates folder, is rejected with E_PATH.
    assertEquals("E_PATH", download(path = app.cacheDir.path + "/app.apk").code)
  }

  @Test
  fun asksForAndOpensInstallPermission() {
    // False until the shadowed package manager is told that installs may be requested.
    assertEquals("resolve false", Answer { updater.canInstall(it) }.toString())
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("resolve true", Answer { updater.canInstall(it) }.toString())
    Answer { updater.openInstallSettings(it) }
    val intent = shadowOf(app).nextStartedActivity
    // The settings screen is opened for this app's own package.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:org.valtalin.cthuloid", intent.action to intent.dataString)
  }

  @Test
  fun installsThroughTheFileProvider() {
    apk.writeBytes(body)
    assertEquals("resolve null", "${install(apk)}")
    val intent = shadowOf(app).nextStartedActivity
    // The content URI uses authority org.valtalin.cthuloid.updates and the path updates/app.apk.
    // The intent has the APK MIME type and grants read access on the URI.
    assertEquals(listOf("content://org.valtalin.cthuloid.updates/updates/app.apk", "application/vnd.android.package-archive", true),
                 listOf(intent.dataString, intent.type, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0))
    // A file missing from the updates folder is rejected with E_PATH.
    assertEquals("E_PATH", install(File(dir, "none.apk")).code)
    // An existing file outside the updates folder is also rejected with E_PATH.
    assertEquals("E_PATH", install(File(app.cacheDir, "app.apk").apply { writeBytes(body) }).code)
  }
}
