// Stand-in for ML Kit's BarcodeScanner: decodes the picture's pixels with ZXing, for the formats
// the options name. A picture with no code gives an empty list.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner implements Closeable {
  private final BarcodeScannerOptions options;
  private boolean closed;

  BarcodeScanner(BarcodeScannerOptions options) { this.options = options; }

  public Task<List<Barcode>> process(InputImage image) {
    if (closed) return Tasks.forException(new IllegalStateException("The scanner is closed"));
    List<Barcode> found = new ArrayList<>();
    if ((options.formats & Barcode.FORMAT_QR_CODE) != 0) {
      Bitmap bitmap = image.getBitmapInternal();
      int width = bitmap.getWidth(), height = bitmap.getHeight();
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      try {
        found.add(new Barcode(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText()));
      } catch (ReaderException noCode) {
        // No readable QR code in the picture.
      }
    }
    return Tasks.forResult(found);
  }

  @Override public void close() { closed = true; }
}
