/*
 * Exercises drawing and page handling through taps on the real views of a launched activity,
 * checking results three ways: the strokes held by the shared PageSession, pixels of the drawing
 * surface, and the row count of pagedata read straight from the database file. Strokes are drawn
 * at y 200, 300 or 400, and the pixel at (150, y) on each line tells which page or colour is
 * showing.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Drawing, colours, undo, pages and page deletion, as the user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PagesTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private PageSession session;

  @Before
  public void start() {
    // The controller is kept so pagesAreSavedAndSwitched can take the activity out of the
    // foreground and bring it back.
    controller = Host.launch();
    activity = controller.get();
    session = PageSession.getInstance();
  }

  private Bitmap drawing() {
    return Host.surface(activity, R.id.draw);
  }

  private void tap(int id) {
    Host.tap(activity.findViewById(id));
  }

  private long savedPages() {
    // Flags 0 opens read-write; the file is opened afresh on each call so the count reflects what
    // has been written so far.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(PageStore.databasePath, null, 0);
    long count = DatabaseUtils.queryNumEntries(db, "pagedata");
    db.close();
    return count;
  }

  @Test
  public void strokesArePaintedInTheChosenChipsColour() {
    Host.line(activity, 50, 250, 200);
    assertEquals(1, session.getLayers().size());
    assertEquals(Color.BLACK, session.getLayers().get(0).getColor());
    assertEquals(Color.BLACK, drawing().getPixel(150, 200));

    // Tapping the sub chip switches later strokes to accentColor, which is painted as R.color.red,
    // and swaps the chip images to mark the choice.
    tap(R.id.subColorChip);
    Host.line(activity, 50, 250, 300);
    assertEquals(Colors.accentColor, session.getLayers().get(1).getColor());
    assertEquals(activity.getResources().getColor(R.color.red), drawing().getPixel(150, 300));
    assertEquals(R.drawable.color_chip, Host.imageOf(activity, R.id.subColorChip));
    assertEquals(R.drawable.color_chip_bg, Host.imageOf(activity, R.id.mainColorChip));

    tap(R.id.mainColorChip);
    assertEquals(R.drawable.color_chip, Host.imageOf(activity, R.id.mainColorChip));
    Host.line(activity, 50, 250, 400);
    assertEquals(Color.BLACK, session.getLayers().get(2).getColor());
  }

  @Test
  public void undoRemovesTheLastStroke() {
    // Undo starts disabled because the new page has no strokes.
    assertFalse(activity.findViewById(R.id.undoButton).isEnabled());
    Host.line(activity, 50, 250, 200);
    Host.line(activity, 50, 250, 300);

    tap(R.id.undoButton);
    assertEquals(1, session.getLayers().size());
    // Undo drops the last stroke and repaints, so only the first line stays on the surface.
    assertEquals(Color.TRANSPARENT, drawing().getPixel(150, 300));
    assertEquals(Color.BLACK, drawing().getPixel(150, 200));

    tap(R.id.undoButton);
    assertTrue(session.getLayers().isEmpty());
    assertFalse(activity.findViewById(R.id.undoButton).isEnabled());
  }

  @Test
  public void pagesAreSavedAndSwitched() {
    Host.line(activity, 50, 250, 200);
    // Leaving the activity is enough to create the database file and store the page.
    Host.leave(controller);
    assertTrue(new File(PageStore.databasePath).exists());
    assertEquals(1, savedPages());
    Host.comeBack(controller);
    assertEquals("1 / 1", Host.text(activity, R.id.page_info));
    // A page saved today is titled with its time, not its date.
    assertEquals(DateFormat.getTimeFormat(activity).format(System.currentTimeMillis()),
        Host.text(activity, R.id.page_date));
    assertEquals(Color.BLACK, drawing().getPixel(150, 200));

    tap(R.id.newButton);
    assertEquals("2 / 2", Host.text(activity, R.id.page_info));
    assertTrue(session.getLayers().isEmpty());
    assertTrue(activity.findViewById(R.id.prevButton).isEnabled());
    assertFalse(activity.findViewById(R.id.nextButton).isEnabled());
    assertEquals(Color.TRANSPARENT, drawing().getPixel(150, 200));

    Host.line(activity, 50, 250, 300);
    // Moving to the previous page first saves the drawn new page, which makes two rows.
    tap(R.id.prevButton);
    assertEquals(2, savedPages());
    assertEquals("1 / 2", Host.text(activity, R.id.page_info));
    assertFalse(activity.findViewById(R.id.prevButton).isEnabled());
    assertTrue(activity.findViewById(R.id.nextButton).isEnabled());
    assertEquals(Color.BLACK, drawing().getPixel(150, 200));

    tap(R.id.nextButton);
    assertEquals("2 / 2", Host.text(activity, R.id.page_info));
    assertEquals(Color.BLACK, drawing().getPixel(150, 300));
    assertEquals(Color.TRANSPARENT, drawing().getPixel(150, 200));
  }

  @Test
  public void deleteAsksThenShowsTheNeighbour() {
    Host.line(activity, 50, 250, 200);
    tap(R.id.newButton);
    Host.line(activity, 50, 250, 300);
    // Page 1, the one with the line at y 200, is showing when delete is tapped.
    tap(R.id.prevButton);

    tap(R.id.delButton);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The negative button leaves both pages in place.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.idle();
    assertEquals("1 / 2", Host.text(activity, R.id.page_info));
    assertEquals(2, savedPages());

    tap(R.id.delButton);
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    // After page 1 is deleted the remaining page, with its line at y 300, is shown as 1 / 1.
    assertEquals(1, savedPages());
    assertEquals("1 / 1", Host.text(activity, R.id.page_info));
    assertEquals(Color.BLACK, drawing().getPixel(150, 300));
    assertEquals(Color.TRANSPARENT, drawing().getPixel(150, 200));
  }
}
