// Stand-in for the iwf PhotoPicker library's picker screen: a grid of the images found under the shared
// Pictures and DCIM folders, newest first. A tap toggles a photo (with a count of 1 it returns at once),
// "Done" returns the selection, Back cancels. The camera tile and the preview page are not offered: those
// builder options stay in the intent and are ignored.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PhotoPickerActivity extends Activity {
    private final ArrayList<String> photos = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int count = getIntent().getIntExtra(a_2.MAX_COUNT, 9);
        boolean gif = getIntent().getBooleanExtra(a_2.SHOW_GIF, false);
        List<File> files = new ArrayList<>();
        // This stub finds photos only by walking the shared Pictures and DCIM folders on the file
        // system, unlike the PhotoPicker library, which queries the MediaStore for the device's
        // images and groups them into albums.
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), gif, files);
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), gif, files);
        Collections.sort(files, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        for (File f : files) {
            photos.add(f.getAbsolutePath());
        }

        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ImageView image = (ImageView) view;
                if (image == null) {
                    image = new ImageView(PhotoPickerActivity.this);
                    image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                image.setAlpha(selected.contains(photos.get(position)) ? .4f : 1f);
                Glide.with(PhotoPickerActivity.this).load(new File(photos.get(position))).into(image);
                return image;
            }
        };
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String path = photos.get(position);
            if (!selected.remove(path) && selected.size() < count) {
                selected.add(path);
            }
            if (count == 1) {
                done();
            } else {
                adapter.notifyDataSetChanged();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        if (count > 1) {
            Button button = new Button(this);
            button.setText("Done");
            button.setOnClickListener(v -> done());
            root.addView(button);
        }
        setContentView(root);
        // Back keeps the default result, RESULT_CANCELED.
    }

    private void done() {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(a_2.KEY_SELECTED_PHOTOS, selected));
        finish();
    }

    private static void scan(File dir, boolean gif, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                scan(f, gif, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || gif && name.endsWith(".gif")) {
                out.add(f);
            }
        }
    }
}
