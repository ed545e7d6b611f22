/*
 * Checks the page storage rules below the user interface, working on the session and store shared
 * with the launched activity. Rows are put straight into the pagedata table as a datetime plus a
 * blob of big-endian floats, so encodings the app itself would not write can be loaded, and the
 * session is cleared before each load so only stored strokes appear. The flat encoding starts each
 * stroke with a marker float followed by its x, y pairs.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

/** The stroke encoding and its markers, a page that fails to load, neighbours and the title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PageRulesTest {
  private MainActivity activity;
  private PageSession session;
  private PageStore store;

  @Before
  public void start() {
    activity = Host.launch().get();
    session = PageSession.getInstance();
    store = session.getDatabase();
  }

  /**
   * Reads the arguments as x, y pairs; an odd count throws ArrayIndexOutOfBoundsException when the
   * last x has no partner.
   */
  private static LinkedList<PointF> points(float... xy) {
    LinkedList<PointF> points = new LinkedList<>();
    for (int i = 0; i < xy.length; i += 2) {
      points.add(new PointF(xy[i], xy[i + 1]));
    }
    return points;
  }

  /**
   * Goes round savePage, so a row gets exactly the given datetime and bytes; the returned row id
   * is what loadPage takes.
   */
  private long insertPage(long datetime, byte[] path) {
    SQLiteDatabase db = store.openDatabase();
    ContentValues values = new ContentValues();
    values.put("datetime", datetime);
    values.put("path", path);
    long id = db.insert("pagedata", null, values);
    db.close();
    return id;
  }

  /**
   * DataOutputStream writes each float as four big-endian bytes.
   */
  private static byte[] floats(float... values) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (float value : values) {
      out.writeFloat(value);
    }
    return bytes.toByteArray();
  }

  @Test
  public void strokesRoundTripWithTheirColourMarkers() throws IOException {
    LinkedList<Stroke> strokes = new LinkedList<>();
    strokes.add(new Stroke(Color.BLACK, points(0.1f, 0.2f, 0.3f, 0.4f)));
    strokes.add(new Stroke(Colors.accentColor, points(0.5f, 0.6f)));
    LinkedList<Float> encoded = store.encodePaths(strokes);
    // Example: the black stroke becomes -1 followed by its two pairs, and the accentColor stroke
    // -3 followed by its one pair, all in one list.
    assertEquals(Arrays.asList(-1f, 0.1f, 0.2f, 0.3f, 0.4f, -3f, 0.5f, 0.6f), encoded);

    // Without the modified flag savePage writes nothing, as the next test shows.
    session.setModified(true);
    long id = store.savePage(encoded, 0);
    session.clearLayers();
    assertTrue(store.loadPage(id));
    LinkedList<Stroke> loaded = session.getLayers();
    assertEquals(2, loaded.size());
    assertEquals(Color.BLACK, loaded.get(0).getColor());
    assertEquals(points(0.1f, 0.2f, 0.3f, 0.4f), loaded.get(0).getPoints());
    assertEquals(Colors.accentColor, loaded.get(1).getColor());
    assertEquals(points(0.5f, 0.6f), loaded.get(1).getPoints());
  }

  @Test
  public void minusTwoMarksANudgedPoint() throws IOException {
    // The -2 marker stays inside the current stroke, and its pair is read 0.001 higher: 0.5 loads
    // as 0.501.
    long id = insertPage(1, floats(-1f, 0.1f, 0.1f, -2f, 0.5f, 0.5f));
    session.clearLayers();
    assertTrue(store.loadPage(id));
    assertEquals(points(0.1f, 0.1f, 0.501f, 0.501f), session.getLayers().get(0).getPoints());
  }

  @Test
  public void anUnsavedPageIsNotWritten() throws IOException {
    session.setModified(false);
    // Nothing changed, so the id passed in, 5, comes back and the table stays empty.
    assertEquals(5, store.savePage(store.encodePaths(session.getLayers()), 5));
    SQLiteDatabase db = store.openDatabase();
    assertEquals(0, DatabaseUtils.queryNumEntries(db, "pagedata"));
    db.close();
  }

  @Test
  public void aPageThatFailsToLoadIsDeletedAndANewPageShows() throws IOException {
    long saved = insertPage(1, floats(-1f, 0.1f, 0.1f));
    // These bytes are not a stroke encoding that loadPage can read.
    long broken = insertPage(2, new byte[] {1, 2, 3, 4, 5, 6});
    session.clearLayers();

    // The failed load removes the broken row and opens a new blank page after the one good page: 1
    // saved plus 1 new gives 2 / 2, with current id 0.
    assertFalse(session.loadPage(broken));
    SQLiteDatabase db = store.openDatabase();
    assertEquals(1, DatabaseUtils.queryNumEntries(db, "pagedata"));
    db.close();
    assertEquals("2 / 2", Host.text(activity, R.id.page_info));
    assertEquals(0, session.getCurrentPageId());
    assertEquals(saved, session.getPreviousPageId());
    assertFalse(store.loadPage(broken));
  }

  @Test
  public void neighboursAndTitleFollowTheSavedOrder() throws IOException {
    long now = System.currentTimeMillis();
    // Inserted out of date order, so row ids do not follow the dates; neighbours and the counter
    // must come from datetime.
    long third = insertPage(now, floats(-1f, 0.3f, 0.3f));
    long first = insertPage(now - 2 * 86400000L, floats(-1f, 0.1f, 0.1f));
    long second = insertPage(now - 86400000L, floats(-1f, 0.2f, 0.2f));

    session.clearLayers();
    session.loadPage(second);
    assertEquals(first, session.getPreviousPageId());
    assertEquals(third, session.getNextPageId());
    assertEquals("2 / 3", Host.text(activity, R.id.page_info));
    // A page from an earlier day is titled with its date.
    assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(now - 86400000L),
        Host.text(activity, R.id.page_date));
    assertTrue(activity.findViewById(R.id.prevButton).isEnabled());
    assertTrue(activity.findViewById(R.id.nextButton).isEnabled());

    session.switchPage(first);
    assertEquals(0, session.getPreviousPageId());
    assertEquals("1 / 3", Host.text(activity, R.id.page_info));
    assertFalse(activity.findViewById(R.id.prevButton).isEnabled());

    session.switchPage(third);
    assertEquals(0, session.getNextPageId());
    assertFalse(activity.findViewById(R.id.nextButton).isEnabled());

    // Page id 0 is a new unsaved page after all three saved ones, so it counts as 4 / 4 and has no
    // date.
    session.switchPage(0);
    assertEquals(third, session.getPreviousPageId());
    assertEquals("4 / 4", Host.text(activity, R.id.page_info));
    assertEquals("", Host.text(activity, R.id.page_date));
  }
}
