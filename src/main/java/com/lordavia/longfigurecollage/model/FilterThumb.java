package com.lordavia.longfigurecollage.model;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

/** A filter with its thumbnail image. */
public class FilterThumb {
    public Bitmap image;
    public Filter filter;
}
