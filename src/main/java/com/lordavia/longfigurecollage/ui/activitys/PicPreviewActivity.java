/*
 * Full-screen pager for browsing saved images. It takes a list of paths, or a single path, from
 * the launching intent and shows them with a one-based page counter. The user can share or delete
 * the current image. A deletion removes the path from imagePaths, then notifies the adapter and
 * refreshes the counter. Coming back to the foreground reopens the splash screen.
 */
package com.lordavia.longfigurecollage.ui.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.ui.adapter.PhotoPreviewAdapter;
import com.lordavia.longfigurecollage.ui.view.CollagePageTransformer;
import com.lordavia.longfigurecollage.ui.view.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览界面
 */

public class PicPreviewActivity extends CollageBaseActivity {

    private List<String> imagePaths;
    private int currentPosition;
    private int imageId;

    private ViewPager viewPager;
    private PhotoPreviewAdapter adapter;
    private TextView imageNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_preview);
        imageNameView = (TextView) findViewById(R.id.img_name);

        Intent intent = getIntent();
        String intentImagePath = intent.getStringExtra("intent_img_path");
        imageId = intent.getIntExtra(MediaStore.Images.Media._ID, -1);

        // Start page; this is 0 when the extra is absent.
        currentPosition = intent.getIntExtra("flag_position", 0);

        imagePaths = getIntent().getStringArrayListExtra("image_list");
        // With no list extra, the single path from intent_img_path becomes a one-item list. That
        // path may itself be null, in which case the trailing-empty check below drops it.
        if (imagePaths == null) {
            imagePaths = new ArrayList<>();
            imagePaths.add(intentImagePath);
        }

        // 去掉列表末尾的空路径
        if (imagePaths.get(imagePaths.size() - 1) == null || imagePaths.get(imagePaths.size() - 1).equals("")) {
            imagePaths.remove(imagePaths.size() - 1);
        }

        initViewPager();
        // The counter is one-based, so page index 0 of 4 shows 1/4. It reads the pager after
        // initViewPager has applied currentPosition.
        imageNameView.setText((viewPager.getCurrentItem() + 1) + "/" + imagePaths.size());

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                imageNameView.setText((viewPager.getCurrentItem() + 1) + "/" + imagePaths.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Must run after imagePaths is settled, since the adapter is built from it. The page
     * transformer is set with reverse drawing order true.
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        adapter = new PhotoPreviewAdapter(this, imagePaths);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.setPageTransformer(true, new CollagePageTransformer());
    }

    /**
     * Asks for confirmation before deleting; cancel, or a tap outside the dialog, only dismisses
     * it.
     */
    private void showDeleteDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.delete));
        dialog.setMessageText(getString(R.string.dialog_text_delete));
        dialog.setOkButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the shown file and drops it from the pager; with none left the screen
                // finishes.
                int position = viewPager.getCurrentItem();
                // The index is read before removal. The path is dropped from the list whatever
                // File.delete returns.
                new File(imagePaths.get(position)).delete();
                imagePaths.remove(position);
                if (imagePaths.isEmpty()) {
                    finish();
                    return;
                }
                adapter.notifyDataSetChanged();
                // Refreshes the counter after removal, so the total now shows one fewer image.
                imageNameView.setText((viewPager.getCurrentItem() + 1) + "/" + imagePaths.size());
            }
        });

        dialog.setCancelButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.show();
    }

    @Override
    protected void onBackToForeground() {
        super.onBackToForeground();
        openSplashScreen();
    }

    /**
     * Shared click handler for the toolbar buttons. The URI is built on every click, including
     * back, so imagePaths must not be empty here. From Android N on, a FileProvider content URI is
     * used, since plain file URIs cannot be handed to other apps; older versions use a file URI.
     */
    public void click(View v) {
        File currentFile = new File(imagePaths.get(viewPager.getCurrentItem()));

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.lordavia.ninecutgridsmaker.cn.fileprovider", currentFile);
        } else {
            uri = Uri.fromFile(currentFile);
        }
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the app picked in the chooser read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
                break;
            case R.id.delete:
                showDeleteDialog();
                break;
        }
    }

    /**
     * Relaunches the splash with the resume action. SplashActivity then treats it as a non-first
     * launch and finishes without starting MainActivity.
     */
    public void openSplashScreen() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


}
