// Stand-in for the maker's core library: the application that tells a BaseActivity when the app returns from the background.
package com.lordavia.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lordavia.core.base.BaseActivity;
import com.lordavia.core.channel.ChannelManager;

public class CoreApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private int started;
    /** The next activity start is no return from the background: the first one, one after the splash, one after a configuration change. */
    private boolean skipNext = true;

    @Override
    public void onCreate() {
        super.onCreate();
        ChannelManager.getInstance().init(this);
        registerActivityLifecycleCallbacks(this);
    }

    /** Called by the splash's onStart (after its own start is counted): the screen it opens or returns to is not a return from the background. */
    public void notifySplashStarted() {
        skipNext = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean skip = skipNext;
        skipNext = false;
        if (started++ == 0 && !skip && activity instanceof BaseActivity) {
            ((BaseActivity) activity).dispatchBackToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--started == 0 && activity.isChangingConfigurations()) skipNext = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
