/*
 * Runs as a plain Java program under Robolectric: main runs the one test here through JUnitCore
 * and exits with 0 on success, 1 otherwise. The test resolves the package's launcher intent,
 * builds whichever activity it names with that intent, and prints the loaded URL, the user agent
 * and the text of each TextView in the content frame.
 */
package iq.alnakhlah.schools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app under Robolectric from its launcher intent: mvn -q test-compile exec:java */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("iq.alnakhlah.schools");
    // The class comes from the launcher intent, so the manifest's launcher entry decides what
    // starts; the cast below still needs it to be a MainActivity.
    Activity app = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    WebView web = ((MainActivity) app).getBridge().getWebView();
    System.out.println("Opened: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("User agent: " + web.getSettings().getUserAgentString());
    print(app.findViewById(android.R.id.content));
  }

  private static void print(View view) {
    if (view instanceof TextView) System.out.println("Overlay: " + ((TextView) view).getText());
    // Depth-first walk over the content frame; right after setup the welcome overlay is still
    // shown, so its text is printed.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
