package jp.calvotec.simpleaf_free.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the display's surfaces under Robolectric, whose own SurfaceView holder gives no
 * canvas and never calls back. The holder keeps its callbacks; when the host creates the surface
 * it sizes a bitmap, then calls surfaceCreated and surfaceChanged. lockCanvas draws into that
 * bitmap, which stays readable after unlockCanvasAndPost, as the screen would show it.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
  private final DisplayHolder holder = new DisplayHolder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  /** The host's part: the surface comes into being with the view's laid-out size. */
  public void createSurface(int width, int height) {
    holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
      callback.surfaceCreated(holder);
    }
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }
  }

  /** The host's part when the window goes out of sight: the surface is gone. */
  public void destroySurface() {
    if (holder.bitmap != null) {
      for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
        callback.surfaceDestroyed(holder);
      }
      holder.bitmap = null;
    }
  }

  /** What the surface shows, or null before it is created. */
  public Bitmap getBitmap() {
    return holder.bitmap;
  }

  private static class DisplayHolder implements SurfaceHolder {
    private final List<Callback> callbacks = new ArrayList<>();
    private Bitmap bitmap;

    @Override
    public void addCallback(Callback callback) {
      if (!callbacks.contains(callback)) {
        callbacks.add(callback);
      }
    }

    @Override
    public void removeCallback(Callback callback) {
      callbacks.remove(callback);
    }

    /**
     * Always false, even inside surfaceCreated, where Android's holder reports true.
     */
    @Override
    public boolean isCreating() {
      return false;
    }

    @Override
    public void setType(int type) {
    }

    /**
     * Ignored, so the bitmap keeps the size given to createSurface, whereas Android resizes the
     * surface buffer.
     */
    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Canvas lockCanvas() {
      return bitmap == null ? null : new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      Canvas canvas = lockCanvas();
      if (canvas != null && dirty != null) {
        canvas.clipRect(dirty);
      }
      return canvas;
    }

    /**
     * Empty, whereas Android posts the locked buffer to the display here.
     */
    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
      return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Null, whereas Android's holder always gives a Surface object.
     */
    @Override
    public Surface getSurface() {
      return null;
    }
  }
}
