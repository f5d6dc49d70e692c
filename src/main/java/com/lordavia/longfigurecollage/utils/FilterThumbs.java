package com.lordavia.longfigurecollage.utils;

import android.graphics.Bitmap;

import com.lordavia.longfigurecollage.model.FilterThumb;

import java.util.ArrayList;
import java.util.List;

/** A shared list of filter thumbnails to render. */
public class FilterThumbs {
    private static final List<FilterThumb> thumbs = new ArrayList<>();

    public static void clear() {
        thumbs.clear();
    }

    public static void add(FilterThumb thumb) {
        thumbs.add(thumb);
    }

    /** Each added thumb's filter applied to a copy of its image; the sources stay untouched. */
    public static List<FilterThumb> process() {
        List<FilterThumb> result = new ArrayList<>();
        for (FilterThumb t : thumbs) {
            FilterThumb r = new FilterThumb();
            r.filter = t.filter;
            r.image = t.filter.processFilter(t.image.copy(Bitmap.Config.ARGB_8888, true));
            result.add(r);
        }
        return result;
    }
}
