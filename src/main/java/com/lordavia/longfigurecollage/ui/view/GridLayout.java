package com.lordavia.longfigurecollage.ui.view;

/** A 3x3 grid of equal cells. */
public class GridLayout extends PuzzleLayout {

    public GridLayout(int theme) {
        super(theme, 3, 3);
    }
}
