/*
 * Hosts one of two editors, chosen by the launch intent's type, and feeds photos from the picker
 * into it. On save it writes the editor's tile bitmaps as numbered JPEGs, then shows a share
 * screen over the hidden editor. onActivityResult sends each picked photo, by request code, to
 * whichever editor field is non-null. Writing runs on TaskExecutor behind a progress dialog, and
 * the gathered file paths go to GridShareFragment when it ends.
 */
package com.lordavia.longfigurecollage.ui.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.config.AppConfig;
import com.lordavia.longfigurecollage.ui.dialog.GridShareFragment;
import com.lordavia.longfigurecollage.ui.dialog.NineCutFragment;
import com.lordavia.longfigurecollage.ui.dialog.NinePatchFragment;
import com.lordavia.longfigurecollage.ui.view.OverlayView;
import com.lordavia.longfigurecollage.util.TaskExecutor;
import com.lordavia.longfigurecollage.utils.BitmapSlicer;
import com.xiaopo.flying.puzzle.d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 制作界面: hosts the nine-cut or the nine-patch editor, takes the picked photos and saves the tiles.
 */
public class GridMakeActivity extends CollageBaseActivity {

    /**
     * Read in onCreate; a missing extra falls back to TYPE_NINE_CUT.
     */
    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_NINE_CUT = 0;
    public static final int TYPE_NINE_PATCH = 1;
    /**
     * The first item of both lists is the "none" choice.
     */
    public static final int[] SHAPE_RES_IDS = {-1, R.drawable.shape_circle, R.drawable.shape_diamond};
    public static final int[] PASTER_RES_IDS = {-1, R.drawable.paster_sun, R.drawable.paster_square};

    /**
     * Request code for the nine-cut editor's photo; its result goes to setPicture.
     */
    private static final int REQUEST_PICTURE = 101;
    // NinePatchFragment.pickImage asks the picker with this code to replace the selected piece.
    private static final int REQUEST_REPLACE_PIECE = 103;

    /**
     * Exactly one of these two is set in onCreate and the other stays null; onActivityResult and
     * save pick their branch by which one is non-null.
     */
    private NineCutFragment nineCutFragment;
    private NinePatchFragment ninePatchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_make);
        // Save belongs to the editor, not to the share screen put over it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                findViewById(R.id.save).setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        if (getIntent().getIntExtra(EXTRA_TYPE, TYPE_NINE_CUT) == TYPE_NINE_CUT) {
            nineCutFragment = NineCutFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, nineCutFragment).commit();
            me.iwf.photopicker.a_2.a().a(1).a(false).c(false).b(false).a(this, REQUEST_PICTURE);
        } else {
            ninePatchFragment = NinePatchFragment.newInstance(this, new ArrayList<String>());
            getSupportFragmentManager().beginTransaction().add(R.id.container, ninePatchFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result with no data is ignored, and only the first selected photo
        // is used.
        if (resultCode != RESULT_OK || data == null) return;
        List<String> photos = data.getStringArrayListExtra(me.iwf.photopicker.a_2.KEY_SELECTED_PHOTOS);
        if (photos == null || photos.isEmpty()) return;
        String path = photos.get(0);
        Bitmap bitmap = decodeBitmap(path);
        // A photo that fails to decode leaves the editor as it was.
        if (bitmap == null) return;
        if (requestCode == REQUEST_PICTURE && nineCutFragment != null) {
            nineCutFragment.setPicture(bitmap, path);
        } else if (requestCode == REQUEST_REPLACE_PIECE && ninePatchFragment != null) {
            ninePatchFragment.replacePiece(new d(path, new BitmapDrawable(getResources(), bitmap)));
        }
    }

    /**
     * Decodes the photo within the output bounds of AppConfig.
     */
    private Bitmap decodeBitmap(String path) {
        // size holds the target width and height, and the first decode reads only the bounds to
        // pick a sample step. Example: a 4032x3024 photo with a 1080x810 target gives min(3, 3) =
        // 3, which the decoder may round down to 2. That decodes 2016x1512, which is then scaled
        // to 1080x810.
        int[] size = BitmapSlicer.getScaledSize(this, path, AppConfig.WIDTH, AppConfig.HEIGHT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Taking the smaller ratio keeps both sides at least the target unless the photo is
        // smaller. If the bounds decode fails, outWidth and outHeight are -1, both ratios come out
        // 0 and the step falls back to 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / size[0], options.outHeight / size[1]));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A null bitmap, or one already at the target size, is returned as is; otherwise it is
        // scaled with filtering to exactly size[0] x size[1].
        if (bitmap == null || (bitmap.getWidth() == size[0] && bitmap.getHeight() == size[1])) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.save:
                save();
                break;
        }
    }

    private void save() {
        final List<Bitmap> bitmaps;
        final int rows, columns;
        if (nineCutFragment != null) {
            OverlayView overlayView = (OverlayView) findViewById(R.id.overlay);
            // Nothing to cut before a photo is picked.
            if (overlayView.getHandleImagePiece() == null) return;
            bitmaps = nineCutFragment.getSplitBitmaps();
            // The nine-cut editor passes gridColumns as the overlay's rows (cells down).
            rows = nineCutFragment.gridColumns;
            columns = nineCutFragment.gridRows;
        } else {
            // An unfinished puzzle gives no bitmaps; the editor has shown msg_not_finish.
            bitmaps = ninePatchFragment.exportPieceBitmaps();
            rows = ninePatchFragment.gridRows;
            columns = ninePatchFragment.gridColumns;
        }
        if (bitmaps.isEmpty()) return;
        // The folder name carries the grid size and a running index, so a 3x3 grid gives
        // NineCut(3x3) followed by the index.
        final File dir = new File(BitmapSlicer.getOutputDir(), "NineCut(" + rows + "x" + columns + ")" + getNextCollageIndex());
        final ProgressDialog dialog = createProgressDialog("Saving");
        dialog.show();
        final ArrayList<String> paths = new ArrayList<>();
        TaskExecutor.execute(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                dir.mkdirs();
                // Files are numbered from 1 in list order, so nine tiles become 1.jpg to 9.jpg at
                // JPEG quality 100.
                for (int i = 0; i < bitmaps.size(); i++) {
                    File file = new File(dir, (i + 1) + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 100, out);
                        // paths is filled here on the worker thread and read in onPostExecute,
                        // which AsyncTask runs after doInBackground returns.
                        paths.add(file.getAbsolutePath());
                    } catch (IOException e) {
                        // The first write failure stops the loop and is passed to onPostExecute;
                        // files already written stay in the folder.
                        return e;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object error) {
                dialog.dismiss();
                // No share screen is added if the activity is finishing or a write failed, and the
                // dialog is dismissed first in either case.
                if (isFinishing() || error != null) return;
                // The editor is hidden, not replaced, so Back returns to it with its photo and choices.
                getSupportFragmentManager().beginTransaction()
                        .hide(getSupportFragmentManager().findFragmentById(R.id.container))
                        .add(R.id.container, GridShareFragment.newInstance(paths, rows, columns))
                        .addToBackStack(null).commit();
            }
        });
    }
}
