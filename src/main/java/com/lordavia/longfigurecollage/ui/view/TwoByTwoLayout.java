package com.lordavia.longfigurecollage.ui.view;

/** A 2x2 grid of equal cells. */
public class TwoByTwoLayout extends PuzzleLayout {

    public TwoByTwoLayout(int theme) {
        super(theme, 2, 2);
    }
}
