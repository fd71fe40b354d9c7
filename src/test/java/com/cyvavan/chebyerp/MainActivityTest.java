/*
 * Checks that a started MainActivity puts both JavaScript interfaces, ChebyAndroid and
 * AndroidBridge, on its WebView.
 */
package com.cyvavan.chebyerp;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startGivesTheWebViewBothBridges() {
    MainActivity activity = WebPage.start();

    assertNotNull(WebPage.bridge(activity, "ChebyAndroid"));
    assertNotNull(WebPage.bridge(activity, "AndroidBridge"));
  }
}
