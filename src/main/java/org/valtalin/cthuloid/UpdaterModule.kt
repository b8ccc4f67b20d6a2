package org.valtalin.cthuloid

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Self-update. Downloads an APK from a given URL into the app's cache on a
 * background thread (streaming progress over the `cthuloid-update-progress`
 * event) and hands it to the system package installer via FileProvider.
 */
class UpdaterModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "CthuloidUpdater"
    const val DIR = "updates"
  }

  override fun getName() = NAME

  override fun getConstants(): Map<String, Any> {
    val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    return mapOf("versionName" to version,
                 "updatesDir" to File(ctx.cacheDir, DIR).absolutePath)
  }

  /** Streams url to path, emitting progress, then resolves with bytes written. */
  @ReactMethod
  fun download(url: String, path: String, promise: Promise) {
    val dir = File(ctx.cacheDir, DIR).canonicalFile
    val dest = File(path).canonicalFile
    if (dest.parentFile != dir) { promise.reject("E_PATH", "not in the updates dir: $path"); return }
    Thread {
      try {
        dir.mkdirs()
        // Resume: an interrupted download leaves a partial file we can continue
        // with an HTTP Range request rather than starting over. If-Range sends the
        // file's time (the server's Last-Modified), so a changed file comes whole.
        var resumeFrom = if (dest.isFile) dest.length() else 0L
        val conn = URL(url).openConnection() as HttpURLConnection
        var total = -1L
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        if (resumeFrom > 0) conn.setRequestProperty("Range", "bytes=$resumeFrom-")
        if (resumeFrom > 0) conn.setRequestProperty("If-Range", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(dest.lastModified())))
        try {
          val code = conn.responseCode
          if (code == 416 && resumeFrom > 0 && conn.getHeaderField("Content-Range")?.endsWith("/$resumeFrom") != false) { promise.resolve(resumeFrom.toDouble()); return@Thread } // file complete
          val append = when {
            code == 206 && resumeFrom > 0 -> {
              // Server honoured the range; new bytes slot in after what we have,
              // and Content-Range names the full length.
              val from = Regex("bytes (\\d+)-\\d+/(\\d+)").find(conn.getHeaderField("Content-Range") ?: "")
              if (from == null || from.groupValues[1].toLong() != resumeFrom) throw IOException("server resumed at the wrong offset")
              total = from.groupValues[2].toLong(); true
            }
            code == 200 -> { resumeFrom = 0; total = conn.contentLengthLong; false }
            else -> throw IOException("HTTP $code")
          }
          conn.inputStream.use { input ->
            FileOutputStream(dest, append).use { out ->
              val buf = ByteArray(65536)
              var done = resumeFrom   // progress continues on the resumed total
              var lastEmit = 0L
              while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                dest.setLastModified(conn.lastModified)
                done += n
                val now = System.currentTimeMillis()
                if (now - lastEmit > 250) { progress(done, total); lastEmit = now }
              }
              progress(done, total)
              // A stream that ends early (dropped connection without an error)
              // must not be installed — the caller can resume instead.
              if (total > 0 && done != total)
                throw IOException("download ended early ($done of $total bytes)")
              promise.resolve(done.toDouble())
            }
          }
        } finally {
          conn.disconnect()
        }
      } catch (e: Exception) {
        promise.reject("E_DOWNLOAD", e.message ?: e.toString(), e)
      }
    }.start()
  }

  private fun progress(done: Long, total: Long) {
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("cthuloid-update-progress",
              Arguments.createMap().apply {
                putDouble("done", done.toDouble())
                putDouble("total", total.toDouble())
              })
  }

  /** Whether the user has allowed this app to install unknown apps. */
  @ReactMethod
  fun canInstall(promise: Promise) {
    promise.resolve(ctx.packageManager.canRequestPackageInstalls())
  }

  /** Open this app's "install unknown apps" page. */
  @ReactMethod
  fun openInstallSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                          Uri.parse("package:${ctx.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      promise.resolve(null)
    } catch (e: Exception) { promise.reject("E_SETTINGS", e.message, e) }
  }

  /** Hands a downloaded APK to the package installer. */
  @ReactMethod
  fun install(path: String, promise: Promise) {
    try {
      val dir = File(ctx.cacheDir, DIR).canonicalFile
      val apk = File(path).canonicalFile
      if (apk.parentFile != dir || !apk.isFile) {
        promise.reject("E_PATH", "not a downloaded update: $path"); return
      }
      val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
      val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      ctx.startActivity(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_INSTALL", e.message, e)
    }
  }

  // NativeEventEmitter on the JS side requires these.
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}
