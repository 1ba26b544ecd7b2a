// Stand-in for Capacitor's BridgeActivity: starts the Bridge, shows its WebView and hands activity
// results back to it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BridgeActivity extends Activity {
  protected Bridge bridge;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this);
    setContentView(bridge.getWebView());
  }

  public Bridge getBridge() { return bridge; }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (bridge != null) bridge.onActivityResult(requestCode, resultCode, data);
  }
}
