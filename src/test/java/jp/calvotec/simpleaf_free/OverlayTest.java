/*
 * Drives the screen-overlay feature end to end: the drawer item either asks for the draw-over-apps
 * permission or writes a normal and an inverted image of the page and starts LayerService.
 * runStartedService plays the system's part by creating that service from the recorded start
 * intent and listing it as running, and overlayWindows reads back the windows the service added.
 * The tests then fire the foreground notification's pending intents to invert and to stop the
 * overlay, checking the pixel at (180, 200) on the stroke drawn in start.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OverlayTest {
  private MainActivity activity;
  private Application app;

  @Before
  public void start() {
    activity = Host.launch().get();
    app = RuntimeEnvironment.getApplication();
    // Every test starts with one stroke on the page, so the overlay images have drawn pixels to
    // check.
    Host.line(activity, 100, 260, 200);
  }

  /** The system runs the service that the app started, and lists it as running. */
  private ServiceController<LayerService> runStartedService() {
    // getNextStartedService removes the intent from the queue, so each start can be taken once;
    // the class check fails the test if the app started some other service.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(LayerService.class.getName(), started.getComponent().getClassName());
    // create then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start id 1,
    // as the system would for a first start.
    ServiceController<LayerService> service =
        Robolectric.buildService(LayerService.class, started).create().startCommand(0, 1);
    // setServices replaces the reported list, so getRunningServices afterwards returns exactly one
    // entry, for LayerService.
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, LayerService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.singletonList(info));
    return service;
  }

  /**
   * Only windows holding an overlay_image view are kept, so any other window in the service's
   * window manager does not count towards the sizes asserted below.
   */
  private static List<View> overlayWindows(ServiceController<LayerService> service) {
    ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
    List<View> overlays = new ArrayList<>();
    for (View view : windows.getViews()) {
      if (view.findViewById(R.id.overlay_image) != null) {
        overlays.add(view);
      }
    }
    return overlays;
  }

  @Test
  public void withoutPermissionTheDialogOpensTheSystemSetting() {
    // With the permission refused, the overlay item opens a dialog instead of starting the
    // service.
    ShadowSettings.setCanDrawOverlays(false);
    Host.tapDrawerItem(activity, R.id.drawer_item_overlay);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    Intent setting = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.getAction());
    // The package URI makes the settings screen open on this app's own entry.
    assertEquals("package:" + activity.getPackageName(), setting.getDataString());
  }

  @Test
  public void overlayShowsInvertsAndStops() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    Host.tapDrawerItem(activity, R.id.drawer_item_overlay);
    // Both images are written before the service runs; which one it shows is passed in the start
    // intent's OVERLAY_FILEPATH extra.
    assertTrue(new File(PageStore.storageDir + "overlay.png").exists());
    assertTrue(new File(PageStore.storageDir + "overlay_invert.png").exists());
    ServiceController<LayerService> service = runStartedService();
    assertEquals(1, overlayWindows(service).size());
    ImageView image = overlayWindows(service).get(0).findViewById(R.id.overlay_image);
    int blue = activity.getResources().getColor(R.color.blue_for_overlay);
    assertEquals(blue, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(180, 200));
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertNotNull(notification);
    assertEquals(Notification.PRIORITY_MAX, notification.priority);

    // Invert: the stored choice flips and the service restarts with the other image.
    notification.actions[0].actionIntent.send();
    Host.idle();
    // The stored value goes from the default 0 to 1 after one invert.
    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("overlay_invert", 0));
    assertEquals(LayerService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // The stop request is only recorded by Robolectric, so destroy is called here to take the
    // overlay window down as the system would.
    service.destroy();
    assertTrue(overlayWindows(service).isEmpty());
    // peek leaves the restart intent queued, so runStartedService can take it at the next step.
    Intent restarted = shadowOf(app).peekNextStartedService();
    assertEquals(PageStore.storageDir + "overlay_invert.png", restarted.getStringExtra("OVERLAY_FILEPATH"));
    service = runStartedService();
    image = overlayWindows(service).get(0).findViewById(R.id.overlay_image);
    int yellow = activity.getResources().getColor(R.color.yellow_for_overlay);
    assertEquals(yellow, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(180, 200));

    // Tapping the notification stops it.
    shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
    Host.idle();
    assertEquals(LayerService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void clearOverlayIsEnabledWhileItRunsAndStopsIt() {
    ShadowSettings.setCanDrawOverlays(true);
    Host.tapDrawerItem(activity, R.id.drawer_item_overlay);
    // Peeked, not taken, so runStartedService still finds it and the same intent can be handed
    // back to onStartCommand.
    Intent started = shadowOf(app).peekNextStartedService();
    ServiceController<LayerService> service = runStartedService();
    // Stopped by the system, it is started again with the same image, not with a null intent.
    assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(started, 0, 2));
    // With LayerService listed as running, the clear item acts and asks for the service to stop.
    Host.tapDrawerItem(activity, R.id.drawer_item_clear_overlay);
    assertEquals(LayerService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
