/*
 * Walks one launched activity through three states in turn: the open drawer, edit mode and the
 * settings screen. In each it presses back once and checks that only that state closes; a last
 * press with nothing open finishes the activity. The steps share one activity and page session, so
 * each step starts from what the previous one left, and reordering them changes what back is
 * expected to do.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Back closes the drawer, leaves edit mode, leaves the settings, else leaves the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BackTest {

  @Test
  public void backStepsOutInOrder() {
    MainActivity activity = Host.launch().get();
    DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
    // One stroke across y 200, so edit mode has something to select and the layer count can show
    // whether back kept the erase.
    Host.line(activity, 100, 260, 200);

    // The toolbar's first ImageButton is its navigation button; settle then plays frames so the
    // drawer's opening animation finishes before isDrawerOpen is read.
    Host.tap(Host.find(activity.findViewById(R.id.main_tool_bar), android.widget.ImageButton.class));
    Host.settle(activity);
    assertTrue(drawer.isDrawerOpen(Gravity.START));
    View panel = activity.findViewById(R.id.main_drawer_view);
    // The panel, drawn into its own bitmap, must be fully opaque 10 px above its bottom edge and
    // midway across, so the page does not show through it.
    Bitmap drawn = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
    panel.draw(new Canvas(drawn));
    assertEquals(0xFF, Color.alpha(drawn.getPixel(panel.getWidth() / 2, panel.getHeight() - 10)));
    activity.onBackPressed();
    Host.settle(activity);
    assertFalse(drawer.isDrawerOpen(Gravity.START));

    Host.tap(activity.findViewById(R.id.magicWandButton));
    // Dragging along the stroke at y 200 selects it, so the erase button then removes it.
    Host.drag(activity, 110, 200, 140, 200, 180, 200);
    Host.tap(activity.findViewById(R.id.eraseButton));
    activity.onBackPressed();
    Host.idle();
    assertFalse(MainController.getInstance().isTransparentMode());
    // Still one layer: leaving edit mode by back drops the erase instead of keeping it, and the
    // draw tools return.
    assertEquals(1, PageSession.getInstance().getLayers().size());
    assertTrue(activity.findViewById(R.id.drawTool).isShown());

    Host.tapDrawerItem(activity, R.id.drawer_item_preference);
    // The settings screen is a fragment tagged TAG_SETTING, opened from the drawer's item.
    assertTrue(activity.getFragmentManager().findFragmentByTag("TAG_SETTING").isVisible());
    activity.onBackPressed();
    Host.idle();
    // Back removes the fragment altogether but leaves the activity running.
    assertNull(activity.getFragmentManager().findFragmentByTag("TAG_SETTING"));
    assertFalse(activity.isFinishing());

    // With no drawer, edit mode or settings left, back finishes the activity.
    activity.onBackPressed();
    Host.idle();
    assertTrue(activity.isFinishing());
  }
}
