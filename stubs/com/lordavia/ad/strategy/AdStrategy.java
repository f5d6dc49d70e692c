// Stand-in for the maker's ad library: a placement's strategy, whether its ad is shown.
package com.lordavia.ad.strategy;

public class AdStrategy {
    private final boolean show;

    public AdStrategy(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
