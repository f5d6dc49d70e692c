// Stand-in for the Zomato photo filters library: one step of a Filter, done in pure Java on ARGB pixels.
package com.zomato.photofilters.imageprocessors;

public interface SubFilter {
    /** Changes the ARGB pixels in place. */
    void process(int[] pixels);

    /** Packs a pixel from its alpha and the colour channels, each clamped to 0..255. */
    static int argb(int pixel, float r, float g, float b) {
        return pixel & 0xff000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }
}
