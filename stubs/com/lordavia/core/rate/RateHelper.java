// Stand-in for the maker's core library: rating opens this app's store page.
package com.lordavia.core.rate;

import android.content.Context;

import com.lordavia.core.channel.ChannelManager;

public class RateHelper {

    public static void rate(Context context) {
        ChannelManager.getInstance().openAppPage(context, context.getPackageName());
    }
}
