/*
 * Draws, shows and edits freehand strokes on a transparent SurfaceView. A touch is first
 * normalized to a 0..1 fraction of the surface size, then mapped through the session's scale and
 * offset into page coordinates, which is what strokes store; drawMatrix maps page coordinates back
 * to pixels. Committed strokes are painted into an offscreen ARGB bitmap whose changed region is
 * copied to the locked surface, while the stroke in progress is painted straight onto the surface.
 * The touch and long-press listeners share the mode field as a state machine, and surfaceChanged
 * must run before any touch because it creates the buffer and both matrices.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.util.LinkedList;

public class DrawSurface extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    /**
     * Canvas obtained from lockCanvas; it is only valid until the matching unlockCanvasAndPost in
     * the same method.
     */
    private Canvas surfaceCanvas;
    private PageSession pageSession;
    private MainController mainController;
    //  <Drawing>
    private Canvas canvas;
    /**
     * ARGB_8888 buffer the size of the surface, recreated in surfaceChanged and recycled in
     * surfaceDestroyed.
     */
    private Bitmap bitmap;	 // drawing buffer
    private int canvasWidth, canvasHeight;
    private float crosshairInset;
    /**
     * Stroke being drawn. It is created on ACTION_DOWN in INITIAL mode and added to the session's
     * layers on ACTION_UP in DRAWING mode.
     */
    private Stroke currentStroke;
    /**
     * Union of the closed strokes' path bounds in page coordinates, gathered when a move or pinch
     * starts. translateCanvas and zoomCanvasAt reject any transform that would push it outside the
     * unit square.
     */
    private RectF boundsRect = new RectF();
    /**
     * Scratch rect shared by several methods; its contents are only meaningful right after the
     * call that filled it.
     */
    private RectF tempRect = new RectF();
    //  </Drawing>
    private Paint strokePaint=new Paint();
    private GestureDetector gestureDetector;
    /**
     * Pen width in pixels. It is also the margin added around dirty rects, so the full stroke
     * thickness is recopied; for example, density 2 gives 8 px.
     */
    private float strokeWidth;
    /**
     * The stroke variants are used by redraw and the fill variants only by redrawStroke;
     * greenPaint serves both.
     */
    private StrokePaint blackStrokePaint, redStrokePaint, blackFillPaint, redFillPaint;  // preallocated
    private StrokePaint translucentBluePaint;
    private StrokePaint greenPaint;
    /**
     * Current gesture state, one of the constants below. It is compared by equality, so only one
     * state holds at a time.
     */
    private int mode;
    private static final int DRAWING=1;
    private static final int SCROLLING=2;
    static final int STROKE_SELECTING = 8;
    private static final int STROKES_MOVING = 64;
    private static final int SCALING=4;
    private static final int STROKES_OPENING=32;
    private static final int STROKES_CLOSING = 16;
    static final int INITIAL = 0;
    // <Temporary>
    private float normX, normY, secondX, secondY, touchX, touchY, lastTouchX, lastTouchY;
    /**
     * Scale at the end of the previous pinch. setZoom multiplies the pinch ratio by it, and
     * ACTION_POINTER_UP stores the session scale back into it.
     */
    private float zoomScale = 1.0f;
    /**
     * pinchDistance is the normalized distance between the two pointers at ACTION_POINTER_DOWN;
     * the current distance divided by it is the pinch factor.
     */
    private float pinchDistance, pinchDeltaX, pinchDeltaY;
    /**
     * Reference point whose meaning depends on the mode: the normalized touch for STROKES_MOVING
     * and long press, and the pointers' midpoint in page coordinates after ACTION_POINTER_DOWN.
     */
    private float pivotX, pivotY;
    /**
     * Page coordinates of the long-press point, passed to clampTranslation while scaling.
     */
    private float pivotCanvasX, pivotCanvasY;
    /**
     * drawMatrix maps page coordinates to pixels. touchMatrix holds the pending move or zoom of
     * closed strokes; it is written into their points when the gesture ends and then reset.
     */
    private Matrix drawMatrix, touchMatrix;
    /**
     * Pixel region locked for partial surface updates.
     */
    private Rect dirtyRect = new Rect();
    /**
     * Square around the touch, in page coordinates, used to hit-test stroke points.
     */
    RectF touchArea = new RectF();
    // </Temporary>

    public DrawSurface(Context context, SurfaceView surfaceView) {
        super(context);
        // reserve surface buffer and register callback
        surfaceHolder=surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // A transparent format lets the grid surface underneath show through unpainted pixels.
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        // gestureListener is a field initializer, so it is already set when this runs. The
        // detector is fed only from touchListener.
        gestureDetector = new GestureDetector(context, gestureListener);

        // calculate stroke width from display density
        float density = DisplayUtil.getDensity(context);
        strokeWidth = 4.00f * density;

        // pre-allocate pens
        blackStrokePaint = new StrokePaint(Color.BLACK, strokeWidth);
        redStrokePaint = new StrokePaint(ContextCompat.getColor(context, R.color.red), strokeWidth);
        blackFillPaint = new StrokePaint(Color.BLACK, strokeWidth, false);
        redFillPaint = new StrokePaint(ContextCompat.getColor(context, R.color.red), strokeWidth, false);
        // Green marks closed strokes and is slightly wider; translucent blue draws the crosshair.
        greenPaint = new StrokePaint(ContextCompat.getColor(context, R.color.green), 4.50f * density);
        translucentBluePaint = new StrokePaint(ContextCompat.getColor(context, R.color.translucent_blue), density * 5);

        // SRC mode makes bitmap copies replace surface pixels, transparency included, instead of
        // blending over what the surface already holds.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    // reset zoom status
    public void resetZoom() {
        // Only the session values and zoomScale change. drawMatrix keeps the old transform until
        // updateDrawMatrix runs, as surfaceChanged does right after.
        pageSession.setScale(1.0f);
        zoomScale = 1.0f;
        pageSession.setOffsetX(0);
        pageSession.setOffsetY(0);
    }

    // translate canvas with bounds checking
    public void translateCanvas(float dx, float dy) {
        // A fresh matrix holds the whole translation since the gesture start, because callers pass
        // the total drag. On rejection, touchMatrix keeps its last accepted value, so the closed
        // strokes stop at the page edge.
        Matrix tempM = new Matrix();
        tempM.postTranslate(dx, dy);
        tempM.mapRect(tempRect, boundsRect);
        // Example: boundsRect left 0.1 and dx -0.2 map left to -0.1, so the move is rejected.
        if (tempRect.left < 0.0f) {
            return;
        }
        if (tempRect.top < 0.0f) {
            return;
        }
        if (tempRect.right > 1.0) {
            return;
        }
        if (tempRect.bottom > 1.0) {
            return;
        }
        touchMatrix.set(tempM);
    }

    // zoom canvas with bounds checking
    public void zoomCanvasAt(float dx, float dy, float s) {
        // The factor is clamped to 0.25..4 before the matrix is built.
        if (s < 0.25f) {
            s = 0.25f;
        } else if (s > 4.0f) {
            s = 4.0f;
        }
        // The matrix maps p to s*(p - pivot) + (dx, dy). For example, pivot (0.5, 0.5), s 2 and
        // target (0.5, 0.5) send x 0.6 to 0.7. The same unit-square check as in translateCanvas
        // follows.
        Matrix tempM = new Matrix();
        tempM.preTranslate(-pivotX, -pivotY);
        tempM.postScale(s, s);
        tempM.postTranslate(dx, dy);
        tempM.mapRect(tempRect, boundsRect);
        if (tempRect.left < 0.0f) {
            return;
        }
        if (tempRect.top < 0.0f) {
            return;
        }
        if (tempRect.right > 1.0) {
            return;
        }
        if (tempRect.bottom > 1.0) {
            return;
        }
        touchMatrix.set(tempM);
    }

    // update surface view with specified draw mode
    public void redraw(int drawMode) {
        // drawMode is DRAWING, 2 for committing the current stroke (the same value as SCROLLING),
        // INITIAL or SCALING; other values do nothing.
        switch (drawMode) {
            case DRAWING:
                // render current path on separate surface for performance
                if (!currentStroke.isEmpty()) {
                    Path path = new Path();
                    // build path from current points and draw on surface
                    Path strokePath = currentStroke.buildPath();
                    strokePath.transform(drawMatrix, path);
                    // get drawn path's bounding rect
                    path.computeBounds(tempRect, true);
                    tempRect.roundOut(dirtyRect);
                    expandRect(dirtyRect, (int) strokeWidth);
                    surfaceCanvas = surfaceHolder.lockCanvas(dirtyRect);
                    // While the session flag is set, the buffer is first copied into the locked
                    // area; the flag is then cleared, so later calls skip the copy.
                    if (pageSession.isEnabled()) {
                        // copy screen buffer to drawing surface
                        surfaceCanvas.drawBitmap(this.bitmap, dirtyRect, dirtyRect, strokePaint);
                        pageSession.setEnabled(false);
                    }
                    // draw path on surface
                    if (mainController.isSubColorSet()) {
                        surfaceCanvas.drawPath(path, redStrokePaint);
                    } else {
                        surfaceCanvas.drawPath(path, blackStrokePaint);
                    }
                    surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
                }
                break;
            case 2: // commit current stroke
                // copy current path to screen buffer
                if (!currentStroke.isEmpty()) {
                    Path path = new Path();
                    // build path from current points and draw on buffer
                    Path strokePath = currentStroke.buildPath();
                    strokePath.transform(drawMatrix, path);
                    // get drawn path's bounding rect
                    path.computeBounds(tempRect, true);
                    tempRect.roundOut(dirtyRect);
                    expandRect(dirtyRect, (int) strokeWidth);
                    if (mainController.isSubColorSet()) {
                        canvas.drawPath(path, redStrokePaint);
                    } else {
                        canvas.drawPath(path, blackStrokePaint);
                    }
                    // copy path to surface
                    surfaceCanvas = surfaceHolder.lockCanvas(dirtyRect);
                    surfaceCanvas.drawBitmap(this.bitmap, dirtyRect, dirtyRect, strokePaint);
                    surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
                }
                break;
            case INITIAL:
            case SCALING:
                // Full repaint: the bitmap is cleared and every layer redrawn, so the result
                // depends only on the session layers, the matrices and the mode.
                LinkedList<Stroke> list = pageSession.getLayers();
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // The crosshair shows while pinching without the overlay, or while long-press
                // scaling.
                if ((mode == SCROLLING && !mainController.isOverlayShown()) || mode == SCALING) {
                    drawCrosshair(canvas);
                }
                // render preserved paths at this timing
                if (list != null) {
                    if (!list.isEmpty()) {
                        for (Stroke s : list) {
                            Path temp = new Path();
                            // With the overlay shown, closed strokes go through touchMatrix before
                            // drawMatrix, which previews a move or zoom without changing their
                            // stored points.
                            if (mainController.isOverlayShown() && s.isClosed()) {
                                s.getPath().transform(touchMatrix, temp);
                                temp.transform(drawMatrix, temp);
                            } else {
                                s.getPath().transform(drawMatrix, temp);
                            }
                            if (s.isClosed()) {
                                canvas.drawPath(temp, greenPaint);
                            } else {
                                // Any open stroke whose color is not black is drawn with the red
                                // pen.
                                if (s.getColor() == Color.BLACK) {
                                    canvas.drawPath(temp, blackStrokePaint);
                                } else {
                                    canvas.drawPath(temp, redStrokePaint);
                                }
                            }
                        }
                    }
                    surfaceCanvas = surfaceHolder.lockCanvas();
                    surfaceCanvas.drawBitmap(this.bitmap, 0, 0, strokePaint);
                    surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
                    // INITIAL posts the full image three times in all; SCALING posts it once.
                    if (drawMode == 0) {
                        // post the buffer two more times
                        for (int i = 0; i < 2; i++) {
                            surfaceCanvas = surfaceHolder.lockCanvas();
                            surfaceCanvas.drawBitmap(this.bitmap, 0, 0, strokePaint);
                            surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // draw position indicator lines along the top and left edges
    public void drawCrosshair(Canvas c) {
        // Each line's length is the surface size divided by scale; for example, width 1000 and
        // scale 4 give 250 px.
        float scale = pageSession.getScale();
        float[] offset = pageSession.getOffset();
        float lineLengthX = ((float) canvasWidth) / scale;
        float lineLengthY = ((float) canvasHeight) / scale;
        // Start positions come from the offsets. Offset 0 gives x = w - w = 0, and offset -0.5
        // with w 1000 gives 1000 + 1000/(-1.5), about 333.
        float x = canvasWidth + ((float) canvasWidth) / (offset[0] - 1.0f);
        float y = canvasHeight + ((float) canvasHeight) / (offset[1] - 1.0f);
        // Both lines sit at the same inset from the edge: the horizontal one along the top, the
        // vertical one along the left.
        float inset = crosshairInset * 2;
        c.drawLine(x, inset, x + lineLengthX, inset, this.translucentBluePaint);
        c.drawLine(inset, y, inset, y + lineLengthY, this.translucentBluePaint);
    }

    /**
     * Grows r by amount on each side and clamps it to the surface; for example, left 5, top 2,
     * right 50, bottom 60 grown by 8 become 0, 0, 58, 68 on a large enough surface. The margin
     * covers the part of the stroke width that lies outside the path's center-line bounds.
     */
    public void expandRect(Rect r, int amount) {
        r.top = r.top - amount;
        if (r.top < 0) {
            r.top = 0;
        }
        r.left = r.left - amount;
        if (r.left < 0) {
            r.left = 0;
        }
        r.right = r.right + amount;
        if (r.right > canvasWidth) {
            r.right = canvasWidth;
        }
        r.bottom = r.bottom + amount;
        if (r.bottom > canvasHeight) {
            r.bottom = canvasHeight;
        }
    }

    // update normalized and canvas touch points
    public void updateTouchPoint(MotionEvent e, boolean multiTouch) {
        // Page coordinates are the inverse of drawMatrix: touch = (norm - offset) / scale. For
        // example, norm 0.75, offset 0.25 and scale 2 give 0.25, which drawMatrix maps back to
        // 0.75 of the width.
        float scale = pageSession.getScale();
        float[] offset = pageSession.getOffset();
        normX = e.getX() / canvasWidth;
        normY = e.getY() / canvasHeight;
        // Only the lower Y bound is clamped; X and the upper Y bound pass through as reported.
        if (normY < 0.0f) {
            normY = 0.0f;
        }
        touchX = (normX - offset[0]) / scale;
        touchY = (normY - offset[1]) / scale;
        // The second pointer stays normalized. It is refreshed only for multi-touch calls with at
        // least two pointers and otherwise keeps its previous value.
        if (multiTouch && e.getPointerCount() > 1) {
            secondX = e.getX(1) / canvasWidth;
            secondY = e.getY(1) / canvasHeight;
            if (secondY < 0.0f) {
                secondY = 0.0f;
            }
        }
    }

    // update surface rect at stroke
    public void redrawStroke(Stroke s) {
        // Paints one stroke into the bitmap over what is already there, without clearing first,
        // and copies only its dirty region to the surface. Closed strokes get the green pen and
        // open ones the fill pens.
        Path path = new Path();
        Path strokePath = s.buildPath();
        strokePath.transform(drawMatrix, path);
        // get drawn path's bounding rect
        path.computeBounds(tempRect, true);
        tempRect.roundOut(dirtyRect);
        expandRect(dirtyRect, (int) strokeWidth);
        // draw path to drawing surface
        if (s.isClosed()) {
            canvas.drawPath(path, greenPaint);
        } else {
            if (s.getColor() == Color.BLACK) {
                canvas.drawPath(path, blackFillPaint);
            } else {
                canvas.drawPath(path, redFillPaint);
            }
        }
        // copy path to surface
        Canvas lockedCanvas = surfaceHolder.lockCanvas(dirtyRect);
        lockedCanvas.drawBitmap(this.bitmap, dirtyRect, dirtyRect, strokePaint);
        surfaceHolder.unlockCanvasAndPost(lockedCanvas);
    }

    // generate new changed-axis matrix from scale and offset
    public void updateDrawMatrix() {
        // Rebuilt from scratch on each call: pixel = size * (scale * p + offset). For example,
        // width 1000, scale 2 and offset 0.25 map page x 0.25 to 750 px.
        float scale = pageSession.getScale();
        float[] offset = pageSession.getOffset();
        drawMatrix.reset();
        drawMatrix.postScale(canvasWidth * scale, canvasHeight * scale);
        drawMatrix.postTranslate(canvasWidth * offset[0], canvasHeight * offset[1]);
    }

    // export drawing buffer as transparent.png, false on failure
    public boolean saveTransparentPng() {
        // Writes the bitmap to transparent.png in PageStore.storageDir. PNG is lossless, so the
        // quality value 100 has no effect. Any exception yields false.
        boolean fileResult = false;
        try {
            FileOutputStream out = new FileOutputStream(PageStore.storageDir + "transparent.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            fileResult = true;
        } catch (Exception e) {
        }
        return fileResult;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    @Override
    public Matrix getMatrix() {
        return drawMatrix;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    // apply zoom relative to the zoom at gesture start, clamped to 1..4
    public void setZoom(float scale) {
        // Example: zoomScale 1.5 and pinch factor 2 give 3; factor 0.5 gives 0.75, which is
        // clamped to 1.
        float zoom = zoomScale * scale;
        if (zoom < 1.0f) {
            pageSession.setScale(1.0f);
        } else if (zoom > 4.0f) {
            pageSession.setScale(4.0f);
        } else {
            pageSession.setScale(zoom);
        }
    }

    // (re)allocate drawing buffer and setup drawable area
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // pageSession and mainController are first assigned here, so touch handling relies on
        // surfaceChanged having run.
        pageSession = PageSession.getInstance();
        mainController = MainController.getInstance();
        this.pageSession.getLayers();

        // Every size change allocates a new buffer matching the surface, so canvasWidth and
        // canvasHeight describe the current bitmap.
        canvasWidth = width;
        canvasHeight = height;
        // create bitmap as drawing buffer
        bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // setup new transform matrix and scale/pan canvas
        this.drawMatrix = new Matrix();
        this.touchMatrix = new Matrix();
        // Zoom is reset before the matrix is rebuilt, so drawMatrix starts at scale 1 with no
        // offset.
        resetZoom();
        updateDrawMatrix();
        // A surface change turns transparent mode off and returns to the main color, then repaints
        // everything with INITIAL.
        mainController.setTransparentMode(false);
        mainController.setSubColorSet(false);
        mainController.applyColorChips();
        redraw(INITIAL);
        pageSession.refreshToolbar();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the buffer and drops the matrices and controller references; touch handling
        // needs the next surfaceChanged to restore them.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        canvas = null;
        currentStroke = null;
        drawMatrix = null;
        touchMatrix = null;
        // The session's layers are cleared here, so strokes not already saved are no longer held
        // by the session.
        pageSession.clearLayers();
        pageSession = null;
        mainController = null;
    }

    /**
     * Attached by DrawFragment to its root view. It always returns true, consuming every event so
     * the rest of the gesture keeps arriving.
     */
    public final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                // ACTION_DOWN starts a stroke in INITIAL mode. In any other mode with the overlay
                // shown, it starts moving the closed strokes; otherwise it does nothing.
                case MotionEvent.ACTION_DOWN:
                    if (mode == INITIAL) {
                        mode = DRAWING;
                        // The page is marked modified as soon as a stroke begins.
                        pageSession.setModified(true);
                        updateTouchPoint(event, false);
                        // create new stroke with current touch point
                        currentStroke = new Stroke();
                        if (mainController.isSubColorSet()) {
                            currentStroke.setColor(Colors.accentColor);
                        } else {
                            currentStroke.setColor(Color.BLACK);
                        }
                        currentStroke.addPoint(touchX, touchY);
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                    } else if (mainController.isOverlayShown()) {
                        updateTouchPoint(event, false);
                        // Collects the closed strokes' bounds in page coordinates for the edge
                        // check in translateCanvas.
                        boundsRect.setEmpty();
                        for (Stroke s : pageSession.getLayers()) {
                            if (s.isClosed()) {
                                Path path = s.getPath();
                                path.computeBounds(tempRect, false);
                                boundsRect.union(tempRect);
                            }
                        }
                        // The drag is measured from this normalized point for the whole move.
                        pivotX = normX;
                        pivotY = normY;
                        mode = STROKES_MOVING;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAWING) {
                        // add a point only after a minimal movement
                        updateTouchPoint(event, false);
                        // A point is added only after a move of more than 0.003 page units; at
                        // scale 2 on a 1000 px wide surface, that is more than 6 px.
                        if (Math.abs(lastTouchX - touchX) > 0.003f
                                || Math.abs(lastTouchY - touchY) > 0.003f) {
                            currentStroke.addPoint(touchX, touchY);
                            redraw(DRAWING);
                            lastTouchX = touchX;
                            lastTouchY = touchY;
                        }
                    } else if (mode == SCALING) {
                        float scale = pageSession.getScale();
                        updateTouchPoint(event, true);
                        // The pivot moves (1 + scale) times as far as the finger; for example,
                        // pivot 0.5, finger 0.6 and scale 2 give 0.8.
                        float newPivotX = normX + ((normX - pivotX) * scale);
                        float newPivotY = normY + ((normY - pivotY) * scale);
                        pageSession.clampTranslation(pivotCanvasX, pivotCanvasY, newPivotX, newPivotY);
                        updateDrawMatrix();
                        redraw(SCALING);
                        mainController.drawCursor();
                    } else if (mode == STROKES_MOVING) {
                        float scale = pageSession.getScale();
                        updateTouchPoint(event, false);
                        // The drag from the start point is converted to page units; for example,
                        // 0.1 of the screen at scale 2 moves the strokes 0.05. translateCanvas
                        // receives this total, not a step.
                        float tx = (normX - pivotX) / scale;
                        float ty = (normY - pivotY) / scale;
                        translateCanvas(tx, ty);
                        redraw(SCALING);
                    } else if (mode == SCROLLING) {
                        float scale = pageSession.getScale();
                        float[] trans = pageSession.getOffset();
                        updateTouchPoint(event, true);
                        // scroll or zoom
                        float difX = normX - secondX;
                        float difY = normY - secondY;
                        // With the overlay shown, the pinch zooms only the closed strokes through
                        // touchMatrix, around the pivot and toward the current midpoint in page
                        // coordinates. Otherwise it sets the page scale and passes the pivot and
                        // the fingers' normalized midpoint to clampTranslation.
                        if (mainController.isOverlayShown()) {
                            float oldTouchX = (secondX - trans[0]) / scale;
                            float oldTouchY = (secondY - trans[1]) / scale;
                            float zx = (oldTouchX + touchX) / 2;
                            float zy = (oldTouchY + touchY) / 2;
                            zoomCanvasAt(zx, zy, (float) (Math.sqrt(difX * difX + difY * difY) / pinchDistance));
                        } else {
                            setZoom((float) (Math.sqrt(difX * difX + difY * difY) / pinchDistance));
                            pageSession.clampTranslation(pivotX, pivotY, ((normX + secondX) / 2), ((normY + secondY) / 2));
                            updateDrawMatrix();
                            mainController.drawCursor();
                        }
                        redraw(SCALING);
                    } else if (!mainController.isOverlayShown()) {
                        // The remaining modes, with the overlay hidden, hit-test the strokes under
                        // the finger to close or open them.
                        updateTouchPoint(event, false);
                        // range is in page units, so the hit square is 0.05 page units wide at any
                        // zoom.
                        float range = 0.025f;
                        touchArea.top = (float) (touchY - range);
                        touchArea.right = (float) (touchX + range);
                        touchArea.bottom = (float) (touchY + range);
                        touchArea.left = (float) (touchX - range);
                        // The first stroke toggled in a drag fixes the direction. Closing one
                        // leads to STROKES_CLOSING, which only closes further strokes; opening one
                        // leads to STROKES_OPENING, which only opens them.
                        if (mode == STROKE_SELECTING) {
                            for (Stroke s : pageSession.getLayers()) {
                                RectF bounds = s.getBounds();
                                // pick strokes with a point near the touch
                                if (bounds.contains(touchX, touchY)) {
                                    for (PointF p : s.getPoints()) {
                                        if (touchArea.contains(p.x, p.y)) {
                                            boolean closed = s.isClosed();
                                            s.setClosed(!closed);
                                            redrawStroke(s);
                                            if (!closed) {
                                                mode = STROKES_CLOSING;
                                            } else {
                                                mode = STROKES_OPENING;
                                            }
                                            // This break leaves only the point loop; later strokes
                                            // in the same event are still toggled by this branch.
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (mode == STROKES_CLOSING) {
                            for (Stroke s : pageSession.getLayers()) {
                                if (!s.isClosed()) {
                                    RectF bounds = s.getBounds();
                                    // pick strokes with a point near the touch
                                    if (bounds.contains(touchX, touchY)) {
                                        for (PointF p : s.getPoints()) {
                                            if (touchArea.contains(p.x, p.y)) {
                                                s.setClosed(true);
                                                redrawStroke(s);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Any other mode reaching here, STROKES_OPENING included, only opens
                            // closed strokes.
                            for (Stroke s : pageSession.getLayers()) {
                                if (s.isClosed()) {
                                    RectF bounds = s.getBounds();
                                    // pick strokes with a point near the touch
                                    if (bounds.contains(touchX, touchY)) {
                                        for (PointF p : s.getPoints()) {
                                            if (touchArea.contains(p.x, p.y)) {
                                                s.setClosed(false);
                                                redrawStroke(s);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // A second finger always switches to SCROLLING, whatever the mode. A stroke being
                // drawn is then not added to the layers, because ACTION_UP no longer sees DRAWING.
                case MotionEvent.ACTION_POINTER_DOWN:
                    // multitouch triggered
                    float scale = pageSession.getScale();
                    float[] translate = pageSession.getOffset();
                    updateTouchPoint(event, true);
                    pinchDeltaX = normX - secondX;
                    pinchDeltaY = normY - secondY;
                    // The pivot is the pointers' midpoint in page coordinates, with the second
                    // pointer mapped through the current offset and scale.
                    float oldTouchX = (secondX - translate[0]) / scale;
                    float oldTouchY = (secondY - translate[1]) / scale;
                    pinchDistance = (float) Math.sqrt(pinchDeltaX * pinchDeltaX + pinchDeltaY * pinchDeltaY);
                    pivotX = (oldTouchX + touchX) / 2;
                    pivotY = (oldTouchY + touchY) / 2;
                    // In transparent mode the closed strokes' bounds are refreshed, but only when
                    // at least one stroke is closed; otherwise boundsRect keeps its earlier value.
                    if (mainController.isTransparentMode()) {
                        boolean transparentNotEmpty=false;
                        for (Stroke s : pageSession.getLayers()) {
                            if (s.isClosed()) {
                                transparentNotEmpty=true;
                                break;
                            }
                        }
                        if(transparentNotEmpty) {
                            boundsRect.setEmpty();
                            for (Stroke s : pageSession.getLayers()) {
                                if (s.isClosed()) {
                                    Path path = s.getPath();
                                    path.computeBounds(tempRect, false);
                                    boundsRect.union(tempRect);
                                }
                            }
                        }
                    }
                    // Ads are hidden for the gesture and shown again on ACTION_POINTER_UP.
                    mainController.setAdVisible(false);
                    mode = SCROLLING;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // raised up extra touch
                    if (mainController.isOverlayShown()) {
                        for (Stroke s : pageSession.getLayers()) {
                            if (s.isClosed()) {
                                for (PointF p : s.getPoints()) {
                                    float coords[] = {p.x, p.y};
                                    touchMatrix.mapPoints(coords);
                                    p.x = coords[0];
                                    p.y = coords[1];
                                }
                                Path path = s.buildPath();
                                s.setPath(path);
                                s.getPath().computeBounds(s.getBounds(), true);
                            }
                        }
                        touchMatrix.reset();
                    } else {
                        pageSession.refreshToolbar();
                    }
                    // Lifting a finger leaves SCROLLING for STROKE_SELECTING or INITIAL, and the
                    // current session scale becomes the base for the next pinch.
                    if (mainController.isTransparentMode()) {
                        mode = STROKE_SELECTING;
                    } else {
                        mode = INITIAL;
                    }
                    redraw(SCALING);
                    mainController.setAdVisible(true);
                    zoomScale = pageSession.getScale();
                    break;
                case MotionEvent.ACTION_UP:
                    if (mode == DRAWING) {
                        // add a slightly offset end point
                        updateTouchPoint(event, false);
                        // The end point is offset by 0.001, so even a tap without movement gets a
                        // second point different from the first.
                        currentStroke.addPoint(touchX + 0.001f, touchY + 0.001f);
                        pageSession.getLayers().add(currentStroke);
                        // Commit paints the finished stroke into the bitmap.
                        redraw(2);
                        mainController.updateMenu();
                    } else if (mode == STROKES_MOVING) {
                        // Ends a move by writing touchMatrix into the closed strokes, as on
                        // ACTION_POINTER_UP.
                        for (Stroke s : pageSession.getLayers()) {
                            if (s.isClosed()) {
                                for (PointF p : s.getPoints()) {
                                    float coords[] = {p.x, p.y};
                                    touchMatrix.mapPoints(coords);
                                    p.x = coords[0];
                                    p.y = coords[1];
                                }
                                Path path = s.buildPath();
                                s.setPath(path);
                                s.getPath().computeBounds(s.getBounds(), true);
                            }
                        }
                        touchMatrix.reset();
                        redraw(SCALING);
                    } else if (mode == SCALING) {
                        // toggle to next mode defined by option
                        if (mainController.isTransparentMode()) {
                            mode = STROKE_SELECTING;
                        } else {
                            mode = INITIAL;
                        }
                        redraw(SCALING);
                        mainController.redrawBackground();
                    } else if (mode == STROKES_CLOSING || mode == STROKES_OPENING) {
                        mainController.updateMenu();
                    }
                    // Whatever branch ran, the mode ends as STROKE_SELECTING in transparent mode
                    // and INITIAL otherwise.
                    if (mainController.isTransparentMode()) {
                        mode = STROKE_SELECTING;
                    } else {
                        mode = INITIAL;
                    }
                    break;
                default:
                    break;
            }
            // long press detection only outside overlay mode
            if (!mainController.isOverlayShown()) {
                // The detector sees each event after the mode has been updated, and long presses
                // are ignored while the overlay is shown.
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };

    // long press enters scaling mode
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                // handle long tap event
                @Override
                public void onLongPress(MotionEvent event) {
                    float scale = pageSession.getScale();
                    float[] translate = pageSession.getOffset();
                    // A long press while not yet scaling records the press point both normalized
                    // and in page coordinates, clicks, and switches to SCALING with a repaint that
                    // shows the crosshair. It can also end a stroke in progress: ACTION_UP then
                    // sees SCALING and does not add the stroke.
                    if (mode != SCALING) {
                        updateTouchPoint(event, false);
                        pivotX = normX;
                        pivotY = normY;
                        if (pivotY < 0.0f) {
                            pivotY = 0.0f;
                        }
                        playSoundEffect(SoundEffectConstants.CLICK);
                        pivotCanvasX = (pivotX - translate[0]) / scale;
                        pivotCanvasY = (pivotY - translate[1]) / scale;
                        mode = SCALING;
                        redraw(SCALING);
                    }
                    super.onLongPress(event);
                }
            };
}
