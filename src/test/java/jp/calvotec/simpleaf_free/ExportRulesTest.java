/*
 * Calls LayerImageExporter directly on a page holding one known stroke. renderLayers takes a trim
 * mode, a resolution step, a format and a preview flag. As used here, trim 0 renders the whole
 * page, 1 crops to the strokes and 2 copies the screen's current zoom and pan. Formats 0 and 2
 * give PNG and 1 gives JPEG, and only 2 keeps a transparent background. The invert test instead
 * sends broadcasts to InvertColorReceiver and reads back the preference and the services it
 * started.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;

/** The export scale, trim and format branches, file names and MIME types, the invert toggle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ExportRulesTest {
  private MainActivity activity;
  private LayerImageExporter exporter;

  @Before
  public void start() {
    activity = Host.launch().get();
    exporter = new LayerImageExporter(activity.getApplicationContext());
    // A nearly horizontal stroke at y 0.5 starting at x 0.25, in page fractions, added straight to
    // the session so no touch input is needed.
    PageSession.getInstance().getLayers().add(new Stroke(Color.BLACK, new LinkedList<>(Arrays.asList(
        new PointF(0.25f, 0.5f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.5f),
        new PointF(0.751f, 0.501f)))));
  }

  @Test
  public void eachResolutionStepHalvesTheArea() {
    int[] widths = {360, 254, 180, 127, 90};
    int[] heights = {584, 412, 292, 206, 146};
    // Each step divides both sides by about the square root of 2, truncated. For example, 360 /
    // 1.414 gives 254 and 584 / 1.414 gives 412, and 254 x 412 is about half of 360 x 584.
    for (int step = 0; step < 5; step++) {
      Bitmap image = exporter.renderLayers(0, step, 0, false);
      assertEquals(widths[step], image.getWidth());
      // The height is read from the exporter rather than from the returned bitmap.
      assertEquals(heights[step], exporter.getHeight());
    }
  }

  @Test
  public void trimCropsToTheStrokesOrKeepsTheScreensView() {
    // The path runs from (0.25, 0.5) to (0.7505, 0.5005), the end of its last curve, scaled to the
    // size less 12: 87 to 262 by 286 to 287, and 6 px more on each side.
    Bitmap cropped = exporter.renderLayers(1, 0, 0, false);
    assertEquals(175 + 12, cropped.getWidth());
    assertEquals(1 + 12, cropped.getHeight());
    // Pixel (60, 6) lies on the stroke: 6 is the top margin, and the cropped stroke is 1 px high.
    assertEquals(Color.BLACK, cropped.getPixel(60, 6));

    PageSession.getInstance().setScale(2f);
    PageSession.getInstance().setOffsetX(-0.5f);
    PageSession.getInstance().setOffsetY(-0.25f);
    // The draw matrix is rebuilt from the new scale and offsets before exporting, so trim 2 sees
    // the new view.
    MainController.getInstance().getDrawSurface().updateDrawMatrix();
    Bitmap screen = exporter.renderLayers(2, 0, 0, false);
    assertEquals(360, screen.getWidth());
    // x 0.4 shows at 360 * (2 * 0.4 - 0.5) = 108, and y 0.5 at 584 * (2 * 0.5 - 0.25) = 438.
    assertEquals(Color.BLACK, screen.getPixel(108, 438));
    // The whole-page render maps (108, 438) to x 0.3 and y 0.75, away from the stroke at y 0.5, so
    // that pixel is white.
    assertEquals(Color.WHITE, exporter.renderLayers(0, 0, 0, false).getPixel(108, 438));
  }

  @Test
  public void onlyTheTransparentFormatKeepsTheBackgroundClear() {
    assertEquals(Color.WHITE, exporter.renderLayers(0, 0, 0, false).getPixel(5, 5));
    assertEquals(Color.WHITE, exporter.renderLayers(0, 0, 1, false).getPixel(5, 5));
    // Only format 2 leaves the corner transparent; the other formats paint white under the
    // strokes.
    assertEquals(Color.TRANSPARENT, exporter.renderLayers(0, 0, 2, false).getPixel(5, 5));
    // The preview shows the tile under the transparent image, with a 10 px shadow margin.
    Bitmap preview = exporter.renderLayers(0, 0, 2, true);
    // The preview is 10 px wider than the 360 px image, which leaves room for the shadow margin.
    assertEquals(370, preview.getWidth());
    assertNotEquals(0, Color.alpha(preview.getPixel(5, 5)));

    // A render also writes the encoded image to the temporary file under PageStore.storageDir.
    // Decoding only the bounds reads its MIME type without loading the pixels.
    exporter.renderLayers(0, 0, 1, false);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(PageStore.storageDir + "temporary", options);
    assertEquals("image/jpeg", options.outMimeType);
    assertTrue(exporter.getFileSize() > 0);
  }

  @Test
  public void fileNamesAndMimeTypesFollowTheFormat() throws Exception {
    // The file name holds whole seconds only, so the lower bound is cut to a whole second as well.
    long before = System.currentTimeMillis() / 1000 * 1000;
    String png = exporter.buildFileName(0);
    assertTrue(png, png.matches("\\d{14}\\.png"));
    // The first 14 digits parse as yyyyMMddHHmmss in the default time zone and must fall between
    // the two clock readings.
    long named = new SimpleDateFormat("yyyyMMddHHmmss").parse(png.substring(0, 14)).getTime();
    assertTrue(named >= before && named <= System.currentTimeMillis());
    assertTrue(exporter.buildFileName(1).endsWith(".jpg"));
    assertTrue(exporter.buildFileName(2).endsWith(".png"));

    assertEquals("image/png", exporter.mimeTypeFor(0));
    assertEquals("image/jpeg", exporter.mimeTypeFor(1));
    assertEquals("image/png", exporter.mimeTypeFor(2));
  }

  @Test
  public void invertTogglesBetweenTheTwoImages() {
    Intent invert = new Intent(activity, InvertColorReceiver.class);
    activity.sendBroadcast(invert);
    Host.idle();
    // Each broadcast flips overlay_invert between 0 and 1.
    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("overlay_invert", 0));
    activity.sendBroadcast(invert);
    Host.idle();
    assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("overlay_invert", 0));
    Intent last = null;
    // Drains the queue of services started on the application, keeping only the last one, from the
    // second broadcast, which must be given the overlay.png path.
    for (Intent started; (started = org.robolectric.Shadows.shadowOf(activity.getApplication())
        .getNextStartedService()) != null; ) {
      last = started;
    }
    assertEquals(PageStore.storageDir + "overlay.png", last.getStringExtra("OVERLAY_FILEPATH"));
  }
}
