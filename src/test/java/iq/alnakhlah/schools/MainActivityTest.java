/*
 * Robolectric tests that build MainActivity with setup() and check, through the shadowed WebView,
 * what the app does at start, over simulated time, on Back and when the page opens a file chooser.
 * The two static helpers are shared with the other test classes: web reaches the WebView the
 * activity's Bridge owns, and callBridge acts as the page calling the JavaScript interface.
 * Time-driven behaviour is tested by advancing the main looper with ShadowLooper.idleMainLooper,
 * so every delay is read in simulated milliseconds.
 */
package iq.alnakhlah.schools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1, 2, 3, 13 and 14: start, welcome overlay, portal watch, Back and the page's file chooser. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static WebView web(Activity activity) { return ((MainActivity) activity).getBridge().getWebView(); }

  /** Calls a NakhlahAndroid method as the page does, from the main thread. */
  static void callBridge(Activity activity, String method, Object... args) throws Exception {
    Object bridge = shadowOf(web(activity)).getJavascriptInterface("NakhlahAndroid");
    // Every declared method with that name is invoked with the same arguments, so two overloads
    // sharing a name would both run, and an argument list that fits neither makes invoke throw;
    // setAccessible lets a non-public method be reached.
    for (Method m : bridge.getClass().getDeclaredMethods()) if (m.getName().equals(method)) { m.setAccessible(true); m.invoke(bridge, args); }
  }

  @Test public void startOpensPortalWithMarkedUserAgentAndBridge() {
    WebView w = web(Robolectric.buildActivity(MainActivity.class).setup().get());
    assertEquals("https://school-portal.example/home", shadowOf(w).getLastLoadedUrl());
    String ua = w.getSettings().getUserAgentString();
    // The marker must end the string after a space, and the index check below allows only one
    // occurrence, so the suffix is appended once to whatever user agent precedes it.
    assertTrue(ua.endsWith(" ALNAKHLAH-Android/1.0.1"));
    assertEquals(ua.indexOf("ALNAKHLAH-Android/"), ua.lastIndexOf("ALNAKHLAH-Android/"));
    assertNotNull(shadowOf(w).getJavascriptInterface("NakhlahAndroid"));
    assertFalse(w.getSettings().getAllowFileAccess());
    assertTrue(w.getSettings().getJavaScriptCanOpenWindowsAutomatically());
  }

  @Test public void welcomeOverlayCoversWebViewThenGoes() {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = a.findViewById(android.R.id.content);
    assertEquals(2, content.getChildCount());
    assertSame(web(a), content.getChildAt(0));
    // Advancing 3.5 s of simulated time runs the overlay's delayed removal, so the removal must be
    // scheduled at or before 3500 ms, and the WebView stays at index 0.
    ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
    assertEquals(1, content.getChildCount());
    assertSame(web(a), content.getChildAt(0));
  }

  @Test public void portalWatchRunsEvery3sOnPortalPagesUntilPaused() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowWebView w = shadowOf(web(controller.get()));
    // setup() already evaluates the watch script once; it ends in an expression that is true when
    // the body's data-role is not guest, which is the "true" NotificationTest feeds back to mean
    // signed in.
    assertTrue(w.getLastEvaluatedJavascript().contains("__nakhlahAndroidInstalled"));
    assertTrue(w.getLastEvaluatedJavascript().endsWith("document.body.dataset.role!=='guest';})()"));
    // Each evaluation passes a fresh callback object, so a different callback after 3 s proves the
    // watch ran again; the script text alone stays the same.
    ValueCallback<String> first = w.getLastEvaluatedJavascriptCallback();
    ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
    ValueCallback<String> second = w.getLastEvaluatedJavascriptCallback();
    assertNotSame(first, second);
    // The portal rule: https on school-portal.example at the default port only.
    for (String other : new String[]{"http://school-portal.example/home", "https://other.example/home", "https://school-portal.example:8443/home"}) {
      // The first argument of assertSame is the failure message, so a failing case names its URL;
      // an unchanged callback after a full 3 s period means no evaluation ran on that page.
      web(controller.get()).loadUrl(other);
      ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
      assertSame(other, second, w.getLastEvaluatedJavascriptCallback());
    }
    web(controller.get()).loadUrl("https://school-portal.example:443/home");
    controller.pause();
    ShadowLooper.idleMainLooper(9000, TimeUnit.MILLISECONDS);
    assertSame(second, w.getLastEvaluatedJavascriptCallback());
  }

  @Test public void backWalksPortalHistoryElseFinishes() {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView w = shadowOf(web(a));
    w.pushEntryToHistory("https://school-portal.example/home");
    w.pushEntryToHistory("https://school-portal.example/grades");
    a.onBackPressed();
    assertEquals("https://school-portal.example/home", web(a).getUrl());
    assertFalse(a.isFinishing());
    // Once the current page is off the portal, Back leaves the URL as it is and finishes the
    // activity, even though history still holds earlier entries.
    w.pushEntryToHistory("https://other.example/page");
    a.onBackPressed();
    assertEquals("https://other.example/page", web(a).getUrl());
    assertTrue(a.isFinishing());
  }

  @Test public void pageFileChooserOpensPickerAndHandsBackPickedUri() {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
    // A one-slot holder, since the lambda below may only write into an effectively final variable;
    // it stays null until the result comes back.
    Uri[][] handed = new Uri[1][];
    assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), uris -> handed[0] = uris, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return picker; }
    }));
    ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
    assertSame(picker, started.intent);
    Uri picked = Uri.parse("content://media/external/file/12");
    // receiveResult goes through the activity's onActivityResult to the Bridge, which wraps a
    // RESULT_OK intent's data URI in a one-element array; a cancelled result or one without data
    // would hand null instead.
    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[]{picked}, handed[0]);
  }
}
