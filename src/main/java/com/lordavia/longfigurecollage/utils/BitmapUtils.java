/*
 * Scales a bitmap to exactly w by h with filtering.
 */
package com.lordavia.longfigurecollage.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap resize(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
