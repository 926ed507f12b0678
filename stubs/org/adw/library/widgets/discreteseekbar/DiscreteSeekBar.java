// Stand-in for the DiscreteSeekBar library's seek bar (not served here), as LockStylePreviewActivity
// uses it: values 0..25, a track and a thumb; dragging sets the value from x, tells the listener and
// shows the value in the existing IndicatorPopup bubble, which releasing removes.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.adw.library.widgets.discreteseekbar.internal.IndicatorPopup;

/**
 * Draws a track and a thumb, and maps touches to a value in a fixed 0..25 range. Each change moves
 * the IndicatorPopup bubble and notifies the listener; setProgress clamps and redraws without
 * notifying.
 */
public class DiscreteSeekBar extends View {

    public interface OnProgressChangeListener {
        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /**
     * The range is fixed here, unlike the library, which reads its minimum and maximum from the
     * dsb_min and dsb_max attributes.
     */
    private static final int MAX = 25;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int thumbRadius;
    private final IndicatorPopup indicator;
    private OnProgressChangeListener listener;
    private int progress;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.discreteSeekBarStyle);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = (int) (8 * density);
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setColor(Color.LTGRAY);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar, defStyle, R.style.Widget_DiscreteSeekBar);
        thumbPaint.setColor(a.getColor(R.styleable.DiscreteSeekBar_dsb_indicatorColor, Color.DKGRAY));
        a.recycle();
        // Sized for the widest value.
        indicator = new IndicatorPopup(context, attrs, defStyle, String.valueOf(MAX));
    }

    public void setProgress(int value) {
        progress = Math.max(0, Math.min(MAX, value));
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private int thumbX() {
        int left = getPaddingLeft() + thumbRadius;
        int width = getWidth() - getPaddingRight() - thumbRadius - left;
        return left + width * progress / MAX;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 4 * thumbRadius + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        canvas.drawLine(getPaddingLeft() + thumbRadius, cy, getWidth() - getPaddingRight() - thumbRadius, cy, trackPaint);
        canvas.drawCircle(thumbX(), cy, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTo(event.getX());
                int cx = thumbX();
                int cy = getHeight() / 2;
                indicator.show(this, new Rect(cx - thumbRadius, cy - thumbRadius, cx + thumbRadius, cy + thumbRadius));
                indicator.setIndicatorValue(String.valueOf(progress));
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Closing the bubble ends in the popup dismissing itself.
                indicator.hideIndicator();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }

    private void trackTo(float x) {
        int left = getPaddingLeft() + thumbRadius;
        int width = getWidth() - getPaddingRight() - thumbRadius - left;
        // For example, on a 250 px track, a touch 100 px past its left end gives round(100 × 25 /
        // 250) = 10.
        int value = width <= 0 ? 0 : Math.round((x - left) * MAX / width);
        value = Math.max(0, Math.min(MAX, value));
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        indicator.setIndicatorValue(String.valueOf(progress));
        indicator.setIndicatorPosition(thumbX());
        if (listener != null) {
            listener.onProgressChanged(this, progress, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        indicator.dismiss();
        super.onDetachedFromWindow();
    }
}
