package md.munin.app

import android.content.Intent
import androidx.core.content.FileProvider
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.Executors

// Hands the package installer a release that is newer than this app, signed under a pinned key,
// and whose download has the signed SHA-256.
@CapacitorPlugin(name = "Updater")
class UpdaterPlugin : Plugin() {
  // The pinned key set; only a test sets a pair of its own here.
  var keys = ReleaseSignature.KEYS
  private val pool = Executors.newSingleThreadExecutor()

  @PluginMethod
  fun install(call: PluginCall) {
    val (url, version, filename, sha256, signature) =
      listOf("url", "version", "filename", "sha256", "signature").map { call.getString(it) ?: "" }
    if (!ReleaseSignature.isNewer(version, BuildConfig.VERSION_NAME)) {
      call.reject("$version is not newer than ${BuildConfig.VERSION_NAME}"); return
    }
    if (!ReleaseSignature.verify(version, filename, sha256, signature, keys)) { call.reject("bad signature"); return }
    pool.execute {
      // The cache folder that @xml/file_paths shares.
      val file = File(context.cacheDir, "updates/$filename")
      try {
        file.parentFile!!.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(URL(url).openStream(), digest).use { input -> file.outputStream().use { input.copyTo(it) } }
        check(digest.digest().joinToString("") { "%02x".format(it) } == sha256.lowercase()) { "SHA-256 mismatch" }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        call.resolve()
      } catch (e: Exception) {
        file.delete(); call.reject("download failed: ${e.message}")
      }
    }
  }
}
