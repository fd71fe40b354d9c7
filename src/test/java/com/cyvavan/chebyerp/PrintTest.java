/*
 * Checks how AndroidBridge.printPage names print jobs, reading them from the ShadowPrintManager
 * behind the print service, which records each job's name and adapter instead of printing.
 */
package com.cyvavan.chebyerp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import standins.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
  @Test
  public void printPageNamesTheJobByTheTrimmedTitleOrTheAppName() throws Exception {
    MainActivity activity = WebPage.start();

    WebPage.call(activity, "AndroidBridge", "printPage", "  Fatura  ");
    // A title of only spaces trims to empty, so the job falls back to the app's name.
    WebPage.call(activity, "AndroidBridge", "printPage", "   ");

    ShadowPrintManager spooler = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
    List<ShadowPrintManager.Job> jobs = spooler.getJobs();
    // Jobs are kept in call order, so index 0 is the first printPage call.
    assertEquals(2, jobs.size());
    assertEquals("Fatura", jobs.get(0).name);
    assertEquals("Cheby ERP", jobs.get(1).name);
  }
}
