/*
 * Checks the first screen after launch: a blank page counted as 1 / 1 with the drawing tools, both
 * colour chips, the ad view, the transparency tool and the action bar showing, over a grid
 * background. A launch with an ACTION_MAIN intent also brings up the dialog asking for storage
 * access and posts the app's notification, whose intent reopens MainActivity.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

  @Test
  public void startShowsTheDrawingScreen() {
    MainActivity activity = Host.launch().get();

    assertEquals("1 / 1", ((TextView) activity.findViewById(R.id.page_info)).getText().toString());
    assertTrue(activity.findViewById(R.id.drawTool).isShown());
    assertFalse(activity.findViewById(R.id.editTool).isShown());
    assertTrue(activity.findViewById(R.id.mainColorChip).isShown());
    assertTrue(activity.findViewById(R.id.subColorChip).isShown());
    assertTrue(activity.findViewById(R.id.adView).isShown());
    assertTrue(Host.find(activity.getWindow().getDecorView(), TransparentTool.class).isShown());
    assertTrue(MainController.getInstance().getActionBar().isShowing());
    // The grid: a line every 30 px on white.
    Bitmap grid = Host.surface(activity, R.id.bg);
    // y 300 is 10 times 30, so it falls on a grid line; y 310 lies between lines.
    assertEquals(Color.LTGRAY, grid.getPixel(10, 300));
    assertEquals(Color.WHITE, grid.getPixel(10, 310));
  }

  @Test
  public void firstStartAsksForStorageAndPostsTheNotification() {
    MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Accepting the dialog leads to the request for read and write storage with request code 0.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(0, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is posted with the app_name string resource id as its id.
    Notification notification = shadowOf(manager).getNotification(R.string.app_name);
    assertNotNull(notification);
    Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    // The boolean extra under the key R.string.intent_extra_str is set to true; SettingsTest shows
    // that this intent, unlike a plain launch, can open read-only mode.
    assertTrue(intent.getBooleanExtra(activity.getString(R.string.intent_extra_str), false));
  }
}
