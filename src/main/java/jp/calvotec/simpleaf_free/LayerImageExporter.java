/*
 * Renders the page's strokes into a bitmap for export, sized by a resolution code and framed by an
 * extent code, on a white or transparent ground with a corner logo. renderLayers also compresses
 * the image to a scratch file to learn its byte size, and stores that size and the image size in
 * fields that getFileSize, getWidth and getHeight return, so those hold values only after a
 * render. buildFileName and mimeTypeFor map the same format codes, 0 and 2 to PNG and 1 to JPEG.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;

import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.LinkedList;

public class LayerImageExporter {

  private Context context;

  private static LayerImageExporter instance = null;

  /**
   * Size of the last rendered image before any margin padding added for reserveMarginSpace.
   */
  private int width;
  private int height;

  /**
   * Last name built by buildFileName; each call overwrites it.
   */
  private String fileName;
  /**
   * Last value set by mimeTypeFor; an unknown format code returns whatever this held before, null
   * if never set.
   */
  private String mimeType;
  /**
   * Byte size measured by the last renderLayers call, 0 if measuring failed.
   */
  private long fileSize;

  public LayerImageExporter(Context context) {
    super();
    this.context = context;
  }

  public int getWidth() {
    return width;
  }
  
  /**
   * Writes bmp to a scratch file and returns its length in bytes, or 0 on any failure. fileType is
   * a format code: 1 writes JPEG, 0 and 2 write PNG, and any other value writes nothing.
   */
  public long measureCompressedSize(Bitmap bmp, int fileType) {
    long result = 0;
    
    try {
    // Every call overwrites the same scratch file in the storage directory.
    FileOutputStream fos =
        new FileOutputStream(PageStore.storageDir + "temporary");
    switch (fileType) {
      case 0:
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        break;
      case 1:
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        break;
      case 2:
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        break;
    }
    
    // After compressing, the channel size equals the bytes written; for an unknown code the
    // freshly truncated file reports 0.
    FileChannel fc = fos.getChannel();
    result = fc.size();
    fos.close();
    } catch (Exception e) {
      result = 0;
    }
    return result;
  }

  /**
   * Returns the bitmap to share; fileType 2 gives a transparent ground and any other a white one,
   * and reserveMarginSpace adds a drop-shadow border, plus a tiled backdrop for transparent
   * output.
   */
  public Bitmap renderLayers(int extent, int resolution, int fileType,
      boolean reserveMarginSpace) {
    PageSession pageSession = PageSession.getInstance();
    MainController mainController = MainController.getInstance();
    
    float scale = 1;
    // Each step halves the pixel area (scale 1, 1/√2, 1/2, 1/√8, 1/4); e.g. a 1000x800 surface at
    // code 2 gives 500x400. Unknown codes keep scale 1.
    switch (resolution) {
      case 0:
        scale = 1f;
        break;
      case 1:
        scale = (float) (1f / Math.sqrt(2f));
        break;
      case 2:
        scale = 1f / 2f;
        break;
      case 3:
        scale = (float) (1f / Math.sqrt(8f));
        break;
      case 4:
        scale = 1f / 4f;
        break;
    }

    int canvasWidth =
        (int) (mainController.getDrawSurface().getCanvasWidth() * scale);
    int canvasHeight =
        (int) (mainController.getDrawSurface().getCanvasHeight() * scale);
    
    // Bitmap.createBitmap rejects a zero dimension, so a zero in either direction falls back to a
    // 1x1 image.
    if (canvasWidth == 0 || canvasHeight == 0) {
      canvasWidth = 1;
      canvasHeight = 1;
    }

    // Line width is 4 dp at full resolution and shrinks with the same scale as the image.
    float strokeWidth = 4.0f * DisplayUtil.getDensity(context) * scale;
    StrokePaint strokePaint;
    strokePaint = new StrokePaint(Color.BLACK, strokeWidth);
    StrokePaint redPaint = new StrokePaint(ContextCompat.getColor(context, R.color.red),
        strokeWidth);

    LinkedList<Stroke> exportStrokes = new LinkedList<Stroke>();
    
    Matrix matrix = new Matrix();
    // Extent 0 scales coordinates by the bitmap size, so a coordinate of 1 lands on the far edge;
    // extent 1 scales to 12 px less to leave the crop margin; extent 2 takes the drawing surface's
    // own matrix and then the resolution scale; other codes keep the identity.
    switch (extent) {
      case 0:
        matrix = new Matrix();
        matrix.postScale(canvasWidth, canvasHeight);
        break;
      case 1:
        matrix = new Matrix();
        matrix.postScale(canvasWidth - 12, canvasHeight - 12);
        break;
      case 2:
        matrix = new Matrix(mainController.getDrawSurface().getMatrix());
        matrix.postScale(scale, scale);
        break;
      default:
        break;
    }
    for (Stroke stroke : pageSession.getLayers()) {
      Stroke exportStroke = new Stroke();
      stroke.getPath().transform(matrix, exportStroke.getPath());
      exportStroke.setColor(stroke.getColor());
      exportStrokes.add(exportStroke);
    }
    // Cleared so the same matrix can hold the crop translation below.
    matrix.reset();
    
    // Crops to the union of all stroke bounds with a 6 px border each side: bounds
    // (100,50)-(300,250) shift by (-94,-44) and give a 212x212 bitmap; with no strokes the union
    // stays empty and the bitmap is 12x12.
    if (extent == 1) {
      RectF pathBounds = new RectF();
      Rect enclosure = new Rect();
      Rect strokeRect = new Rect();
      for (Stroke stroke : exportStrokes) {
        stroke.getPath().computeBounds(pathBounds, true);
        pathBounds.roundOut(strokeRect);
        enclosure.union(strokeRect);
      }
      
      matrix.postTranslate(-enclosure.left + 6, -enclosure.top + 6);
      for (Stroke stroke : exportStrokes) {
        // A null destination makes Path.transform change the path in place.
        stroke.getPath().transform(matrix, null);
      }
      canvasWidth = enclosure.right - enclosure.left + 12;
      canvasHeight = enclosure.bottom - enclosure.top + 12;
    }
    
    Bitmap bmp = Bitmap.createBitmap(canvasWidth, canvasHeight,
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    
    if (fileType == 2) {
      // 透過画像
      canvas.drawColor(Color.TRANSPARENT);
      drawWatermark(canvas);
      for (Stroke stroke : exportStrokes) {
        // Black strokes stay black; every other color is drawn with the red paint.
        if (stroke.getColor() == Color.BLACK) {
          canvas.drawPath(stroke.getPath(), strokePaint);
        } else {
          canvas.drawPath(stroke.getPath(), redPaint);
        }
      }
      // Size is measured before the backdrop is drawn, so it reflects the transparent file rather
      // than the returned preview.
      fileSize = measureCompressedSize(bmp, fileType);
      // The tiled drawable covers what was drawn above, so logo and strokes are painted again on
      // top of it.
      if (reserveMarginSpace) {
        Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        BitmapDrawable d = (BitmapDrawable) context
            .getResources().getDrawable(
                R.drawable.tile_me);
        d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        d.setBounds(rect);
        d.draw(canvas);
        drawWatermark(canvas);
        for (Stroke stroke : exportStrokes) {
          if (stroke.getColor() == Color.BLACK) {
            canvas.drawPath(stroke.getPath(), strokePaint);
          } else {
            canvas.drawPath(stroke.getPath(), redPaint);
          }
        }
      }
    } else {
      canvas.drawColor(Color.WHITE);
      drawWatermark(canvas);
      for (Stroke stroke : exportStrokes) {
        if (stroke.getColor() == Color.BLACK) {
          canvas.drawPath(stroke.getPath(), strokePaint);
        } else {
          canvas.drawPath(stroke.getPath(), redPaint);
        }
      }
      fileSize = measureCompressedSize(bmp, fileType);
    }
    
    width = bmp.getWidth();
    height = bmp.getHeight();

    Bitmap share = bmp;
    // The 10 px larger copy gets a gray shadow, offset 3 px, under a rect the size of the image,
    // so the shadow shows along the right and bottom edges.
    if (reserveMarginSpace) {
      share = Bitmap.createBitmap(width + 10, height + 10,
          Bitmap.Config.ARGB_8888);
      Canvas shareCanvas = new Canvas(share);
      
      int SHADOW_DX = 3;
      int SHADOW_DY = 3;
      int SHADOW_RADIUS = 2;
      
      Paint paint = new Paint();
      paint.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY,
          Color.GRAY);
      shareCanvas.drawRect(new Rect(0, 0, width, height), paint);
      shareCanvas.drawBitmap(bmp, 0f, 0f, null);
    }
    
    return share;
  }

  /**
   * Builds a 14-digit local timestamp, year first through seconds; Date counts years from 1900 and
   * months from 0, hence the additions. Unknown format codes get no extension.
   */
  public String buildFileName(int imageFormat) {
    Date date = new Date();
    fileName = String.format("%4d%02d%02d%02d%02d%02d", 1900 + date.getYear(),
        1 + date.getMonth(), date.getDate(), date.getHours(),
        date.getMinutes(), date.getSeconds());
    
    switch (imageFormat) {
      case 0:
        fileName += ".png";
        break;
      case 1:
        fileName += ".jpg";
        break;
      case 2:
        fileName += ".png";
        break;
    }
    return fileName;
  }

  /**
   * Decodes the logo on each call and draws it flush with the bottom-right corner, only when the
   * canvas exceeds it by more than 10 px both ways; a 100x40 logo needs at least 111x51.
   */
  public void drawWatermark(Canvas canvas) {
    Bitmap logo = BitmapFactory.decodeResource(context.getResources(),
        R.drawable.share_logo);
    Paint logoPaint = new Paint();
    
    int canvasWidth = canvas.getWidth();
    int canvasHeight = canvas.getHeight();
    int logoWidth = logo.getWidth();
    int logoHeight = logo.getHeight();
    if (canvasWidth > logoWidth + 10 && canvasHeight > logoHeight + 10) {
      canvas.drawBitmap(logo, canvasWidth - logoWidth, canvasHeight
          - logoHeight,
          logoPaint);
    }
  }

  public int getHeight() {
    return height;
  }

  public String mimeTypeFor(int format) {
    switch (format) {
      case 0:
        mimeType = "image/png";
        break;
      case 1:
        mimeType = "image/jpeg";
        break;
      case 2:
        mimeType = "image/png";
        break;
    }
    
    return mimeType;
  }

  public long getFileSize() {
    return fileSize;
  }

}
