// Stand-in for the maker's ad library: makes ad controllers and banners (which show nothing).
package com.lordavia.ad;

import com.lordavia.ad.strategy.AdStrategy;

public class AdFactory {

    public static AdController create(AdStrategy strategy) {
        return new AdController();
    }

    public static BannerAd createBanner(AdStrategy strategy) {
        return new BannerAd();
    }
}
