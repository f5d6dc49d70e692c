// Stand-in for the maker's ad library: a splash ad with its listener.
package com.lordavia.ad.ads;

public abstract class SplashAd extends BaseAd {
    private Listener listener;

    public interface Listener {
        void onDismissed();

        void onClicked();

        void onShown();

        void onError(String errorMessage);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract String getPlatform();

    public abstract String getAdUrl();
}
