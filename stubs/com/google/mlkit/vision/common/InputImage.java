// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose scanners need Android
// native libraries that this JVM can't load: a picture read through the ContentResolver.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

  public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
      if (bitmap == null) throw new IOException("Not a picture: " + uri);
      return new InputImage(bitmap);
    }
  }

  public Bitmap getBitmapInternal() { return bitmap; }
}
