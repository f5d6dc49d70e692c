package com.lordavia.longfigurecollage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BitmapSlicer {

    public static File getOutputDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NineCut");
    }

    /** Cuts bmp into rows x columns cells (row-major) with gaps of line px between them. */
    public static List<Bitmap> split(Bitmap bmp, int rows, int columns, int line) {
        int w = (bmp.getWidth() - (columns - 1) * line) / columns;
        int h = (bmp.getHeight() - (rows - 1) * line) / rows;
        List<Bitmap> list = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                list.add(Bitmap.createBitmap(bmp, c * (w + line), r * (h + line), w, h));
            }
        }
        return list;
    }

    /** The image's size scaled down (never up) to fit maxW x maxH, keeping its aspect ratio. */
    public static int[] getScaledSize(Context context, String path, int maxW, int maxH) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        float s = Math.min(1f, Math.min((float) maxW / o.outWidth, (float) maxH / o.outHeight));
        return new int[]{Math.max(1, Math.round(o.outWidth * s)), Math.max(1, Math.round(o.outHeight * s))};
    }
}
