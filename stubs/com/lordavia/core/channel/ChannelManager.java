// Stand-in for the maker's core library: the distribution channel (app store, edition) and its store and mail intents.
package com.lordavia.core.channel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ChannelManager {
    private static final ChannelManager INSTANCE = new ChannelManager();
    private Context context;
    private boolean freeEdition = true;

    public static ChannelManager getInstance() {
        return INSTANCE;
    }

    /** Called by CoreApplication.onCreate with the application. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isStoreAvailable() {
        return storeIntent("details?id=" + context.getPackageName()).resolveActivity(context.getPackageManager()) != null;
    }

    public boolean isFreeEdition() {
        return freeEdition;
    }

    /** For tests only. */
    public void setFreeEdition(boolean freeEdition) {
        this.freeEdition = freeEdition;
    }

    public boolean isLiteMode() {
        return false;
    }

    public void openAppPage(Context context, String pkg) {
        start(context, storeIntent("details?id=" + pkg));
    }

    public void openDeveloperApps(Context context, String name) {
        start(context, storeIntent("search?q=pub:" + name));
    }

    public void sendFeedback(Context context, String email, String subject, String appName, String versionCode, String versionName) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "App: " + appName + "\nVersion: " + versionName + " (" + versionCode + ")");
        start(context, intent);
    }

    private static Intent storeIntent(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + path));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No store or mail app: nothing to open.
        }
    }
}
