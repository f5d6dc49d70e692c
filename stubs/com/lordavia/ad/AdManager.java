// Stand-in for the maker's ad library: the ad strategies by placement; none exists unless registered.
package com.lordavia.ad;

import com.lordavia.ad.strategy.AdStrategy;

import java.util.HashMap;
import java.util.Map;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private final Map<String, AdStrategy> strategies = new HashMap<>();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void register(String placement, AdStrategy strategy) {
        strategies.put(placement, strategy);
    }

    public AdStrategy getStrategy(String placement) {
        return strategies.get(placement);
    }

    public boolean isConfigurationLoaded() {
        return true;
    }

    public boolean isPlatformEnabled(String platform) {
        return false;
    }
}
