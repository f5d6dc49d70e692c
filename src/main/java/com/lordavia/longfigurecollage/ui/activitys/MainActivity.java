package com.lordavia.longfigurecollage.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordavia.longfigurecollage.R;

/**
 * 主界面: opens the nine-cut editor, the nine-patch editor and the settings.
 */
public class MainActivity extends CollageBaseActivity {

    /**
     * Set by the splash on a resume when its ad was dismissed without navigating, or failed.
     */
    public static boolean splashAdPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.btn_nine_cut:
                startActivity(new Intent(this, GridMakeActivity.class).putExtra(GridMakeActivity.EXTRA_TYPE, GridMakeActivity.TYPE_NINE_CUT));
                break;
            case R.id.btn_nine_patch:
                startActivity(new Intent(this, GridMakeActivity.class).putExtra(GridMakeActivity.EXTRA_TYPE, GridMakeActivity.TYPE_NINE_PATCH));
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }
}
