// Stand-in for Google's code scanner: these machines have no camera, so its camera sees the picture
// file that the system property codescanner.frame names. The scan fails with no frame or no QR code.
package com.google.mlkit.vision.codescanner;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;

public class GmsBarcodeScanner {
  private final Context context;

  GmsBarcodeScanner(Context context) { this.context = context; }

  public Task<Barcode> startScan() {
    String frame = System.getProperty("codescanner.frame");
    if (frame == null) return Tasks.forException(new IllegalStateException("No camera"));
    try {
      InputImage image = InputImage.fromFilePath(context, Uri.fromFile(new File(frame)));
      return BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
          .process(image)
          .onSuccessTask(found -> found.isEmpty() ? Tasks.forException(new IllegalStateException("No QR code")) : Tasks.forResult(found.get(0)));
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }
}
