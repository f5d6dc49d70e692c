// Stand-in for the puzzle-view library.
package com.xiaopo.flying.puzzle;

import android.graphics.drawable.Drawable;

/** A photo (path and drawable) with its filter position. */
public class d {
    private final String path;
    private Drawable drawable;
    private int filter;

    public d(String path, Drawable drawable) {
        this.path = path;
        this.drawable = drawable;
    }

    String a() { return path; }
    public void a(int filter) { this.filter = filter; }
    public int c() { return filter; }
    public void a(Drawable drawable) { this.drawable = drawable; }
    public Drawable b() { return drawable; }
}
