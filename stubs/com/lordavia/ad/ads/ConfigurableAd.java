// Stand-in for the maker's ad library: an ad that takes a display option.
package com.lordavia.ad.ads;

public interface ConfigurableAd {

    void setOption(int option);
}
