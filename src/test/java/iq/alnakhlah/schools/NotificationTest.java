/*
 * Robolectric tests for the notification permission prompt and the push token handed to the page,
 * for a user the portal watch reports as signed in. signedIn fakes that report by feeding "true"
 * into the last evaluation callback. The app's answers show up as scripts evaluated in the
 * WebView, read with lastScript, and the token is also kept in the "nakhlah_push_client"
 * preferences, read with storedToken.
 */
package iq.alnakhlah.schools;

import static iq.alnakhlah.schools.MainActivityTest.callBridge;
import static iq.alnakhlah.schools.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 4 and 5: notification permission and push token, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

  /** Starts the app and lets the portal watch learn that a user is signed in. */
  private static Activity signedIn() {
    Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    return app;
  }

  private static String lastScript(Activity app) { return shadowOf(web(app)).getLastEvaluatedJavascript(); }

  private static String storedToken() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("nakhlah_push_client", Context.MODE_PRIVATE).getString("last_fcm_token", null);
  }

  private static void assertTokenSent(Activity app) {
    // Pending main-looper work is drained first so the token handling has finished before the
    // stored value and the last script are read.
    shadowOf(Looper.getMainLooper()).idle();
    // The FirebaseMessaging class here issues 48 random bytes as unpadded URL-safe Base64, 64
    // characters, well over 20; the event script must embed exactly the stored token inside double
    // quotes.
    assertTrue(storedToken().length() >= 20);
    assertEquals("window.dispatchEvent(new CustomEvent('manhj-fcm-token',{detail:{token:\"" + storedToken() + "\"}}));", lastScript(app));
  }

  @Test public void askedOnceThenGrantedSendsPermissionAndThrottledToken() {
    Activity app = signedIn();
    ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
    assertEquals(7203, asked.requestCode);
    assertArrayEquals(NOTIFICATIONS, asked.requestedPermissions);
    // A second watch tick after 3 s reports signed in again, yet the same request object is still
    // the last one, so no second prompt is made.
    ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
    shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertSame(asked, shadowOf(app).getLastRequestedPermission());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
    app.onRequestPermissionsResult(7203, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
    assertTrue(lastScript(app).contains("'manhj-android-notification-permission',{detail:{status:'granted'}}"));
    assertTokenSent(app);

    // The watch ticks every 8 s now; a second token within 25 s is not sent.
    ShadowLooper.idleMainLooper(8000, TimeUnit.MILLISECONDS);
    shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(Looper.getMainLooper()).idle();
    // The watch script is still the latest evaluation, so the tick inside the 25 s window
    // dispatched no new manhj-fcm-token event.
    assertTrue(lastScript(app).startsWith("(function(){if(location.origin"));
  }

  @Test public void deniedSendsDeniedAndNoToken() {
    Activity app = signedIn();
    app.onRequestPermissionsResult(7203, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(lastScript(app).contains("{detail:{status:'denied'}}"));
    // Denial leaves the preferences without a token, so none was fetched and stored.
    assertNull(storedToken());
  }

  @Test public void pageRequestWhenGrantedSendsToken() throws Exception {
    // Granting before the activity is built means the page's bridge call finds the permission held
    // and answers granted at once, with no sign-in step.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
    Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    callBridge(app, "requestNotificationPermission");
    assertTrue(lastScript(app).contains("{detail:{status:'granted'}}"));
    assertTokenSent(app);
  }

  @Test public void pageRequestAfterTheOnePromptIsDeniedWithoutAsking() throws Exception {
    Activity app = signedIn();
    ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
    // After the one prompt has been made, a page request is answered denied without asking again:
    // the last request is still the same object.
    callBridge(app, "requestNotificationPermission");
    assertTrue(lastScript(app).contains("{detail:{status:'denied'}}"));
    assertSame(asked, shadowOf(app).getLastRequestedPermission());
    // Once per install: the next start does not ask again.
    assertNull(shadowOf(signedIn()).getLastRequestedPermission());
  }
}
