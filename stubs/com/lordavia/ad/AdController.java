// Stand-in for the maker's ad library: an ad controller; no ad can load, so show() reports a failed load.
package com.lordavia.ad;

import android.view.ViewGroup;

import com.lordavia.ad.ads.BaseAd;

public class AdController {
    private Listener listener;

    public interface Listener {
        void onAdCreated(BaseAd ad);

        void onLoadFailed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNextActivity(Class<?> activity) {
    }

    public void show(ViewGroup container) {
        if (listener != null) listener.onLoadFailed();
    }

    public BaseAd getAd() {
        return null;
    }

    public void destroy() {
        listener = null;
    }
}
