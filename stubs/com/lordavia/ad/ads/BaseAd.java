// Stand-in for the maker's ad library: the base of a created ad.
package com.lordavia.ad.ads;

public abstract class BaseAd {

    public abstract boolean isLoaded();
}
