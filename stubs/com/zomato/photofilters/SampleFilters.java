// Stand-in for the Zomato photo filters library: five preset filters made of small sub filters.
package com.zomato.photofilters;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;
import com.zomato.photofilters.imageprocessors.a.d;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;

public final class SampleFilters {

    /** Vivid: more contrast and saturation. */
    public static Filter a() {
        return filter(tone(0, 1.25f), new d(1.4f));
    }

    /** Cool: a little brighter, tinted blue. */
    public static Filter b() {
        return filter(tone(15, 1.1f), new ColorOverlaySubFilter(40, 0f, .1f, .3f));
    }

    /** Vintage: faded colours, warm tint. */
    public static Filter c() {
        return filter(new d(.4f), tone(0, .85f), new ColorOverlaySubFilter(60, .4f, .25f, .1f));
    }

    /** Sepia: grey, then brown. */
    public static Filter d() {
        return filter(new d(0f), new ColorOverlaySubFilter(60, .6f, .35f, .1f));
    }

    /** Night: darker, hard and bluish. */
    public static Filter e() {
        return filter(tone(-30, 1.3f), new d(.6f), new ColorOverlaySubFilter(50, 0f, 0f, .5f));
    }

    private static Filter filter(SubFilter... subFilters) {
        Filter f = new Filter();
        for (SubFilter s : subFilters) {
            f.addSubFilter(s);
        }
        return f;
    }

    /** Brightness (added) and contrast (a factor around mid grey) on every channel. */
    private static SubFilter tone(final int brightness, final float contrast) {
        return pixels -> {
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                pixels[i] = SubFilter.argb(p, ((p >> 16 & 0xff) - 128) * contrast + 128 + brightness,
                        ((p >> 8 & 0xff) - 128) * contrast + 128 + brightness, ((p & 0xff) - 128) * contrast + 128 + brightness);
            }
        };
    }
}
