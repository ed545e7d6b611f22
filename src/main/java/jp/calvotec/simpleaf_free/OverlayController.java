/*
 * Draws the page's strokes, placed by the main controller's matrix, into two transparent PNG
 * overlays in the storage directory, one in normal colors and one in inverted colors, and starts
 * LayerService with the path of whichever file the overlay_invert preference picks. restartService
 * hands over only a path, so the files last written by saveOverlays are what the service receives.
 */
package jp.calvotec.simpleaf_free;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.io.FileOutputStream;

public class OverlayController {
  
  /**
   * The context is not kept; methods take one as an argument or get it from the page session.
   */
  public OverlayController(Context context) {
    
  }
  
  public void saveOverlays() {
    saveOverlayImage(true);
    saveOverlayImage(false);
  }
  
  /**
   * Stops a running instance first, then starts it with OVERLAY_FILEPATH set to overlay.png when
   * the preference is 0 or unset, else overlay_invert.png; any exception while doing so ends in a
   * stop request.
   */
  public void restartService(Context context) {
    if (isServiceRunning(context)) {
      Intent i = new Intent(context, LayerService.class);
      context.stopService(i);
    }
    try {
      Intent i = new Intent(context, LayerService.class);
      SharedPreferences sharedPref =
          PreferenceManager.getDefaultSharedPreferences(context);
      if (sharedPref.getInt(context.getResources().getString(R.string.overlay_invert_key),
          0) == 0) {
        i.putExtra("OVERLAY_FILEPATH", PageStore.storageDir + "overlay.png");
      } else {
        i.putExtra("OVERLAY_FILEPATH", PageStore.storageDir + "overlay_invert.png");
      }
      context.startService(i);
    } catch (Exception e) {
      Intent i = new Intent(context, LayerService.class);
      context.stopService(i);
    }
  }
  
  /**
   * Returns true only after the PNG is written; null layers return false with no file written.
   * Black strokes get blue and all others red, or yellow and green when invert is set.
   */
  public boolean saveOverlayImage(boolean invert) {
    
    boolean result = false;
    
    PageSession pageSession = PageSession.getInstance();
    
    MainController mainController = MainController.getInstance();
    Bitmap overlay = Bitmap.createBitmap(mainController.getCanvasWidth(),
        mainController.getCanvasHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(overlay);
    // Clears every pixel to fully transparent so only strokes are opaque in the PNG.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    
    if (pageSession.getLayers() == null) return result;

    Context context = pageSession.getContext();
    float strokeWidth = 4 * DisplayUtil.getDensity(context);
    
    
    String fileName;
    StrokePaint blackPaint;
    StrokePaint redPaint;
    if (!invert) {
      fileName =  "overlay.png";
      blackPaint = new StrokePaint(ContextCompat.getColor(context, R.color.blue_for_overlay),
          strokeWidth);
      redPaint = new StrokePaint(ContextCompat.getColor(context, R.color.red_for_overlay),
          strokeWidth);
    } else {
      fileName =  "overlay_invert.png";
      blackPaint = new StrokePaint(ContextCompat.getColor(context, R.color.yellow_for_overlay),
          strokeWidth);
      redPaint = new StrokePaint(ContextCompat.getColor(context, R.color.green_for_overlay),
          strokeWidth);
    }
    
    Matrix matrix = new Matrix(mainController.getMatrix());
    
    for (Stroke stroke : pageSession.getLayers()) {
      Path path = new Path();
      stroke.getPath().transform(matrix, path);
      if (stroke.getColor() == Color.BLACK) {
        canvas.drawPath(path, blackPaint);
      } else {
        canvas.drawPath(path, redPaint);
      }
    }
    
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(PageStore.storageDir + fileName);
      overlay.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.flush();
      fos.close();
      result = true;
    } catch (Exception e) {
      result = false;
    }
    
    return result;
  }
  
  /**
   * Failures are ignored and the result is always true.
   */
  public boolean stopService(Context context) {
    boolean result = true;
    
    Intent i = new Intent(context, LayerService.class);
    try {
      context.stopService(i);
    } catch (Exception e) {
    }
    
    return result;
  }

  /**
   * Matches running services against LayerService by class name.
   */
  public boolean isServiceRunning(Context context) {
    ActivityManager manager = 
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for the full list rather than a capped number.
    for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (info.service.getClassName().equals(LayerService.class.getName())) return true;
    }
    return false;
  }
  
}
