// Stand-in for the Zomato photo filters library: a list of sub filters applied in order to a bitmap.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    private final List<SubFilter> subFilters = new ArrayList<>();

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    /**
     * Works in place on a mutable bitmap and returns it. An immutable one is first copied to a
     * mutable ARGB_8888 bitmap, leaving the input untouched. An empty filter returns the input.
     */
    public Bitmap processFilter(Bitmap bitmap) {
        if (subFilters.isEmpty()) {
            return bitmap;
        }
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (SubFilter subFilter : subFilters) {
            subFilter.process(pixels);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
