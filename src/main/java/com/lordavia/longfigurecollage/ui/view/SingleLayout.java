package com.lordavia.longfigurecollage.ui.view;

/** A 1x1 grid of equal cells. */
public class SingleLayout extends PuzzleLayout {

    public SingleLayout(int theme) {
        super(theme, 1, 1);
    }
}
