// Stand-in for the Zomato photo filters library: adds a colour (channel += depth * factor) to every pixel.
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class ColorOverlaySubFilter implements SubFilter {
    private final float red, green, blue;

    public ColorOverlaySubFilter(int depth, float red, float green, float blue) {
        this.red = depth * red;
        this.green = depth * green;
        this.blue = depth * blue;
    }

    @Override
    public void process(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = SubFilter.argb(p, (p >> 16 & 0xff) + red, (p >> 8 & 0xff) + green, (p & 0xff) + blue);
        }
    }
}
