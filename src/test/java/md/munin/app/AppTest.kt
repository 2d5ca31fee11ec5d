package md.munin.app

import android.view.View
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun serve(handler: HttpHandler): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
  executor = Executors.newCachedThreadPool()
  createContext("/", handler)
  start()
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @get:Rule val folder = TemporaryFolder()

  private val Page.splashKept
    get() = controller.get().findViewById<View>(android.R.id.content)!!.viewTreeObserver.dispatchOnPreDraw()

  @Test
  fun startsWithFourPluginsAndKeepsSplashUntilReady() {
    val page = Page().start()
    for (id in listOf("HttpStream", "SafVault", "Updater", "Secrets")) assertNotNull(id, page.controller.get().bridge.getPlugin(id))
    assertTrue(page.splashKept)
    assertEquals("ok", page.result("SafVault", "appReady", "{}"))
    assertFalse(page.splashKept)
  }

  @Test
  fun releasesSplashAfterFiveSeconds() {
    val page = Page().start()
    Thread.sleep(5000)
    assertFalse(page.splashKept)
  }

  @Test
  fun secretsOutliveTheActivityUntilRemoved() {
    var page = Page().start()
    page.result("Secrets", "set", "{key: 'a', value: 'x'}")
    page.result("Secrets", "set", "{key: 'b', value: 'y'}")
    page = Page().start()
    assertEquals("{'value':'x'}", page.result("Secrets", "get", "{key: 'a'}"))
    page.result("Secrets", "remove", "{key: 'a'}")
    assertEquals("{'value':null}", page.result("Secrets", "get", "{key: 'a'}"))
    assertEquals("{'value':'y'}", page.result("Secrets", "get", "{key: 'b'}"))
    assertEquals("key required", page.result("Secrets", "get", "{}"))
  }

  @Test
  fun vaultIsPickedThenWrittenListedReadAndDeleted() {
    val page = Page().start()
    assertEquals("no folder picked", page.result("SafVault", "pick", "{}"))
    assertEquals("no vault picked", page.result("SafVault", "read", "{path: 'a'}"))
    page.vault = folder.root.path
    page.result("SafVault", "pick", "{}")
    page.result("SafVault", "write", "{path: 'notes/a.md', data: 'hello'}")
    page.result("SafVault", "write", "{path: 'b.md', data: 'top'}")
    assertTrue(page.result("SafVault", "list", "{path: 'notes'}").startsWith("{'entries':[{'name':'a.md','directory':false,'size':5,"))
    assertTrue(page.result("SafVault", "list", "{}").contains("{'name':'notes','directory':true"))
    assertEquals("{'data':'hello'}", page.result("SafVault", "read", "{path: 'notes/a.md'}"))
    page.result("SafVault", "delete", "{path: 'notes/a.md'}")
    assertEquals("not found: notes/a.md", page.result("SafVault", "read", "{path: 'notes/a.md'}"))
  }
}

@RunWith(RobolectricTestRunner::class)
class HttpStreamTest {
  // Parts of the path: 3, /missing with 404, /silent after 3 s; /slow 100, 0.1 s apart; /big declares 11 MB.
  private val server = serve { exchange ->
    val path = exchange.requestURI.path
    exchange.responseHeaders.add("X-Part", "yes")
    exchange.sendResponseHeaders(if (path == "/missing") 404 else 200, if (path == "/big") 11L shl 20 else 0)
    runCatching {
      exchange.responseBody.use { out ->
        if (path == "/silent") Thread.sleep(3000)
        for (i in 0 until when (path) { "/big" -> 0; "/slow" -> 100; else -> 3 }) {
          out.write("$path$i".toByteArray()); out.flush()
          Thread.sleep(if (path == "/slow") 100 else 50)
        }
      }
    }
  }
  private val page = Page().start().apply { send("HttpStream", "addListener", "{eventName: 'event'}") }

  @After
  fun tearDown() = server.stop(0)

  private fun start(reqId: String, path: String, init: String = "{}") = page.result("HttpStream", "start",
    "{reqId: '$reqId', url: 'http://127.0.0.1:${server.address.port}$path', init: $init}")

  /** reqId's events until one of the kinds until, told as "status x-part body end" or " code". */
  private fun events(reqId: String, until: String = "end|error") =
    page.drain(10_000) { Regex("\"kind\":\"($until)\"") in it.toString() }.mapNotNull { it.optJSONObject("data") }
      .filter { it.optString("reqId") == reqId }.joinToString("") {
        when (val kind = it.getString("kind")) {
          "head" -> "${it["status"]} ${it.getJSONObject("headers")["x-part"]} "
          "chunk" -> String(Base64.getDecoder().decode(it.getString("bodyBase64")))
          else -> " " + it.optString("code", kind)
        }
      }

  @Test
  fun streamsHeadChunksAndEnd() {
    assertEquals("ok", start("a", "/ok"))
    assertEquals("200 yes /ok0/ok1/ok2 end", events("a"))
    start("b", "/missing", "{method: 'POST', body: 'x', headers: {A: 'b'}}")
    assertEquals("404 yes /missing0/missing1/missing2 end", events("b"))
  }

  @Test
  fun abortAndDestroyEndInAborted() {
    start("a", "/slow")
    events("a", "chunk")
    page.result("HttpStream", "abort", "{reqId: 'a'}")
    assertTrue(events("a").endsWith(" aborted"))
    start("b", "/slow")
    events("b", "chunk")
    page.controller.pause().stop().destroy()
    assertTrue(events("b").endsWith(" aborted"))
  }

  @Test
  fun silenceTimesOutAndABigAnswerIsRefused() {
    start("a", "/silent", "{timeoutMs: 300}")
    assertEquals("200 yes  timeout", events("a"))
    start("b", "/big")
    assertEquals(" too-large", events("b"))
  }

  @Test
  fun refusesBadStarts() {
    assertEquals("url required", page.result("HttpStream", "start", "{reqId: 'a'}"))
    assertEquals("only http(s) URLs: ftp://h/x", page.result("HttpStream", "start", "{reqId: 'a', url: 'ftp://h/x'}"))
    start("a", "/slow")
    assertEquals("request a is already running", start("a", "/slow"))
  }
}

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private fun pair() = KeyPairGenerator.getInstance("EC").generateKeyPair()

  private fun KeyPair.key() = Base64.getEncoder().encodeToString(public.encoded)

  /** Signs "version\nfilename\nsha256" as a release. */
  private fun KeyPair.sign(release: String) = Signature.getInstance("SHA256withECDSAinP1363Format").run {
    initSign(private)
    update("munin-release-v1\n$release".toByteArray())
    Base64.getEncoder().encodeToString(sign())
  }

  @Test
  fun signatureAndVersionRules() = with(ReleaseSignature) {
    val (a, b) = pair() to pair()
    val keys = listOf(a.key(), b.key())
    val signature = b.sign("1.0.0\napp.apk\nab12")
    assertTrue(verify("1.0.0", "app.apk", "AB12", signature, keys))
    assertFalse(verify("1.0.0", "app.apk", "ab12", signature))
    assertFalse(verify("1.0.1", "app.apk", "ab12", signature, keys))
    assertFalse(verify("1.0.0", "app.apk", "ab12", "not base64!", keys))
    assertFalse(verify("1.0.0", "app.apk", "ab12", Base64.getEncoder().encodeToString(ByteArray(63)), keys))
    assertTrue(isNewer("0.10.0", "0.9.0"))
    for (older in listOf("0.9.0", "0.8.10", "1.0")) assertFalse(older, isNewer(older, "0.9.0"))
    assertFalse(isNewer("1.2.3-beta", "1.2.3"))
  }

  @Test
  fun installsOnlyASignedNewerReleaseWithItsHash() {
    val apk = "apk".toByteArray()
    val server = serve { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.write(apk); it.close() }
    val page = Page().start()
    val pair = pair()
    (page.controller.get().bridge.getPlugin("Updater").instance as UpdaterPlugin).keys = listOf(pair.key())
    val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    fun install(version: String, sha256: String, signed: String) = page.result("Updater", "install",
      "{url: 'http://127.0.0.1:${server.address.port}/', filename: 'app.apk', version: '$version', " +
        "sha256: '$sha256', signature: '${pair.sign("$signed\napp.apk\n" + sha256.lowercase())}'}")
    assertEquals("0.9.0 is not newer than 0.9.0", install("0.9.0", sha, "0.9.0"))
    assertEquals("bad signature", install("1.0.0", sha, "0.9.0"))
    assertEquals("SHA-256 mismatch", install("1.0.0", "ab12", "1.0.0"))
    val file = File(page.controller.get().cacheDir, "updates/app.apk")
    assertFalse(file.exists())
    assertEquals("ok", install("1.0.0", sha.uppercase(), "1.0.0"))
    page.drain(300) { false }
    val intent = page.started.single()
    assertEquals("android.intent.action.VIEW content://md.munin.app.fileprovider/updates/app.apk " +
      "application/vnd.android.package-archive 1", "${intent.action} ${intent.dataString} ${intent.type} ${intent.flags}")
    assertArrayEquals(apk, file.readBytes())
    server.stop(0)
  }
}
