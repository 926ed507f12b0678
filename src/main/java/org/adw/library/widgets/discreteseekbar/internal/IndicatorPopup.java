/*
 * Shows a SeekBarBubble in a separate screen-wide panel window laid over a parent view's window.
 * show() measures the container, places the window vertically from the parent's window location,
 * centers the bubble horizontally, then adds the window and starts the opening animation.
 * setIndicatorPosition moves the bubble only while showing, and dismiss removes the window. The
 * showing flag guards add and remove, so the container is never added twice or removed when
 * absent. When the closing animation ends, the bubble reports through the container to the
 * listener, and the container then dismisses itself.
 */
package org.adw.library.widgets.discreteseekbar.internal;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.adw.library.widgets.discreteseekbar.internal.compat.SeekBarCompat;
import org.adw.library.widgets.discreteseekbar.internal.drawable.MarkerDrawable;

public class IndicatorPopup {

    private final WindowManager windowManager;

    private PopupContainer container;
    private MarkerDrawable.MarkerAnimationListener listener;
    private boolean showing;
    /**
     * Filled by updatePosition. positionIndicator reuses its x, so updatePosition must run before
     * the first positionIndicator.
     */
    private int[] windowLocation = new int[2];

    /**
     * Taken once from display metrics in the constructor. It sets the window width and the measure
     * limits.
     */
    Point screenSize = new Point();

    private class PopupContainer extends FrameLayout implements MarkerDrawable.MarkerAnimationListener {

        private SeekBarBubble indicator;
        /**
         * Kept so onLayout puts the bubble back at the same center after any relayout.
         */
        private int centerX;

        public PopupContainer(Context context, AttributeSet attrs, int defStyleAttr, String value) {
            super(context);
            indicator = new SeekBarBubble(context, attrs, defStyleAttr, value);
            addView(indicator, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }

        @Override
        public void onClosingComplete() {
            if (listener != null) {
                listener.onClosingComplete();
            }
            // Forwards the event first, then removes the window.
            dismiss();
        }

        public void setCenterX(int x) {
            centerX = x;
            // Example: bubble width 100 and x 300 give left 250. If the bubble's current left is
            // 200, it shifts by 50.
            int indX = x - indicator.getMeasuredWidth() / 2;

            indicator.offsetLeftAndRight(indX - indicator.getLeft());
            // Redraws only when not inside a layout pass, since that pass will draw anyway.
            if (!SeekBarCompat.isInLayout(this)) {
                invalidate();
            }
        }

        @Override
        public void onOpeningComplete() {
            if (listener != null) {
                listener.onOpeningComplete();
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int halfWidth = indicator.getMeasuredWidth() / 2;
            int indLeft = centerX - halfWidth;
            indicator.layout(indLeft, 0, indLeft + indicator.getMeasuredWidth(), indicator.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is the exact screen width from measureContainer, and the height is just
            // the bubble's, so the window is one bubble tall.
            measureChildren(widthMeasureSpec, heightMeasureSpec);

            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = indicator.getMeasuredHeight();

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

    }


    public IndicatorPopup(Context context, AttributeSet attrs, int defStyle, String value) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        container = new PopupContainer(context, attrs, defStyle, value);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenSize.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    private WindowManager.LayoutParams createLayoutParams(IBinder windowToken) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.format = PixelFormat.TRANSLUCENT;
        // This window won't ever get key input focus
        lp.flags = applyWindowFlags(lp.flags);
        // A panel type with the parent's token attaches this window to the parent's window.
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.token = windowToken;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        lp.setTitle("DiscreteSeekBar Indicator:" + Integer.toHexString(hashCode()));

        return lp;
    }

    private void updatePosition(View parentView, WindowManager.LayoutParams p, int childTop) {
        // Measure first so the popup height is known
        measureContainer();
        final int popHeight = container.getMeasuredHeight();
        final int yOffset = container.indicator.getPaddingBottom();

        parentView.getLocationInWindow(windowLocation);
        p.x = 0;
        // Example: parent at window y 500, popHeight 200, childTop 40, yOffset 16 gives y 356. The
        // window then ends at 556, which is parent top + childTop + bottom padding.
        p.y = windowLocation[1] - popHeight + childTop + yOffset;

        // These override the MATCH_PARENT values set in createLayoutParams.
        p.width = screenSize.x;
        p.height = popHeight;
    }

    private void addToWindow(WindowManager.LayoutParams lp) {
        windowManager.addView(container, lp);
        container.indicator.startAnimation();
    }

    private void positionIndicator(int xOffset) {
        // The window starts at x 0, so adding the parent's window x turns a parent-relative offset
        // into container coordinates.
        container.setCenterX(windowLocation[0] + xOffset);
    }

    private int applyWindowFlags(int flags) {
        // The window takes no focus and no touches, so input stays with the seek bar.
        // FLAG_LAYOUT_NO_LIMITS lets it sit partly off screen, for example at a negative y.
        flags = flags & ~WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        flags = flags & ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        flags = flags | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        flags = flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        flags = flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        flags = flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        return flags;
    }

    private void measureContainer() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.EXACTLY);
        // Height is capped at the screen height, while the width is forced to the screen width.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.AT_MOST);
        container.measure(widthSpec, heightSpec);
    }

    public void setIndicatorPosition(int offset) {
        if (isShowing()) {
            positionIndicator(offset);
        }
    }

    /**
     * @param parent Parent View to which we'll attach the popup
     * @param offset Initial offset of the horizontal position, the actual position is updated using {@link IndicatorPopup#setIndicatorPosition(int)}
     */
    public void show(View parent, Rect offset) {
        // A second show while visible only restarts the opening animation and keeps the old
        // position.
        if (isShowing()) {
            container.indicator.startAnimation();
            return;
        }
        IBinder windowToken = parent.getWindowToken();
        // A parent not yet attached has no token, so nothing is shown and showing stays false.
        if (windowToken == null) return;

        WindowManager.LayoutParams p = createLayoutParams(windowToken);

        p.gravity = Gravity.START | Gravity.TOP;
        updatePosition(parent, p, offset.bottom);

        // Set before positionIndicator and addToWindow, so setIndicatorPosition works from here
        // on.
        showing = true;
        positionIndicator(offset.centerX());
        addToWindow(p);
    }

    public void setIndicatorValue(CharSequence val) {
        container.indicator.setValue(val);
    }

    public void updateValue(String value) {
        // Removes the window before changing the text, so the next show remeasures with the new
        // size.
        dismiss();
        if (container!= null) {
            container.indicator.updateText(value);
        }
    }

    public void setListener(MarkerDrawable.MarkerAnimationListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    public void hideIndicator() {
        container.indicator.hideIndicator();
    }

    public void dismiss() {
        if (isShowing()) {
            showing = false;
            // Removes synchronously, which detaches the bubble and stops its drawable right away.
            windowManager.removeViewImmediate(container);
        }
    }
}
