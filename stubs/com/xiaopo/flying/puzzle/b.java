// Stand-in for the puzzle-view library.
package com.xiaopo.flying.puzzle;

import android.graphics.Paint;
import android.text.TextPaint;

import java.util.Vector;

/** Text measuring helpers. */
public class b {

    /** The height of one line. */
    public static float a(TextPaint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /** The text broken into lines that fit width, stopping once height is used up. */
    public static Vector<String> a(TextPaint paint, String text, int height, int width) {
        Vector<String> lines = new Vector<>();
        float lineHeight = a(paint);
        for (String line : text.split("\n")) {
            do {
                if (lines.size() * lineHeight >= height) {
                    return lines;
                }
                int n = Math.min(line.length(), Math.max(1, paint.breakText(line, true, width, null)));
                if (n < line.length() && line.lastIndexOf(' ', n) > 0) {
                    n = line.lastIndexOf(' ', n) + 1;
                }
                lines.add(line.substring(0, n));
                line = line.substring(n);
            } while (line.length() > 0);
        }
        return lines;
    }

    public static String a(Vector<String> lines) { return String.join("\n", lines); }
}
