/*
 * Shows the saved transparent.png over the screen, drawn below the action bar height, on a
 * transparent surface. surfaceChanged makes a blank bitmap and draws once. Any touch-down closes
 * the view through the activity's back action and shows the action bar again. Tearing down the
 * surface re-enables the page session.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;

public class TransparentCanvasView extends SurfaceView
                                   implements SurfaceHolder.Callback {
  private SurfaceHolder holder;
  private Bitmap bitmap;
  private Canvas canvas;
  /**
   * Valid only between lockCanvas and unlockCanvasAndPost inside redraw.
   */
  private Canvas lockedCanvas;
  private Paint paint;
  private Context context;

  private int width;
  private int height;

  public TransparentCanvasView(Context c, SurfaceView v) {
    super(c);
    paint = new Paint();

    context = c;

    holder = v.getHolder();
    holder.addCallback(this);

    // surface 完全透過
    holder.setFormat(PixelFormat.TRANSPARENT);
  }

  public void redraw() {
    // 古い canvas を消す
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    // 透明 PNG を読み込み
    File f = new File(PageStore.storageDir+"transparent.png");
    // If decoding fails, bitmap keeps the surface-sized bitmap made in surfaceChanged.
    try {
      // The decoded image replaces the surface-sized bitmap, so canvas still points at the old
      // one; the file's image is drawn at its own size.
      Bitmap decoded = BitmapFactory.decodeFile(f.getAbsolutePath());
      if (decoded != null) {
        bitmap = decoded;
      }
    } catch (Exception e) {}

    // 新しい canvas にビットマップワークを描画
    lockedCanvas = holder.lockCanvas();
    int top = MainController.getInstance().getActionBarHeight();
    // Drawn at the action bar height recorded by MainController, 0 if that was never recorded, so
    // the image starts below the bar.
    lockedCanvas.drawBitmap(bitmap, 0, top, paint);
    holder.unlockCanvasAndPost(lockedCanvas);
  }

  // 外部からのタッチイベントを受け付けるリスナ
  public final OnTouchListener touchListener = new OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent e) {
      // Every ACTION_DOWN exits, and context must be a MainActivity for the cast to work.
      // Returning true consumes all touches, so nothing underneath receives them.
      int action = e.getActionMasked();
      switch (action) {
      // 編集モードの解除
      case MotionEvent.ACTION_DOWN:
        ((MainActivity)context).onBackPressed();
        MainController.getInstance().getActionBar().show();
      default:
        break;
      }
      return true;
    }
  };

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format,
                             int width, int height) {
    this.width = width;
    this.height = height;

    // 新しいキャンバスを作成
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);

    redraw();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Re-enables the page session as the overlay goes away, before its bitmap is freed.
    PageSession.getInstance().setEnabled(true);
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
    canvas = null;
  }
}
