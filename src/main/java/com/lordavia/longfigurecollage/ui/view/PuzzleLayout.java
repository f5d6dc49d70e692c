/*
 * Divides a rectangle into rows × columns equal cells and returns them row by row, left to right.
 * The shown subclasses only pass fixed counts to the constructor.
 */
package com.lordavia.longfigurecollage.ui.view;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** A puzzle layout of rows x columns equal cells. */
public abstract class PuzzleLayout extends com.xiaopo.flying.puzzle.PuzzleLayout {
    private final int rows;
    private final int columns;

    protected PuzzleLayout(int theme, int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    @Override
    public List<RectF> getAreas(RectF bounds) {
        List<RectF> areas = new ArrayList<>();
        float w = bounds.width() / columns, h = bounds.height() / rows;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // With 300x200 bounds, 2 rows and 3 columns, w = h = 100, so cell (1, 2) is (200,
                // 100, 300, 200) measured from left and top.
                float x = bounds.left + c * w, y = bounds.top + r * h;
                areas.add(new RectF(x, y, x + w, y + h));
            }
        }
        return areas;
    }
}
