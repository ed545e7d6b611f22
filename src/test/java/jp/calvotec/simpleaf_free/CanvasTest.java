/*
 * Checks how pinch zoom, long-press panning and the background toggle change the view and the page
 * session, using pixels read back from the drawing and background surfaces. Each test launches a
 * fresh activity, so the session singleton fetched in start belongs to that launch. onScreen maps
 * a stroke point through the controller's matrix to the pixel where it should be drawn, so the
 * stroke can be found again after zooming or panning. gridColumns and toolbarColour read the
 * background grid and the toolbar tint.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Zoom and pan, and the background toggle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CanvasTest {
  private MainActivity activity;
  private PageSession session;

  @Before
  public void start() {
    activity = Host.launch().get();
    session = PageSession.getInstance();
  }

  /** Where a stroke-space point shows on the drawing surface. */
  private float[] onScreen(float x, float y) {
    float[] point = {x, y};
    // mapPoints rewrites the array in place, so the same array comes back holding surface pixels.
    MainController.getInstance().getMatrix().mapPoints(point);
    return point;
  }

  /** The x of each vertical grid line along the background's row y. */
  private List<Integer> gridColumns(int y) {
    Bitmap grid = Host.surface(activity, R.id.bg);
    List<Integer> columns = new ArrayList<>();
    for (int x = 0; x < grid.getWidth() - 60; x++) {
      // Only pixels that are exactly LTGRAY count as grid, and every such x is added in order, so
      // comparing the first two entries measures the spacing of 1 px lines.
      if (grid.getPixel(x, y) == Color.LTGRAY) {
        columns.add(x);
      }
    }
    return columns;
  }

  private int toolbarColour() {
    return ((ColorDrawable) activity.findViewById(R.id.main_tool_bar).getBackground()).getColor();
  }

  @Test
  public void pinchZoomsAndLongPressPans() {
    Host.line(activity, 100, 260, 200);
    // A point of the new stroke in stroke space, kept so the stroke can be found again after the
    // view changes.
    float strokeX = session.getLayers().get(0).getPoints().get(4).x;
    float strokeY = session.getLayers().get(0).getPoints().get(4).y;

    Host.touch(activity, MotionEvent.ACTION_DOWN, 130, 300);
    // The second finger comes down 100 px from the first; moving it to 330 makes the span 200 px,
    // so the pinch doubles the scale to 2.
    Host.touch(activity, Host.POINTER_2_DOWN, 130, 300, 230, 300);
    Host.touch(activity, MotionEvent.ACTION_MOVE, 130, 300, 330, 300);
    // The position lines show along the top while scaling.
    int line = Host.surface(activity, R.id.draw).getPixel(100, 0);
    // Only the alpha bytes are compared, within 2 of the translucent blue's alpha.
    assertEquals(activity.getResources().getColor(R.color.translucent_blue) >>> 24, line >>> 24, 2);
    Host.touch(activity, Host.POINTER_2_UP, 130, 300, 330, 300);
    Host.touch(activity, MotionEvent.ACTION_UP, 130, 300);
    Host.idle();
    assertEquals(2f, session.getScale(), 0.001f);
    // Once the fingers lift, the top row is fully transparent again: the position lines are gone.
    assertEquals(0, Host.surface(activity, R.id.draw).getPixel(100, 0) >>> 24);
    float[] at = onScreen(strokeX, strokeY);
    // The stroke point, mapped through the new matrix, still lands on a black pixel, so the
    // drawing follows the new scale.
    assertEquals(Color.BLACK, Host.surface(activity, R.id.draw).getPixel((int) at[0], (int) at[1]));
    List<Integer> columns = gridColumns(15);
    // At scale 2, neighbouring grid lines in row 15 are 60 px apart.
    assertEquals(60, columns.get(1) - columns.get(0));

    float offsetX = session.getOffset()[0];
    // Holding still past the long-press timeout turns this finger into a pan, so the 30 px move to
    // the left shifts the view instead of drawing.
    Host.longPress(activity, 180, 300);
    Host.touch(activity, MotionEvent.ACTION_MOVE, 150, 300);
    Host.touch(activity, MotionEvent.ACTION_UP, 150, 300);
    Host.idle();
    assertEquals(2f, session.getScale(), 0.001f);
    // The x offset falls but not below -1, and the layer count stays 1, so the pan drew no stroke.
    assertTrue(session.getOffset()[0] < offsetX && session.getOffset()[0] >= -1f);
    assertEquals(1, session.getLayers().size());
    at = onScreen(strokeX, strokeY);
    assertEquals(Color.BLACK, Host.surface(activity, R.id.draw).getPixel((int) at[0], (int) at[1]));

    // A wider pinch stops at 4x.
    Host.touch(activity, MotionEvent.ACTION_DOWN, 170, 300);
    Host.touch(activity, Host.POINTER_2_DOWN, 170, 300, 190, 300);
    // The span grows from 20 to 340 px. That 17-fold spread would take the scale from 2 far past
    // 4, so the scale is clamped at 4.
    Host.touch(activity, MotionEvent.ACTION_MOVE, 10, 300, 350, 300);
    Host.touch(activity, Host.POINTER_2_UP, 10, 300, 350, 300);
    Host.touch(activity, MotionEvent.ACTION_UP, 10, 300);
    assertEquals(4f, session.getScale(), 0.001f);
  }

  @Test
  public void toggleSwitchesClearAndGridOrWhite() {
    // The first TransparentTool anywhere in the window is the background toggle.
    TransparentTool toggle = Host.find(activity.getWindow().getDecorView(), TransparentTool.class);
    Bitmap background = Host.surface(activity, R.id.bg);
    // Before any tap, the toolbar is plain blue.
    assertEquals(activity.getResources().getColor(R.color.blue), toolbarColour());

    Host.tap(toggle);
    // One tap puts the background view into MODE_CLEAR_BG: the surface fills with translucent
    // white and the toolbar turns translucent blue.
    assertEquals(BackgroundView.MODE_CLEAR_BG, MainController.getInstance().getBackgroundView().getMode());
    assertEquals(activity.getResources().getColor(R.color.translucent_white), background.getPixel(10, 300));
    assertEquals(activity.getResources().getColor(R.color.translucent_blue), toolbarColour());
    // The window lets what is behind the app show through the clear background.
    TypedArray window = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
    // The theme marks the window translucent, and the decor view's colour background has alpha 0.
    assertTrue(window.getBoolean(0, false));
    assertEquals(0, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getAlpha());

    Host.tap(toggle);
    // A second tap leaves clear mode, and the sampled pixel reads LTGRAY from the grid again.
    assertEquals(Color.LTGRAY, background.getPixel(10, 300));
    assertEquals(activity.getResources().getColor(R.color.blue), toolbarColour());

    // commit writes synchronously, so the preference already holds when the two taps go to clear
    // mode and back; the background redrawn under the new setting is plain white.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("grid_background", false).commit();
    Host.tap(toggle);
    Host.tap(toggle);
    assertEquals(Color.WHITE, background.getPixel(10, 300));
  }
}
