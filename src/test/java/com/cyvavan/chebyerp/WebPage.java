package com.cyvavan.chebyerp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Robolectric hosts it and talks to its bridges as the web page does. */
final class WebPage {
  private static final String REPLY_CALL = "window.__chebyNativeLicenseResponse(";

  private WebPage() { }

  static MainActivity start() {
    // Robolectric has no installed WebView package; Capacitor reads its version at start.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() drives the activity to resumed, so both bridges are registered on return.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static Object bridge(MainActivity activity, String name) {
    return shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(name);
  }

  static void call(MainActivity activity, String bridge, String method, String argument)
    throws Exception {
    Object target = bridge(activity, bridge);
    Method called = target.getClass().getMethod(method, String.class);
    // Needed when the bridge's class is not public, even though the method is.
    called.setAccessible(true);
    called.invoke(target, argument);
  }

  /**
   * Sends "kind|" plus the message as base64 of its UTF-8 JSON, the form the page uses.
   */
  static void post(MainActivity activity, String kind, JSONObject message) throws Exception {
    String encoded = Base64.getEncoder()
      .encodeToString(message.toString().getBytes(StandardCharsets.UTF_8));
    call(activity, "ChebyAndroid", "postMessage", kind + "|" + encoded);
  }

  /** The object last handed to the page's reply handler, or null when nothing was sent. */
  static JSONObject reply(MainActivity activity) throws Exception {
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // Takes the last reply call; e.g. "window.__chebyNativeLicenseResponse({"ok":true});" gives
    // {"ok":true}.
    int call = script == null ? -1 : script.lastIndexOf(REPLY_CALL);
    if (call < 0) return null;
    return new JSONObject(script.substring(call + REPLY_CALL.length(), script.lastIndexOf(");")));
  }
}
