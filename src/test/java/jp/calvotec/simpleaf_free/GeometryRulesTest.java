/*
 * Checks the numeric limits that keep the view and the strokes in range: the zoom clamp, the
 * translation limits kept by the page session, rectangle growth clipped to the drawing surface,
 * stroke bounds grown within the page, the hit distance for selecting a stroke and the smallest
 * zoom of a selection. Each test launches a fresh activity and takes the session and the drawing
 * surface from their singletons, so values set in one test do not reach the next.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The zoom and translation clamps, the rect growing, stroke bounds and hit testing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GeometryRulesTest {
  private MainActivity activity;
  private PageSession session;
  private DrawSurface surface;

  @Before
  public void start() {
    activity = Host.launch().get();
    session = PageSession.getInstance();
    surface = MainController.getInstance().getDrawSurface();
  }

  @Test
  public void zoomStaysBetween1And4AndThePageCoversTheScreen() {
    // setZoom clamps into 1 to 4: 0.5 becomes 1, 5 becomes 4 and 2 is kept. The scale of 2 stays
    // in force for the translation checks that follow.
    surface.setZoom(0.5f);
    assertEquals(1f, session.getScale(), 0f);
    surface.setZoom(5f);
    assertEquals(4f, session.getScale(), 0f);
    surface.setZoom(2f);
    assertEquals(2f, session.getScale(), 0f);

    // At scale 2 the offsets are held within -1 to 0. The first call caps x at 0 and gives y -0.4;
    // the second pushes both down to -1.
    session.clampTranslation(0.5f, 0.5f, 1.2f, 0.6f);
    assertEquals(0f, session.getOffset()[0], 1e-6f);
    assertEquals(-0.4f, session.getOffset()[1], 1e-6f);
    session.clampTranslation(0.5f, 0.5f, -0.5f, -0.7f);
    assertEquals(-1f, session.getOffset()[0], 1e-6f);
    assertEquals(-1f, session.getOffset()[1], 1e-6f);
  }

  @Test
  public void rectsGrowWithinTheirLimits() {
    Rect near = new Rect(5, 5, 20, 20);
    // Growing by 8 gives (-3, -3, 28, 28), which is clipped at 0 on the top and left.
    surface.expandRect(near, 8);
    assertEquals(new Rect(0, 0, 28, 28), near);
    Rect far = new Rect(340, 560, 355, 580);
    // Growing by 8 gives (332, 552, 363, 588), which is clipped to the 360 by 584 surface.
    surface.expandRect(far, 8);
    assertEquals(new Rect(332, 552, 360, 584), far);

    RectF bounds = new RectF(0.02f, 0.3f, 0.98f, 0.5f);
    // Bounds in page fractions grow by 0.05 and are clipped to 0 and 1: 0.02 - 0.05 becomes 0, and
    // 0.98 + 0.05 becomes 1.
    new Stroke().expandBounds(bounds, 0.05f);
    assertEquals(0f, bounds.left, 1e-6f);
    assertEquals(0.25f, bounds.top, 1e-6f);
    assertEquals(1f, bounds.right, 1e-6f);
    assertEquals(0.55f, bounds.bottom, 1e-6f);
  }

  @Test
  public void touchesSelectOnlyNearAStrokesPoints() {
    // The stroke runs along y 292, half of the 584 px surface, so its points sit at y 0.5.
    Host.line(activity, 100, 260, 292);
    Host.tap(activity.findViewById(R.id.magicWandButton));
    Stroke stroke = session.getLayers().get(0);
    // Edit mode grows the bounds by 0.05 around the points.
    assertEquals(0.5f - 0.05f, stroke.getBounds().top, 0.002f);

    // 0.03 away: inside the bounds, but not within 0.025 of a point.
    float away = 292 + 0.03f * 584;
    // The finger passes 0.03 x 584, about 17.5 px, below the stroke.
    Host.drag(activity, 110, away, 140, away, 180, away);
    assertFalse(stroke.isClosed());

    float near = 292 + 0.02f * 584;
    // The finger passes 0.02 x 584, about 11.7 px, below the stroke, which is within 0.025 of its
    // points.
    Host.drag(activity, 110, near, 140, near, 180, near);
    assertTrue(stroke.isClosed());
    // Touched again, it is unselected.
    Host.drag(activity, 110, near, 140, near, 180, near);
    // Touching a selected stroke again deselects it.
    assertFalse(stroke.isClosed());
  }

  @Test
  public void selectedStrokesShrinkNoMoreThanAQuarter() {
    Host.line(activity, 100, 260, 292);
    Host.tap(activity.findViewById(R.id.magicWandButton));
    Host.drag(activity, 110, 292, 140, 292, 180, 292);
    // After this tap, fingers on the drawing act on the selection.
    Host.tap(activity.findViewById(R.id.multitouchButton));
    Stroke stroke = session.getLayers().get(0);
    float width = stroke.getPoints().getLast().x - stroke.getPoints().getFirst().x;

    Host.touch(activity, MotionEvent.ACTION_DOWN, 80, 300);
    Host.touch(activity, Host.POINTER_2_DOWN, 80, 300, 280, 300);
    // The span falls from 200 to 20 px, a factor of 0.1, but the width shrinks only to a quarter.
    Host.touch(activity, MotionEvent.ACTION_MOVE, 170, 300, 190, 300);
    Host.touch(activity, Host.POINTER_2_UP, 170, 300, 190, 300);
    Host.touch(activity, MotionEvent.ACTION_UP, 170, 300);
    assertEquals(width / 4, stroke.getPoints().getLast().x - stroke.getPoints().getFirst().x, 0.0001f);
  }
}
