// Stand-in for DiscreteSeekBar's compatibility helpers (the library is not served here), as the
// existing IndicatorPopup and SeekBarBubble call them.
package org.adw.library.widgets.discreteseekbar.internal.compat;

import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

/**
 * Calls platform methods without the library's API-level checks.
 */
public class SeekBarCompat {

    /** Whether the view is in the middle of a layout pass. */
    public static boolean isInLayout(View view) {
        return view.isInLayout();
    }

    public static void setTextDirection(TextView textView, int textDirection) {
        textView.setTextDirection(textDirection);
    }

    /** Gives the view the drawable's outline, so its elevation casts a shadow of that shape. */
    public static void setOutlineProvider(View view, final Drawable drawable) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                drawable.getOutline(outline);
            }
        });
    }
}
