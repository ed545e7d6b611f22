/*
 * Checks the transparent view under Robolectric on a fixed 360 by 640 dp screen, with each test
 * starting from a fresh MainActivity that has one line drawn through Host. With enable_transparent
 * on, a long press saves transparent.png, shows the TAG_TRANSPARENT fragment and hides the bar
 * while the drawing keeps its place on screen, and a touch then restores everything. With the
 * setting off, the long press does nothing.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** The transparent view, and back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TransparentViewTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void start() {
    controller = Host.launch();
    activity = controller.get();
    Host.line(activity, 100, 260, 200);
  }

  /**
   * Finds the tool by its class anywhere in the window's view tree, not by id.
   */
  private TransparentTool toggle() {
    return Host.find(activity.getWindow().getDecorView(), TransparentTool.class);
  }

  @Test
  public void longPressShowsTheTransparentViewAndATouchReturns() {
    // Uses commit rather than apply, so the setting is written before the long press reads it.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("enable_transparent", true).commit();
    // Measured while the bar still shows, then used to offset pixel reads in the transparent view.
    int barHeight = activity.findViewById(R.id.main_tool_bar).getHeight();

    toggle().performLongClick();
    Host.createSurfaces(activity);
    assertTrue(new File(PageStore.storageDir + "transparent.png").exists());
    assertTrue(activity.getFragmentManager().findFragmentByTag("TAG_TRANSPARENT").isVisible());
    assertFalse(MainController.getInstance().getActionBar().isShowing());
    // The drawing stays where it was on screen, below where the bar was.
    assertEquals(Color.BLACK, Host.surface(activity, R.id.draw).getPixel(200, 200 + barHeight));

    // Back after the image file was lost: the view shows clear.
    Host.leave(controller);
    // The file is deleted between leave and comeBack, so the return has to cope with a missing
    // image.
    new File(PageStore.storageDir + "transparent.png").delete();
    Host.comeBack(controller);
    assertEquals(Color.TRANSPARENT, Host.surface(activity, R.id.draw).getPixel(200, 200 + barHeight));

    Host.touch(activity, MotionEvent.ACTION_DOWN, 200, 300);
    Host.createSurfaces(activity);
    assertNull(activity.getFragmentManager().findFragmentByTag("TAG_TRANSPARENT"));
    assertTrue(MainController.getInstance().getActionBar().isShowing());
    assertTrue(activity.findViewById(R.id.drawTool).isShown());
    // There is no bar offset here, because with the bar back the drawing is read at its first
    // position.
    assertEquals(Color.BLACK, Host.surface(activity, R.id.draw).getPixel(200, 200));
  }

  @Test
  public void longPressDoesNothingWhenTheSettingIsOff() {
    // No preference is written, so this test relies on enable_transparent being off by default.
    toggle().performLongClick();
    Host.idle();
    assertNull(activity.getFragmentManager().findFragmentByTag("TAG_TRANSPARENT"));
    assertTrue(MainController.getInstance().getActionBar().isShowing());
  }
}
