package com.lordavia.longfigurecollage.ui.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Depth transform: the page leaving to the right fades out and shrinks behind the next one. */
public class CollagePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= 0 || position >= 1) {
            page.setAlpha(position <= -1 || position >= 1 ? 0 : 1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            float scale = 0.75f + 0.25f * (1 - position);
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
