/*
 * Drives the app's splash, main and settings activities under Robolectric, moving the main
 * looper's clock by hand instead of sleeping. The helpers build on each other: launch builds the
 * splash from the launcher intent, press clicks a button of the showing dialog, answer hands a
 * permission result back, and toMain joins them into a first run that ends on a set-up main
 * activity. The ChannelManager and AdManager singletons outlive each test, so a test may change
 * the edition or a strategy, and reset() puts both back afterwards. Settings is always built from
 * the intent that main started, so each check follows the app's own navigation.
 */
package com.lordavia.longfigurecollage;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.channel.ChannelManager;
import com.lordavia.longfigurecollage.ui.activitys.MainActivity;
import com.lordavia.longfigurecollage.ui.activitys.PicPreviewActivity;
import com.lordavia.longfigurecollage.ui.activitys.SettingActivity;
import com.lordavia.longfigurecollage.ui.activitys.SplashActivity;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The splash's branches, the return from the background and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashSettingTest {
    /**
     * The test environment's application; permissions, shared preferences and the package
     * manager's resolve table are all read and changed through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Later tests would otherwise see whatever edition or "splash2" strategy an earlier test
        // left behind; registering null makes that placement's lookup give null again.
        ChannelManager.getInstance().setFreeEdition(true);
        AdManager.getInstance().register("splash2", null);
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within ms of simulated time, so the splash's delayed
        // steps (such as its 3000 ms wait) run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The latest dialog while it is showing, else null. */
    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog keeps returning a dismissed dialog, so the isShowing check is what lets
        // assertNull(dialog()) prove that no dialog is up.
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    private static void press(int button) {
        // Throws NullPointerException when no dialog is showing; the 300 ms idle lets work posted
        // by the click, such as the permission request after agreeing, run before the test goes
        // on.
        dialog().getButton(button).performClick();
        idle(300);
    }

    private ActivityController<SplashActivity> launch() {
        // setup() runs create, start and resume, and the launcher intent gives the splash the same
        // intent it gets from the home screen.
        return Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Answers the splash's permission request, granting those given. */
    private PermissionsRequest answer(Activity splash, String... granted) {
        // Only valid after the splash has asked for permissions; otherwise r is null and the next
        // lines throw.
        PermissionsRequest r = shadowOf(splash).getLastRequestedPermission();
        // Grants in the shadow application first, so permission checks inside the callback agree
        // with the results passed below.
        shadowOf(app).grantPermissions(granted);
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = Arrays.asList(granted).contains(r.requestedPermissions[i]) ? 0 : -1;
        // The callback is called directly, since nothing here delivers the request's result to the
        // activity.
        splash.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return r;
    }

    /** A new user's way to the main screen: agree, grant all, wait for the splash. */
    private ActivityController<MainActivity> toMain() {
        ActivityController<SplashActivity> s = launch();
        press(BUTTON_POSITIVE);
        // Passes the requested names back as the granted ones, so every permission is granted.
        answer(s.get(), shadowOf(s.get()).getLastRequestedPermission().requestedPermissions);
        idle(3000);
        // getNextStartedActivity takes the intent off the queue, so each started intent can be
        // read only once.
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, shadowOf(s.get()).getNextStartedActivity()).setup();
        // The splash is destroyed so that its own start and stop take no further part in the later
        // background checks.
        s.pause().stop().destroy();
        // Later getNextStartedActivity calls then see only intents started after this point.
        shadowOf(app).clearNextStartedActivities();
        return m;
    }

    /** Main's settings button. */
    private static ActivityController<SettingActivity> settings(ActivityController<MainActivity> m) {
        // The click only records an intent; each call builds a new SettingActivity from it, which
        // is how a test re-reads the screen after changing the edition or the store.
        m.get().findViewById(R.id.btn_setting).performClick();
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(m.get()).getNextStartedActivity()).setup();
    }

    /** Makes a store app resolve the market intent. */
    private void store() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        // Only this exact market details intent for this package gains a resolver.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), info);
    }

    private static Intent open(Activity a, int id) {
        a.findViewById(id).performClick();
        // Gives null if the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String page(Activity a, int id) {
        Activity web = Robolectric.buildActivity(WebViewActivity.class, open(a, id)).setup().get();
        // Relies on the WebView being the first child of the web activity's content view, and
        // reads the URL it loaded during setup.
        return shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void declineFinishesWithoutMain() {
        // With no stored agreement the agreement dialog comes first; declining must end the splash
        // with no main screen and no permission request.
        SplashActivity s = launch().get();
        press(BUTTON_NEGATIVE);
        idle(3000);
        assertTrue(s.isFinishing());
        assertNull(shadowOf(s).getNextStartedActivity());
        assertNull(shadowOf(s).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionsDialogOkOpensAppDetailsCancelGoesOnBackSwallowed() {
        SplashActivity s = launch().get();
        press(BUTTON_POSITIVE);
        // With no names granted every permission is denied, which brings up the
        // request-permissions dialog checked below.
        PermissionsRequest r = answer(s);
        assertEquals(1024, r.requestCode);
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE,
                ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), Arrays.asList(r.requestedPermissions));
        assertEquals(app.getString(R.string.request_permissions), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // OK on that dialog starts the app-details settings screen for this package and finishes
        // the splash.
        press(BUTTON_POSITIVE);
        Intent details = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertTrue(s.isFinishing());

        // Agreement remembered; the paid edition asks for storage only; one of them denied.
        ChannelManager.getInstance().setFreeEdition(false);
        // The agreement stored by the first launch persists in shared preferences, so no dialog
        // appears and the request is posted, hence the 300 ms idle.
        s = launch().get();
        assertNull(dialog());
        idle(300);
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), Arrays.asList(answer(s, READ_EXTERNAL_STORAGE).requestedPermissions));
        // Cancel lets the splash go on; the back press sent next, as a key down and up, must not
        // finish it before its timer starts main.
        press(BUTTON_NEGATIVE);
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(s.isFinishing());
        idle(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void backFromBackgroundShowsResumeSplashThatFinishesBack() {
        ActivityController<MainActivity> m = toMain();
        ActivityController<SettingActivity> set = settings(m);
        // With both stopped no activity is started, so the next start counts as a return from the
        // background.
        m.pause().stop();
        set.pause().stop();
        // Restarting settings starts the splash with the resume action instead of going on
        // quietly.
        set.restart().resume();
        Intent resume = shadowOf(set.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals("MVT_ACTION_RESUME_SPLASH_SHOW", resume.getAction());

        boolean[] used = {false};
        // Records that the resume splash read the "splash2" strategy, and answers false so that no
        // ad is shown.
        AdManager.getInstance().register("splash2", new AdStrategy(false) {
            @Override
            public boolean isShow() {
                used[0] = true;
                return false;
            }
        });
        ActivityController<SplashActivity> s = Robolectric.buildActivity(SplashActivity.class, resume).setup();
        set.pause().stop();
        // The resume splash must finish without starting anything, which leaves settings on top
        // again.
        idle(3300);
        assertTrue(used[0]);
        assertTrue(s.get().isFinishing());
        assertNull(shadowOf(s.get()).getNextStartedActivity());
        // The splash's own start is no return from the background.
        s.pause().stop().destroy();
        set.restart().resume();
        assertNull(shadowOf(set.get()).getNextStartedActivity());

        // PicPreviewActivity gets a one-entry "image_list" extra to set up with.
        ActivityController<PicPreviewActivity> p = Robolectric.buildActivity(PicPreviewActivity.class,
                new Intent().putStringArrayListExtra("image_list", new ArrayList<>(Arrays.asList("a.png")))).setup();
        set.pause().stop();
        p.pause().stop();
        // restart alone, without resume, already gives the resume intent, since the return is
        // detected when the activity starts.
        p.restart();
        assertEquals("MVT_ACTION_RESUME_SPLASH_SHOW", shadowOf(p.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsRowsOpenTheirPages() {
        store();
        SettingActivity s = settings(toMain()).get();
        // Hidden with the default free edition and no ad strategy registered.
        assertEquals(GONE, s.findViewById(R.id.ad_container).getVisibility());
        Intent mail = open(s, R.id.tv_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@apps.example", mail.getDataString());
        assertEquals("https://www.apps.example/privacypolicy/", page(s, R.id.tv_privacy_policy));
        assertEquals("https://www.apps.example/useragreement/", page(s, R.id.tv_user_agreement));
        assertEquals("market://details?id=" + app.getPackageName(), open(s, R.id.tv_rate).getDataString());
        // The pro-download row and the remove-watermark row both open this same store page.
        String pro = "market://details?id=com.lordavia.ninecutgridsmaker.pro";
        assertEquals(pro, open(s, R.id.tv_down_pro).getDataString());
        assertEquals(pro, open(s, R.id.tv_remove_watermark).getDataString());
        assertEquals("market://search?q=pub:QQKite", open(s, R.id.tv_more_apps).getDataString());
        s.findViewById(R.id.back).performClick();
        assertTrue(s.isFinishing());
    }

    private static void rows(Activity s, int... visibility) {
        // visibility must hold one value per id, in this order; fewer than four values throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.downProLayout, R.id.moreAppsLayout, R.id.remove_watermark_layout, R.id.downProToRemoveWaterMarkLayout};
        for (int i = 0; i < ids.length; i++) assertEquals(visibility[i], s.findViewById(ids[i]).getVisibility());
    }

    @Test
    public void rowsByEditionAndStore() {
        ActivityController<MainActivity> m = toMain();
        // With no store resolving, all four rows are hidden.
        rows(settings(m).get(), GONE, GONE, GONE, GONE);
        store();
        // Free edition with a store: pro, more apps and the pro-to-remove-watermark rows show; the
        // watermark switch row stays hidden.
        rows(settings(m).get(), VISIBLE, VISIBLE, GONE, VISIBLE);
        ChannelManager.getInstance().setFreeEdition(false);
        // Paid edition: the watermark switch row and more apps show, and both pro rows are hidden.
        rows(settings(m).get(), GONE, VISIBLE, VISIBLE, GONE);
    }

    @Test
    public void watermarkSwitchSavesAndShowsThePreference() {
        store();
        ChannelManager.getInstance().setFreeEdition(false);
        ActivityController<MainActivity> m = toMain();
        // Mode 0 is MODE_PRIVATE; the screen must write "remove_watermark" to this same file.
        SharedPreferences prefs = app.getSharedPreferences("preference_data", 0);
        SwitchCompat sw = settings(m).get().findViewById(R.id.switch_remove_watermark);
        // Unchecked at first, since the preference has never been written.
        assertFalse(sw.isChecked());
        sw.performClick();
        assertTrue(prefs.getBoolean("remove_watermark", false));
        // A freshly built settings screen must show the saved value.
        sw = settings(m).get().findViewById(R.id.switch_remove_watermark);
        assertTrue(sw.isChecked());
        sw.performClick();
        // The default of true means that reading false proves the click wrote false.
        assertFalse(prefs.getBoolean("remove_watermark", true));
    }
}
