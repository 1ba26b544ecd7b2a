/*
 * Wraps the portal site in a Capacitor BridgeActivity and adds native features that only pages on
 * the portal host may use: QR login, printing, file saving, downloads, push-token delivery and
 * runtime permissions. A main-thread observer repeatedly injects a script that hides two home
 * buttons, reroutes clicks on the scanner button and on blob download links, and replaces
 * window.print with calls into the SchoolJavaScriptBridge object registered as NakhlahAndroid.
 * Bridge calls hop to the UI thread and re-check the current URL with trustedCurrent before
 * acting. WebView permission prompts are held in pending fields until onRequestPermissionsResult
 * answers them. A native welcome overlay covers the WebView for about three seconds after launch.
 */
package iq.alnakhlah.schools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class MainActivity extends BridgeActivity {
  /**
   * Start URL of the portal; INJECT and openScannedCard build on TRUSTED_ORIGIN, and trusted()
   * checks the same host.
   */
  private static final String PORTAL = "https://school-portal.example/home";
  private static final String TRUSTED_ORIGIN = "https://school-portal.example";
  /**
   * Request codes that onRequestPermissionsResult and onActivityResult use to tell apart the
   * media, location, notification and QR image flows.
   */
  private static final int REQUEST_MEDIA = 7201, REQUEST_LOCATION = 7202, REQUEST_NOTIFICATIONS = 7203;
  /**
   * DATA_MAX_BYTES is 8 * 1024 * 1024 = 8,388,608 bytes. The injected script checks it against the
   * blob size and saveWebData checks it again against the decoded bytes.
   */
  private static final int REQUEST_QR_IMAGE = 7204, DATA_MAX_BYTES = 8 * 1024 * 1024;
  /**
   * Preference key set once the notification prompt has been shown, so later launches and bridge
   * calls do not show it again.
   */
  private static final String NOTIFICATION_ASKED = "nakhlah_school_notif_asked_v1";
  /**
   * Script that evaluates to true only when an element with id appView exists without the hidden
   * class and the body's data-role is set to something other than guest. This is the observer's
   * test that a user is logged in.
   */
  private static final String AUTH_VISIBLE = "(function(){var v=document.getElementById('appView');return !!v&&!v.classList.contains('hidden')&&!!document.body.dataset.role&&document.body.dataset.role!=='guest';})()";
  /**
   * Runs on every observer tick, so the __nakhlahAndroidInstalled flag keeps the style, click
   * listener and print override from being added more than once per page. The listener uses the
   * capture phase and ignores untrusted (script-made) clicks, and saves blobs up to DATA_MAX_BYTES.
   */
  private static final String INJECT = "(function(){if(location.origin!=='" + TRUSTED_ORIGIN + "'||window.__nakhlahAndroidInstalled)return;window.__nakhlahAndroidInstalled=true;var style=document.createElement('style');style.textContent='#loginHomeButton,#publicHomeButton{display:none!important}';(document.head||document.documentElement).appendChild(style);"
      + "document.addEventListener('click',function(e){if(!e.isTrusted||!e.target||!e.target.closest)return;if(e.target.closest('#lcStartScanner')){e.preventDefault();e.stopImmediatePropagation();window.NakhlahAndroid.openQrChooser();return;}"
      + "var a=e.target.closest('a[download]');if(a&&a.href&&a.href.indexOf('blob:')===0){e.preventDefault();e.stopImmediatePropagation();fetch(a.href).then(function(r){return r.blob()}).then(function(b){if(b.size>" + DATA_MAX_BYTES + "){alert('الملف كبير، استخدم مشاركة أو طباعة PDF');return;}var reader=new FileReader();reader.onload=function(){window.NakhlahAndroid.saveDataUrl(String(reader.result),a.download||'school-file');};reader.readAsDataURL(b);}).catch(function(){alert('تعذر حفظ الملف');});}},true);"
      + "window.print=function(){window.NakhlahAndroid.printCurrent();};return true;})()";
  /**
   * Bound to the main looper, so the observer, the overlay fade and every WebView call made from
   * posted runnables run on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final SchoolJavaScriptBridge schoolBridge = new SchoolJavaScriptBridge();
  /**
   * Cleared in onPause. The observer then returns without rescheduling, which ends its chain until
   * onResume starts it again.
   */
  private boolean inForeground;
  /**
   * Hold one WebView media or geolocation request between the system permission dialog and
   * onRequestPermissionsResult; each is cleared once it has been answered.
   */
  private PermissionRequest pendingMedia;
  private String[] pendingMediaResources;
  private GeolocationPermissions.Callback pendingLocation;
  private String pendingLocationOrigin;
  private String lastBridgeUrl;
  /**
   * Set by requestNotificationsOnce on the first logged-in tick; it stops further prompt attempts
   * and stretches the observer interval.
   */
  private boolean notificationsChecked;
  /**
   * Wall-clock time in milliseconds before which maybeEmitFirebaseToken does nothing; set to 0 to
   * force an immediate fetch.
   */
  private long nextFirebaseEmitAt;
  private boolean nativeChromeConfigured;
  /**
   * Self-rescheduling loop. It injects INJECT on every tick because page loads clear the window
   * flag and listeners. It runs the login check only while the WebView URL passes trusted.
   */
  private final Runnable portalObserver = new Runnable() {
    @Override public void run() {
      if (!inForeground) return;
      WebView w = portalView();
      if (w != null && trusted(w.getUrl())) {
        String u = w.getUrl();
        if (!TextUtils.equals(u, lastBridgeUrl)) { lastBridgeUrl = u; }
        // evaluateJavascript hands back the value of the last expression as JSON, so a logged-in
        // page yields the string true. The page may have navigated by the time the callback runs,
        // so trustedCurrent is checked again inside it.
        w.evaluateJavascript(INJECT + ";" + AUTH_VISIBLE, result -> {
          if ("true".equals(result) && trustedCurrent()) {
            if (!notificationsChecked) requestNotificationsOnce();
            maybeEmitFirebaseToken();
          }
        });
      }
      // Reschedules even when the URL check fails, so polling continues across navigation. Ticks
      // are 3 s apart until the notification check has run, then 8 s.
      handler.postDelayed(this, notificationsChecked ? 8000 : 3000);
    }
  };

  /**
   * Must call super first, because the Capacitor bridge and its WebView are created there. Without
   * them portalView returns null and no setup happens.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView w = portalView();
    if (w != null) {
      String ua = w.getSettings().getUserAgentString();
      // The contains check keeps the marker from being appended twice when the activity is
      // recreated with the same WebView settings.
      if (ua != null && !ua.contains("ALNAKHLAH-Android/")) w.getSettings().setUserAgentString(ua + " ALNAKHLAH-Android/1.0.1");
      // The name NakhlahAndroid must match the window.NakhlahAndroid calls made inside INJECT.
      w.addJavascriptInterface(schoolBridge, "NakhlahAndroid");
      w.getSettings().setAllowFileAccess(false);
      w.getSettings().setAllowContentAccess(true);
      // Multiple-window support is what makes the WebView call onCreateWindow in configureChrome
      // for script-opened windows.
      w.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      w.getSettings().setSupportMultipleWindows(true);
      configureChrome(w);
      configureDownloads(w);
    }
    // Runs after super.onCreate has set the content view, so the overlay is added last and is
    // drawn above the WebView.
    installWelcome();
  }

  @Override public void onResume() {
    // Removing pending callbacks before posting keeps exactly one observer chain alive after
    // repeated resumes.
    super.onResume(); inForeground = true; handler.removeCallbacks(portalObserver); handler.post(portalObserver);
  }
  /**
   * Clearing inForeground and the queued run stops the polling while the activity is not visible.
   */
  @Override public void onPause() { inForeground = false; handler.removeCallbacks(portalObserver); super.onPause(); }

  /**
   * Steps back through WebView history only while the page is on an accepted portal URL; otherwise
   * the default back handling closes or leaves the activity.
   */
  @Override public void onBackPressed() {
    WebView w = portalView();
    if (w != null && trusted(w.getUrl()) && w.canGoBack()) { w.goBack(); return; }
    super.onBackPressed();
  }

  private WebView portalView() { return getBridge() == null ? null : getBridge().getWebView(); }
  /**
   * Accepts only https URLs whose host equals the portal host, ignoring case, with no port or port
   * 443. For example, an https URL to that host on port 8443 is rejected, and a parse failure
   * yields false.
   */
  private boolean trusted(String u) {
    try {
      if (u == null) return false; Uri x = Uri.parse(u);
      return "https".equalsIgnoreCase(x.getScheme()) && "school-portal.example".equalsIgnoreCase(x.getHost())
          && (x.getPort() == -1 || x.getPort() == 443);
    } catch (Exception ignored) { return false; }
  }
  private boolean trusted(Uri u) { return u != null && trusted(u.toString()); }
  private void uiMessage(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()); }

  // ---- Native QR: Code Scanner for camera and ML Kit on a user-selected gallery image.
  private boolean trustedCurrent() {
    WebView w = portalView();
    return w != null && trusted(w.getUrl());
  }

  /**
   * Uses the Google code scanner flow, which needs no camera permission from this app. On failure
   * the user is pointed to the gallery option instead.
   */
  private void scanCamera() {
    if (!trustedCurrent()) return;
    GmsBarcodeScanning.getClient(this).startScan()
        .addOnSuccessListener(barcode -> openScannedCard(barcode.getRawValue()))
        .addOnFailureListener(e -> uiMessage("تعذر فتح ماسح QR؛ اختر صورة من الاستوديو"));
  }

  /**
   * Opens the system document picker for images. The result arrives in onActivityResult under
   * REQUEST_QR_IMAGE.
   */
  private void pickQrImage() {
    if (!trustedCurrent()) return;
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("image/*");
    startActivityForResult(i, REQUEST_QR_IMAGE);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Ignores other request codes, a cancelled picker, and the case where the page left the portal
    // while the picker was open.
    if (requestCode != REQUEST_QR_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null || !trustedCurrent()) return;
    Uri uri = data.getData();
    try {
      InputImage image = InputImage.fromFilePath(this, uri);
      // The scanner is limited to QR codes, and the complete listener closes it whether or not
      // decoding succeeds.
      BarcodeScanner scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
      scanner.process(image)
          .addOnSuccessListener(barcodes -> {
            String raw = null;
            // Takes the first decoded QR that has a raw value and ignores any others in the image.
            for (Barcode barcode : barcodes) if (barcode.getRawValue() != null) { raw = barcode.getRawValue(); break; }
            if (raw == null) { uiMessage("الصورة لا تحتوي على بطاقة QR واضحة"); return; }
            openScannedCard(raw);
          })
          .addOnFailureListener(e -> uiMessage("تعذر قراءة QR من الصورة"))
          .addOnCompleteListener(task -> scanner.close());
    } catch (Exception ignored) {
      uiMessage("تعذر فتح الصورة المختارة");
    }
  }

  /**
   * A URL-shaped code must point at the portal and carry a login_card or else card query
   * parameter. Text without a scheme is used as the card value itself. For example, a 40-character
   * token with no spaces passes and loads TRUSTED_ORIGIN/?login_card=<encoded token>.
   */
  private void openScannedCard(String raw) {
    if (!trustedCurrent() || raw == null) return;
    String value = raw.trim();
    try {
      Uri uri = Uri.parse(value);
      // Any text with a scheme counts as a URL here, so a value such as abc:def is rejected as a
      // foreign card rather than used as a token.
      if (uri.getScheme() != null) {
        if (!trusted(uri)) { uiMessage("بطاقة QR ليست لمدارس النخلة"); return; }
        value = uri.getQueryParameter("login_card");
        if (value == null) value = uri.getQueryParameter("card");
      }
      // Card values must be 30 to 200 characters with no whitespace. A 29-character value or one
      // that contains a space shows the invalid-code message.
      if (value == null || value.length() < 30 || value.length() > 200 || value.matches(".*\\s+.*")) {
        uiMessage("رمز QR غير صالح");
        return;
      }
      String target = TRUSTED_ORIGIN + "/?login_card=" + Uri.encode(value);
      WebView w = portalView();
      if (w != null) w.loadUrl(target);
    } catch (Exception ignored) {
      uiMessage("تعذر قراءة البطاقة");
    }
  }

  /**
   * Shared by the portal's window.print override and the popup dialog's print button. It opens the
   * system print flow, which also offers saving as PDF.
   */
  private void printWebView(WebView source) {
    if (source == null) return;
    try {
      PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
      if (manager == null) { uiMessage("خدمة الطباعة غير متاحة"); return; }
      manager.print("مدارس النخلة الأهلية", source.createPrintDocumentAdapter("مدارس النخلة الأهلية"), null);
    } catch (Exception ignored) { uiMessage("تعذر فتح الطباعة أو حفظ PDF"); }
  }

  // ---- WebChromeClient ----
  private void configureChrome(WebView w) {
    // The guard keeps a second call from wrapping the wrapper. The original client is captured so
    // the events not handled here still reach Capacitor's handling.
    if (nativeChromeConfigured) return;
    nativeChromeConfigured = true;
    WebChromeClient original = w.getWebChromeClient();
    w.setWebChromeClient(new WebChromeClient() {
      // A popup is created only for user-gesture opens from an accepted page. It is shown in a
      // dialog whose buttons print or destroy it. Returning false tells WebView no window was
      // created.
      @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message result) {
        if (isUserGesture && trusted(view.getUrl())) {
          WebView popup = new WebView(MainActivity.this);
          popup.getSettings().setJavaScriptEnabled(true);
          popup.getSettings().setDomStorageEnabled(true);
          popup.getSettings().setAllowFileAccess(false);
          popup.setWebViewClient(new WebViewClient());
          popup.setWebChromeClient(new WebChromeClient());
          AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
              .setTitle("معاينة المستند المدرسي")
              .setView(popup)
              .setPositiveButton("طباعة / حفظ PDF", (d, x) -> printWebView(popup))
              .setNegativeButton("إغلاق", (d, x) -> popup.destroy())
              .create();
          dialog.setOnCancelListener(d -> popup.destroy());
          dialog.show();
          // The new WebView must be handed through the transport and the message sent for the
          // page's window.open to get content. If the message has no transport, the dialog and
          // view are torn down.
          if (result.obj instanceof WebView.WebViewTransport) {
            ((WebView.WebViewTransport) result.obj).setWebView(popup);
            result.sendToTarget();
            return true;
          }
          dialog.dismiss();
          popup.destroy();
        }
        return false;
      }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        return original != null && original.onShowFileChooser(v, cb, p);
      }
      // Only camera and microphone requests from an accepted origin are considered. Any other
      // resource in the same request denies all of it.
      @Override public void onPermissionRequest(PermissionRequest request) {
        if (request == null || !trusted(request.getOrigin())) { if (request != null) request.deny(); return; }
        List<String> needed = new ArrayList<>();
        for (String r : request.getResources()) {
          if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) needed.add(Manifest.permission.CAMERA);
          else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) needed.add(Manifest.permission.RECORD_AUDIO);
          else { request.deny(); return; }
        }
        if (needed.isEmpty()) { request.deny(); return; }
        List<String> missing = new ArrayList<>();
        for (String permission : needed) if (ActivityCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        // When the Android permissions are already held, every requested resource is granted at
        // once. Otherwise the request waits for the system dialog.
        if (missing.isEmpty()) request.grant(request.getResources());
        else {
          pendingMedia = request; pendingMediaResources = request.getResources();
          ActivityCompat.requestPermissions(MainActivity.this, missing.toArray(new String[0]), REQUEST_MEDIA);
        }
      }
      // Location is allowed without prompting when either fine or coarse permission is held.
      // Retain is always false, so WebView does not remember the answer.
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (!trusted(origin)) { callback.invoke(origin, false, false); return; }
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          pendingLocation = callback; pendingLocationOrigin = origin;
          ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        } else callback.invoke(origin, true, false);
      }
      // These callbacks pass straight to the original client, and report unhandled when there was
      // none.
      @Override public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) { return original != null && original.onJsAlert(view, url, message, result); }
      @Override public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) { return original != null && original.onJsConfirm(view, url, message, result); }
      @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) { return original != null && original.onConsoleMessage(consoleMessage); }
      @Override public void onProgressChanged(WebView view, int newProgress) { if (original != null) original.onProgressChanged(view, newProgress); }
    });
  }

  /**
   * Media grants require every requested permission. Location succeeds if either fine or coarse
   * was granted. A notification result is reported to the page and triggers an immediate token
   * fetch when allowed.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == REQUEST_MEDIA && pendingMedia != null) {
      boolean ok = true; for (int r : results) ok &= r == PackageManager.PERMISSION_GRANTED;
      if (ok && pendingMediaResources != null) pendingMedia.grant(pendingMediaResources); else pendingMedia.deny();
      pendingMedia = null; pendingMediaResources = null;
    } else if (requestCode == REQUEST_NOTIFICATIONS) {
      // Below API 33 notifications need no runtime permission, so they count as granted.
      boolean ok = Build.VERSION.SDK_INT < 33 || ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
      notifyWebPermission(ok ? "granted" : "denied");
      if (ok) { nextFirebaseEmitAt = 0; maybeEmitFirebaseToken(); }
    } else if (requestCode == REQUEST_LOCATION && pendingLocation != null) {
      boolean any = false; for (int r : results) any |= r == PackageManager.PERMISSION_GRANTED;
      pendingLocation.invoke(pendingLocationOrigin, any, false); pendingLocation = null; pendingLocationOrigin = null;
    }
  }

  /**
   * The status is forced to granted, denied or error before it is spliced into the script, so only
   * those three literals reach the page event.
   */
  private void notifyWebPermission(String status) {
    if (!trustedCurrent()) return;
    if (!"granted".equals(status) && !"denied".equals(status)) status = "error";
    WebView current = portalView();
    if (current != null) current.evaluateJavascript("window.dispatchEvent(new CustomEvent('manhj-android-notification-permission',{detail:{status:'" + status + "'}}));", null);
  }

  /**
   * Sets the checked flag before any early return, so the observer asks at most once per run. The
   * preference write makes the system prompt appear at most once across launches.
   */
  private void requestNotificationsOnce() {
    notificationsChecked = true;
    if (Build.VERSION.SDK_INT < 33 || ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
    if (getPreferences(MODE_PRIVATE).getBoolean(NOTIFICATION_ASKED, false)) return;
    getPreferences(MODE_PRIVATE).edit().putBoolean(NOTIFICATION_ASKED, true).apply();
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
  }

  /**
   * Throttled to one token fetch per 25 s. With 8 s observer ticks, a fetch at 0 ms skips the
   * ticks at 8, 16 and 24 s and fires again at 32 s.
   */
  private void maybeEmitFirebaseToken() {
    if (!trustedCurrent()) return;
    if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    long now = System.currentTimeMillis();
    if (now < nextFirebaseEmitAt) return;
    nextFirebaseEmitAt = now + 25000;
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
      // The token is checked against the current page and for 20 to 4096 characters with no
      // whitespace. It is then stored and sent as a JSON-quoted string inside a page event.
      if (!trustedCurrent() || token == null || token.length() < 20 || token.length() > 4096 || token.matches(".*\\s+.*")) return;
      getSharedPreferences("nakhlah_push_client", MODE_PRIVATE).edit().putString("last_fcm_token", token).apply();
      WebView current = portalView();
      if (current != null) current.evaluateJavascript("window.dispatchEvent(new CustomEvent('manhj-fcm-token',{detail:{token:" + JSONObject.quote(token) + "}}));", null);
    });
  }

  // ---- Downloads ----
  private void configureDownloads(WebView w) {
    // Handles downloads WebView cannot render. Blob links are normally intercepted earlier by the
    // injected click handler and saved through saveDataUrl.
    w.setDownloadListener((url, agent, disposition, mime, length) -> {
      try {
        Uri uri = Uri.parse(url);
        // Blob saves stay inside WebView through the JS bridge.
        // Native manager is only for HTTPS files.
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
          uiMessage("يُرجى استخدام مشاركة الملف أو طباعة PDF");
          return;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Characters other than letters, digits, dot, space, underscore and hyphen become
        // underscores. For example, a/b:c.pdf becomes a_b_c.pdf.
        String filename = URLUtil.guessFileName(url, disposition, mime).replaceAll("[^\\p{L}\\p{N}. _-]", "_");
        if (filename.isEmpty()) filename = "school-file";
        request.setTitle(filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The WebView session cookie is attached only for the portal host, so the download manager
        // fetches authenticated files as the logged-in user.
        if ("school-portal.example".equalsIgnoreCase(uri.getHost())) {
          String cookie = CookieManager.getInstance().getCookie(url);
          if (!TextUtils.isEmpty(cookie)) request.addRequestHeader("Cookie", cookie);
        }
        if (mime != null && !mime.isEmpty()) request.setMimeType(mime);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager != null) { manager.enqueue(request); uiMessage("بدأ تنزيل الملف إلى التنزيلات"); }
      } catch (Exception ignored) { uiMessage("تعذر تنزيل الملف؛ جرّب مشاركته أو حفظه PDF"); }
    });
  }

  /**
   * Accepts only base64 data URLs with an allowed MIME type and decoded size between 1 byte and
   * DATA_MAX_BYTES. Images go to Pictures and other files to Downloads, each under an app-named
   * subfolder. Any failure shows one generic message.
   */
  private void saveWebData(String dataUrl, String suggestedName) {
    try {
      if (dataUrl == null || !dataUrl.startsWith("data:") || !dataUrl.contains(";base64,")) return;
      int comma = dataUrl.indexOf(";base64,");
      // For example, in data:application/pdf;base64,… index 5 skips "data:" and comma marks
      // ";base64,", leaving application/pdf. Adding 8 skips that marker to reach the payload.
      String mime = dataUrl.substring(5, comma);
      if (!mime.matches("(?i)(image/(png|jpeg|webp)|application/(pdf|json)|text/(csv|plain))")) return;
      byte[] bytes = Base64.decode(dataUrl.substring(comma + 8), Base64.DEFAULT);
      if (bytes.length == 0 || bytes.length > DATA_MAX_BYTES) return;
      String name = suggestedName == null ? "school-file" : suggestedName.replaceAll("[^\\p{L}\\p{N}. _-]", "_");
      if (name.isEmpty()) name = "school-file";
      // RELATIVE_PATH and the Downloads collection need API 29 (Q). Older devices get a message
      // asking them to print or share instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { uiMessage("لهذا الإصدار من أندرويد استخدم الطباعة أو المشاركة للحفظ"); return; }
      boolean image = mime.startsWith("image/");
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/مدارس النخلة");
      Uri collection = image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
      Uri stored = getContentResolver().insert(collection, values);
      if (stored == null) throw new IllegalStateException("Store unavailable");
      // try-with-resources closes the stream even if the write throws. The outer catch then
      // reports the failure.
      try (OutputStream output = getContentResolver().openOutputStream(stored)) {
        if (output == null) throw new IllegalStateException("Output unavailable");
        output.write(bytes);
      }
      uiMessage(image ? "تم حفظ الصورة في الاستوديو" : "تم حفظ الملف في التنزيلات");
    } catch (Exception ignored) { uiMessage("تعذر حفظ الملف"); }
  }

  // ---- Native welcome overlay that stays on top of Capacitor's WebView ----
  private void installWelcome() {
    // The overlay is added as the last child of the content frame, so it covers the Capacitor
    // WebView until it is removed.
    FrameLayout parent = findViewById(android.R.id.content);
    if (parent == null) return;
    FrameLayout overlay = new FrameLayout(this);
    overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{Color.rgb(7, 20, 47), Color.rgb(17, 58, 108)}));
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setPadding(28, 20, 28, 20);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.mipmap.ic_launcher);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The logo size is converted from 164 dp. At density 2.0 it is 328 px, while the padding and
    // margins are raw pixels.
    int size = (int) (164 * getResources().getDisplayMetrics().density);
    box.addView(logo, new LinearLayout.LayoutParams(size, size));
    TextView title = new TextView(this);
    title.setText("مدارس النخلة الأهلية");
    title.setTextColor(Color.WHITE);
    title.setGravity(Gravity.CENTER);
    title.setTextSize(25);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = 20;
    box.addView(title, titleParams);
    TextView subtitle = new TextView(this);
    subtitle.setText("عين على الإبداع");
    subtitle.setTextColor(Color.rgb(240, 193, 104));
    subtitle.setTextSize(19);
    subtitle.setGravity(Gravity.CENTER);
    box.addView(subtitle);
    overlay.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    parent.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    box.setAlpha(0); box.setScaleX(0.94f); box.setScaleY(0.94f);
    box.animate().alpha(1).scaleX(1).scaleY(1).setDuration(650).start();
    // After 3 s the overlay fades over 400 ms and is then removed from the layout, leaving the
    // WebView exposed.
    handler.postDelayed(() -> overlay.animate().alpha(0).setDuration(400).withEndAction(() -> parent.removeView(overlay)).start(), 3000);
  }

  /**
   * Methods called by page script through window.NakhlahAndroid. JavaScript-interface calls arrive
   * off the UI thread, so each one hops to it before touching the WebView or checking
   * trustedCurrent.
   */
  private class SchoolJavaScriptBridge {
    @JavascriptInterface public void openQrChooser() { runOnUiThread(() -> {
      if (!trustedCurrent()) return;
      new AlertDialog.Builder(MainActivity.this)
          .setTitle("الدخول بواسطة بطاقة QR")
          .setItems(new String[]{"مسح بالكاميرا", "اختيار QR من الاستوديو"}, (dialog, which) -> {
            // Item 0 is the camera scanner; any other choice opens the gallery picker.
            if (which == 0) scanCamera(); else pickQrImage();
          })
          .setNegativeButton("إلغاء", null)
          .show();
    }); }
    @JavascriptInterface public void requestNotificationPermission() { runOnUiThread(() -> {
      if (!trustedCurrent()) return;
      boolean granted = Build.VERSION.SDK_INT < 33 || ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
      // When already allowed, reports granted and resets the throttle so a token is sent at once.
      // When the prompt was shown before, reports denied rather than asking again.
      if (granted) { notifyWebPermission("granted"); nextFirebaseEmitAt = 0; maybeEmitFirebaseToken(); return; }
      if (getPreferences(MODE_PRIVATE).getBoolean(NOTIFICATION_ASKED, false)) { notifyWebPermission("denied"); return; }
      requestNotificationsOnce();
    }); }
    @JavascriptInterface public void printCurrent() { runOnUiThread(() -> { if (trustedCurrent()) printWebView(portalView()); }); }
    @JavascriptInterface public void saveDataUrl(String dataUrl, String suggestedName) {
      // The length check runs before the hop to the UI thread, so oversized calls are dropped
      // without queuing work. saveWebData still enforces the byte limit after decoding.
      if (dataUrl != null && dataUrl.length() <= 11185110) runOnUiThread(() -> { if (trustedCurrent()) saveWebData(dataUrl, suggestedName); });
    }
  }
}
