/*
 * Settings screen. It shows or hides the upgrade, more-apps and watermark rows depending on
 * whether a store is available and whether this is the free edition. It persists the
 * remove-watermark switch in the preference_data preferences and routes row clicks to the store,
 * feedback, policy pages and rating. It also places an exit_menu ad and a float_button ad, keeping
 * both controllers so onDestroy can release them. Returning to the foreground reopens the splash
 * screen.
 */
package com.lordavia.longfigurecollage.ui.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lordavia.ad.AdController;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.channel.ChannelManager;
import com.lordavia.core.rate.RateHelper;
import com.lordavia.longfigurecollage.R;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;

public class SettingActivity extends CollageBaseActivity {

    /**
     * Opened in onCreate; the switch listener writes through it.
     */
    private SharedPreferences preferences;
    private AdController exitAd;
    private AdController floatAd;

    /**
     * Hides the container when no exit_menu strategy exists or the strategy says not to show.
     * Otherwise it makes the container visible before showing the ad into it.
     */
    private void showExitAd(ViewGroup adContainer) {
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("exit_menu");
        if (adStrategy == null || !adStrategy.isShow()) {
            adContainer.setVisibility(View.GONE);
            return;
        }
        adContainer.setVisibility(View.VISIBLE);

        exitAd = AdFactory.create(adStrategy);
        exitAd.show(adContainer);

    }

    /**
     * Shows the "float_button" ad whenever a strategy exists, and keeps the controller so
     * onDestroy can release it.
     */
    private void showFloatAd() {
        // Unlike the exit ad, no visibility change is made here. When no strategy exists, the
        // float layout keeps whatever visibility the layout gives it.
        ViewGroup adLayout = (ViewGroup) findViewById(R.id.ad_float);
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("float_button");
        if (adStrategy == null) return;
        floatAd = AdFactory.create(adStrategy);

        floatAd.show(adLayout);
    }

    @Override
    protected void onBackToForeground() {
        super.onBackToForeground();
        openSplashScreen();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        preferences = getSharedPreferences("preference_data", MODE_PRIVATE);

        LinearLayout downProLayout = (LinearLayout) findViewById(R.id.downProLayout);//高级版
        LinearLayout moreAppsLayout = (LinearLayout) findViewById(R.id.moreAppsLayout);//更多应用
        LinearLayout downProToRemoveWaterMark = (LinearLayout) findViewById(R.id.downProToRemoveWaterMarkLayout);//升级专业版移除水印
        LinearLayout removeWaterMarkLayout = (LinearLayout) findViewById(R.id.remove_watermark_layout);//移除水印

        boolean isShowDownPro = ChannelManager.getInstance().isStoreAvailable();
        boolean isShowRemoveWater = ChannelManager.getInstance().isFreeEdition();
        //升级高级版
        if (isShowDownPro && isShowRemoveWater) {
            // Store available and free edition: the upgrade and more-apps rows show, and watermark
            // removal goes through the pro row instead of the local switch.
            downProLayout.setVisibility(View.VISIBLE);
            moreAppsLayout.setVisibility(View.VISIBLE);
            removeWaterMarkLayout.setVisibility(View.GONE);
            downProToRemoveWaterMark.setVisibility(View.VISIBLE);
        } else {
            // Outside the free edition, an available store shows more apps and the local watermark
            // switch; with no store, all three rows are hidden. The pro watermark row shows only
            // in the branch above.
            if (isShowDownPro) {
                downProLayout.setVisibility(View.GONE);
                moreAppsLayout.setVisibility(View.VISIBLE);
                removeWaterMarkLayout.setVisibility(View.VISIBLE);
            } else {
                downProLayout.setVisibility(View.GONE);
                moreAppsLayout.setVisibility(View.GONE);
                removeWaterMarkLayout.setVisibility(View.GONE);
            }
            downProToRemoveWaterMark.setVisibility(View.GONE);
        }

        ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad_container);
        showExitAd(adContainer);

        SwitchCompat removeWatermarkSwitch = (SwitchCompat) findViewById(R.id.switch_remove_watermark);

        // The switch is set before the listener is attached, so restoring the saved state does not
        // write it back.
        if (preferences.getBoolean("remove_watermark", false)) {
            removeWatermarkSwitch.setChecked(true);
        }
        removeWatermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the value on every toggle; apply() commits it asynchronously.
                preferences.edit().putBoolean("remove_watermark", isChecked).apply();
            }
        });
        // The float ad is placed after the rest of the screen is set up.
        showFloatAd();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            // The watermark-removal and upgrade entries both open the same pro app page.
            case R.id.tv_remove_watermark:
            case R.id.tv_down_pro:
                ChannelManager.getInstance().openAppPage(this, "com.lordavia.ninecutgridsmaker.pro");
                break;
            case R.id.tv_feedback: //意见反馈
                // Feedback sends a fixed build number of 1 and version 1.0 together with the app
                // name.
                ChannelManager.getInstance().sendFeedback(this,
                        "support@apps.example", getString(R.string.send_mail),
                        getString(R.string.app_name), Integer.toString(1), "1.0");
                break;
            case R.id.tv_privacy_policy://隐私政策
                WebViewActivity.openPrivacyPolicy(this, "https://www.apps.example/privacypolicy/", "");
                break;
            case R.id.tv_user_agreement://用户协议
                WebViewActivity.openUserAgreement(this, "https://www.apps.example/useragreement/", "");
                break;
            case R.id.tv_rate://评分
                RateHelper.rate(this);
                break;
            case R.id.tv_more_apps://更多应用
                ChannelManager.getInstance().openDeveloperApps(this, "QQKite");
                break;
        }
    }

    public void openSplashScreen() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Each controller exists only if its strategy was found, hence the null checks. Both are
        // released before super.onDestroy.
        if (exitAd != null) exitAd.destroy();
        if (floatAd != null) floatAd.destroy();
        super.onDestroy();
    }
}
