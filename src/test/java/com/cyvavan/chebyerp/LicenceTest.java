/*
 * Checks the license actions the page sends and which of them reach the licence server, whose
 * https handler answers every request with HTTP 403. send posts an action with requestId
 * "<action>-1" and asserts the reply's type and echoed id before returning it, so each test checks
 * only the outcome. storedToken reads install_token from the cheby_license preferences to show
 * whether an action kept a token. Actions that need no server, such as getStatus without a token,
 * a blank activation key or opening the purchase page, must succeed locally.
 */
package com.cyvavan.chebyerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Licence actions against the licence server's stand-in, which refuses every request. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
  /**
   * The message the activity puts in status on a refusal; the handler's error body carries a
   * different message, so the page sees this text instead.
   */
  private static final String REJECTED =
    "Lisans sunucusu isteği reddetti. Anahtarı kontrol edip tekrar deneyin.";

  /**
   * JUnit makes a new instance for each test method, so every test starts its own activity.
   */
  private final MainActivity activity = WebPage.start();

  private JSONObject send(String action, JSONObject payload) throws Exception {
    WebPage.post(activity, "license", new JSONObject()
      .put("action", action).put("requestId", action + "-1").put("payload", payload));
    JSONObject reply = WebPage.reply(activity);
    assertEquals("license:response", reply.getString("type"));
    assertEquals(action + "-1", reply.getString("requestId"));
    return reply;
  }

  private void assertRefused(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("ok"));
    assertEquals(REJECTED, reply.getJSONObject("status").getString("message"));
  }

  private String storedToken() {
    return activity.getSharedPreferences("cheby_license", Context.MODE_PRIVATE)
      .getString("install_token", null);
  }

  @Test
  public void startTrialIsRefusedAndStoresNoToken() throws Exception {
    assertRefused(send("startTrial", null));
    // A refused trial must leave no install_token behind.
    assertNull(storedToken());
  }

  @Test
  public void getStatusAsksTheServerOnlyWithAStoredToken() throws Exception {
    // With no stored token getStatus answers locally: not_started, read-only, no writing, backup
    // still allowed.
    JSONObject reply = send("getStatus", null);
    assertTrue(reply.getBoolean("ok"));
    JSONObject status = reply.getJSONObject("status");
    assertEquals("not_started", status.getString("licenseStatus"));
    assertTrue(status.getBoolean("readOnly"));
    assertFalse(status.getBoolean("canWrite"));
    assertTrue(status.getBoolean("canBackup"));

    // commit() writes at once, so the token is present for the next getStatus, which then asks the
    // server and is refused.
    activity.getSharedPreferences("cheby_license", Context.MODE_PRIVATE)
      .edit().putString("install_token", "token-1").commit();
    assertRefused(send("getStatus", null));
  }

  @Test
  public void activateRefusesABlankKeyLocallyAndSendsAKeyToTheServer() throws Exception {
    // A key of only spaces counts as blank: the reply is ok with an invalid_license_record status,
    // and no token is stored.
    JSONObject blank = send("activate", new JSONObject().put("key", "   "));
    assertTrue(blank.getBoolean("ok"));
    assertEquals("invalid_license_record", blank.getJSONObject("status").getString("licenseStatus"));
    assertEquals("Lisans anahtarı boş olamaz.", blank.getJSONObject("status").getString("message"));

    assertRefused(send("activate", new JSONObject().put("key", "CHEBY-1234-5678")));
    assertNull(storedToken());
  }

  @Test
  public void openPurchasePageOpensTheBrowserAndRepliesWithTheStatus() throws Exception {
    JSONObject reply = send("openPurchasePage", null);

    // The browser launch is recorded as a started activity; the reply still carries the local
    // not_started status.
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://www.vendor.example", browser.getDataString());
    assertTrue(reply.getBoolean("ok"));
    assertEquals("not_started", reply.getJSONObject("status").getString("licenseStatus"));
  }

  @Test
  public void malformedOrUnknownMessagesGetNoReply() throws Exception {
    // Valid base64 whose decoded text is not JSON.
    String notJson = Base64.getEncoder().encodeToString("{oops".getBytes(StandardCharsets.UTF_8));
    // An unknown message kind, a payload that isn't base64 and a payload that isn't JSON; none of
    // them may be answered.
    for (String message : new String[] {"ping|e30=", "license|%%%", "license|" + notJson}) {
      WebPage.call(activity, "ChebyAndroid", "postMessage", message);
    }
    // reply gives null when no evaluated script holds the reply call, so this shows none of the
    // three messages got a reply.
    assertNull(WebPage.reply(activity));
  }
}
