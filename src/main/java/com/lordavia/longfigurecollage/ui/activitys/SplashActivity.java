/*
 * Launch and resume splash screen. After the user agrees to data collection, it waits for the ad
 * configuration, requests any missing runtime permissions, then shows a splash ad before moving
 * on. Navigation is triggered by handler callbacks (a fallback delay, a load timeout and a
 * post-click resume) and by ad listener events. All of these go through navigateToMain, which the
 * navigating, waitingForAd and destroyed flags guard so it acts once. When opened with the resume
 * action, it uses the splash2 strategy and just finishes instead of starting MainActivity.
 */
package com.lordavia.longfigurecollage.ui.activitys;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lordavia.ad.AdController;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.ads.BaseAd;
import com.lordavia.ad.ads.ConfigurableAd;
import com.lordavia.ad.ads.SplashAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.CoreApplication;
import com.lordavia.core.channel.ChannelManager;
import com.lordavia.core.view.SkipCounterView;
import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.utils.PermissionUtils;
import com.lordavia.userdatacollection.core.UserDataCollector;
import com.lordavia.userdatacollection.core.impl.DefaultUserDataCollector;

import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 启动页
 */

public class SplashActivity extends FragmentActivity {

    /**
     * Main-thread handler that runs every delayed callback below, so removeCallbacks on it cancels
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to false by the resume action. It selects the splash2 strategy and keeps navigateToMain
     * from starting MainActivity.
     */
    private boolean isFirstLaunch = true;
    private ShimmerFrameLayout shimmerLayout;
    private SkipCounterView skipCounterView;
    /**
     * Held weakly; onShown checks both the reference and its target before using it.
     */
    private WeakReference<ViewGroup> adContainerRef;
    private BroadcastReceiver configReceiver;

    private UserDataCollector dataCollector = new DefaultUserDataCollector();

    /**
     * Resolved in loadAndShowAd and applied to the container in onShown when the checked platform
     * is enabled.
     */
    private int adBackgroundColor = 0;
    private AdController splashAd;
    /**
     * Set after an ad click or an error on one platform. While it is true, navigateToMain does
     * nothing. Either resumeAdRunnable, one second later, or onResume clears it and navigates.
     */
    private boolean waitingForAd;
    /**
     * Navigates only if the wait is still pending when it fires. onPause removes it, so if the app
     * is left after a click, onResume does the navigation instead.
     */
    private Runnable resumeAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitingForAd) {
                waitingForAd = false;
                navigateToMain();
            }
        }
    };
    /**
     * Fires after scheduleTimeoutCheck's delay. It navigates only if an ad object exists but has
     * not loaded, and cancels any pending fallback navigation first.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (splashAd != null && splashAd.getAd() != null && !splashAd.getAd().isLoaded()) {
                cancelNavigate();
                navigateToMain();
            }
        }
    };
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            navigateToMain();
        }
    };
    /**
     * Set by the first navigateToMain call that gets past its guards, so later triggers from the
     * timeout, listeners or resume are ignored.
     */
    private boolean navigating = false;

    /**
     * Continues at once if the configuration is ready. Otherwise it registers a one-shot receiver
     * for the configuration broadcast; the receiver unregisters itself and clears the field before
     * continuing, so onDestroy does not unregister it again.
     */
    private void waitForConfigThenLoad() {
        if (AdManager.getInstance().isConfigurationLoaded()) {
            checkPermissionsThenLoad();
        } else {
            if (configReceiver == null) {
                configReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        unregisterReceiver(configReceiver);
                        configReceiver = null;
                        checkPermissionsThenLoad();
                    }
                };
            }

            IntentFilter filter = new IntentFilter("com.lordavia.ad.action.configuration.load");
            registerReceiver(configReceiver, filter);
        }
    }

    /**
     * Replaces any pending navigate callback rather than adding a second one.
     */
    private void postNavigateDelayed(long delayMillis) {
        cancelNavigate();
        handler.postDelayed(navigateRunnable, delayMillis);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        skipCounterView = (SkipCounterView) findViewById(R.id.skipCounter1);
        adContainerRef = new WeakReference<>((ViewGroup) findViewById(R.id.ad_container));
        // Cleared at the start, so a mark set by this splash's ad reaches MainActivity.
        MainActivity.splashAdPending = false;

        Intent intent = getIntent();
        // The resume action comes from openSplashScreen on the other screens.
        if (intent != null && "MVT_ACTION_RESUME_SPLASH_SHOW".equals(intent.getAction())) {
            isFirstLaunch = false;
        }

        // Declining the agreement closes the splash; agreeing continues after a 300 ms delay.
        dataCollector.requestAgreement(this, true).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean agreed) {
                if (agreed) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForConfigThenLoad();
                        }
                    }, 300);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Checked by navigateToMain so late handler or listener callbacks do nothing after
        // destruction.
        destroyed = true;
        if (splashAd != null) {
            splashAd.destroy();
        }
        // Non-null only while waiting for the configuration broadcast, because the receiver clears
        // it after unregistering itself.
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
        }
        super.onDestroy();
    }

    private void cancelTimeoutCheck() {
        handler.removeCallbacks(timeoutRunnable);
    }

    private void cancelNavigate() {
        handler.removeCallbacks(navigateRunnable);
    }

    /**
     * The delay is 3 s normally and 10 s in lite mode.
     */
    private void scheduleTimeoutCheck() {
        long delay = 3000;
        if (ChannelManager.getInstance().isLiteMode()) delay = 10000;
        handler.postDelayed(timeoutRunnable, delay);
    }

    /**
     * Falls back to navigating after 3 s when there is no strategy or the strategy says not to
     * show.
     */
    private void loadAndShowAd() {
        adBackgroundColor = ContextCompat.getColor(this, R.color.ad_background);
        AdStrategy adStrategy = null;
        if (!isFirstLaunch) {
            adStrategy = AdManager.getInstance().getStrategy("splash2");
        } else {
            adStrategy = AdManager.getInstance().getStrategy("splash");
        }
        if (adStrategy == null) {
            postNavigateDelayed(3000);
            return;
        }

        if (!adStrategy.isShow()) {
            postNavigateDelayed(3000);
            return;
        }

        // From here the ad's listener events decide navigation, with the timeout check as a
        // backstop.
        splashAd = AdFactory.create(adStrategy);
        splashAd.setListener(new AdController.Listener() {
            @Override
            public void onAdCreated(BaseAd ad) {
                if (ad instanceof ConfigurableAd) {
                    ((ConfigurableAd) ad).setOption(1);
                }
                if (ad instanceof SplashAd) {
                    final SplashAd splash = (SplashAd) ad;
                    // Adds a listener only when the ad has none, so an existing listener is kept.
                    if (splash.getListener() == null) {
                        splash.setListener(new SplashAd.Listener() {
                            @Override
                            public void onDismissed() {
                                cancelTimeoutCheck();
                                // For the platform named by this string, dismissal does not
                                // navigate here. On a resume launch it instead sets
                                // splashAdPending for MainActivity.
                                if (splash.getPlatform().equals("vlion")) {
                                    if (!isFirstLaunch) MainActivity.splashAdPending = true;
                                    return;
                                }
                                navigateToMain();
                            }

                            @Override
                            public void onClicked() {
                                // A click holds navigation. resumeAdRunnable navigates after one
                                // second unless onPause removes it first, in which case onResume
                                // navigates.
                                waitingForAd = true;
                                handler.postDelayed(resumeAdRunnable, 1000);
                            }

                            @Override
                            public void onShown() {
                                shimmerLayout.stopShimmerAnimation();
                                cancelTimeoutCheck();
                                // The background colour is applied only when that platform is
                                // enabled in the ad manager and the container still exists.
                                if (AdManager.getInstance().isPlatformEnabled("facebook")) {
                                    if (adContainerRef == null) return;
                                    if (adContainerRef.get() == null) return;
                                    adContainerRef.get().setBackgroundColor(adBackgroundColor);
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                Log.e("SplashActivity", errorMessage);
                                shimmerLayout.stopShimmerAnimation();
                                cancelTimeoutCheck();
                                // Other platforms navigate at once on error. The named one waits
                                // one second through resumeAdRunnable, as after a click.
                                if (!splash.getPlatform().equals("vlion")) {
                                    navigateToMain();
                                    return;
                                }
                                if (!isFirstLaunch) MainActivity.splashAdPending = true;
                                waitingForAd = true;
                                handler.postDelayed(resumeAdRunnable, 1000);
                            }

                        });
                    }
                }
            }

            @Override
            public void onLoadFailed() {
                // A load failure uses the same 3 s fallback as a missing strategy.
                postNavigateDelayed(3_000);
            }
        });

        splashAd.setNextActivity(MainActivity.class);

        // When the platform keyed by this string is enabled, the ad is shown in the container's
        // parent rather than in the container itself.
        ViewGroup container = AdManager.getInstance().isPlatformEnabled("tt") ? (ViewGroup) adContainerRef.get().getParent() : adContainerRef.get();
        splashAd.show(container);

        // Started after show so that an ad which never loads still ends the splash.
        scheduleTimeoutCheck();
    }

    private void navigateToMain() {
        // These guards allow at most one navigation: none while a click or error wait is pending,
        // and none after onDestroy.
        if (navigating || waitingForAd) return;
        if (destroyed) return;
        navigating = true;
        // A resume launch just finishes, which returns to the screen underneath.
        if (isFirstLaunch) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);

            if (splashAd != null) {
                if (splashAd.getAd() instanceof SplashAd) {
                    // Passes the splash ad's URL to MainActivity only when the ad is a SplashAd.
                    intent.putExtra("splashAdUrl", ((SplashAd) splashAd.getAd()).getAdUrl());
                }
            }
            startActivity(intent);
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    // 动态权限申请
    @TargetApi(23)
    private void requestMissingPermissions() {
        List<String> needRequestPermissionList = getRequiredPermissions();

        // Only permissions not yet granted are requested; if none are missing, the ad loads at
        // once.
        List<String> deniedPermissions = new ArrayList<>();
        for (String perm : needRequestPermissionList) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(perm);
            }
        }
        if (deniedPermissions.size() == 0) {
            loadAndShowAd();
            return;
        }

        String[] perm = new String[deniedPermissions.size()];
        deniedPermissions.toArray(perm);
        // 1024 is the request code that onRequestPermissionsResult matches.
        requestPermissions(perm, 1024);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denial goes to the branches below. If every required permission is denied without a
        // rationale, the settings prompt shows. If some are still missing, the retry prompt shows.
        // Otherwise it navigates without loading the ad.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            loadAndShowAd();
        } else {
            boolean isForever = isPermissionPermanentlyDenied();
            if (isForever) {
                showPermissionDialog(true);
            } else if (hasMissingPermission()) {
                showPermissionDialog(false);
            } else {
                navigateToMain();
            }
        }
    }

    /**
     * True only when each required permission is both ungranted and has no rationale to show. With
     * an empty list, 0 == 0 makes it true.
     */
    private boolean isPermissionPermanentlyDenied() {
        List<String> permissions = getRequiredPermissions();
        int countAlwaysDeny = 0;
        for (String p : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                if (!PermissionUtils.isGranted(this, p)) countAlwaysDeny++;
            }
        }

        return countAlwaysDeny == permissions.size();
    }

    private boolean hasMissingPermission() {
        List<String> permissions = getRequiredPermissions();
        for (String p : permissions) {
            if (!PermissionUtils.isGranted(this, p)) return true;
        }
        return false;
    }

    /**
     * An empty results array counts as all granted, so the ad still loads.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }


    /**
     * Lite mode requires no permissions. Otherwise storage read and write are required, plus phone
     * state and both location permissions in the free edition.
     */
    private List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        if (!ChannelManager.getInstance().isLiteMode()) {
            permissions.addAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));
            if (ChannelManager.getInstance().isFreeEdition()) {
                permissions.addAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
            }
        }
        return permissions;
    }

    private void checkPermissionsThenLoad() {
        // Before Android M permissions are granted at install time, so the ad loads directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMissingPermissions();
        } else {
            loadAndShowAd();
        }
    }

    /**
     * OK opens this app's system settings page and finishes the splash; cancel loads the ad
     * without the permissions.
     */
    void showPermissionDialog(boolean isForever) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.request_permissions)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadAndShowAd();
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the back key cannot leave the splash.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { //拦截返回键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        shimmerLayout.stopShimmerAnimation();
        // Removes the one-second resume callback while the app is away, for example after an ad
        // click, leaving onResume to navigate.
        if (waitingForAd) handler.removeCallbacks(resumeAdRunnable);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Notifies the application only when it is a CoreApplication.
        if (getApplication() instanceof CoreApplication) {
            ((CoreApplication) getApplication()).notifySplashStarted();
        }
    }

    /**
     * Set in onDestroy and read by navigateToMain.
     */
    private boolean destroyed;

    @Override
    public void onResume() {
        super.onResume();
        shimmerLayout.startShimmerAnimation();
        // Returning after an ad click or a waited error finishes the splash.
        if (waitingForAd) {
            waitingForAd = false;
            navigateToMain();
        }
    }
}
