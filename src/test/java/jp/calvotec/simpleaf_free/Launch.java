/*
 * Starts MainActivity under Robolectric on a 360 by 640 dp screen, writes its window as a PNG to
 * target/screenshot.png and prints that file's path and the page counter text.
 */
package jp.calvotec.simpleaf_free;

import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would and writes a screenshot of its screen:
 * mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
  @Test
  public void start() throws Exception {
    MainActivity activity = Host.launch().get();
    File png = new File("target/screenshot.png").getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument 100 has no effect on the output.
      Host.screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png);
    System.out.println("Page: " + ((TextView) activity.findViewById(R.id.page_info)).getText());
  }
}
