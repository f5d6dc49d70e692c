// Stand-in for the maker's core library: the base activity told when the app returns from the background.
package com.lordavia.core.base;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected void onBackToForeground() {
    }

    /** Lets CoreApplication (another package) reach the protected hook. */
    public final void dispatchBackToForeground() {
        onBackToForeground();
    }
}
