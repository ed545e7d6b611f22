/*
 * Paint preset for drawing stroke paths: outline only, round joins and caps, with the given color
 * and width; the first constructor always antialiases, while the second takes antialiasing as a
 * flag.
 */
package jp.calvotec.simpleaf_free;

import android.graphics.Paint;

public class StrokePaint extends Paint {
  
  public StrokePaint(int color, float strokeWidth) {
    super();
      setStyle(Paint.Style.STROKE);
      setStrokeJoin(Join.ROUND);
      setStrokeCap(Cap.ROUND);
      setColor(color);
      setAntiAlias(true);
      setStrokeWidth(strokeWidth);
  }

  public StrokePaint(int color, float strokeWidth, boolean antialias) {
    super();
      setStyle(Paint.Style.STROKE);
      setStrokeJoin(Join.ROUND);
      setStrokeCap(Cap.ROUND);
      setColor(color);
      setAntiAlias(antialias);
      setStrokeWidth(strokeWidth);
  }

}
