/*
 * Exercises edit mode on a page of two horizontal strokes, at y 200 (layer 0) and y 400 (layer 1);
 * start enters edit mode by tapping the magic wand. A stroke's isClosed reports whether it is
 * selected. Stroke y values are fractions of the 584 px drawing surface height, so pixel moves are
 * divided by 584 to compare them and multiplied back to find pixels. The first test is one chain
 * of dependent steps. The second checks that cancel restores the page as stored when edit mode
 * began.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Edit mode: select, erase, move and zoom the selected strokes, cancel and finish. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditModeTest {
  private MainActivity activity;
  private PageSession session;

  @Before
  public void start() {
    activity = Host.launch().get();
    session = PageSession.getInstance();
    // Both strokes run from x 100 to 260, so pixel (200, y) lies on each.
    Host.line(activity, 100, 260, 200);
    Host.line(activity, 100, 260, 400);
    Host.tap(activity.findViewById(R.id.magicWandButton));
  }

  private void tap(int id) {
    Host.tap(activity.findViewById(id));
  }

  private Stroke stroke(int index) {
    return session.getLayers().get(index);
  }

  @Test
  public void selectEraseMoveZoomAndFinish() {
    SQLiteDatabase db = session.getDatabase().openDatabase();
    // Entering edit mode has already stored the page as a single pagedata row, and cancel reloads
    // from this stored copy.
    assertEquals(1, DatabaseUtils.queryNumEntries(db, "pagedata"));
    db.close();
    assertTrue(activity.findViewById(R.id.editTool).isShown());
    assertFalse(activity.findViewById(R.id.drawTool).isShown());
    // The multitouch button stays disabled while nothing is selected.
    assertFalse(activity.findViewById(R.id.multitouchButton).isEnabled());

    // A finger over the lower stroke selects it, and it turns green.
    Host.drag(activity, 110, 400, 140, 400, 180, 400);
    // Dragging along y 400 touches only layer 1, which becomes selected and is drawn green.
    assertTrue(stroke(1).isClosed());
    assertFalse(stroke(0).isClosed());
    assertEquals(activity.getResources().getColor(R.color.green),
        Host.surface(activity, R.id.draw).getPixel(200, 400));
    // With a selection, the button is enabled and shows switch_blue. After a tap it shows
    // switch_green, and one-finger drags then move the selection.
    assertEquals(R.drawable.switch_blue, Host.imageOf(activity, R.id.multitouchButton));
    tap(R.id.eraseButton);
    assertEquals(1, session.getLayers().size());
    // After the erase only layer 0 remains, and the pixel where layer 1 was drawn is fully
    // transparent.
    assertEquals(0, Host.surface(activity, R.id.draw).getPixel(200, 400));

    // Selected, moved 50 px down by one finger, kept inside the page.
    Host.drag(activity, 110, 200, 140, 200, 180, 200);
    tap(R.id.multitouchButton);
    assertEquals(R.drawable.switch_green, Host.imageOf(activity, R.id.multitouchButton));
    PointF first = new PointF(stroke(0).getPoints().getFirst().x, stroke(0).getPoints().getFirst().y);
    Host.drag(activity, 180, 200, 180, 250);
    // A 50 px drag moves the first point by 50 / 584 in stroke space, about 0.0856.
    assertEquals(first.y + 50f / 584, stroke(0).getPoints().getFirst().y, 0.0001f);
    assertEquals(activity.getResources().getColor(R.color.green),
        Host.surface(activity, R.id.draw).getPixel(200, 250));
    // A drag far past the bottom edge leaves the stroke where it was: the move is not applied at
    // all, rather than stopped at the edge.
    Host.drag(activity, 180, 250, 180, 2000);
    assertEquals(first.y + 50f / 584, stroke(0).getPoints().getFirst().y, 0.0001f);

    // Two fingers zoom it 1.2 times.
    float width = stroke(0).getPoints().getLast().x - stroke(0).getPoints().getFirst().x;
    Host.touch(activity, MotionEvent.ACTION_DOWN, 130, 300);
    // The fingers start 100 px apart and move to 120 px apart, a ratio of 1.2 that is applied to
    // the selection's width.
    Host.touch(activity, Host.POINTER_2_DOWN, 130, 300, 230, 300);
    Host.touch(activity, MotionEvent.ACTION_MOVE, 130, 300, 250, 300);
    Host.touch(activity, Host.POINTER_2_UP, 130, 300, 250, 300);
    Host.touch(activity, MotionEvent.ACTION_UP, 130, 300);
    Host.idle();
    assertEquals(width * 1.2f,
        stroke(0).getPoints().getLast().x - stroke(0).getPoints().getFirst().x, 0.0001f);

    // Finish keeps the edits, returns to the draw tools and clears the selection.
    tap(R.id.finishButton);
    assertTrue(activity.findViewById(R.id.drawTool).isShown());
    assertFalse(MainController.getInstance().isTransparentMode());
    assertEquals(1, session.getLayers().size());
    assertFalse(stroke(0).isClosed());
    // The stored y of point 4 times 584 gives the pixel row where the moved stroke is now drawn
    // black.
    int y = Math.round(stroke(0).getPoints().get(4).y * 584);
    assertEquals(Color.BLACK, Host.surface(activity, R.id.draw).getPixel(200, y));
  }

  @Test
  public void cancelReloadsTheSavedPage() {
    // Selects and erases the lower stroke without finishing.
    Host.drag(activity, 110, 400, 140, 400, 180, 400);
    tap(R.id.eraseButton);
    assertEquals(1, session.getLayers().size());

    // Cancel reloads the stored page: both layers return, and the erased stroke is drawn black
    // again.
    tap(R.id.cancelButton);
    assertEquals(2, session.getLayers().size());
    assertTrue(activity.findViewById(R.id.drawTool).isShown());
    assertEquals(Color.BLACK, Host.surface(activity, R.id.draw).getPixel(200, 400));
  }
}
