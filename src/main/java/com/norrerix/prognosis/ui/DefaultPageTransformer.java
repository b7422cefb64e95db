package com.norrerix.prognosis.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DefaultPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;
    private static final float MIN_ALPHA = 0.75f;

    /**
     * Shrinks and fades neighbouring pages while keeping the default slide.
     */
    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Example: 800 tall, 400 wide, scale 0.75 gives vertMargin 100, horizMargin 50 and a
            // shift of 75 px.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;

            float horizMargin = pageWidth * (1 - scaleFactor) / 2;
            // Pages to the left move down and pages to the right move up, by the same amount.
            if (position < 0) {
                view.setTranslationY(vertMargin - horizMargin / 2);
            } else {
                view.setTranslationY(-vertMargin + horizMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            // With MIN_SCALE equal to MIN_ALPHA, alpha comes out equal to scaleFactor. The
            // division needs MIN_SCALE below 1.
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
