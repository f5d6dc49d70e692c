/*
 * Robolectric tests of the nine-patch editor, a 3x3 PuzzleView whose cells are filled one at a
 * time through the photo picker. Helpers press and lift at cell centres and answer each picker
 * request with a generated blue PNG whose top-left 100x100 square is red. They also pick items
 * from the lists behind the tabs and read tiles through NinePatchFragment's export, without
 * saving. The tests check saving, the guard on an empty cell, sticker slicing, rotation and flips,
 * a wide photo, and grid changes that keep swaps and text.
 */
package com.lordavia.longfigurecollage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lordavia.longfigurecollage.ui.activitys.GridMakeActivity;
import com.lordavia.longfigurecollage.ui.activitys.MainActivity;
import com.lordavia.longfigurecollage.ui.dialog.GridShareFragment;
import com.lordavia.longfigurecollage.ui.dialog.NinePatchFragment;
import com.xiaopo.flying.puzzle.PuzzleView;
import com.xiaopo.flying.puzzle.f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NinePatchTest {
    /**
     * Where the picker photos are written, and the parent of the NineCut folder that saving
     * creates.
     */
    private final File PICS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    /**
     * Set by open() and used by every helper below, so each test calls open() first.
     */
    private GridMakeActivity activity;
    private PuzzleView puzzle;

    private void open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_nine_patch).performClick();
        activity = Robolectric.buildActivity(GridMakeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs posted work before the puzzle view is looked up.
        idle();
        puzzle = activity.findViewById(R.id.puzzleview);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses on cell from and lifts on cell to (the same cell for a tap) of the 3x3 puzzle. */
    private void touch(int from, int to) {
        // The cell side is width / 3, so cell n's centre is ((n % 3 + 0.5) c, (n / 3 + 0.5) c).
        // With a 900 px wide view, cell 5 is at (750, 450). Rows also use the width, so the puzzle
        // is taken to be square.
        float c = puzzle.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        puzzle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c * (from % 3 + .5f), c * (from / 3 + .5f), 0));
        puzzle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, c * (to % 3 + .5f), c * (to / 3 + .5f), 0));
        idle();
    }

    /** Taps each of the first n cells and answers the picker with photo k: blue, its top left quarter red. */
    private void fill(int n) throws Exception {
        // Cells are answered in order with photos p0 to p(n-1), which lets paths() show which
        // photo each piece holds.
        for (int k = 0; k < n; k++) {
            touch(k, k);
            answer("p" + k + ".png", 200);
        }
    }

    /** Answers the picker with a photo 200 high and width wide. */
    private void answer(String name, int width) throws Exception {
        PICS.mkdirs();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Every picker here must use request code 103; any other request fails the test before a
        // file is written.
        assertEquals(103, started.requestCode);
        Bitmap b = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red fills x and y from 0 to 100, a quarter of a 200x200 photo but only an eighth of the
        // 400-wide one.
        new Canvas(b).drawRect(0, 0, 100, 100, red);
        File file = new File(PICS, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getPath());
        // RESULT_OK comes through GridMakeActivity, which inherits Activity's constant.
        shadowOf(activity).receiveResult(started.intent, GridMakeActivity.RESULT_OK,
                new Intent().putStringArrayListExtra(me.iwf.photopicker.a_2.KEY_SELECTED_PHOTOS, picked));
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Checks a tab and taps item i of the list it shows. */
    private void choose(int tab, int i) {
        ((RadioButton) activity.findViewById(tab)).setChecked(true);
        // getChildAt(i) is the i-th laid-out child, which matches item i only while the list is
        // not scrolled.
        idle();
        ((RecyclerView) activity.findViewById(R.id.thumbnails)).getChildAt(i).performClick();
        idle();
    }

    private List<Bitmap> export() {
        // Reads the tiles straight from the fragment, with nothing written to disk.
        return ((NinePatchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).exportPieceBitmaps();
    }

    private static int at(Bitmap b, float fx, float fy) {
        // fx and fy are fractions of the size, so (.25, .25) falls in the top-left quarter of a
        // tile of any size.
        return b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
    }

    private static boolean red(int c) {
        // A loose red check, so pixels that scaling has blended slightly with blue still pass.
        return Color.red(c) > 200 && Color.blue(c) < 60;
    }

    private String paths() {
        StringBuilder s = new StringBuilder();
        // Keeps only each path's last name, so the expected strings hold bare file names.
        for (f p : puzzle.getPieces()) s.append(new File(p.c()).getName()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void fillingEveryCellAndSavingWritesTheTilesAndShowsThem() throws Exception {
        open();
        assertEquals(9, puzzle.getPieces().size());
        assertTrue(puzzle.getPieces().get(8).b());
        fill(9);
        click(R.id.save);
        // Saving completes in the background. This polls up to 100 times at 50 ms before
        // asserting.
        for (int i = 0; i < 100 && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GridShareFragment); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GridShareFragment);
        // The first save lands in NineCut(3x3)0 with one file per cell.
        assertEquals(9, new File(PICS, "NineCut/NineCut(3x3)0").list().length);
    }

    @Test
    public void anEmptyCellRefusesEditsAndExport() throws Exception {
        open();
        fill(8);
        touch(8, 8); // the picker opens; the user backs out of it
        // Rotating the empty ninth cell must only show the toast.
        click(R.id.btn_rotate);
        assertEquals(activity.getString(R.string.toast_option_msg), ShadowToast.getTextOfLatestToast());
        click(R.id.save);
        assertEquals(activity.getString(R.string.msg_not_finish), ShadowToast.getTextOfLatestToast());
        // Nothing is written, not even the NineCut folder, and the editor fragment stays in place.
        assertFalse(new File(PICS, "NineCut").exists());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NinePatchFragment);
        // The 2x2 grid takes the four first cells, all filled.
        choose(R.id.btn_grid, 1);
        assertEquals(4, export().size());
    }

    @Test
    public void eachTileTakesItsOwnSliceOfTheSticker() throws Exception {
        open();
        fill(9);
        // The sun lies in the top left ninth of its sticker, the square in the bottom right one.
        choose(R.id.paster, 1);
        List<Bitmap> tiles = export();
        for (int i = 0; i < 9; i++) {
            // Samples each tile at 60% across and down. Only tile 0 may show the sun's strong red
            // with strong green.
            int c = at(tiles.get(i), .6f, .6f);
            assertEquals("tile " + i, i == 0, Color.red(c) > 200 && Color.green(c) > 150);
        }
        choose(R.id.paster, 2);
        tiles = export();
        for (int i = 0; i < 9; i++) {
            // At 60% across and 70% down, only tile 8 may be red from the square.
            assertEquals("tile " + i, i == 8, Color.red(at(tiles.get(i), .6f, .7f)) > 200);
        }
    }

    @Test
    public void rotateAndFlipsTurnTheExportedTile() throws Exception {
        open();
        fill(9);
        // Taps cell 0 so the buttons act on it.
        touch(0, 0);
        // Before any turn, the red square is at the top left.
        assertTrue(red(at(export().get(0), .25f, .25f)));
        click(R.id.btn_rotate);
        Bitmap tile = export().get(0);
        // A quarter turn clockwise moves the red to the top right.
        assertTrue(red(at(tile, .75f, .25f)) && !red(at(tile, .25f, .25f)));
        click(R.id.btn_flip_horizontal);
        tile = export().get(0);
        // A horizontal flip then brings it back to the top left.
        assertTrue(red(at(tile, .25f, .25f)) && !red(at(tile, .75f, .25f)));
        click(R.id.btn_flip_vertical);
        tile = export().get(0);
        // A vertical flip then moves it to the bottom left.
        assertTrue(red(at(tile, .25f, .75f)) && !red(at(tile, .25f, .25f)));
    }

    @Test
    public void aTurnedWidePhotoKeepsASquareTile() throws Exception {
        open();
        fill(9);
        touch(0, 0);
        click(R.id.btn_replace);
        // Replaces cell 0's photo with a 400x200 one. Turned, it is 200 wide by 400 high, yet the
        // tile must stay square within 1 px.
        answer("wide.png", 400);
        click(R.id.btn_rotate);
        List<Bitmap> tiles = export();
        assertEquals(9, tiles.size());
        assertEquals(tiles.get(0).getWidth(), tiles.get(0).getHeight(), 1);
    }

    @Test
    public void aGridChangeKeepsThePiecesSwapsAndTexts() throws Exception {
        open();
        fill(9);
        // Dragging from cell 0 to cell 1 swaps their photos, and tapping cell 4 selects it for the
        // text.
        touch(0, 1);
        touch(4, 4);
        click(R.id.btn_text);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Follows first children down from the dialog's custom view until an EditText is reached.
        View v = dialog.findViewById(android.R.id.custom);
        while (!(v instanceof EditText)) v = ((ViewGroup) v).getChildAt(0);
        ((EditText) v).setText("Hi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        choose(R.id.btn_grid, 1);
        // The 2x2 grid keeps the first four pieces in their swapped order and grid 2 keeps one.
        // Going back to 3x3 restores all nine, and the text given to cell 4 is checked on piece 4.
        assertEquals("p1.png p0.png p2.png p3.png", paths());
        choose(R.id.btn_grid, 2);
        assertEquals("p1.png", paths());
        choose(R.id.btn_grid, 0);
        assertEquals("p1.png p0.png p2.png p3.png p4.png p5.png p6.png p7.png p8.png", paths());
        assertEquals("Hi", puzzle.getPieces().get(4).d().a());
    }
}
