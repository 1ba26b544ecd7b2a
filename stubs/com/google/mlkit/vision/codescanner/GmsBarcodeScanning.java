// Stand-in for Google's code scanner (play-services-code-scanner), a camera screen of Play services.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {
  public static GmsBarcodeScanner getClient(Context context) { return new GmsBarcodeScanner(context); }
}
