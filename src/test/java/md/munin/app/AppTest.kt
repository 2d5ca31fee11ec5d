/*
 * Robolectric tests that run MainActivity through Page, sending calls as the page does and reading
 * answers and events back. AppTest covers plugin registration, the splash hold, Secrets and
 * SafVault. HttpStreamTest streams from a local HttpServer made by serve, and UpdaterTest checks
 * ReleaseSignature and install with key pairs of its own. Each test builds its own Page, whose new
 * bridge runs load() and so resets SafVault's ready flag.
 */
package md.munin.app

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

/**
 * Port 0 lets the system pick a free port, which callers read back from address.port; the cached
 * pool lets a slow response go on while other requests are served.
 */
fun serve(handler: HttpHandler) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
  executor = Executors.newCachedThreadPool()
  createContext("/", handler)
  start()
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * dispatchOnPreDraw gives true when a listener cancels the draw, so this reads true while the
   * splash is held.
   */
  private val Page.splashKept
    get() = controller.get().window.decorView.viewTreeObserver.dispatchOnPreDraw()

  @Test
  fun startsWithFourPluginsAndKeepsSplashUntilReady() = with(Page().start()) {
    for (id in listOf("HttpStream", "SafVault", "Updater", "Secrets")) assertNotNull(id, controller.get().bridge.getPlugin(id))
    assertTrue(splashKept)
    assertEquals("ok", result("SafVault", "appReady", "{}"))
    assertFalse(splashKept)
  }

  @Test
  fun releasesSplashAfterFiveSeconds() = with(Page().start()) {
    Thread.sleep(5000)
    assertFalse(splashKept)
  }

  @Test
  fun secretsOutliveTheActivityUntilRemoved() {
    fun Page.secret(method: String, options: String) = result("Secrets", method, options)
    // Both values are set from one activity and read from a second, so they must come from the
    // "secrets" preferences, not from the plugin instance.
    Page().start().run { secret("set", "{key: 'a', value: 'x'}"); secret("set", "{key: 'b', value: 'y'}") }
    with(Page().start()) {
      assertEquals("{'value':'x'}", secret("get", "{key: 'a'}"))
      secret("remove", "{key: 'a'}")
      assertEquals("{'value':null}", secret("get", "{key: 'a'}"))
      assertEquals("{'value':'y'}", secret("get", "{key: 'b'}"))
      assertEquals("key required", secret("get", "{}"))
    }
  }

  @Test
  fun vaultIsPickedThenWrittenListedReadAndDeleted() = with(Page().start()) {
    fun saf(method: String, options: String = "{}") = result("SafVault", method, options)
    // With vault null, host cancels the picker, so result.data is null; read then finds no stored
    // URI.
    assertEquals("no folder picked", saf("pick"))
    assertEquals("no vault picked", saf("read", "{path: 'a'}"))
    vault = folder.root.path
    saf("pick")
    saf("write", "{path: 'notes/a.md', data: 'hello'}")
    saf("write", "{path: 'b.md', data: 'top'}")
    // notes holds one entry, so its order is fixed, and size 5 is the length of hello; the top
    // folder's order comes from the folder listing, hence contains.
    assertTrue(saf("list", "{path: 'notes'}").startsWith("{'entries':[{'name':'a.md','directory':false,'size':5,"))
    assertTrue(saf("list").contains("{'name':'notes','directory':true"))
    assertEquals("{'data':'hello'}", saf("read", "{path: 'notes/a.md'}"))
    saf("delete", "{path: 'notes/a.md'}")
    assertEquals("not found: notes/a.md", saf("read", "{path: 'notes/a.md'}"))
  }
}

@RunWith(RobolectricTestRunner::class)
class HttpStreamTest {
  // Three parts of the path, /missing with 404; /slow sends 100, 0.1 s apart; /big declares 11 MB.
  private val server = serve {
    val path = it.requestURI.path
    it.responseHeaders.add("X-Part", "yes")
    // A length of 0 makes HttpServer send the body chunked; /big declares 11 shl 20 = 11534336
    // bytes but writes none.
    it.sendResponseHeaders(if (path == "/missing") 404 else 200, if (path == "/big") 11L shl 20 else 0)
    // Writes fail once the client hangs up, as on abort or refusal; runCatching keeps that failure
    // inside the handler.
    runCatching {
      it.responseBody.use { out ->
        for (i in 0 until when (path) { "/big" -> 0; "/slow" -> 100; else -> 3 }) {
          out.write("$path$i".toByteArray()); out.flush()
          Thread.sleep(if (path == "/slow") 100 else 50)
        }
      }
    }
  }
  private val page = Page().start().apply { send("{pluginId: 'HttpStream', methodName: 'addListener', options: {eventName: 'event'}}") }

  @After
  fun tearDown() = server.stop(0)

  private fun start(reqId: String, path: String, init: String = "{}") = page.result("HttpStream", "start",
    "{reqId: '$reqId', url: 'http://127.0.0.1:${server.address.port}$path', init: $init}")

  /** reqId's events up to a kind in until, as "status x-part body end|code". */
  private fun events(reqId: String, until: String = "end|error") =
    page.drain(10_000) { Regex("\"kind\":\"($until)\"") in it.toString() }.mapNotNull { it.optJSONObject("data") }
      .filter { it.optString("reqId") == reqId }.joinToString("") {
        // The stop regex matches a message of any reqId, so this suits one request in flight at a
        // time. For /ok this gives "200 yes /ok0/ok1/ok2 end"; a kind other than head or chunk
        // adds its code, or its kind when it has none.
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
    // Waits for the first chunk so the request is in flight before it is aborted.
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
    // Chunks of /slow come 100 ms apart, longer than the 50 ms allowed.
    start("a", "/slow", "{timeoutMs: 50}")
    assertTrue(events("a").endsWith(" timeout"))
    start("b", "/big")
    // No head arrives: the declared length is refused before anything is streamed.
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
    // The signed text is this prefix followed by version, filename and sha256 on separate lines.
    update("munin-release-v1\n$release".toByteArray())
    Base64.getEncoder().encodeToString(sign())
  }

  @Test
  fun signatureAndVersionRules() = with(ReleaseSignature) {
    val signer = pair()
    val keys = listOf(pair().key(), signer.key())
    val signature = signer.sign("1.0.0\napp.apk\nab12")
    // Passes though the hash is upper case while the signed one is lower case.
    assertTrue(verify("1.0.0", "app.apk", "AB12", signature, keys))
    assertFalse(verify("1.0.0", "app.apk", "ab12", signature))
    assertFalse(verify("1.0.1", "app.apk", "ab12", signature, keys))
    assertFalse(verify("1.0.0", "app.apk", "ab12", "not base64!", keys))
    assertFalse(verify("1.0.0", "app.apk", "ab12", Base64.getEncoder().encodeToString(ByteArray(63)), keys))
    // Parts compare as numbers, so 0.10.0 beats 0.9.0; the test expects 1.0 and 1.2.3-beta not to
    // count as newer.
    assertTrue(isNewer("0.10.0", "0.9.0"))
    for (older in listOf("0.9.0", "0.8.10", "1.0")) assertFalse(older, isNewer(older, "0.9.0"))
    assertFalse(isNewer("1.2.3-beta", "1.2.3"))
  }

  @Test
  fun installsOnlyASignedNewerReleaseWithItsHash() = with(Page().start()) {
    val apk = "apk".toByteArray()
    val server = serve { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.write(apk); it.close() }
    val pair = pair()
    (controller.get().bridge.getPlugin("Updater").instance as UpdaterPlugin).keys = listOf(pair.key())
    val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    fun install(version: String, sha256: String, signed: String) = result("Updater", "install",
      "{url: 'http://127.0.0.1:${server.address.port}/', filename: 'app.apk', version: '$version', " +
        "sha256: '$sha256', signature: '${pair.sign("$signed\napp.apk\n" + sha256.lowercase())}'}")
    assertEquals("0.9.0 is not newer than 0.9.0", install("0.9.0", sha, "0.9.0"))
    assertEquals("bad signature", install("1.0.0", sha, "0.9.0"))
    // The signature covers ab12, but the download hashes differently, so the check fails on the
    // pool thread, which deletes the file.
    assertEquals("download failed: SHA-256 mismatch", install("1.0.0", "ab12", "1.0.0"))
    val file = File(controller.get().cacheDir, "updates/app.apk")
    assertFalse(file.exists())
    // Both verify and the hash check ignore case, so the upper-case hash is accepted.
    assertEquals("ok", install("1.0.0", sha.uppercase(), "1.0.0"))
    // The intent is started on the pool thread; draining with no stop condition gives host time to
    // move it into started.
    drain(300) { false }
    val intent = started.single()
    assertEquals("android.intent.action.VIEW content://md.munin.app.fileprovider/updates/app.apk " +
      "application/vnd.android.package-archive 1", "${intent.action} ${intent.dataString} ${intent.type} ${intent.flags}")
    assertArrayEquals(apk, file.readBytes())
    server.stop(0)
  }
}
