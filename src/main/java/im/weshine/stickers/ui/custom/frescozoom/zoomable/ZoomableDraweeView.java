/*
 * One Matrix, transform, holds the whole zoom and pan. onDraw applies it to the canvas before the
 * drawee draws, so the image and hierarchy themselves never change. Touch events go first to the
 * ScaleGestureDetector for pinches and then to the GestureDetector for taps, double taps and
 * drags. Every change to the matrix passes through limitTranslation before invalidate. A size
 * change resets the matrix, because its limits depend on the size.
 */
package im.weshine.stickers.ui.custom.frescozoom.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Fresco drawee that zooms with a pinch or a double tap (between 1x and MAX_SCALE) and pans while
 * zoomed; the image never leaves the view's edges. A single tap is a click; taps and long presses
 * also go to the tap listener.
 */
public class ZoomableDraweeView extends SimpleDraweeView {

    private static final float MAX_SCALE = 3f;

    private final Matrix transform = new Matrix();
    /**
     * Scratch array for reading the matrix. The scale is read from MSCALE_X alone because every
     * postScale here uses the same factor on both axes.
     */
    private final float[] values = new float[9];

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.SimpleOnGestureListener tapListener;

    public ZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init(context);
    }

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener tapListener) {
        this.tapListener = tapListener;
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report scrolls and taps for
                // this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onSingleTapConfirmed(e);
                }
                // performClick fires the ordinary OnClickListener and its accessibility event.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onDoubleTap(e);
                }
                // Zoomed in: back to the whole image; otherwise zoom in on the tapped point.
                if (getScale() > 1f) {
                    transform.reset();
                    invalidate();
                } else {
                    // From 1x this zooms to 1.5x, centred on the tap.
                    zoomBy(MAX_SCALE / 2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Not zoomed: the drag is left unhandled.
                if (getScale() <= 1f) {
                    return false;
                }
                // The distances run from the previous event to this one, so subtracting them moves
                // the image with the finger.
                transform.postTranslate(-distanceX, -distanceY);
                limitTranslation();
                invalidate();
                return true;
            }
        });
    }

    private float getScale() {
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // The target is clamped. For example, at 2.5x a pinch factor of 1.6 asks for 4x, which is
        // clamped to 3x, so the step applied is 3 / 2.5 = 1.2.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        // Scaling about the focus keeps the point under the fingers in place.
        transform.postScale(target / scale, target / scale, focusX, focusY);
        limitTranslation();
        invalidate();
    }

    /**
     * Keeps the scaled view covering the whole view: no empty band at any edge.
     */
    private void limitTranslation() {
        transform.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // At scale s the content is w·s wide, so the translation must lie between w − w·s and 0.
        // For example, a width of 1000 at 2x allows −1000 to 0: a translation of 200 becomes 0 and
        // −1300 becomes −1000. At 1x both limits are 0.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        float dx = Math.max(minX, Math.min(0f, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
        float dy = Math.max(minY, Math.min(0f, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
        transform.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        boolean handled = gestureDetector.onTouchEvent(event);
        // While zoomed the drag pans the image, so the pager around must not take it.
        if (getParent() != null) {
            // A second finger also blocks interception, so a pinch that starts at 1x is not taken
            // for a swipe.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        // A pinch counts as handled even when the gesture detector ignored the event.
        return handled || scaleDetector.isInProgress();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The limits depend on the size, so the zoom starts over at 1x.
        transform.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restoreToCount keep the transform from reaching anything drawn afterwards.
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
