/*
 * One test with no assertions: it only reports, writing state:, text: and screenshot: lines to
 * standard output, so it fails only if startup or saving throws.
 */
package com.ralbelia.gongfang.startup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the app as a phone would. It starts the launcher activity, runs
 * the main looper, prints the startup states and the texts of the top window, and saves that
 * window as target/startup.png. Run it with: mvn -q test -Dtest=StartupLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-port-xxhdpi")
public class StartupLauncher {
  @Test
  public void start() throws Exception {
    NativeStartupActivity activity =
        Robolectric.buildActivity(NativeStartupActivity.class).setup().get();
    // Idling runs what startup posted, so the logged states and the shown window are the settled
    // ones.
    shadowOf(Looper.getMainLooper()).idle();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GongfangStartup")) {
      System.out.println("state: " + item.msg);
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A dialog that exists but is no longer showing is passed over in favour of the activity's
    // window.
    View top = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow())
        .getDecorView();
    printTexts(top);
    // Native graphics mode makes the drawing produce real pixels; the bitmap takes the decor
    // view's laid-out size.
    Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
    top.draw(new Canvas(bitmap));
    // The relative path resolves against the working directory, which under Maven is the project
    // root, so target must exist.
    File file = new File("target/startup.png");
    try (FileOutputStream output = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    System.out.println("screenshot: " + file.getAbsolutePath());
  }

  private static void printTexts(View view) {
    // Empty texts, such as an unfilled status line, are skipped.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        printTexts(((ViewGroup) view).getChildAt(index));
      }
    }
  }
}
