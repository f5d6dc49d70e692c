// Stand-in for the Zomato photo filters library's saturation sub filter: each pixel is mixed with its
// luminance (level 1 leaves it unchanged, 0 makes it grey, above 1 makes it more colourful).
package com.zomato.photofilters.imageprocessors.a;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class d implements SubFilter {
    private final float level;

    public d(float level) {
        this.level = level;
    }

    @Override
    public void process(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i], r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
            float lum = 0.299f * r + 0.587f * g + 0.114f * b;
            pixels[i] = SubFilter.argb(p, lum + (r - lum) * level, lum + (g - lum) * level, lum + (b - lum) * level);
        }
    }
}
