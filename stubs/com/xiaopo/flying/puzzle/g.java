// Stand-in for the puzzle-view library.
package com.xiaopo.flying.puzzle;

/**
 * The text of a cell. Aligns are 0 normal, 1 centre, 2
 * opposite (horizontal) and 0 top, 1 middle, 2 bottom (vertical).
 */
public class g {
    private final String text;
    private final int color;
    private final float size;
    private final int hAlign;
    private final int vAlign;
    private int cell;

    public g(String text, int color, float size, int hAlign, int vAlign) {
        this(text, color, size, hAlign, vAlign, 0);
    }

    public g(String text, int color, float size, int hAlign, int vAlign, int cell) {
        this.text = text;
        this.color = color;
        this.size = size;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
        this.cell = cell;
    }

    public String a() { return text; }
    public int b() { return color; }
    public float c() { return size; }
    public int d() { return hAlign; }
    public int e() { return cell; }
    public int f() { return vAlign; }
    public void a(int cell) { this.cell = cell; }
}
