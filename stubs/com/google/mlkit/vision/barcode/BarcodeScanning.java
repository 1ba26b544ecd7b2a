// Stand-in for ML Kit's BarcodeScanning: hands out the ZXing-backed BarcodeScanner.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
  public static BarcodeScanner getClient(BarcodeScannerOptions options) { return new BarcodeScanner(options); }
}
