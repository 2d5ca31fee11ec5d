package md.munin.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The start's example: starts MainActivity, sends each call of the file -Dcalls=FILE as the page
 * does, prints what native code sends back, and does the host's part. The tests use its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Page {
  ActivityController<MainActivity> controller;
  WebView webView;
  String vault = System.getProperty("vault");
  final List<Intent> started = new ArrayList<>();
  private String last;
  private int ids;
  private boolean echo;

  @Test
  public void run() throws Exception {
    start().echo = true;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      JSONObject call = new JSONObject(line);
      send(call.getString("pluginId"), call.getString("methodName"), call.getJSONObject("options").toString());
      drain(m -> false, 1000);
    }
  }

  Page start() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = controller.get().getBridge().getWebView();
    return this;
  }

  /** Sends a call as the page's JavaScript does (options may be lenient JSON); gives its callbackId. */
  String send(String pluginId, String method, String options) throws Exception {
    String id = String.valueOf(++ids);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    return id;
  }

  /** Sends a call and gives its answer. */
  JSONObject call(String pluginId, String method, String options) throws Exception {
    String id = send(pluginId, method, options);
    List<JSONObject> got = drain(m -> id.equals(m.optString("callbackId")), 10_000);
    return got.get(got.size() - 1);
  }

  /** Runs the main looper and the host's part until a message to the page matches done, or none
   * comes for quietMs; gives the messages. */
  List<JSONObject> drain(Predicate<JSONObject> done, long quietMs) throws Exception {
    List<JSONObject> got = new ArrayList<>();
    for (long since = System.currentTimeMillis(); System.currentTimeMillis() - since < quietMs; ) {
      if (shadowOf(getMainLooper()).isIdle()) {
        host();
        Thread.sleep(5);
        continue;
      }
      shadowOf(getMainLooper()).runOneTask();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js == last || !js.startsWith("window.Capacitor.fromNative(")) continue;
      JSONObject message = new JSONObject((last = js).substring(28, js.length() - 1));
      if (echo) System.out.println(message);
      got.add(message);
      if (done.test(message)) break;
      since = System.currentTimeMillis();
    }
    return got;
  }

  /** The host's part: answers the folder picker with the vault folder, and keeps (and prints) every
   * other activity that the app starts. */
  private void host() {
    Activity activity = controller.get();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    if (intent == null) return;
    if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
      if (echo) System.out.println("started: " + intent);
      started.add(intent);
    } else if (vault == null) {
      shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
    } else {
      Uri tree = FolderDocumentsProvider.register(new File(vault));
      shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(tree));
    }
  }
}
