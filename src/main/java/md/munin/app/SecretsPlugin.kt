/*
 * Stores, reads and removes the page's string values by key in the private "secrets" preferences.
 * Each method gets its key through key(), which rejects the call and gives null when the key is
 * missing, so the method then returns at its elvis without writing or resolving.
 */
package md.munin.app

import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

// The page's secrets, in private preferences that @xml/data_extraction_rules keeps out of backups.
@CapacitorPlugin(name = "Secrets")
class SecretsPlugin : Plugin() {
  private val prefs get() = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

  private fun key(call: PluginCall) = call.getString("key") ?: null.also { call.reject("key required") }

  @PluginMethod
  fun set(call: PluginCall) {
    prefs.edit().putString(key(call) ?: return, call.getString("value")).apply()
    call.resolve()
  }

  @PluginMethod
  fun get(call: PluginCall) {
    // A key never set reads as JSONObject.NULL, so the page gets value null.
    call.resolve(JSObject().put("value", prefs.getString(key(call) ?: return, null) ?: JSONObject.NULL))
  }

  @PluginMethod
  fun remove(call: PluginCall) {
    prefs.edit().remove(key(call) ?: return).apply()
    call.resolve()
  }
}
