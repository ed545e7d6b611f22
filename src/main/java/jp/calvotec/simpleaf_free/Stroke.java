/*
 * Holds one drawn stroke: a list of points, a colour, a closed flag, a bounds rectangle and a Path
 * smoothed from the points. Points are added one at a time, and buildPath then turns them into
 * quadratic curves through midpoints. After reset the fields are null, so the object cannot be
 * used again.
 */
package jp.calvotec.simpleaf_free;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Iterator;
import java.util.LinkedList;

public class Stroke {
  private LinkedList<PointF> points;
  private Path path;
  private RectF bounds;
  private int color;
  // 線が閉じているか
  private boolean closed;

  public Stroke() {
    setClosed(false);
    setColor(Color.BLACK);
    points = new LinkedList<PointF>();
    setPath(new Path());
    setBounds(new RectF());
  }

  /**
   * Keeps the given list itself, not a copy, and builds the path at once, so vp must hold at least
   * one point.
   */
  public Stroke(int color, LinkedList<PointF> vp) {
    setClosed(false);
    setColor(color);
    setPoints(vp);
    setPath(buildPath());
    setBounds(new RectF());
  }

  public void reset(){
    closed = false;
    color = Color.BLACK;
    points.clear();
    points = null;
    path.reset();
    path = null;
    bounds.setEmpty();
    bounds = null;
  }

  public void addPoint(float x, float y) {
    points.add(new PointF(x, y));
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setPath(Path p) {
    path = p;
  }

  public void setBounds(RectF b) {
    bounds = b;
  }

  /**
   * Grows the given rectangle, not this stroke's bounds, by e on every side and clamps it to 0..1.
   * For example, left 0.05 with e 0.1 becomes 0. A null e throws when it is unboxed.
   */
  public void expandBounds(RectF b, Float e) {
    b.top -= e;
    if (b.top < 0) b.top = 0;

    b.left -= e;
    if (b.left < 0) b.left = 0;

    b.right += e;
    if (b.right > 1) b.right = 1;

    b.bottom += e;
    if (b.bottom > 1) b.bottom = 1;
  }

  public void setPoints(LinkedList<PointF> lpf) {
    points = lpf;
  }

  public void setClosed(boolean b) {
    closed  = b;
  }

  public boolean isEmpty() {
    return points.isEmpty();
  }

  // クアドを生成する
  public Path buildPath() {
    // Each point acts as a control point, and the curve ends at the midpoint to the next one. For
    // points (0,0), (10,0), (20,10): moveTo(0,0), quadTo(0,0,5,0), quadTo(10,0,15,5); the last
    // point itself is not reached. An empty list throws NoSuchElementException.
    Path p = new Path();

    Iterator<PointF> it = points.iterator();
    PointF a = it.next();

    float a_x = a.x;
    float a_y = a.y;
    p.moveTo(a_x, a_y);
    while (it.hasNext()) {
      a = it.next();
      float b_x = a.x;
      float b_y = a.y;
      float c_x = (a_x + b_x) / 2;
      float c_y = (a_y + b_y) / 2;
      p.quadTo(a_x, a_y, c_x, c_y);
      a_x = b_x;
      a_y = b_y;
    }

    // Also replaces the stored path, so callers do not need setPath afterwards.
    path = p;
    return p;
  }

  public boolean isClosed() {
    return closed;
  }

  public Path getPath() {
    return path;
  }

  public int getColor() {
    return color;
  }

  public RectF getBounds() {
    return bounds;
  }

  public LinkedList<PointF> getPoints() {
    return points;
  }
}
