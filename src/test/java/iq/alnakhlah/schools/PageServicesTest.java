/*
 * Robolectric tests for what the chrome client, the download listener and the bridge methods do
 * for the page: printing, pop-up windows, saving data URLs into MediaStore, handing downloads to
 * DownloadManager, and answering camera, microphone and location requests. JUnit makes a new
 * instance per test method, so the instance fields give each test a fresh activity and its chrome
 * client. Printing is seen through a PrintManager shadow applied class-wide by @Config, and
 * Android permission prompts through Robolectric's record of the last requestPermissions call,
 * answered by calling onRequestPermissionsResult by hand.
 */
package iq.alnakhlah.schools;

import static iq.alnakhlah.schools.MainActivityTest.callBridge;
import static iq.alnakhlah.schools.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 12: printing, popups, saving, downloads and the page's permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageServicesTest.RecordingPrintManager.class)
public class PageServicesTest {
  /** Robolectric has no print shadow: this one records the names of the jobs printed. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static, so it outlives each test and activity; tests that read it clear it first.
     */
    static final List<String> jobs = new ArrayList<>();

    /**
     * Replaces print for every PrintManager: only the job name is recorded, the adapter is never
     * run, and the app gets null back as its PrintJob.
     */
    @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      jobs.add(name);
      return null;
    }
  }

  /** A page's request for media, as WebView hands it over. */
  static class MediaRequest extends PermissionRequest {
    final String origin;
    final String[] resources;
    /**
     * Set by grant to the array passed in, otherwise null; denied turns on in deny. Together they
     * show which answer, if any, the client gave.
     */
    String[] granted;
    boolean denied;

    MediaRequest(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  private final Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final WebChromeClient chrome = shadowOf(web(app)).getWebChromeClient();

  @Test public void printCurrentPrintsPortalPagesOnly() throws Exception {
    RecordingPrintManager.jobs.clear();
    callBridge(app, "printCurrent");
    // On the start page, a portal page, one job is printed under the fixed title; after moving to
    // another origin the same call adds none.
    assertEquals(List.of("مدارس النخلة الأهلية"), RecordingPrintManager.jobs);
    web(app).loadUrl("https://other.example/");
    callBridge(app, "printCurrent");
    assertEquals(1, RecordingPrintManager.jobs.size());
  }

  @Test public void tappedPortalPopupShowsInPrintableDialog() {
    WebView.WebViewTransport transport = web(app).new WebViewTransport();
    // The message carries the transport as obj; the client puts its new WebView into the
    // transport, which the test reads back below.
    Message message = new Handler(Looper.getMainLooper()).obtainMessage(1, transport);
    // The fourth argument tells whether a user gesture opened the window: without one the client
    // refuses and shows nothing, with one it accepts and shows the preview dialog holding a
    // WebView separate from the main one.
    assertFalse(chrome.onCreateWindow(web(app), false, false, message));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(chrome.onCreateWindow(web(app), false, true, message));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("معاينة المستند المدرسي", shadowOf(dialog).getTitle());
    assertTrue(transport.getWebView() != null && transport.getWebView() != web(app));
    RecordingPrintManager.jobs.clear();
    // The looper is idled after the positive button so any print work it posts runs before the job
    // list is read.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("مدارس النخلة الأهلية"), RecordingPrintManager.jobs);
  }

  private static String dataUrl(String mime, String content) {
    // NO_WRAP keeps the Base64 on one line, so no line breaks end up inside the data URL.
    return "data:" + mime + ";base64," + Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  /** The newest file stored in a collection: display name, relative path, content; null when none. */
  private String stored(Uri collection) throws Exception {
    // Rows are sorted newest first by _ID, so after several saves only the latest is read; columns
    // 0 to 2 are the id, the display name and the relative path.
    try (Cursor row = app.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, MediaStore.MediaColumns._ID + " DESC")) {
      if (!row.moveToFirst()) return null;
      try (InputStream in = app.getContentResolver().openInputStream(Uri.withAppendedPath(collection, row.getString(0)))) {
        return row.getString(1) + " " + row.getString(2) + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
  }

  @Test public void saveDataUrlStoresAllowedTypesWithCleanNames() throws Exception {
    // A GIF and a PDF data URL with an empty payload are both refused: nothing lands in Downloads
    // and no toast appears.
    callBridge(app, "saveDataUrl", dataUrl("image/gif", "GIF89a"), "a.gif");
    callBridge(app, "saveDataUrl", "data:application/pdf;base64,", "empty.pdf");
    assertNull(stored(MediaStore.Downloads.EXTERNAL_CONTENT_URI));
    assertNull(ShadowToast.getTextOfLatestToast());
    // The slash and colon in the given name become underscores, so "report/2:1.pdf" is saved as
    // "report_2_1.pdf"; PDFs go to Downloads and PNG images to the Pictures collection, each in
    // the app's folder and each with its own toast.
    callBridge(app, "saveDataUrl", dataUrl("application/pdf", "%PDF-1.4 report"), "report/2:1.pdf");
    assertEquals("report_2_1.pdf Download/مدارس النخلة %PDF-1.4 report", stored(MediaStore.Downloads.EXTERNAL_CONTENT_URI));
    assertEquals("تم حفظ الملف في التنزيلات", ShadowToast.getTextOfLatestToast());
    callBridge(app, "saveDataUrl", dataUrl("image/png", "PNG pixels"), "card.png");
    assertEquals("card.png Pictures/مدارس النخلة PNG pixels", stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    assertEquals("تم حفظ الصورة في الاستوديو", ShadowToast.getTextOfLatestToast());
  }

  @Test public void httpsDownloadsGoToDownloadManagerWithPortalCookieOnly() {
    DownloadListener listener = shadowOf(web(app)).getDownloadListener();
    ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    CookieManager.getInstance().setCookie("https://school-portal.example", "session=abc");
    CookieManager.getInstance().setCookie("https://cdn.example", "visit=1");
    // Three downloads in turn: https from the portal, titled from the Content-Disposition filename
    // with its colon replaced ("report:2.pdf" to "report_2.pdf"); https elsewhere, titled from the
    // URL path; plain http, which is not queued and gets the toast.
    listener.onDownloadStart("https://school-portal.example/files/r.pdf", "", "attachment; filename=\"report:2.pdf\"", "application/pdf", 10);
    listener.onDownloadStart("https://cdn.example/files/sheet.csv", "", null, "text/csv", 10);
    listener.onDownloadStart("http://school-portal.example/files/r.pdf", "", null, "application/pdf", 10);
    assertEquals("يُرجى استخدام مشاركة الملف أو طباعة PDF", ShadowToast.getTextOfLatestToast());
    assertEquals(2, manager.getRequestCount());
    ShadowDownloadManager.ShadowRequest portal = shadowOf(manager.getRequest(0));
    assertEquals("report_2.pdf", portal.getTitle());
    assertEquals("application/pdf", portal.getMimeType());
    // Only the portal's session cookie is attached; the other host's request carries no headers
    // even though that host has a cookie of its own.
    assertEquals(List.of(Pair.create("Cookie", "session=abc")), portal.getRequestHeaders());
    assertEquals("sheet.csv", shadowOf(manager.getRequest(1)).getTitle());
    assertTrue(shadowOf(manager.getRequest(1)).getRequestHeaders().isEmpty());
  }

  @Test public void mediaRequestGrantedWhenHeldDeniedForOtherOriginOrResource() {
    // With both runtime permissions held, a portal request is granted exactly the resources it
    // asked for, with no prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    MediaRequest both = new MediaRequest("https://school-portal.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(both);
    assertArrayEquals(both.resources, both.granted);
    MediaRequest other = new MediaRequest("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(other);
    // A portal request that also asks for the protected media ID is denied as a whole, its camera
    // part included.
    MediaRequest drm = new MediaRequest("https://school-portal.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
    chrome.onPermissionRequest(drm);
    assertTrue(other.denied && drm.denied && other.granted == null && drm.granted == null);
  }

  /** Lets the page ask for the camera without it held; the answer decides. */
  private MediaRequest askCamera(int answer) {
    MediaRequest camera = new MediaRequest("https://school-portal.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(camera);
    // Without CAMERA held, the client asks Android for it under request code 7201 and leaves the
    // page's request pending, neither granted nor denied, until the result arrives.
    ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
    assertEquals(7201, asked.requestCode);
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
    assertTrue(camera.granted == null && !camera.denied);
    // Answering under the same code settles the pending request: granted passes on all its
    // resources, denied calls deny.
    app.onRequestPermissionsResult(7201, asked.requestedPermissions, new int[]{answer});
    return camera;
  }

  @Test public void mediaRequestAskedThenGranted() {
    MediaRequest camera = askCamera(PackageManager.PERMISSION_GRANTED);
    assertArrayEquals(camera.resources, camera.granted);
  }

  @Test public void mediaRequestAskedThenDenied() {
    assertTrue(askCamera(PackageManager.PERMISSION_DENIED).denied);
  }

  @Test public void locationAllowedWhenHeldRefusedForOtherOrigin() {
    List<String> answers = new ArrayList<>();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Coarse location held is enough: the portal's callback gets allow true and retain false,
    // another origin is refused at once with false false, both answered in call order.
    chrome.onGeolocationPermissionsShowPrompt("https://school-portal.example", (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
    chrome.onGeolocationPermissionsShowPrompt("https://other.example", (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
    assertEquals(List.of("https://school-portal.example true false", "https://other.example false false"), answers);
  }

  @Test public void locationAskedThenDecidedByAnswer() {
    List<Boolean> answers = new ArrayList<>();
    chrome.onGeolocationPermissionsShowPrompt("https://school-portal.example", (origin, allow, retain) -> answers.add(allow));
    ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
    assertEquals(7202, asked.requestCode);
    // Without location held, fine and coarse are asked together under 7202 and the callback is
    // held back until the result comes in.
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
    assertTrue(answers.isEmpty());
    // Fine denied and coarse granted still allows, so one granted location permission is enough.
    app.onRequestPermissionsResult(7202, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    assertEquals(List.of(true), answers);
  }
}
