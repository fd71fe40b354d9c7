/*
 * Hosts the Capacitor web app and gives its pages two native JavaScript objects: one carries
 * license requests and backup saves, the other prints the current page. License messages arrive as
 * a prefixed, Base64-encoded JSON string and become HTTPS calls to a license server. The reply is
 * reduced to a status object and sent back by evaluating a script in the WebView. Backup saves
 * take two steps: the request is kept in two fields while a system save dialog opens, then
 * onActivityResult writes the stored content to the chosen file and reports back the same way. The
 * install token from the server persists in private shared preferences between launches.
 */
package com.cyvavan.chebyerp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Lets onActivityResult tell the backup save dialog's result apart from other results passed up
   * through the base class.
   */
  private static final int CREATE_BACKUP_REQUEST = 9401;
  private static final String TAG = "ChebyLicenseBridge";
  /**
   * Holds the one backup save in flight between requestBackupSave and onActivityResult; a new
   * request replaces both values, and both are reset to empty once a result has been handled.
   */
  private String pendingBackupRequestId = "";
  private String pendingBackupContent = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Expose the native bridges to the web app.
    getBridge().getWebView().addJavascriptInterface(new LicenseBridge(), "ChebyAndroid");
    // JavaScript sees these as window.ChebyAndroid and window.AndroidBridge, and their annotated
    // methods are called on a WebView background thread, not the UI thread.
    getBridge().getWebView().addJavascriptInterface(new PrintBridge(), "AndroidBridge");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != CREATE_BACKUP_REQUEST) return;

    JSONObject response = new JSONObject();
    try {
      response.put("type", "backup-save-result");
      response.put("requestId", pendingBackupRequestId);

      // Backing out of the dialog yields a non-OK result or no Uri, which is reported with
      // cancelled set to true and no ok field.
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
          if (output == null) throw new IOException("Yedek dosyası açılamadı.");
          // The stored content is written as UTF-8 text; any failure to open or write lands in the
          // catch, which reports ok false with the exception message or a fixed fallback text.
          output.write(pendingBackupContent.getBytes(StandardCharsets.UTF_8));
          output.flush();
        }
        response.put("ok", true);
      } else {
        response.put("cancelled", true);
      }
    } catch (Exception err) {
      try {
        response.put("ok", false);
        response.put("error", err.getMessage() == null
          ? "Yedek dosyası yazılamadı."
          : err.getMessage());
      } catch (Exception ignored) { }
    } finally {
      // Clearing in finally runs on success, cancel and error alike, so a later result can't pick
      // up this request's content.
      pendingBackupRequestId = "";
      pendingBackupContent = "";
    }
    // Sent after the finally block so the page hears back in every case, including a cancel.
    dispatchToWeb(response);
  }

  private void requestBackupSave(String payload) {
    try {
      // The payload is Base64 text of a JSON object with requestId, content and fileName; a
      // missing fileName falls back to a default name.
      String json = new String(
        Base64.getDecoder().decode(payload),
        StandardCharsets.UTF_8);
      JSONObject request = new JSONObject(json);
      pendingBackupRequestId = request.optString("requestId", "");
      pendingBackupContent = request.optString("content", "");
      String fileName = request.optString("fileName", "cheby-erp-yedek.json");

      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("application/json");
      intent.putExtra(Intent.EXTRA_TITLE, fileName);
      // This runs on the UI thread, where startActivityForResult must run; postMessage hands it
      // there because JavascriptInterface calls arrive on a WebView background thread. The pending
      // id and content are set before the picker opens so onActivityResult can pair the result with
      // this request, and a picker that can't open falls into the catch below.
      startActivityForResult(intent, CREATE_BACKUP_REQUEST);
    } catch (Exception error) {
      // Decoding, parsing and dialog-start errors all report the same fixed message with ok false.
      JSONObject response = new JSONObject();
      try {
        response.put("type", "backup-save-result");
        response.put("requestId", pendingBackupRequestId);
        response.put("ok", false);
        response.put("error", "Yedek penceresi açılamadı.");
      } catch (Exception ignored) { }
      dispatchToWeb(response);
    }
  }

  private void dispatchToWeb(JSONObject response) {
    // The JSON text is spliced in as a JavaScript object literal, and the leading check makes the
    // call do nothing when the page has not defined the handler.
    String script = "window.__chebyNativeLicenseResponse && window.__chebyNativeLicenseResponse("
      + response.toString() + ");";
    // evaluateJavascript must run on the UI thread, and this method is reached from the bridge
    // thread as well as from the UI thread.
    runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(script, null));
  }

  private final class LicenseBridge {
    @JavascriptInterface
    public void postMessage(String payload) {
      try {
        // Messages are routed by prefix: save-backup and license are handled, anything else is
        // dropped without a reply.
        if (payload.startsWith("save-backup|")) {
          runOnUiThread(() -> requestBackupSave(payload.substring("save-backup|".length())));
          return;
        }
        if (!payload.startsWith("license|")) return;
        String encoded = payload.substring("license|".length());
        String json = new String(
          Base64.getDecoder().decode(encoded),
          StandardCharsets.UTF_8);
        // The decoded JSON carries action, requestId and an optional payload object that only the
        // activate action reads.
        JSONObject message = new JSONObject(json);
        String action = message.optString("action");
        String requestId = message.optString("requestId");
        JSONObject body = message.optJSONObject("payload");

        JSONObject response = new JSONObject();
        response.put("type", "license:response");
        response.put("requestId", requestId);
        try {
          JSONObject status = statusFor(action, body);
          response.put("ok", true);
          response.put("status", status);
        } catch (Exception err) {
          Log.w(TAG, "license action failed: " + action, err);
          JSONObject failed = new JSONObject();
          // request throws this exact message for an HTTP status of 400 or above; any other
          // failure, such as a timeout or an unparseable body, gets the other message.
          boolean serverRejected = "trial_server_rejected".equals(err.getMessage());
          failed.put("message", serverRejected
            ? "Lisans sunucusu isteği reddetti. Anahtarı kontrol edip tekrar deneyin."
            : "Lisans işlemi tamamlanamadı. İnternet bağlantınızı kontrol edin.");
          response.put("ok", false);
          response.put("status", failed);
        }
        // Decode or parse failures above skip this line, so such messages get no reply at all.
        dispatch(response);
      } catch (Exception err) {
        // Malformed messages are ignored.
      }
    }

    private JSONObject statusFor(String action, JSONObject body) throws Exception {
      SharedPreferences preferences = getSharedPreferences("cheby_license", MODE_PRIVATE);
      // Empty until a startTrial or a successful activate returns a token.
      String token = preferences.getString("install_token", "");
      JSONObject server;

      if ("startTrial".equals(action)) {
        JSONObject request = new JSONObject();
        // The server sees only the SHA-256 hex of the package name plus ANDROID_ID, so this app on
        // one device always sends the same id.
        request.put("deviceId", sha256(deviceIdMaterial()));
        request.put("deviceName", "Cheby ERP Android");
        server = request("POST", "", request, "");
        String issued = server.optString("installToken", "");
        if (!issued.isEmpty()) {
          preferences.edit().putString("install_token", issued).apply();
        }
      } else if ("getStatus".equals(action) && !token.isEmpty()) {
        // Without a stored token, getStatus falls through to the final else and reports
        // not_started with no network call.
        server = request("GET", "", null, token);
      } else if ("activate".equals(action)) {
        // activate builds and returns its own status instead of using the shared mapping below,
        // and a blank key is rejected locally without a network call.
        String key = body != null ? body.optString("key", "") : "";
        JSONObject local = new JSONObject();
        if (key == null || key.trim().isEmpty()) {
          local.put("licenseStatus", "invalid_license_record");
          local.put("message", "Lisans anahtarı boş olamaz.");
          return local;
        }
        JSONObject request = new JSONObject();
        request.put("licenseKey", key.trim());
        server = request("POST", "/activate", request, token);
        // Only the server's active flag decides the outcome: true gives licensed with writing and
        // restore allowed, false gives read-only with the server's message or a fallback.
        boolean licensed = server.optBoolean("active", false);
        local.put("licenseStatus", licensed ? "licensed" : "invalid_license_record");
        local.put("trialStarted", true);
        local.put("readOnly", !licensed);
        local.put("canWrite", licensed);
        local.put("canRestore", licensed);
        local.put("canBackup", true);
        local.put("remainingDays", server.optInt("remainingDays", 0));
        local.put("trialEndUtc", server.optString("expiresAt", ""));
        if (!licensed) {
          local.put("message", server.optString("message", "Lisans anahtarı doğrulanamadı."));
        }
        if (licensed) {
          // On success a token in the reply replaces the stored one; with none, the current token
          // is kept and saved again.
          token = server.optString("installToken", token);
          if (!token.isEmpty()) preferences.edit().putString("install_token", token).apply();
        }
        return local;
      } else if ("openPurchasePage".equals(action)) {
        // The browser is started on the UI thread while this method carries on, so the status
        // refresh below does not wait for it.
        runOnUiThread(() -> {
          try {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
            startActivity(browser);
          } catch (Exception err) {
            Log.w(TAG, "purchase page could not be opened", err);
          }
        });
        server = token.isEmpty() ? new JSONObject() : request("GET", "", null, token);
      } else {
        server = new JSONObject();
      }

      JSONObject status = new JSONObject();
      String responseToken = server.optString("installToken", "");
      // When the server omits active, a returned installToken counts as active: a startTrial reply
      // holding only an installToken gives trial_active, while an empty object gives not_started
      // with readOnly true.
      boolean active = server.optBoolean("active", !responseToken.isEmpty());
      status.put("licenseStatus", active ? "trial_active" : "not_started");
      status.put("trialStarted", active);
      status.put("readOnly", !active);
      status.put("canWrite", active);
      status.put("canRestore", active);
      // Backup stays allowed in every outcome, read-only ones included.
      status.put("canBackup", true);
      status.put("remainingDays", server.optInt("remainingDays", 0));
      status.put("trialEndUtc", server.optString("expiresAt", ""));
      if (server.has("message")) status.put("message", server.optString("message"));
      return status;
    }

    private JSONObject request(String method, String suffix, JSONObject body, String token)
      throws Exception {
      // suffix is empty for trial and status calls and /activate for activation.
      URL url = new URL("https://api.vendor.example/api/licenses/cheby-erp-trial" + suffix);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(method);
      // Connect and read each wait at most 8 seconds; a timeout becomes an exception that
      // postMessage turns into the generic failure reply.
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(8_000);
      connection.setRequestProperty("Accept", "application/json");
      if (!token.isEmpty()) {
        connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }

      // For 400 and above the error stream is read to the end before throwing, and its body is
      // discarded.
      InputStream input = connection.getResponseCode() < 400 ?
        connection.getInputStream() : connection.getErrorStream();
      byte[] data = readFully(input);
      if (input != null) input.close();
      if (connection.getResponseCode() >= 400) throw new IllegalStateException("trial_server_rejected");
      // A successful reply whose body is not a JSON object fails here and is reported like a
      // network error.
      return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private byte[] readFully(InputStream input) throws Exception {
      // getErrorStream can return null when there is no error body, so an empty array is returned
      // then.
      if (input == null) return new byte[0];
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      return output.toByteArray();
    }

    private String deviceIdMaterial() {
      String androidId = Settings.Secure.getString(
        getContentResolver(),
        Settings.Secure.ANDROID_ID);
      // A null ANDROID_ID leaves just the package name and a colon.
      return getPackageName() + ":" + (androidId != null ? androidId : "");
    }

    private String sha256(String value) throws Exception {
      byte[] raw = MessageDigest
        .getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder output = new StringBuilder(64);
      // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all; a byte
      // of -1 formats as ff.
      for (byte item : raw) output.append(String.format("%02x", item));
      return output.toString();
    }

    private void dispatch(JSONObject response) {
      // License replies take the same script path as backup results, so the page handler tells
      // them apart by the type field.
      dispatchToWeb(response);
    }
  }

  private final class PrintBridge {
    @JavascriptInterface
    public void printPage(String title) {
      // The print framework is used on the UI thread, while this method is called on the bridge
      // thread.
      runOnUiThread(() -> {
        try {
          WebView webView = getBridge().getWebView();
          PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
          // With no print service the request is dropped and the page gets no reply.
          if (printManager == null) return;
          String jobName = (title == null || title.trim().isEmpty())
            ? "Cheby ERP"
            : title.trim();
          // The adapter renders the WebView's current content, and the trimmed title names the
          // job; a null or blank title becomes Cheby ERP.
          printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), null);
        } catch (Exception err) {
          // Failures are only logged; the page is not told.
          Log.w(TAG, "print request failed", err);
        }
      });
    }
  }
}
