/*
 * Adapts a Rect and a Path to the a_2 base type. getPath and getClipPath both return the same clip
 * path, and e, f, g and h return the rect's left, top, right and bottom as floats. The edges are
 * read on every call, so edits made to the shared Rect object show up at once.
 */
package com.lordavia.longfigurecollage.area;

import android.graphics.Path;
import android.graphics.Rect;

import com.xiaopo.flying.puzzle.a_2;

/** The puzzle area of OverlayView's single piece: a live Rect (the caller mutates it) and a clip path. */
public class PieceClip extends a_2 {
    private Rect bounds;
    private Path clipPath;

    public PieceClip(Rect bounds, Path clipPath) {
        this.bounds = bounds;
        this.clipPath = clipPath;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void setClipPath(Path clipPath) {
        this.clipPath = clipPath;
    }

    public Path getClipPath() {
        return clipPath;
    }

    @Override
    public Path getPath() {
        return clipPath;
    }

    @Override
    public float e() {
        return bounds.left;
    }

    @Override
    public float f() {
        return bounds.top;
    }

    @Override
    public float g() {
        return bounds.right;
    }

    @Override
    public float h() {
        return bounds.bottom;
    }
}
