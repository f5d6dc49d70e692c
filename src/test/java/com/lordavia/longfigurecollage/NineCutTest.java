/*
 * Robolectric tests, with native graphics, of the nine-cut editor GridMakeActivity and its
 * helpers. The helpers answer the editor's photo picker by writing solid-colour PNGs to Pictures
 * and returning their paths as a result. They then poll the main looper until background work has
 * posted its output. tap, click and touch drive the UI and idle the looper after each step, so
 * posted work has run before the next check. The tests cover a full save, BitmapSlicer.split, the
 * collage index, cell filters, overlapping thumbnail builds, pinch zoom and the watermark.
 */
package com.lordavia.longfigurecollage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.lordavia.longfigurecollage.ui.activitys.GridMakeActivity;
import com.lordavia.longfigurecollage.ui.activitys.MainActivity;
import com.lordavia.longfigurecollage.ui.dialog.GridShareFragment;
import com.lordavia.longfigurecollage.ui.dialog.NineCutFragment;
import com.lordavia.longfigurecollage.ui.view.OverlayView;
import com.lordavia.longfigurecollage.utils.BitmapSlicer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NineCutTest {

    /**
     * Runs the messages already due on the main looper; it does not wait for background threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the editor's picker with a 600x600 photo of one colour; waits for the filter thumbnails. */
    private static GridMakeActivity pick(GridMakeActivity a) throws Exception {
        return pick(a, 0xff3080c0);
    }

    /** Answers the picker once for each colour, then waits for the thumbnails. */
    private static GridMakeActivity pick(GridMakeActivity a, int... colours) throws Exception {
        // Filter thumbnails are built in the background. Polling up to 500 times at 20 ms, about
        // 10 s, while idling lets their posted result land. A non-null adapter is the sign that it
        // has. On timeout the loop just ends, and later assertions fail instead.
        answer(a, colours);
        RecyclerView cellFilters = a.findViewById(R.id.grid_filter_list);
        for (int i = 0; i < 500 && cellFilters.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return a;
    }

    /** Answers the picker once for each colour, without waiting between answers. */
    private static void answer(GridMakeActivity a, int... colours) throws Exception {
        // A single picker request is answered once per colour with the same intent, so the editor
        // receives several results in a row.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        for (int i = 0; i < colours.length; i++) {
            // Files are named p0.png, p1.png and so on by index, one per colour.
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p" + i + ".png");
            // Creates the Pictures folder when it is missing, as FileOutputStream cannot create
            // parent directories.
            photo.getParentFile().mkdirs();
            Bitmap bmp = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(colours[i]);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Each result carries one path in a single-element list under the picker's
            // selected-photos key.
            shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                    me.iwf.photopicker.a_2.KEY_SELECTED_PHOTOS, new ArrayList<>(Arrays.asList(photo.getPath()))));
        }
    }

    /**
     * A freshly set-up editor with one 600x600 photo picked and its filter thumbnails ready.
     */
    private static GridMakeActivity editor() throws Exception {
        return pick(Robolectric.buildActivity(GridMakeActivity.class).setup().get());
    }

    /**
     * The fragment currently in R.id.container, cast to NineCutFragment; the cast throws if
     * another fragment is shown.
     */
    private static NineCutFragment cut(GridMakeActivity a) {
        return (NineCutFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Scrolls first so the holder for position is laid out; findViewHolderForAdapterPosition gives
     * null for items that are not.
     */
    private static void tap(Activity a, int listId, int position) {
        RecyclerView list = a.findViewById(listId);
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * A press and release at the same instant and point, in the view's own coordinates.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Alike but for the dithering of the editor's RGB_565 rendering. */
    private static boolean near(int p, int q) {
        // Sums the absolute channel differences and ignores alpha. (10, 10, 10) against (0, 0, 0)
        // sums to 30, which is not under 24, so those two do not count as alike.
        return Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) < 24;
    }

    /**
     * True when every pixel is near the top-left one, so any drawn mark anywhere makes it false.
     */
    private static boolean plain(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int p : px) if (!near(p, px[0])) return false;
        return true;
    }

    @Test
    public void nineCutFromMainScreenSavesOneTilePerCell() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_nine_cut).performClick();
        // The main screen only fires an intent. The editor is built from that intent by hand and
        // its picker answered.
        GridMakeActivity a = pick(Robolectric.buildActivity(GridMakeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
        View overlay = a.findViewById(R.id.overlay);

        for (int i = 0; i < 6; i++) tap(a, R.id.thumbnails, i); // ends on 2x3: 2 across, 3 down
        // The shape, paster and filter buttons each change what the shared thumbnails list shows.
        // One of its items is tapped after each button.
        click(a, R.id.shape);
        tap(a, R.id.thumbnails, 1);
        click(a, R.id.paster);
        tap(a, R.id.thumbnails, 2);
        click(a, R.id.filter);
        assertEquals(13, ((RecyclerView) a.findViewById(R.id.thumbnails)).getAdapter().getItemCount());
        tap(a, R.id.thumbnails, 3);
        click(a, R.id.grid_filter);
        // Selects the cell at the right edge, half way down, which the cell filter chosen next
        // applies to.
        touch(overlay, overlay.getWidth() - 60, overlay.getHeight() / 2);
        tap(a, R.id.grid_filter_list, 5);
        click(a, R.id.text);
        touch(overlay, 60, 60);
        click(a, R.id.add_text);
        // The text dialog's EditText is reached as the first child of the first child of its view,
        // so this depends on that layout.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getChildAt(0)).setText("Hi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(a, R.id.grid);
        // The line button shows the seekbar, and progress 16 sets the 16 view-px gap that the size
        // comment below relies on.
        click(a, R.id.line);
        ((SeekBar) a.findViewById(R.id.seekbar)).setProgress(16);
        click(a, R.id.save);
        // Saving finishes off the main thread. This polls for up to about 10 s until
        // GridShareFragment occupies the container.
        for (int i = 0; i < 500 && !(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GridShareFragment); i++) {
            Thread.sleep(20);
            idle();
        }

        // The folder name puts rows first, 3 rows by 2 columns. Its index is 0 because this test's
        // storage starts with no collage.
        File dir = new File(BitmapSlicer.getOutputDir(), "NineCut(3x2)0");
        String[] names = dir.list();
        // dir.list() has no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        assertEquals("[1.jpg, 2.jpg, 3.jpg, 4.jpg, 5.jpg, 6.jpg]", Arrays.toString(names));
        // The 600px photo is shown 320px wide; the 212x318 grid covers ~397x596 px of it, less gaps
        // of 16 view px (~30 photo px).
        for (String n : names) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(dir, n).getPath(), o);
            // Width (397 - 30) / 2 ≈ 184 and height (596 - 2 × 30) / 3 ≈ 179, each allowed 1 px
            // for rounding.
            assertEquals(184, o.outWidth, 1);
            assertEquals(179, o.outHeight, 1);
        }
        // Going back from the share screen returns to the editor, where a piece must still be
        // selected.
        a.onBackPressed();
        idle();
        assertNotNull(((OverlayView) a.findViewById(R.id.overlay)).getHandleImagePiece());
    }

    @Test
    public void splitCutsRowsThenColumnsWithGapsBetween() {
        Bitmap bmp = Bitmap.createBitmap(32, 23, Bitmap.Config.ARGB_8888); // cells 10x11, 1px gaps
        bmp.setPixel(22, 12, Color.RED);
        bmp.setPixel(10, 0, Color.BLUE);
        // Width (32 - 2) / 3 = 10 and height (23 - 1) / 2 = 11. Cell 5 (row 1, column 2) starts at
        // (2 × 11, 1 × 12) = (22, 12), the red pixel. x = 10 is the gap between cells 0 and 1, so
        // the blue pixel is in neither.
        List<Bitmap> cells = BitmapSlicer.split(bmp, 2, 3, 1);
        assertEquals(6, cells.size());
        assertEquals(10, cells.get(5).getWidth());
        assertEquals(11, cells.get(5).getHeight());
        assertEquals(Color.RED, cells.get(5).getPixel(0, 0));
        assertEquals(0, cells.get(0).getPixel(9, 0));
        assertEquals(0, cells.get(1).getPixel(0, 0));
    }

    @Test
    public void nextCollageIndexIsLargestPlusOne() {
        // Built but not set up, so only the index logic runs, without any lifecycle.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).get();
        File dir = BitmapSlicer.getOutputDir();
        // Expects 0 for a missing or empty folder and 1 once an unrelated entry exists. It expects
        // 12 once a folder ends in 11, so 11 outranks 4 as a number, not as text.
        assertEquals(0, m.getNextCollageIndex());
        dir.mkdirs();
        assertEquals(0, m.getNextCollageIndex());
        new File(dir, "other").mkdir();
        assertEquals(1, m.getNextCollageIndex());
        new File(dir, "NineCut(3x3)4").mkdir();
        new File(dir, "NineCut(1x2)11").mkdir();
        assertEquals(12, m.getNextCollageIndex());
    }

    @Test
    public void cellFiltersApplyOnlyWithoutWholePhotoFilter() throws Exception {
        // The filter screen is opened, then cell-filter mode. The touch picks the top-left cell
        // and item 12 filters it, so tile 0 must differ from tile 1.
        GridMakeActivity a = editor();
        click(a, R.id.filter);
        click(a, R.id.grid_filter);
        touch(a.findViewById(R.id.overlay), 60, 60);
        tap(a, R.id.grid_filter_list, 12);
        List<Bitmap> tiles = cut(a).getSplitBitmaps();
        // Pixel (5, 5) lies inside each tile, away from its edges.
        assertFalse(near(tiles.get(1).getPixel(5, 5), tiles.get(0).getPixel(5, 5)));

        // After leaving cell-filter mode, choosing whole-photo filter 1 must make the tiles alike
        // again.
        click(a, R.id.iv_close_grid_filter);
        tap(a, R.id.thumbnails, 1);
        tiles = cut(a).getSplitBitmaps();
        assertTrue(near(tiles.get(1).getPixel(5, 5), tiles.get(0).getPixel(5, 5)));
    }

    @Test
    public void aSecondPictureReplacesTheThumbnailsWhileTheyBuild() throws Exception {
        // Failures on background threads would not fail the test, so the default handler collects
        // them until it is restored after the picks.
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        GridMakeActivity a = Robolectric.buildActivity(GridMakeActivity.class).setup().get();
        click(a, R.id.filter);
        // Two answers come back to back, so the second photo arrives while thumbnails for the
        // first may still be building.
        pick(a, Color.RED, Color.BLUE);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", crashes.toString());
        assertEquals(13, ((RecyclerView) a.findViewById(R.id.thumbnails)).getAdapter().getItemCount());
        tap(a, R.id.thumbnails, 0);
        // Tapping thumbnail 0 must give blue tiles, showing the later photo is the one kept.
        assertTrue(near(Color.BLUE, cut(a).getSplitBitmaps().get(0).getPixel(5, 5)));
    }

    @Test
    public void leavingBeforeTheThumbnailsAreReadyIsQuiet() throws Exception {
        ActivityController<GridMakeActivity> c = Robolectric.buildActivity(GridMakeActivity.class).setup();
        // The answer starts thumbnail work, and the activity is then torn down before it
        // completes.
        answer(c.get(), Color.RED);
        c.pause().stop().destroy();
        idle();
        // Waits up to about 10 s for that work to post to the main looper, then runs the message
        // after destruction. The test passes if nothing throws.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        idle(); // the thumbnails' message
    }

    @Test
    public void touchesBeforeAPhotoMoveNothing() {
        // An overlay built on a plain activity has no photo, so a tap must leave no piece
        // selected.
        OverlayView overlay = new OverlayView(Robolectric.setupActivity(MainActivity.class));
        touch(overlay, 5, 5);
        assertNull(overlay.getHandleImagePiece());
    }

    /** Finger 0 stays at (100, 100) while finger 1 is at (x, x). */
    private static MotionEvent pinch(int action, float x) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[0].y = 100;
        at[1].x = at[1].y = x;
        long t = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1. Both precisions are 1, and meta state, buttons, device,
        // edge flags, source and flags are 0.
        return MotionEvent.obtain(t, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPinchZoomsEvenWhenOneFingerRests() throws Exception {
        GridMakeActivity a = editor();
        OverlayView overlay = a.findViewById(R.id.overlay);
        // The value before the gesture, which the pinch below must triple.
        float scale = overlay.getHandleImagePiece().k();
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        overlay.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150));
        // Lets 600 ms of looper time pass with both fingers still, before any movement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        overlay.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 250));
        overlay.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 250));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        // Finger 1 moves from (150, 150) to (250, 250) while finger 0 stays at (100, 100). Their
        // distance grows from 50√2 to 150√2, a factor of 3.
        assertEquals(3 * scale, overlay.getHandleImagePiece().k(), 0.1);
    }

    @Test
    public void watermarkOnLastTileUnlessRemoved() throws Exception {
        GridMakeActivity a = editor();
        List<Bitmap> tiles = cut(a).getSplitBitmaps();
        // With the default preference, tile 0 of the nine is one colour and tile 8, the last of
        // the 3x3 grid, carries a mark.
        assertTrue(plain(tiles.get(0)));
        assertFalse(plain(tiles.get(8)));

        // commit writes the flag at once. The next split must leave tile 8 plain with no UI step
        // in between.
        a.getSharedPreferences("preference_data", Context.MODE_PRIVATE).edit().putBoolean("remove_watermark", true).commit();
        assertTrue(plain(cut(a).getSplitBitmaps().get(8)));
    }
}
