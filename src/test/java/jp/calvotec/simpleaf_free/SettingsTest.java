/*
 * Checks that preference changes act at once on the running activity, that the about dialog
 * survives being rebuilt from saved state, and that the notification's launch intent opens a
 * read-only, translucent screen only when launch_transparent is set. The helpers read the app's
 * notification, posted with id R.string.app_name, and click settings rows by preference key the
 * way a user would.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings, about, and the launch from the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

  private static Notification notification(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Returns null when no notification with that id is posted.
    return shadowOf(manager).getNotification(R.string.app_name);
  }

  /** Taps the settings row of this key. */
  private static void tapSetting(MainActivity activity, String key) {
    ListView list = activity.getFragmentManager().findFragmentByTag("TAG_SETTING").getView()
        .findViewById(android.R.id.list);
    for (int i = 0; i < list.getCount(); i++) {
      if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
        // The adapter builds a fresh row view to pass as the clicked view, and Host.idle runs
        // before returning so the caller sees the change applied.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        Host.idle();
        return;
      }
    }
    // A key with no row fails the test, naming the key.
    throw new AssertionError(key);
  }

  @Test
  public void settingsTakeEffectAtOnce() {
    MainActivity activity = Host.launch().get();
    Host.tapDrawerItem(activity, R.id.drawer_item_preference);
    assertTrue(activity.getFragmentManager().findFragmentByTag("TAG_SETTING").isVisible());

    tapSetting(activity, "launch_from_notification");
    // The notification setting starts on, so the first tap removes the notification and the second
    // posts it again.
    assertNull(notification(activity));
    tapSetting(activity, "launch_from_notification");
    assertEquals(Notification.PRIORITY_DEFAULT, notification(activity).priority);
    tapSetting(activity, "hide_statusbar_icon");
    // Hiding the status bar icon keeps the notification but lowers it to minimum priority.
    assertEquals(Notification.PRIORITY_MIN, notification(activity).priority);

    tapSetting(activity, "auto_rotate");
    // Each tap on auto_rotate toggles the requested orientation between UNSPECIFIED and SENSOR.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    tapSetting(activity, "auto_rotate");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

    tapSetting(activity, "grid_background");
    // The pixel at (10, 300) lies on a grid line while the grid is shown, so white here means the
    // grid is off.
    assertEquals(Color.WHITE, Host.surface(activity, R.id.bg).getPixel(10, 300));

    tapSetting(activity, "auto_rotate");
    activity.onBackPressed();
    Host.idle();
    assertNull(activity.getFragmentManager().findFragmentByTag("TAG_SETTING"));
    // The change made just before closing still holds after the fragment is gone.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

    // Opened again: the closed screen no longer answers a change.
    Host.tapDrawerItem(activity, R.id.drawer_item_preference);
    tapSetting(activity, "auto_rotate");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
  }

  @Test
  public void aboutShowsNameVersionAndCopyright() {
    ActivityController<MainActivity> controller = Host.launch();
    Host.tapDrawerItem(controller.get(), R.id.drawer_item_about);
    String text = controller.get().getString(R.string.app_name) + " ver.1.0\n"
        + controller.get().getString(R.string.copyright);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

    // The system re-creates the shown dialog in a new process, where newInstance never ran.
    Bundle saved = new Bundle();
    // saveInstanceState between pause and stop captures the shown dialog, and the new launch is
    // given that bundle.
    controller.pause().saveInstanceState(saved).stop().destroy();
    Host.launch(new Intent(Intent.ACTION_MAIN), saved);
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
  }

  @Test
  public void theNotificationOpensTheAppReadOnlyWhenSet() {
    ActivityController<MainActivity> first = Host.launch();
    // The saved intent is the one the notification would start.
    Intent intent = shadowOf(notification(first.get()).contentIntent).getSavedIntent();
    first.pause().stop().destroy();

    MainActivity plain = Host.launch(intent).get();
    assertFalse(PageSession.getInstance().isReadOnly());
    assertEquals(BackgroundView.MODE_GF_MONOTONE, MainController.getInstance().getBackgroundView().getMode());

    PreferenceManager.getDefaultSharedPreferences(plain).edit()
        .putBoolean("launch_transparent", true).commit();
    MainActivity activity = Host.launch(intent).get();
    assertTrue(PageSession.getInstance().isReadOnly());
    assertEquals(activity.getResources().getColor(R.color.translucent_white),
        Host.surface(activity, R.id.bg).getPixel(10, 300));
    assertEquals(activity.getResources().getColor(R.color.translucent_blue),
        ((ColorDrawable) activity.findViewById(R.id.main_tool_bar).getBackground()).getColor());

    Host.launch(new Intent(Intent.ACTION_MAIN));
    // A plain ACTION_MAIN launch turns read-only off again, so the mode is decided at each launch.
    assertFalse(PageSession.getInstance().isReadOnly());
  }
}
