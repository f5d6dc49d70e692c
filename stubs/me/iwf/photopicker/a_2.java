// Stand-in for the iwf PhotoPicker library's builder: collects the options and opens PhotoPickerActivity.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class a_2 {
    /** Result extra: an ArrayList<String> of the chosen files' absolute paths. */
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    static final String MAX_COUNT = "MAX_COUNT", SHOW_CAMERA = "SHOW_CAMERA", SHOW_GIF = "SHOW_GIF", PREVIEW = "PREVIEW_ENABLED";

    private final Intent intent = new Intent();

    public static a_2 a() {
        return new a_2();
    }

    /** Most photos that can be chosen (9 unless set). */
    public a_2 a(int count) {
        intent.putExtra(MAX_COUNT, count);
        return this;
    }

    public a_2 a(boolean showCamera) {
        intent.putExtra(SHOW_CAMERA, showCamera);
        return this;
    }

    public a_2 c(boolean showGif) {
        intent.putExtra(SHOW_GIF, showGif);
        return this;
    }

    public a_2 b(boolean preview) {
        intent.putExtra(PREVIEW, preview);
        return this;
    }

    /** The result comes back in activity.onActivityResult with requestCode. */
    public void a(Activity activity, int requestCode) {
        activity.startActivityForResult(intent.setClass(activity, PhotoPickerActivity.class), requestCode);
    }
}
