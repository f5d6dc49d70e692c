// Stand-in for the puzzle-view library.
package com.xiaopo.flying.puzzle;

import android.graphics.Path;
import android.graphics.RectF;

/** A rectangular area of a layout. */
public class a_2 {
    private final RectF rect = new RectF();

    protected a_2() { }
    public a_2(RectF bounds) { rect.set(bounds); }
    public float e() { return rect.left; }
    public float f() { return rect.top; }
    public float g() { return rect.right; }
    public float h() { return rect.bottom; }

    /** The clip path of the area. */
    public Path getPath() {
        Path path = new Path();
        path.addRect(e(), f(), g(), h(), Path.Direction.CW);
        return path;
    }
}
