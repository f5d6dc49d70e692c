/*
 * Robolectric tests, at xhdpi (density 2), of GridShareFragment and PicPreviewActivity.
 * shareScreen writes rows × columns small JPEG tiles into a NineCut(RxC)1 folder and points
 * external storage at the folder above Pictures. It also empties FileProvider's cached roots, puts
 * the share fragment over a GridMakeActivity, and waits until every tile is shown. The tests check
 * the share intents and their content URIs and the tutorial dialog for several tiles. They also
 * cover preview paging and deletion, the tile grid's spans and sizes, and the case where no app
 * takes a share.
 */
package com.lordavia.longfigurecollage;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordavia.longfigurecollage.ui.activitys.GridMakeActivity;
import com.lordavia.longfigurecollage.ui.activitys.PicPreviewActivity;
import com.lordavia.longfigurecollage.ui.dialog.GridShareFragment;
import com.lordavia.longfigurecollage.ui.view.MessageDialog;
import com.lordavia.longfigurecollage.utils.BitmapSlicer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ShareAndPreviewTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves rows x columns tiles where GridMakeActivity does and shows the share screen over the editor. */
    private static GridMakeActivity shareScreen(int rows, int columns) throws Exception {
        // Robolectric keeps Pictures outside its external storage root (a device has it inside), and
        // FileProvider's static roots outlive the temp folders of earlier tests.
        ShadowEnvironment.setExternalStorageDirectory(BitmapSlicer.getOutputDir().getParentFile().getParentFile().toPath());
        // Reflection reaches the private static map, and clearing it makes the roots be worked out
        // again against the storage set above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Index 1 in the folder name; assertContentUri finds tiles under the same output folder.
        File dir = new File(BitmapSlicer.getOutputDir(), "NineCut(" + rows + "x" + columns + ")1");
        dir.mkdirs();
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 1; i <= rows * columns; i++) {
            File file = new File(dir, i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A blank 8x8 JPEG is enough, as the tests compare byte counts, not pixels.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(file.getAbsolutePath());
        }
        GridMakeActivity activity = Robolectric.setupActivity(GridMakeActivity.class);
        // Drops the picker intent the editor started on setup, so later reads return only intents
        // from the share screen.
        shadowOf(activity).clearNextStartedActivities(); // the editor's photo picker
        // addToBackStack lets back return to the editor.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, GridShareFragment.newInstance(paths, rows, columns)).addToBackStack(null).commit();
        idle();
        RecyclerView list = activity.findViewById(R.id.list);
        // The tiles arrive after the background task that clears Glide's disk cache.
        for (int i = 0; i < 500 && list.getChildCount() < paths.size(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(paths.size(), list.getChildCount());
        return activity;
    }

    /**
     * Returns null when the click started nothing.
     */
    private static Intent clickForIntent(GridMakeActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A share screen of 1 row by tiles columns. Tapping tile number tapped gives the intent the
     * preview is built from.
     */
    private static PicPreviewActivity preview(int tiles, int tapped) throws Exception {
        GridMakeActivity share = shareScreen(1, tiles);
        ((RecyclerView) share.findViewById(R.id.list)).getChildAt(tapped).performClick();
        PicPreviewActivity preview = Robolectric.buildActivity(PicPreviewActivity.class,
                shadowOf(share).getNextStartedActivity()).setup().get();
        idle();
        return preview;
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; null when there is
     * none.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void deleteWithOk(PicPreviewActivity preview) {
        preview.findViewById(R.id.delete).performClick();
        // The dialog's OK button is found by its label.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        idle();
    }

    /** The uri is the FileProvider's and reads back the tile's bytes. */
    private static void assertContentUri(Uri uri, String tile) throws Exception {
        // Compares one read into a 100000-byte buffer with the file's length, so tiles must stay
        // smaller than the buffer.
        assertEquals("com.lordavia.ninecutgridsmaker.cn.fileprovider", uri.getAuthority());
        byte[] read = new byte[100000];
        assertEquals(new File(BitmapSlicer.getOutputDir(), tile).length(),
                RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).read(read));
    }

    @Test
    public void oneTileIsSentToWeiboThroughAChooser() throws Exception {
        GridMakeActivity activity = shareScreen(1, 1);
        // A single tile goes straight to a chooser that wraps one ACTION_SEND to a fixed package,
        // with read permission granted on the URI.
        Intent chooser = clickForIntent(activity, R.id.share_weibo);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.sina.weibo", send.getPackage());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertContentUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), "NineCut(1x1)1/1.jpg");
    }

    @Test
    public void severalTilesAreSentToInstagramThroughTheDialog() throws Exception {
        GridMakeActivity activity = shareScreen(3, 3);
        // With nine tiles the click starts nothing but shows a tutorial dialog. Only its positive
        // button starts ACTION_SEND_MULTIPLE with all nine URIs in order, the ninth being 9.jpg.
        assertNull(clickForIntent(activity, R.id.share_instagram));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(9, uris.size());
        assertContentUri(uris.get(8), "NineCut(3x3)1/9.jpg");
    }

    @Test
    public void previewPagesWithItsCounter() throws Exception {
        // Opening tile 1 of 3 shows the counter 2/3, so the counter is one-based.
        PicPreviewActivity preview = preview(3, 1);
        TextView counter = preview.findViewById(R.id.img_name);
        assertEquals("2/3", counter.getText().toString());
        ViewPager pager = preview.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        idle();
        assertEquals("3/3", counter.getText().toString());
        float hidden = 1; // CollagePageTransformer fades out the pages beside the shown one
        for (int i = 0; i < pager.getChildCount(); i++) hidden = Math.min(hidden, pager.getChildAt(i).getAlpha());
        // At least one laid-out page beside the current one must have alpha 0.
        assertEquals(0f, hidden, 0f);
    }

    @Test
    public void deleteAsksThenDropsTheTileAndFinishesWhenNoneIsLeft() throws Exception {
        PicPreviewActivity preview = preview(2, 1);
        // Copied before any deletion, so the tile paths stay known afterwards.
        List<String> paths = new ArrayList<>(preview.getIntent().getStringArrayListExtra("image_list"));
        ViewPager pager = preview.findViewById(R.id.view_pager);
        TextView counter = preview.findViewById(R.id.img_name);

        preview.findViewById(R.id.delete).performClick();
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(withText(root, "Delete"));
        assertNotNull(withText(root, "Delete this picture?"));
        // Cancel keeps both the file and the counter.
        withText(root, "Cancel").performClick();
        assertTrue(new File(paths.get(1)).exists());
        assertEquals("2/2", counter.getText().toString());

        // OK deletes the second tile's file, leaving one page and 1/1. Deleting that last tile
        // finishes the activity.
        deleteWithOk(preview);
        assertFalse(new File(paths.get(1)).exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("1/1", counter.getText().toString());
        assertFalse(preview.isFinishing());
        deleteWithOk(preview);
        assertFalse(new File(paths.get(0)).exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void previewSharesTheShownTileAndBackFinishes() throws Exception {
        PicPreviewActivity preview = preview(2, 1);
        preview.findViewById(R.id.share).performClick();
        // The share button wraps its ACTION_SEND under EXTRA_INTENT. The shown tile is the second
        // one, 2.jpg.
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertContentUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), "NineCut(1x2)1/2.jpg");
        preview.findViewById(R.id.back).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void shareScreenListsTilesInColumnSpansAfterClearingGlideWithoutBanner() throws Exception {
        // Glide's singleton outlives a test: drop the one an earlier test made on its own cache dir.
        Glide.tearDown();
        // A file planted in Glide's disk cache folder must be gone once the share screen is ready.
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_manager_disk_cache/stale");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        GridMakeActivity activity = shareScreen(2, 3);
        assertFalse(stale.exists());
        RecyclerView list = activity.findViewById(R.id.list);
        // The span count equals the 3 columns.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // (240dp - 2 gaps of 4dp) / 3 at density 2
        assertEquals(154, list.getChildAt(5).getLayoutParams().width);
        // The banner area is hidden on the share screen.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_bannerView).getVisibility());
    }

    @Test
    public void noAppTakingTheShareCrashesNothing() throws Exception {
        // checkActivities(true) makes Robolectric throw when an intent resolves to no activity, as
        // happens on a device without the app.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // With a single tile the click starts nothing and nothing is thrown.
        assertNull(clickForIntent(shareScreen(1, 1), R.id.share_wechat));
        GridMakeActivity activity = shareScreen(1, 2);
        clickForIntent(activity, R.id.share_wechat);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With two tiles the tutorial's OK finds no app either, so nothing is started and a toast
        // is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
