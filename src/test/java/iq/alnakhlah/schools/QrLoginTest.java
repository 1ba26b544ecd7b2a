/*
 * Robolectric tests for the QR login flow the page opens with openQrChooser: a two-item dialog
 * leads either to the camera scanner or to a gallery pick, and the decoded text either loads the
 * portal login URL carrying the card or shows a toast. Pictures are real PNGs drawn with ZXing
 * into temp files and returned as file URIs; the camera test supplies its frame through the
 * codescanner.frame system property.
 */
package iq.alnakhlah.schools;

import static iq.alnakhlah.schools.MainActivityTest.callBridge;
import static iq.alnakhlah.schools.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: QR-card login from the gallery or the camera. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {
  private static final String CARD = "NKH7c2f9a41d0b84e6f95a3c1e7d2b08f";
  private static final String LOGIN = "https://school-portal.example/?login_card=" + CARD;
  private final Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();

  /**
   * The property is JVM-wide, so it is cleared after each test; left set, a later camera choice
   * would find a frame instead of showing the scanner error.
   */
  @After public void noCamera() { System.clearProperty("codescanner.frame"); }

  /** Draws a QR picture of text, or a picture with no code when text is null. */
  private static File picture(String text) throws Exception {
    File file = File.createTempFile("card", ".png");
    file.deleteOnExit();
    // An empty 200 by 200 matrix draws a blank picture with no code; text gets a 300 by 300 QR
    // code.
    BitMatrix matrix = text == null ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
    MatrixToImageWriter.writeToPath(matrix, "PNG", file.toPath());
    return file;
  }

  private void choose(int item) throws Exception {
    // Toasts are reset first so a toast left from an earlier scan cannot satisfy the next check.
    ShadowToast.reset();
    callBridge(app, "openQrChooser");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void scanFromGallery(String text) throws Exception {
    choose(1);
    ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    // The picture comes back as a file URI in a RESULT_OK intent, and the looper is idled so
    // decoding and the load or toast have finished.
    shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(text))));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void chooserOffersCameraAndGallery() throws Exception {
    callBridge(app, "openQrChooser");
    assertArrayEquals(new CharSequence[]{"مسح بالكاميرا", "اختيار QR من الاستوديو"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
  }

  @Test public void galleryCardOrPortalLinkOpensLogin() throws Exception {
    scanFromGallery(CARD);
    assertEquals(LOGIN, shadowOf(web(app)).getLastLoadedUrl());
    // Moving to another page between scans stops the first scan's login URL from passing the
    // second check by being left over.
    web(app).loadUrl("https://school-portal.example/home");
    scanFromGallery("https://school-portal.example/login?card=" + CARD);
    assertEquals(LOGIN, shadowOf(web(app)).getLastLoadedUrl());
  }

  @Test public void cameraFrameOpensLogin() throws Exception {
    // A leading space and a trailing newline are trimmed, so this frame still yields the plain
    // card login.
    System.setProperty("codescanner.frame", picture(" " + CARD + "\n").getPath());
    choose(0);
    assertEquals(LOGIN, shadowOf(web(app)).getLastLoadedUrl());
  }

  @Test public void scannedValueRulesAndErrors() throws Exception {
    // A link on another host gets its own toast; a portal link with the card under another
    // parameter name, a too-short value and a card split by an inner space are all invalid.
    scanFromGallery("https://other.example/?login_card=" + CARD);
    assertEquals("بطاقة QR ليست لمدارس النخلة", ShadowToast.getTextOfLatestToast());
    scanFromGallery("https://school-portal.example/login?student=" + CARD);
    assertEquals("رمز QR غير صالح", ShadowToast.getTextOfLatestToast());
    scanFromGallery("NKH-short");
    assertEquals("رمز QR غير صالح", ShadowToast.getTextOfLatestToast());
    scanFromGallery(CARD.substring(0, 16) + " " + CARD.substring(16));
    assertEquals("رمز QR غير صالح", ShadowToast.getTextOfLatestToast());
    scanFromGallery(null);
    assertEquals("الصورة لا تحتوي على بطاقة QR واضحة", ShadowToast.getTextOfLatestToast());
    // None of the failed scans loaded anything: the last loaded URL is still the start page.
    assertEquals("https://school-portal.example/home", shadowOf(web(app)).getLastLoadedUrl());
    choose(0);
    assertEquals("تعذر فتح ماسح QR؛ اختر صورة من الاستوديو", ShadowToast.getTextOfLatestToast());
  }
}
