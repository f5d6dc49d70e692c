// Stand-in for the puzzle-view library.
package com.xiaopo.flying.puzzle;

import android.graphics.RectF;

import java.util.List;

/** A layout that splits the view into cells. */
public abstract class PuzzleLayout {

    /** The cells of the layout inside bounds, in cell order (row-major). */
    public abstract List<RectF> getAreas(RectF bounds);
}
