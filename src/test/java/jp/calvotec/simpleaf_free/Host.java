package jp.calvotec.simpleaf_free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import jp.calvotec.simpleaf_free.display.ShadowDisplaySurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part of a run: starts MainActivity as the system does (create, start, resume, visible),
 * gives each SurfaceView its surface with its laid-out size in layout order, then window focus.
 */
final class Host {
  private Host() {}

  /** The process starts afresh: the app's singletons are gone. */
  static void newProcess() {
    ReflectionHelpers.setStaticField(PageSession.class, "instance", null);
    ReflectionHelpers.setStaticField(MainController.class, "instance", null);
    Environment.getExternalStorageDirectory().mkdirs();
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
