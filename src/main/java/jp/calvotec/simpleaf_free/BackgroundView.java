/*
 * Draws the editor's background onto a transparent surface in one of three modes: plain white,
 * translucent white, or a light-gray grid that follows the page's offset and zoom. Each redraw
 * paints into an off-screen bitmap, cuts a masked notch at the right edge at the transparent
 * tool's top, draws a shadow over it, then copies the bitmap to the surface in one lock and post.
 * The bitmap and canvas exist only between surfaceChanged and surfaceDestroyed, so drawing calls
 * must fall in that window. The starting mode comes from the session's read-only flag and the
 * "grid_background" preference, and the action bar colour is set to match it.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BackgroundView extends SurfaceView
                                 implements SurfaceHolder.Callback {
  /**
   * Holder of the SurfaceView passed to the constructor, not of this view; every frame is posted
   * through it.
   */
  private SurfaceHolder holder;
  /**
   * Off-screen ARGB bitmap the size of the surface; all drawing lands here first and is then
   * copied to the surface whole.
   */
  private Bitmap bitmap;
  private Canvas canvas;
  /**
   * Surface size from the last surfaceChanged; it bounds the grid loops and right-aligns the mask.
   */
  private int width;
  private int height;
  /**
   * These values are also passed to MainController.updateColor, where 2 (MODE_CLEAR_BG) picks the
   * translucent bar colour and the others pick solid blue.
   */
  public static final int MODE_GF_MONOTONE = 1;
  public static final int MODE_SOLID_MONOTONE = 0;
  public static final int MODE_CLEAR_BG = 2;
  private int mode;

  public BackgroundView(Context c, SurfaceView v) {
    super(c);

    // The callback is registered on the given view's holder, so this object follows that view's
    // surface lifecycle rather than its own.
    holder = v.getHolder();
    holder.addCallback(this);

    // surface 完全透過
    holder.setFormat(PixelFormat.TRANSPARENT);

    // セッションが読み込み専用なら
    if (PageSession.getInstance().isReadOnly()) {
      // 読み込み専用の背景色
      mode = MODE_CLEAR_BG;
    } else {
      // 永続化された glay grid の背景許可設定
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
      // The grid is on by default when the preference has never been saved.
      if (pref.getBoolean("grid_background", true)) {
        mode = MODE_GF_MONOTONE;
      } else {
        mode = MODE_SOLID_MONOTONE;
      }
    }
    // Keeps the action bar colour in step with the chosen mode.
    MainController.getInstance().updateColor(mode);
  }

  // canvas を一旦消してモードに応じた背景を描く
  public void drawBackground() {
    // Needs the canvas made in surfaceChanged; before that call or after surfaceDestroyed the
    // canvas is null.
    PageSession pageSession = PageSession.getInstance();
    // 古い canvas を消す
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    // A mode value matching no case leaves the bitmap fully transparent after the clear above.
    switch (mode) {
    // 白背景
    case MODE_SOLID_MONOTONE:
      canvas.drawColor(Color.WHITE);
      break;
    // 透明背景
    case MODE_CLEAR_BG:
      int color = android.support.v4.content.ContextCompat.getColor(pageSession.getContext(),
                                                R.color.translucent_white);
      canvas.drawColor(color);
      break;
    // グレースケールグリッド
    case MODE_GF_MONOTONE:
      // グリッドのスケールを求める
      float scale = DisplayUtil.getDensity(pageSession.getContext()) *
          pageSession.getScale();
      float left = pageSession.getOffset()[0];
      float top = pageSession.getOffset()[1];
      // Scale joins screen density and page zoom, so the 30-unit grid spacing becomes 30 × scale
      // pixels; for example, density 2 and zoom 1.5 give a 90-pixel spacing.
      drawGridLines(left, top, scale);
      break;
    }

    // The field stays -1 until setTransparentToolTop stores a value, and that places the mask one
    // pixel above the top edge.
    int maskTop = MainController.getInstance().getTransparentToolTop();

    // マスクのセット
    Paint paint = new Paint();
    paint.setAntiAlias(false);
    Bitmap bitmapMask = BitmapFactory.decodeResource(getResources(),
                                                     R.drawable.transparent_mask);
    // This local width is the mask's width and shadows the field; the mask's left edge is
    // this.width minus it, so it sits flush with the right edge.
    int width = bitmapMask.getWidth();

    // マスクを除去
    canvas.setBitmap(bitmap);
    // DST_OUT erases the background wherever the mask is opaque, leaving a see-through hole in the
    // bitmap.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    canvas.drawBitmap(bitmapMask, this.width - width, maskTop, paint);

    // シャドーのセット
    Bitmap bitmapShadow = BitmapFactory.decodeResource(getResources(),
                                                       R.drawable.transparent_shadow);
    // The shadow is drawn normally at the same origin as the mask, on top of the hole.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    canvas.drawBitmap(bitmapShadow, this.width - width, maskTop, paint);

    // 新しい canvas にビットマップワークを描画
    Canvas lockedCanvas = holder.lockCanvas();
    // The locked surface is cleared first so the transparent parts of the bitmap show through
    // instead of old pixels.
    lockedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    lockedCanvas.drawBitmap(bitmap, 0, 0, null);
    holder.unlockCanvasAndPost(lockedCanvas);
  }

  // 背景にグリッドの線を描画
  public void drawCursor(float left, float top, float scale) {
    // グリッド背景のときだけ描き直す
    if (mode == MODE_GF_MONOTONE) {
      // Only the grid depends on offset and zoom, so other modes skip the redraw; the mask, shadow
      // and post steps repeat those in drawBackground.
      drawGridLines(left, top, scale);

      int maskTop = MainController.getInstance().getTransparentToolTop();

      // マスクのセット
      Paint paint = new Paint();
      paint.setAntiAlias(false);
      Bitmap bitmapMask = BitmapFactory.decodeResource(getResources(),
                                                       R.drawable.transparent_mask);
      int width = bitmapMask.getWidth();

      // マスクを除去
      canvas.setBitmap(bitmap);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
      canvas.drawBitmap(bitmapMask, this.width - width, maskTop, paint);

      // シャドーのセット
      Bitmap bitmapShadow = BitmapFactory.decodeResource(getResources(),
                                                         R.drawable.transparent_shadow);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
      canvas.drawBitmap(bitmapShadow, this.width - width, maskTop, paint);

      // 新しい canvas にビットマップワークを描画
      Canvas lockedCanvas = holder.lockCanvas();
      lockedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      lockedCanvas.drawBitmap(bitmap, 0, 0, null);
      holder.unlockCanvasAndPost(lockedCanvas);
    }
  }

  /**
   * Fills white and then draws 1-pixel light-gray lines every 30 × scale pixels, starting from a
   * phase derived from the offset. Example for vertical lines: width 1000, offset_x 0.1, scale 2
   * gives 1000 × 0.1 / 2 = 50, then 50 % 30 = 20, so lines fall at x = 40, 100, 160 and so on.
   * Because i is an int, each step i + 30 × scale is truncated back to an integer.
   */
  public void drawGridLines(float offset_x, float offset_y, float scale) {
    Paint paint = new Paint();
    paint.setAntiAlias(false);
    paint.setDither(false);
    paint.setColor(Color.LTGRAY);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);

    // The white fill replaces whatever the bitmap held, so the grid never draws over an old grid.
    canvas.drawColor(Color.WHITE);

    // 縦線を引く
    int x_min = (int) (width * offset_x / scale) % 30;
    for (int i = (int) (x_min * scale);i < width; i += 30 * scale) {
      canvas.drawLine(i, 0, i, height - 1, paint);
    }

    // 横線を引く
    int y_min = (int) (height * offset_y / scale) % 30;
    for (int i = (int) (y_min * scale);i < height; i += 30 * scale) {
      canvas.drawLine(0, i, width - 1, i, paint);
    }
  }

  public int getMode() {
    return mode;
  }

  /**
   * Redraws at once, so it also needs a live canvas; the action bar colour is not updated here,
   * and toggleGridMode does that after this call.
   */
  public void setMode(int mode) {
    this.mode = mode;
    drawBackground();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Each size change swaps in a fresh blank bitmap and canvas; nothing is drawn until
    // drawBackground or drawCursor runs.
    this.width = width;
    this.height = height;

    // 新しいキャンバスを作成
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Frees the pixel memory; with canvas null, drawing fails until the next surfaceChanged.
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
    canvas = null;
  }
}
