/*
 * Exercises the save-backup message, from the page's request to the reply for it. WebPage.post
 * sends a request over the ChebyAndroid bridge. Robolectric's activity shadow records the document
 * picker the activity launches, and receiveResult feeds a picker result back by hand.
 * WebPage.reply then reads the backup-save-result object the activity last handed to the page,
 * which carries the request's id. Each test also covers how a cancel, a failed write or a picker
 * that can't open is reported.
 */
package com.cyvavan.chebyerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupSaveTest {
  /**
   * The document Uri the picker result hands back; the first test registers its output stream
   * under this same Uri so the activity's write lands in the test's buffer.
   */
  private static final Uri CHOSEN = Uri.parse("content://documents/yedek.json");

  /**
   * Posts a request whose content has non-ASCII characters, then returns the picker launch the
   * shadow recorded, or null when none was started.
   */
  private static ShadowActivity.IntentForResult requestSave(MainActivity activity, String id)
    throws Exception {
    WebPage.post(activity, "save-backup", new JSONObject()
      .put("requestId", id).put("content", "{\"müşteri\":1}").put("fileName", "yedek.json"));
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test
  public void savePicksADocumentAndWritesTheContentThere() throws Exception {
    MainActivity activity = WebPage.start();
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Registered before the picker result is delivered, because the activity opens the stream
    // while handling that result.
    shadowOf(activity.getContentResolver()).registerOutputStream(CHOSEN, written);

    ShadowActivity.IntentForResult picker = requestSave(activity, "b1");
    // Pins the request code the picker is started with; receiveResult below matches its result to
    // this launch through picker.intent.
    assertEquals(9401, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("application/json", picker.intent.getType());
    assertEquals("yedek.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

    // RESULT_OK with CHOSEN as data plays the user choosing a file, and the activity then writes
    // the posted content there and replies.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(CHOSEN));
    // Reading the bytes back as UTF-8 checks that the non-ASCII characters came through the base64
    // bridge encoding unchanged.
    assertEquals("{\"müşteri\":1}", written.toString(StandardCharsets.UTF_8.name()));
    JSONObject reply = WebPage.reply(activity);
    assertEquals("backup-save-result", reply.getString("type"));
    assertEquals("b1", reply.getString("requestId"));
    assertTrue(reply.getBoolean("ok"));
  }

  @Test
  public void cancelAndWriteFailureAreToldApart() throws Exception {
    MainActivity activity = WebPage.start();
    ShadowActivity.IntentForResult picker = requestSave(activity, "b2");
    // RESULT_CANCELED with null data leaves no Uri to write to, so the reply must say cancelled
    // and leave out ok.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    JSONObject cancelled = WebPage.reply(activity);
    assertEquals("b2", cancelled.getString("requestId"));
    assertTrue(cancelled.getBoolean("cancelled"));
    assertFalse(cancelled.has("ok"));

    // A stream that throws on the first byte makes the write fail, and its exception message must
    // reach the reply's error field as is.
    shadowOf(activity.getContentResolver()).registerOutputStream(CHOSEN, new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    });
    picker = requestSave(activity, "b3");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(CHOSEN));
    JSONObject failed = WebPage.reply(activity);
    assertEquals("b3", failed.getString("requestId"));
    assertFalse(failed.getBoolean("ok"));
    assertEquals("disk full", failed.getString("error"));
  }

  @Test
  public void aPickerThatCannotOpenRepliesWithAnError() throws Exception {
    MainActivity activity = WebPage.start();
    // A payload that isn't valid base64 can't be read, so no requestId is checked, yet the
    // activity still replies with ok false and its picker error.
    WebPage.call(activity, "ChebyAndroid", "postMessage", "save-backup|not base64!");
    JSONObject undecodable = WebPage.reply(activity);
    assertEquals("backup-save-result", undecodable.getString("type"));
    assertFalse(undecodable.getBoolean("ok"));
    assertEquals("Yedek penceresi açılamadı.", undecodable.getString("error"));

    // With no app for the picker: the page calls the bridge on a WebView thread, so the picker
    // opens on a later UI turn.
    shadowOf(activity.getApplication()).checkActivities(true);
    Thread page = new Thread(() -> {
      try {
        WebPage.post(activity, "save-backup", new JSONObject().put("requestId", "b4"));
      } catch (Exception error) {
        throw new AssertionError(error);
      }
    });
    page.start();
    // Joining first puts the deferred launch on the main looper before idle() runs it together
    // with its error reply.
    page.join();
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject noPicker = WebPage.reply(activity);
    assertEquals("b4", noPicker.getString("requestId"));
    assertFalse(noPicker.getBoolean("ok"));
    assertEquals("Yedek penceresi açılamadı.", noPicker.getString("error"));
  }
}
