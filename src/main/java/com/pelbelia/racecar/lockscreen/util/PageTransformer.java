/*
 * A zoom-out ViewPager transform. Pages within one page of center shrink to 85% and fade to half
 * alpha as they move away. Pages further off are made transparent.
 */
package com.pelbelia.racecar.lockscreen.util;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) {
            view.setAlpha(0f);
        } else if (position <= 1) {
            // The scale floors early. At position 0.5, max(0.85, 0.5) = 0.85, and any page past
            // 0.15 from center is already at minimum size.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;

            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Maps scale 0.85..1 linearly onto alpha 0.5..1. At scale 0.85 the alpha is 0.5; at
            // scale 1 it is 1.
            view.setAlpha(MIN_ALPHA + (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA)));

        } else {
            view.setAlpha(0f);
        }
    }
}
