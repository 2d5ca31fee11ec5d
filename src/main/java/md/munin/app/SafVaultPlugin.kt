package md.munin.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.documentfile.provider.DocumentFile
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

// The page's ready signal, and its vault: a folder picked through the Storage Access Framework.
// Paths are relative to the vault and "/"-separated.
@CapacitorPlugin(name = "SafVault")
class SafVaultPlugin : Plugin() {
  companion object {
    @Volatile private var ready = false

    // MainActivity holds its splash screen until this is true.
    @JvmStatic fun isAppReady() = ready
  }

  // Keeps the vault's URI over restarts.
  private val prefs get() = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

  // A new bridge loads a new page, which has not signaled yet.
  override fun load() { ready = false }

  @PluginMethod
  fun appReady(call: PluginCall) { ready = true; call.resolve() }

  @PluginMethod
  fun pick(call: PluginCall) = startActivityForResult(call, Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), "picked")

  @ActivityCallback
  private fun picked(call: PluginCall, result: ActivityResult) {
    val uri = result.data?.data ?: return call.reject("no folder picked")
    context.contentResolver.takePersistableUriPermission(uri,
      Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    prefs.edit().putString("uri", uri.toString()).apply()
    call.resolve(JSObject().put("uri", uri.toString()))
  }

  @PluginMethod
  fun list(call: PluginCall) = at(call) { dir ->
    val entries = JSArray()
    for (f in dir.listFiles()) entries.put(JSObject().put("name", f.name).put("directory", f.isDirectory)
      .put("size", f.length()).put("modified", f.lastModified()))
    call.resolve(JSObject().put("entries", entries))
  }

  @PluginMethod
  fun read(call: PluginCall) = at(call) { file ->
    val data = context.contentResolver.openInputStream(file.uri)!!.reader().use { it.readText() }
    call.resolve(JSObject().put("data", data))
  }

  @PluginMethod
  fun write(call: PluginCall) = at(call, create = true) { file ->
    context.contentResolver.openOutputStream(file.uri, "wt")!!
      .use { it.write(call.getString("data", "")!!.toByteArray()) }
    call.resolve()
  }

  @PluginMethod
  fun delete(call: PluginCall) = at(call) { if (it.delete()) call.resolve() else call.reject("cannot delete") }

  // Runs block on the document at the call's path (the top when empty), creating what is missing
  // when asked; rejects when no vault is picked or the path is not there.
  private fun at(call: PluginCall, create: Boolean = false, block: (DocumentFile) -> Unit) {
    val path = call.getString("path", "")!!
    var doc = prefs.getString("uri", null)?.let { DocumentFile.fromTreeUri(context, Uri.parse(it)) }
      ?: return call.reject("no vault picked")
    try {
      val names = path.split('/').filter { it.isNotEmpty() }
      for ((i, name) in names.withIndex()) {
        doc = doc.findFile(name) ?: when {
          !create -> return call.reject("not found: $path")
          i < names.lastIndex -> doc.createDirectory(name)
          else -> doc.createFile("application/octet-stream", name)
        } ?: return call.reject("cannot create $path")
      }
      block(doc)
    } catch (e: Exception) {
      call.reject("$path: ${e.message}")
    }
  }
}
