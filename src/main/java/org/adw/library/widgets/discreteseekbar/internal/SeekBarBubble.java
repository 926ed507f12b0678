/*
 * A teardrop bubble that draws a MarkerDrawable behind a single-line TextView. The text stays
 * invisible until the marker's opening animation completes, and it is hidden again when
 * hideIndicator starts the closing animation. Both animation callbacks pass to the parent when
 * that parent is a MarkerAnimationListener, such as IndicatorPopup's container. Measuring rests on
 * indicatorSize, a square side that updateText derives from the text's measured size.
 */
package org.adw.library.widgets.discreteseekbar.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.adw.library.widgets.discreteseekbar.R;
import org.adw.library.widgets.discreteseekbar.internal.compat.SeekBarCompat;
import org.adw.library.widgets.discreteseekbar.internal.drawable.MarkerDrawable;

public class SeekBarBubble extends ViewGroup implements MarkerDrawable.MarkerAnimationListener {

    /**
     * Side of the square text cell, set to the larger of the text's measured width and height.
     */
    private int indicatorSize;
    MarkerDrawable indicatorDrawable;
    private int verticalOffset;
    private TextView indicatorText;

    public SeekBarBubble(Context context, AttributeSet attrs, int defStyleAttr, String value) {
        super(context, attrs, defStyleAttr);
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar, R.attr.discreteSeekBarStyle, R.style.Widget_DiscreteSeekBar);

        // 4dp is truncated to int, then doubled. At density 2.75, 4 × 2.75 = 11, so pad is 22.
        final int pad = 2 * (int) (4 * displayMetrics.density);
        final int style = attributes.getResourceId(R.styleable.DiscreteSeekBar_dsb_indicatorTextAppearance, R.style.Widget_DiscreteIndicatorTextAppearance);
        indicatorText = new TextView(context);
        indicatorText.setPadding(pad, 0, pad, 0);
        indicatorText.setTextAppearance(context, style);
        indicatorText.setGravity(Gravity.CENTER);
        indicatorText.setText(value);
        indicatorText.setMaxLines(1);
        indicatorText.setSingleLine(true);
        SeekBarCompat.setTextDirection(indicatorText, View.TEXT_DIRECTION_LOCALE);
        // Made visible in onOpeningComplete.
        indicatorText.setVisibility(INVISIBLE);

        setPadding(pad, pad, pad, pad);

        // Replaces the text set above with "-" + value and computes indicatorSize.
        updateText(value);

        // Extra height added below the teardrop in onMeasure.
        verticalOffset = (int) (30 * displayMetrics.density);
        final int strokeSize = (int) (12 * displayMetrics.density);

        ColorStateList color = attributes.getColorStateList(R.styleable.DiscreteSeekBar_dsb_indicatorColor);
        indicatorDrawable = new MarkerDrawable(color, strokeSize);
        indicatorDrawable.setCallback(this);
        indicatorDrawable.setMarkerListener(this);
        indicatorDrawable.setExternalOffset(pad);

        // Uses 8dp when the style gives no elevation.
        float elev = attributes.getDimension(R.styleable.DiscreteSeekBar_dsb_indicatorElevation, 8 * displayMetrics.density);
        ViewCompat.setElevation(this, elev);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SeekBarCompat.setOutlineProvider(this, indicatorDrawable);
        }
        attributes.recycle();
    }

    @Override
    public void onClosingComplete() {
        final ViewParent parent = getParent();
        if (parent instanceof MarkerDrawable.MarkerAnimationListener) {
            ((MarkerDrawable.MarkerAnimationListener) parent).onClosingComplete();
        }
    }

    public void updateText(String value) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adds a "-" prefix. setValue writes text without it and does not remeasure, so
        // indicatorSize stays as last set here.
        indicatorText.setText("-" + value);

        int widthSpec = MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, MeasureSpec.AT_MOST);
        indicatorText.measure(widthSpec, heightSpec);
        // Example: text measured at 40x24 gives a 40x40 cell.
        indicatorSize = Math.max(indicatorText.getMeasuredWidth(), indicatorText.getMeasuredHeight());

        // Removed and added again so the text view carries the new square layout params without
        // being added twice.
        removeView(indicatorText);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(indicatorSize, indicatorSize, Gravity.TOP | Gravity.LEFT);
        addView(indicatorText, params);
    }

    @Override
    public void onOpeningComplete() {
        indicatorText.setVisibility(View.VISIBLE);
        final ViewParent parent = getParent();
        if (parent instanceof MarkerDrawable.MarkerAnimationListener) {
            ((MarkerDrawable.MarkerAnimationListener) parent).onOpeningComplete();
        }
    }

    public void startAnimation() {
        // Stopping first restarts the open animation from its current state instead of overlapping
        // it.
        indicatorDrawable.stop();
        indicatorDrawable.animateToPressed();
    }

    public void hideIndicator() {
        indicatorDrawable.stop();
        indicatorText.setVisibility(INVISIBLE);
        indicatorDrawable.animateToNormal();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The drawable is drawn before the children, so the text sits on top.
        indicatorDrawable.draw(canvas);
        super.dispatchDraw(canvas);
    }

    public CharSequence getValue() {
        return indicatorText.getText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        indicatorDrawable.stop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int indLeft = getPaddingLeft();
        int indTop = getPaddingTop();
        int indRight = getWidth() - getPaddingRight();
        int indBottom = getHeight() - getPaddingBottom();

        // The text fills a square at the top-left inside the padding. The drawable spans the whole
        // padded area, including the tip and verticalOffset.
        indicatorText.layout(indLeft, indTop, indLeft + indicatorSize, indTop + indicatorSize);
        indicatorDrawable.setBounds(indLeft, indTop, indRight, indBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // 1.41 approximates √2. Example: indicatorSize 40 gives (56.4 - 40) / 2, truncated to 8.
        int teardropTipHeight = (int) ((1.41f * indicatorSize - indicatorSize) / 2);
        int measuredWidth = indicatorSize + getPaddingLeft() + getPaddingRight();
        // Example at density 2.75 (pad 22, offset 82) with indicatorSize 40 and tip 8: width 84,
        // height 40 + 44 + 8 + 82 = 174.
        int measuredHeight = indicatorSize + getPaddingTop() + getPaddingBottom() + teardropTipHeight + verticalOffset;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setValue(CharSequence value) {
        indicatorText.setText(value);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the marker's invalidation requests redraw this view.
        return who == indicatorDrawable || super.verifyDrawable(who);
    }

}
