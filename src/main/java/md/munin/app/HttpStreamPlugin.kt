package md.munin.app

import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

// Native streaming HTTP transport: the response is read here, natively, and
// its bytes are handed over to the WebView in chunks as they arrive. One running
// request per reqId; the WebView listens on a single "event" channel, and a
// stream lives as long as it produces, not as long as the clock says.
@CapacitorPlugin(name = "HttpStream")
class HttpStreamPlugin : Plugin() {
  private class Running {
    @Volatile var aborted = false
    @Volatile var connection: HttpURLConnection? = null
  }

  private val running = ConcurrentHashMap<String, Running>()
  private val pool = Executors.newCachedThreadPool()

  companion object {
    // Default silence timeout: 2 min, like a watchdog. It is not a deadline.
    private const val DEFAULT_IDLE_MS = 120_000
    // A chunk goes out every 16 KB max, or right away if the source goes quiet.
    private const val BATCH_BYTES = 16 * 1024
    // Cap on the answer size, so a rogue server cannot fill memory.
    private const val MAX_BYTES = 10L * 1024 * 1024
  }

  @PluginMethod
  fun start(call: PluginCall) {
    val reqId = call.getString("reqId")
    if (reqId == null) { call.reject("reqId required"); return }
    val url = call.getString("url")
    if (url == null) { call.reject("url required"); return }
    val init = call.getObject("init") ?: JSObject()

    // Only http(s) URLs are accepted.
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      call.reject("only http(s) URLs: $url"); return
    }

    val run = Running()
    // putIfAbsent makes the check and the insert one step, so two starts with the same reqId
    // cannot both run. The loser is rejected and the running request is left untouched.
    if (running.putIfAbsent(reqId, run) != null) {
      call.reject("request $reqId is already running"); return
    }
    // The call resolves once the request is accepted. Its outcome arrives only as events: head,
    // then chunks, then end, or a single error.
    call.resolve()

    pool.execute { perform(reqId, url, init, run) }
  }

  @PluginMethod
  fun abort(call: PluginCall) {
    val reqId = call.getString("reqId")
    if (reqId == null) { call.reject("reqId required"); return }
    running[reqId]?.also { it.aborted = true; it.connection?.disconnect() }
    call.resolve()
  }

  override fun handleOnDestroy() {
    for (run in running.values) { run.aborted = true; run.connection?.disconnect() }
    pool.shutdownNow()
  }

  private fun perform(reqId: String, url: String, init: JSObject, run: Running) {
    val timeout = if (init.has("timeoutMs")) init.getInt("timeoutMs") else DEFAULT_IDLE_MS
    var conn: HttpURLConnection? = null
    try {
      conn = URL(url).openConnection() as HttpURLConnection
      conn.requestMethod = init.getString("method") ?: "GET"
      conn.connectTimeout = timeout
      conn.readTimeout = timeout  // read TIMEOUT = silence, not total duration
      conn.instanceFollowRedirects = true

      init.getJSObject("headers")?.let { headers ->
        val keys = headers.keys()
        while (keys.hasNext()) {
          val k = keys.next()
          conn.setRequestProperty(k, headers.getString(k))
        }
      }
      run.connection = conn

      // An abort can land before the connection is published, when there is nothing yet to
      // disconnect. Checking the flag after publishing closes that gap.
      if (run.aborted) { error(reqId, "aborted", "aborted"); return }

      init.getString("body")?.let { body ->
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      }

      val status = conn.responseCode
      val contentLength = conn.contentLengthLong
      // An answer declared too large is rejected before a byte is read.
      if (contentLength > MAX_BYTES) {
        error(reqId, "too-large", "the answer is too large"); return
      }

      emit(JSObject().apply {
        put("reqId", reqId); put("kind", "head")
        put("status", status); put("statusText", conn.responseMessage ?: "")
        put("headers", headersOf(conn))
      })

      // Bodies of 4xx/5xx answers come from errorStream, which can be null. Then no chunk is sent
      // and end follows head directly.
      val stream = if (status >= 400) conn.errorStream else conn.inputStream
      stream?.use { pump(reqId, it) }

      emit(JSObject().apply { put("reqId", reqId); put("kind", "end") })
    } catch (e: TooLarge) {
      error(reqId, "too-large", "the answer is too large")
    } catch (e: SocketTimeoutException) {
      // Silence — not a limit. An aborted stream is not a failure.
      error(reqId, if (run.aborted) "aborted" else "timeout",
        if (run.aborted) "aborted" else "nothing arrived for ${if (timeout < 1000) "$timeout ms" else "${timeout / 1000} s"}")
    } catch (e: IOException) {
      // disconnect() from abort or destroy makes a blocked read throw. The flag turns that into
      // "aborted" instead of a network error.
      if (run.aborted) error(reqId, "aborted", "aborted")
      else error(reqId, "network", e.message ?: e.javaClass.simpleName)
    } catch (e: Exception) {
      error(reqId, "network", e.message ?: e.javaClass.simpleName)
    } finally {
      // Removing the entry in finally frees the reqId for reuse on every path. A later abort for
      // it then finds nothing and just resolves.
      running.remove(reqId)
      conn?.disconnect()
    }
  }

  // Read the body and emit it in batches, up until 16 KB or brief silence
  // (available() == 0 after a read): that way a slow stream goes out chunk by
  // chunk as it arrives, while a fast one sends fewer but bigger chunks.
  private fun pump(reqId: String, input: InputStream) {
    val buf = ByteArray(BATCH_BYTES)
    var total = 0L
    val batch = ByteArrayOutputStream()
    while (true) {
      val n = input.read(buf)
      if (n < 0) break
      total += n
      // The cap counts bytes read, not bytes emitted, so a body over 10 MB fails even if earlier
      // chunks already went out.
      if (total > MAX_BYTES) throw TooLarge()
      batch.write(buf, 0, n)
      // Example: reads of 6 KB, 6 KB and 6 KB with more pending give one 18 KB chunk. A lone 2 KB
      // read followed by silence goes out at once.
      if (batch.size() >= BATCH_BYTES || input.available() == 0) {
        chunk(reqId, batch.toByteArray()); batch.reset()
      }
    }
    if (batch.size() > 0) chunk(reqId, batch.toByteArray())
  }

  private fun chunk(reqId: String, bytes: ByteArray) {
    emit(JSObject().apply {
      put("reqId", reqId); put("kind", "chunk")
      put("bodyBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
    })
  }

  private fun error(reqId: String, code: String, message: String) {
    emit(JSObject().apply {
      put("reqId", reqId); put("kind", "error")
      put("code", code); put("message", message)
    })
  }

  private fun emit(event: JSObject) = notifyListeners("event", event)

  private fun headersOf(conn: HttpURLConnection): JSObject {
    val out = JSObject()
    for ((key, values) in conn.headerFields) {
      // The status line comes with a null key; the fetch() client does not want it.
      if (key != null) out.put(key.lowercase(), values.joinToString(", "))
    }
    return out
  }

  /**
   * This is an IOException subclass, so its catch must stay ahead of the IOException catch, or it
   * would be reported as "network".
   */
  private class TooLarge : IOException()
}
