package md.munin.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.getcapacitor.MessageHandler
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The start: runs MainActivity, sends each call of -Dcalls=FILE as the page does, prints what comes
 * back, and does the host's part. The tests use its helpers. */
@RunWith(RobolectricTestRunner::class)
class Page {
  lateinit var controller: ActivityController<MainActivity>
  val webView get() = controller.get().bridge.webView
  var vault = System.getProperty("vault")
  val started = mutableListOf<Intent>()
  private var last: String? = null
  private var ids = 0
  private var echo = false

  @Test
  fun run() {
    start().echo = true
    for (line in File(System.getProperty("calls")).readLines()) { send(line); drain(1000) { false } }
  }

  fun start() = apply {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
      packageName = "com.google.android.webview"; versionName = "130.0.0.0"
    })
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** Sends a call ({pluginId, methodName, options}, lenient JSON) as the page does; gives its callbackId. */
  fun send(call: String) = "${++ids}".also {
    (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler)
      .postMessage(JSONObject(call).put("type", "message").put("callbackId", it).toString())
  }

  /** Sends a call; gives its answer's data (with ' for "), "ok" when it has none, or its error message. */
  fun result(pluginId: String, method: String, options: String): String {
    val id = send("{pluginId: '$pluginId', methodName: '$method', options: $options}")
    val answer = drain(10_000) { it.optString("callbackId") == id }.last()
    if (!answer.getBoolean("success")) return answer.getJSONObject("error").getString("message")
    return answer.opt("data")?.toString()?.replace('"', '\'') ?: "ok"
  }

  /** Runs the main looper and the host's part until a message to the page is done, or for quietMs
   * without one; gives the messages. */
  fun drain(quietMs: Long, done: (JSONObject) -> Boolean): List<JSONObject> {
    val got = mutableListOf<JSONObject>()
    val looper = shadowOf(controller.get().mainLooper)
    var since = System.currentTimeMillis()
    while (System.currentTimeMillis() - since < quietMs) {
      if (looper.isIdle) { host(); Thread.sleep(5); continue }
      looper.runOneTask()
      val js = shadowOf(webView).lastEvaluatedJavascript
      if (js === last || !js.startsWith("window.Capacitor.fromNative(")) continue
      last = js
      val message = JSONObject(js.substring(28, js.length - 1))
      if (echo) println(message)
      got += message
      if (done(message)) break
      since = System.currentTimeMillis()
    }
    return got
  }

  /** Answers the folder picker with the vault, and keeps (and prints) every other activity started. */
  private fun host() {
    val activity = shadowOf(controller.get())
    val intent = activity.nextStartedActivityForResult?.intent ?: return
    when {
      intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE -> { if (echo) println("started: $intent"); started += intent }
      vault == null -> activity.receiveResult(intent, Activity.RESULT_CANCELED, null)
      else -> activity.receiveResult(intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.register(File(vault!!))))
    }
  }
}
