/*
 * Follows a share from the drawer through the options dialog to the send intent: the dialog
 * previews the page image with its size, the spinners change resolution and format, and the
 * positive button stores both choices and starts a chooser for the written file.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShareTest {

  /**
   * Reads a text view of the dialog by id as a String.
   */
  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void shareShowsTheImageAndSendsTheChosenFile() {
    MainActivity activity = Host.launch().get();
    Host.line(activity, 100, 260, 200);

    Host.tapDrawerItem(activity, R.id.drawer_item_share);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertNotNull(((ImageView) dialog.findViewById(R.id.preview)).getDrawable());
    assertEquals("360", text(dialog, R.id.image_w));
    // At full resolution the image is 360 px wide and 584 px high on this 360 by 640 dp screen.
    assertEquals("584", text(dialog, R.id.image_h));
    assertTrue(Float.parseFloat(text(dialog, R.id.image_file_size)) > 0);

    ((Spinner) dialog.findViewById(R.id.share_resolution)).setSelection(2);
    ((Spinner) dialog.findViewById(R.id.share_format)).setSelection(1);
    // Resolution index 2 halves both sides, 360 to 180 and 584 to 292; format index 1 is JPEG, as
    // the saved file shows.
    Host.idle();
    // The chosen format reads dark on the white dialog.
    int textColour = ((TextView) ((Spinner) dialog.findViewById(R.id.share_format)).getSelectedView())
        .getCurrentTextColor();
    // Red below 0x40 with alpha above 0x80 means a dark, mostly opaque colour.
    assertTrue(Color.red(textColour) < 0x40 && Color.alpha(textColour) > 0x80);
    assertEquals("180", text(dialog, R.id.image_w));
    assertEquals("292", text(dialog, R.id.image_h));

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    assertEquals(2, preferences.getInt("share_resolution", 0));
    assertEquals(1, preferences.getInt("share_format", 0));
    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    // The stream URI's path is a file in PageStore.storageDir with a .jpg name.
    File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    assertEquals(new File(PageStore.storageDir), file.getParentFile());
    assertTrue(file.getName().endsWith(".jpg"));
    BitmapFactory.Options options = new BitmapFactory.Options();
    // inJustDecodeBounds reads only the header, giving type and size without decoding the pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), options);
    assertEquals("image/jpeg", options.outMimeType);
    assertEquals(180, options.outWidth);
  }
}
