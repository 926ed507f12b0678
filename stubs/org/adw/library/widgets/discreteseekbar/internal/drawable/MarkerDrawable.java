// Stand-in for DiscreteSeekBar's bubble drawable (the library is not served here), as the existing
// SeekBarBubble calls it. Open, it is a teardrop (a circle as wide as the bounds with its tip
// pointing down); closed, a dot of strokeSize at the bottom, raised by the offset. It switches at
// once, telling its listener each change is complete.
package org.adw.library.widgets.discreteseekbar.internal.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MarkerDrawable extends Drawable {

    public interface MarkerAnimationListener {
        void onClosingComplete();

        void onOpeningComplete();
    }

    private final ColorStateList color;
    private final int strokeSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private MarkerAnimationListener listener;
    private int offset;
    private boolean open;

    public MarkerDrawable(ColorStateList color, int strokeSize) {
        this.color = color;
        this.strokeSize = strokeSize;
    }

    public void setMarkerListener(MarkerAnimationListener listener) {
        this.listener = listener;
    }

    /** Distance of the closed dot above the bottom of the bounds. */
    public void setExternalOffset(int offset) {
        this.offset = offset;
    }

    /** Nothing runs over time, so there is nothing to stop. */
    public void stop() {
    }

    /**
     * This and animateToNormal switch at once and call the listener before returning, where the
     * library animates and reports completion afterwards.
     */
    public void animateToPressed() {
        open = true;
        invalidateSelf();
        if (listener != null) {
            listener.onOpeningComplete();
        }
    }

    public void animateToNormal() {
        open = false;
        invalidateSelf();
        if (listener != null) {
            listener.onClosingComplete();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(color.getColorForState(getState(), color.getDefaultColor()));
        Rect r = getBounds();
        float radius = open ? r.width() / 2f : strokeSize / 2f;
        float cx = r.exactCenterX();
        float cy = open ? r.top + radius : r.bottom - offset - radius;
        canvas.drawCircle(cx, cy, radius, paint);
        if (open) {
            // The tip's sides touch the circle at 45 degrees below its centre.
            float side = radius * 0.7071f;
            path.reset();
            path.moveTo(cx - side, cy + side);
            path.lineTo(cx, cy + radius * 1.41f);
            path.lineTo(cx + side, cy + side);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void getOutline(Outline outline) {
        Rect r = getBounds();
        int radius = open ? r.width() / 2 : strokeSize / 2;
        int cx = r.centerX();
        int cy = open ? r.top + radius : r.bottom - offset - radius;
        outline.setOval(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    public boolean isStateful() {
        return color.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
