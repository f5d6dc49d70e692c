// Stand-in for the maker's core library: the app configuration, holding the (empty) ad options.
package com.lordavia.core.config;

import android.os.Bundle;

public class CoreConfig {
    private static final CoreConfig INSTANCE = new CoreConfig();
    private final Bundle adOptions = new Bundle();

    public static CoreConfig getInstance() {
        return INSTANCE;
    }

    public Bundle getAdOptions() {
        return adOptions;
    }
}
