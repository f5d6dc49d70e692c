// Stand-in for the maker's ad library: a banner that shows nothing.
package com.lordavia.ad;

import android.os.Bundle;
import android.view.ViewGroup;

public class BannerAd {

    public void setOptions(Bundle options) {
    }

    public void loadInto(ViewGroup container) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
