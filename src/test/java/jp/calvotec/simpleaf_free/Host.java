/*
 * Plays both the system and the user for the Robolectric tests in this package. launch resets
 * storage, the clock and the app's singletons, drives MainActivity through its lifecycle, and then
 * gives each shown SurfaceView a surface through ShadowDisplaySurfaceView. The static surfaces
 * list records which views have one, so leave, comeBack and createSurfaces pair creation with
 * destruction. Input goes through touch, which builds finger events in draw-surface pixels and
 * keeps the gesture's down time; drag, line and longPress are built on it. idle drains the main
 * looper after each action, settle also draws frames so animations end, and surface and screenshot
 * read back what the screen shows.
 */
package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import jp.calvotec.simpleaf_free.display.ShadowDisplaySurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part of a run: starts MainActivity as the system does (create, start, resume, visible),
 * gives each SurfaceView its surface with its laid-out size in layout order, then window focus;
 * and the user's part: touches on the drawing screen and taps on what the screen shows.
 */
final class Host {
  private Host() {}

  /**
   * A fresh device and process: external storage holds no app folder, the device clock shows the
   * time of day, and the app's singletons are gone.
   */
  static void newProcess() {
    File storage = new File(PageStore.storageDir);
    File[] files = storage.listFiles();
    // listFiles gives null when the folder is missing, so the loop then runs over an empty array.
    for (File file : files == null ? new File[0] : files) {
      file.delete();
    }
    // The folder is removed and only its parent is recreated, so the app finds external storage
    // but must create its own folder.
    storage.delete();
    storage.getParentFile().mkdirs();
    // Sets the device wall clock to the host's current time, so times the app stamps, such as
    // export file names, match the real clock.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    // Clearing the static singletons by reflection makes the next launch build a new session and
    // controller, so no layers or modes leak in from an earlier test.
    ReflectionHelpers.setStaticField(PageSession.class, "instance", null);
    ReflectionHelpers.setStaticField(MainController.class, "instance", null);
    ReflectionHelpers.setStaticField(AppDialogFragment.class, "appContext", null);
    // The surface list is static too, and would otherwise still hold views of an earlier activity.
    surfaces.clear();
  }

  /** The storage permissions as the system holds them once the user allowed them. */
  static void grantStorage() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    return launch(intent, null);
  }

  /** A start in a new process, with the state that the system kept of an earlier one, or null. */
  static ActivityController<MainActivity> launch(Intent intent, Bundle saved) {
    // Every launch starts with newProcess, so state carries over only through the saved bundle
    // passed here.
    newProcess();
    // Follows the system's order: create and postCreate both receive the saved state, and visible
    // attaches the window so views are laid out and have sizes.
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).create(saved).start().postCreate(saved)
            .resume().visible();
    // Surfaces are created after layout because each takes its view's laid-out width and height;
    // window focus follows, as on a device.
    createSurfaces(controller.get());
    controller.windowFocusChanged(true);
    // Runs the work that creation and focus posted to the main looper before the test reads the
    // screen.
    idle();
    return controller;
  }

  static ActivityController<MainActivity> launch() {
    // Grants storage first, so the app starts with the permissions already held.
    grantStorage();
    return launch(new Intent(Intent.ACTION_MAIN));
  }

  /** The user leaves the app: pause, the window's surfaces go away, stop. */
  static void leave(ActivityController<MainActivity> controller) {
    controller.pause();
    // Iterates over a copy because destroySurface removes views from the list.
    for (SurfaceView view : new ArrayList<>(surfaces)) {
      destroySurface(view);
    }
    controller.stop();
    idle();
  }

  /** The user comes back: restart, start, resume, the surfaces come back, focus. */
  static void comeBack(ActivityController<MainActivity> controller) {
    // Restart rather than create: the same activity instance resumes, then gets new surfaces for
    // its views.
    controller.restart().start().resume().visible();
    createSurfaces(controller.get());
    controller.windowFocusChanged(true);
    idle();
  }

  /** A tap on a button as the user sees it: it must be shown and enabled. */
  static void tap(View view) {
    // A hidden or disabled button fails the test instead of being clicked, since the user could
    // not reach it.
    assertTrue("shown", view.isShown());
    assertTrue("enabled", view.isEnabled());
    view.performClick();
    idle();
  }

  /**
   * Fingers on the drawing screen, dispatched through the window; x and y pairs are pixels of the
   * drawing surface, one pair per finger.
   */
  static void touch(Activity activity, int action, float... xy) {
    int[] at = new int[2];
    // The view's position in the window is added to each pair, because the event goes through the
    // activity's dispatch and must land on the draw view.
    activity.findViewById(R.id.draw).getLocationInWindow(at);
    // The pointer count is half the array length, so an odd trailing value is ignored.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      // Pointer ids follow the pair order, so pair 1 is always the second finger that
      // POINTER_2_DOWN and POINTER_2_UP refer to.
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = at[0] + xy[2 * i];
      coords[i].y = at[1] + xy[2 * i + 1];
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    long now = SystemClock.uptimeMillis();
    // The down time is recorded only at ACTION_DOWN and reused for every later event, so a gesture
    // must begin with touch(ACTION_DOWN). Events sent before any down carry the previous gesture's
    // down time.
    if (action == MotionEvent.ACTION_DOWN) {
      downTime = now;
    }
    // Meta state, button state, device id, edge flags and flags are all 0, both precisions are 1,
    // and the source marks a touchscreen.
    MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0,
        1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    activity.dispatchTouchEvent(event);
    event.recycle();
  }

  /**
   * Shared by every touch call, so only one gesture can be in progress at a time.
   */
  private static long downTime;

  /** The second finger comes down, or goes up. */
  static final int POINTER_2_DOWN =
      MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  /**
   * Pointer index 1 goes into the action's index bits to name the second pointer, so events with
   * these actions need two coordinate pairs.
   */
  static final int POINTER_2_UP =
      MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

  /** One finger down at the first point, moving through the others, up at the last. */
  static void drag(Activity activity, float... path) {
    touch(activity, MotionEvent.ACTION_DOWN, path[0], path[1]);
    // Moves go to every pair after the first, the last included, and then the up repeats the last
    // point. A single pair gives a down and an up in place.
    for (int i = 2; i < path.length; i += 2) {
      touch(activity, MotionEvent.ACTION_MOVE, path[i], path[i + 1]);
    }
    touch(activity, MotionEvent.ACTION_UP, path[path.length - 2], path[path.length - 1]);
    idle();
  }

  /** A stroke from (x1, y) to (x2, y) in steps of 20 px. */
  static void line(Activity activity, float x1, float x2, float y) {
    // Steps are the whole number of 20 px spans. From 100 to 260 that is 8 steps and 9 points at
    // 100, 120, ..., 260; a 150 px span gets 7 steps of about 21.4 px.
    int steps = (int) Math.abs((x2 - x1) / 20);
    float[] path = new float[2 * (steps + 1)];
    for (int i = 0; i <= steps; i++) {
      // The float difference keeps the division fractional, so the points are spread evenly and
      // the last one lands on x2.
      path[2 * i] = x1 + (x2 - x1) * i / steps;
      path[2 * i + 1] = y;
    }
    drag(activity, path);
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** A finger held still until the long press fires, then more moves of the same finger. */
  static void longPress(Activity activity, float x, float y) {
    touch(activity, MotionEvent.ACTION_DOWN, x, y);
    // Advances the main looper's clock 100 ms past the long-press timeout so the long-press
    // callback runs. No up is sent, so the caller continues the gesture with moves and an up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
  }

  /** The first view of this class in the window. */
  static <T extends View> T find(View view, Class<T> type) {
    // Searches depth-first in child order, checking the view itself first, and returns null when
    // nothing matches.
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Taps the toolbar's navigation button, then the drawer's item with this id. */
  static void tapDrawerItem(Activity activity, int itemId) {
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_tool_bar);
    // The toolbar's first ImageButton is its navigation button; settle lets the drawer finish
    // opening so its items are laid out.
    tap(find(toolbar, ImageButton.class));
    settle(activity);
    NavigationView drawer = (NavigationView) activity.findViewById(R.id.main_drawer_view);
    // The item's title is taken from the menu, and its row view is then matched by the title it
    // shows.
    String title = drawer.getMenu().findItem(itemId).getTitle().toString();
    tap(itemView(drawer, title));
    // Settles again so the animations started by the tap finish.
    settle(activity);
  }

  private static View itemView(View view, String title) {
    // The same depth-first search as find, matching a drawer row by the title of its item data.
    if (view instanceof NavigationMenuItemView
        && title.equals(((NavigationMenuItemView) view).getItemData().getTitle().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = itemView(((ViewGroup) view).getChildAt(i), title);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The resource that an ImageButton shows. */
  static int imageOf(Activity activity, int id) {
    // The shadow remembers which resource id the drawable was created from, so tests can compare
    // it with R.drawable ids.
    return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable())
        .getCreatedFromResId();
  }

  /** The display draws the window a frame at a time for a second: animations settle. */
  static void settle(Activity activity) {
    View decor = activity.getWindow().getDecorView();
    // Frames are drawn into an off-screen bitmap the size of the window; 60 frames of 16 ms make
    // about 960 ms.
    Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
    for (int i = 0; i < 60; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      // Drawing after each clock step lets animations that advance on draw, such as the drawer's,
      // move on.
      decor.draw(frame);
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** SurfaceViews whose surfaces exist. */
  private static final List<SurfaceView> surfaces = new ArrayList<>();

  /**
   * The window manager's part after a change on screen: a SurfaceView that left the window loses
   * its surface, and each new one gets its surface with its laid-out size, in layout order.
   */
  static void createSurfaces(Activity activity) {
    // Idles first so pending layout and detach work has run, then destroys the surfaces of views
    // that are no longer attached before creating new ones.
    idle();
    for (SurfaceView view : new ArrayList<>(surfaces)) {
      if (!view.isAttachedToWindow()) {
        destroySurface(view);
      }
    }
    // surfaceViews walks in child order and skips hidden views, so new surfaces are created in
    // layout order and only for shown views.
    for (SurfaceView view : surfaceViews(activity.getWindow().getDecorView())) {
      if (!surfaces.contains(view)) {
        ReflectionHelpers.setField(view, "mDrawFinished", true);
        // The view is recorded before its surface is created, so destroySurface and later passes
        // treat it as having one.
        surfaces.add(view);
        ((ShadowDisplaySurfaceView) Shadow.extract(view)).createSurface(view.getWidth(), view.getHeight());
      }
    }
    // Runs what the surface callbacks posted.
    idle();
  }

  private static void destroySurface(SurfaceView view) {
    surfaces.remove(view);
    ((ShadowDisplaySurfaceView) Shadow.extract(view)).destroySurface();
  }

  static List<SurfaceView> surfaceViews(View view) {
    List<SurfaceView> found = new ArrayList<>();
    // Only shown SurfaceViews count; a SurfaceView is never searched further.
    if (view instanceof SurfaceView && view.isShown()) {
      found.add((SurfaceView) view);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        found.addAll(surfaceViews(group.getChildAt(i)));
      }
    }
    return found;
  }

  /** What the surface of the SurfaceView with this id shows. */
  static Bitmap surface(Activity activity, int id) {
    ShadowDisplaySurfaceView surface = Shadow.extract(activity.findViewById(id));
    // getBitmap can be null; drawSurface checks for this before drawing.
    return surface.getBitmap();
  }

  /** The screen: surfaces under the window, the window over them, then surfaces on top. */
  static Bitmap screenshot(Activity activity) {
    View decor = activity.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);
    // Black stands for whatever lies beneath the window where nothing is drawn.
    canvas.drawColor(Color.BLACK);
    List<SurfaceView> views = surfaceViews(decor);
    // Sorted by requested sub-layer, lowest first, so surfaces behind the window are painted back
    // to front.
    views.sort((a, b) -> Integer.compare(subLayer(a), subLayer(b)));
    for (SurfaceView view : views) {
      // Surfaces with negative sub-layers sit under the window and show only where the window is
      // transparent.
      if (subLayer(view) < 0) {
        drawSurface(canvas, view);
      }
    }
    // The hardware renderer draws a SurfaceView's layer in place, so its hole reaches the window;
    // a software canvas would draw the layer as a bitmap over it instead.
    int[] layerTypes = new int[views.size()];
    // The layer types are saved and cleared for the draw, then restored, so the views end as they
    // were.
    for (int i = 0; i < views.size(); i++) {
      layerTypes[i] = views.get(i).getLayerType();
      views.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
    }
    Bitmap window = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(window));
    for (int i = 0; i < views.size(); i++) {
      views.get(i).setLayerType(layerTypes[i], null);
    }
    // The window bitmap goes over the lower surfaces, and its transparent areas let them show
    // through.
    canvas.drawBitmap(window, 0, 0, null);
    for (SurfaceView view : views) {
      // Surfaces with positive sub-layers are painted over the window.
      if (subLayer(view) > 0) {
        drawSurface(canvas, view);
      }
    }
    return screen;
  }

  private static int subLayer(SurfaceView view) {
    // Reads by reflection the sub-layer the view requested.
    return ReflectionHelpers.getField(view, "mRequestedSubLayer");
  }

  private static void drawSurface(Canvas canvas, SurfaceView view) {
    ShadowDisplaySurfaceView surface = Shadow.extract(view);
    if (surface.getBitmap() != null) {
      int[] at = new int[2];
      // The surface is placed at the view's position in the window, the same origin the screenshot
      // uses.
      view.getLocationInWindow(at);
      canvas.drawBitmap(surface.getBitmap(), at[0], at[1], null);
    }
  }
}
