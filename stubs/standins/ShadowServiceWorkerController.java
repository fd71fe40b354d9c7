package standins;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device WebView provider's service-worker controller, which Robolectric lacks.
 * getInstance() gives a controller that takes Capacitor's client and does nothing with it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Null, where a real controller returns its settings object.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };
  }
}
