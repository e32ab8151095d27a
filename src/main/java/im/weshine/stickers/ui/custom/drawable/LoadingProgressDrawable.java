/*
 * Draws the ring at a fixed 18 dp radius whatever the size of the bounds: a faint full track, plus
 * a white arc that starts at the top and grows clockwise. Every level change calls invalidateSelf,
 * so each progress step redraws. Alpha and the color filter apply to both paints.
 */
package im.weshine.stickers.ui.custom.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress image of a Fresco hierarchy: Fresco sets the load progress as the level (0 to 10000),
 * and the drawable draws a ring in the middle of its bounds with an arc as long as that progress.
 */
public class LoadingProgressDrawable extends Drawable {
    private static final int MAX_LEVEL = 10000;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float radius;

    public LoadingProgressDrawable() {
        // Resources.getSystem gives the screen density without a Context, so the dp sizes are
        // turned into pixels here.
        float density = Resources.getSystem().getDisplayMetrics().density;
        radius = 18 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setColor(0x4DFFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true tells Drawable that the appearance changed.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius, trackPaint);
        // Levels above 10000 are clamped; for example, level 2500 sweeps 90 degrees.
        float sweep = 360f * Math.min(getLevel(), MAX_LEVEL) / MAX_LEVEL;
        // At level 0 only the track is drawn.
        if (sweep > 0) {
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // A start angle of -90 puts the arc's start at 12 o'clock.
            canvas.drawArc(arcBounds, -90, sweep, false, progressPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Scales the track's own 0x4D alpha by the requested alpha, so the track stays
        // proportionally fainter as it fades: 0xFF keeps 0x4D, and 0x80 gives 0x26.
        trackPaint.setAlpha(alpha * 0x4D / 0xFF);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
