/*
 * Its controller throws for settings and drops the client, unlike WebView's.
 */
package md.munin.app

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Stand-in for the system WebView's service worker controller, which Robolectric lacks. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
  companion object {
    @JvmStatic @Implementation
    fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
      override fun getServiceWorkerWebSettings() = throw UnsupportedOperationException()
      override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
  }
}
