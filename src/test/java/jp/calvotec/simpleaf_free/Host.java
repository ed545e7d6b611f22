package jp.calvotec.simpleaf_free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.calvotec.simpleaf_free.display.ShadowDisplaySurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part of a run: starts MainActivity as the system does (create, start, resume, visible),
 * gives each SurfaceView its surface with its laid-out size in layout order, then window focus.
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
    for (File file : files == null ? new File[0] : files) {
      file.delete();
    }
    storage.delete();
    storage.getParentFile().mkdirs();
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    ReflectionHelpers.setStaticField(PageSession.class, "instance", null);
    ReflectionHelpers.setStaticField(MainController.class, "instance", null);
  }

  /** The storage permissions as the system holds them once the user allowed them. */
  static void grantStorage() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    newProcess();
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null)
            .resume().visible();
    createSurfaces(controller.get());
    controller.windowFocusChanged(true);
    idle();
    return controller;
  }

  static ActivityController<MainActivity> launch() {
    grantStorage();
    return launch(new Intent(Intent.ACTION_MAIN));
  }

  /** The user leaves the app: pause, the window's surfaces go away, stop. */
  static void leave(ActivityController<MainActivity> controller) {
    controller.pause();
    for (SurfaceView view : surfaceViews(controller.get().getWindow().getDecorView())) {
      ((ShadowDisplaySurfaceView) Shadow.extract(view)).destroySurface();
    }
    controller.stop();
    idle();
  }

  /** The user comes back: restart, start, resume, the surfaces come back, focus. */
  static void comeBack(ActivityController<MainActivity> controller) {
    controller.restart().start().resume().visible();
    createSurfaces(controller.get());
    controller.windowFocusChanged(true);
    idle();
  }

  /** A tap on a button as the user sees it: it must be shown and enabled. */
  static void tap(View view) {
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
    activity.findViewById(R.id.draw).getLocationInWindow(at);
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = at[0] + xy[2 * i];
      coords[i].y = at[1] + xy[2 * i + 1];
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    long now = SystemClock.uptimeMillis();
    if (action == MotionEvent.ACTION_DOWN) {
      downTime = now;
    }
    MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0,
        1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    activity.dispatchTouchEvent(event);
    event.recycle();
  }

  private static long downTime;

  /** One finger down at the first point, moving through the others, up at the last. */
  static void drag(Activity activity, float... path) {
    touch(activity, MotionEvent.ACTION_DOWN, path[0], path[1]);
    for (int i = 2; i < path.length; i += 2) {
      touch(activity, MotionEvent.ACTION_MOVE, path[i], path[i + 1]);
    }
    touch(activity, MotionEvent.ACTION_UP, path[path.length - 2], path[path.length - 1]);
    idle();
  }

  /** A stroke from (x1, y) to (x2, y) in steps of 20 px. */
  static void line(Activity activity, float x1, float x2, float y) {
    int steps = (int) Math.abs((x2 - x1) / 20);
    float[] path = new float[2 * (steps + 1)];
    for (int i = 0; i <= steps; i++) {
      path[2 * i] = x1 + (x2 - x1) * i / steps;
      path[2 * i + 1] = y;
    }
    drag(activity, path);
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The resource that an ImageButton shows. */
  static int imageOf(Activity activity, int id) {
    return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable())
        .getCreatedFromResId();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Creates the surface of each SurfaceView that has none yet, in layout order. */
  static void createSurfaces(Activity activity) {
    for (SurfaceView view : surfaceViews(activity.getWindow().getDecorView())) {
      ShadowDisplaySurfaceView surface = Shadow.extract(view);
      if (surface.getBitmap() == null) {
        ReflectionHelpers.setField(view, "mDrawFinished", true);
        surface.createSurface(view.getWidth(), view.getHeight());
      }
    }
  }

  static List<SurfaceView> surfaceViews(View view) {
    List<SurfaceView> found = new ArrayList<>();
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
    return surface.getBitmap();
  }

  /** The screen: surfaces under the window, the window over them, then surfaces on top. */
  static Bitmap screenshot(Activity activity) {
    View decor = activity.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);
    canvas.drawColor(Color.BLACK);
    List<SurfaceView> views = surfaceViews(decor);
    views.sort((a, b) -> Integer.compare(subLayer(a), subLayer(b)));
    for (SurfaceView view : views) {
      if (subLayer(view) < 0) {
        drawSurface(canvas, view);
      }
    }
    // The hardware renderer draws a SurfaceView's layer in place, so its hole reaches the window;
    // a software canvas would draw the layer as a bitmap over it instead.
    int[] layerTypes = new int[views.size()];
    for (int i = 0; i < views.size(); i++) {
      layerTypes[i] = views.get(i).getLayerType();
      views.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
    }
    Bitmap window = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(window));
    for (int i = 0; i < views.size(); i++) {
      views.get(i).setLayerType(layerTypes[i], null);
    }
    canvas.drawBitmap(window, 0, 0, null);
    for (SurfaceView view : views) {
      if (subLayer(view) > 0) {
        drawSurface(canvas, view);
      }
    }
    return screen;
  }

  private static int subLayer(SurfaceView view) {
    return ReflectionHelpers.getField(view, "mRequestedSubLayer");
  }

  private static void drawSurface(Canvas canvas, SurfaceView view) {
    ShadowDisplaySurfaceView surface = Shadow.extract(view);
    if (surface.getBitmap() != null) {
      int[] at = new int[2];
      view.getLocationInWindow(at);
      canvas.drawBitmap(surface.getBitmap(), at[0], at[1], null);
    }
  }
}
