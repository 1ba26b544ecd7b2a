// Stand-in for Capacitor's Bridge (the native runtime of @capacitor/android, not served as a Maven
// artifact): it makes the app's one WebView with Capacitor's own clients and opens server.url from
// assets/capacitor.config.json. Only what MainActivity reaches is here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.json.JSONObject;

public class Bridge {
  static final int REQUEST_FILE_CHOOSER = 7101;
  private final WebView webView;
  private ValueCallback<Uri[]> fileCallback;

  Bridge(Activity activity) {
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient());
    // Capacitor's own chrome client: the page's file chooser opens the system picker.
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        activity.startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
        return true;
      }
    });
    try (InputStream config = activity.getAssets().open("capacitor.config.json")) {
      webView.loadUrl(new JSONObject(new String(config.readAllBytes(), "UTF-8")).getJSONObject("server").getString("url"));
    } catch (Exception e) {
      throw new IllegalStateException("capacitor.config.json has no server.url", e);
    }
  }

  public WebView getWebView() { return webView; }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_FILE_CHOOSER || fileCallback == null) return;
    Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
    fileCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
    fileCallback = null;
  }
}
