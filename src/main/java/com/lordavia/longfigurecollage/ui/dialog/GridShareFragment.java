/*
 * Shows a finished set of image files as a thumbnail grid, lets the user send them to one of three
 * apps, and hosts an optional banner ad. newInstance packs the paths, row and column into
 * arguments, which onCreate reads back. onViewCreated sizes the cells from the column count, wires
 * the buttons and the ad, then clears Glide's caches before giving the paths to the adapter, so
 * files at the same paths are reloaded rather than served from cache. A click picks a target
 * package: a single path is sent directly, while several open ShareDialogFragment.
 */
package com.lordavia.longfigurecollage.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.BannerAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.utils.DensityUtils;
import com.lordavia.longfigurecollage.util.TaskExecutor;
import com.lordavia.longfigurecollage.ui.adapter.ShareGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享结果
 */
public class GridShareFragment extends Fragment implements  View.OnClickListener {

    private BannerAd bannerAd;
    private int row;
    private int column;
    /**
     * Image file paths; a list of exactly one is shared straight to the chosen app, longer lists
     * go through ShareDialogFragment.
     */
    private List<String> paths;
    private ShareGridAdapter adapter;



    public GridShareFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GridShareFragment.
     */
    public static GridShareFragment newInstance(List<String> paths, int row, int column) {
        Bundle args = new Bundle();
        GridShareFragment fragment = new GridShareFragment();
        // The Bundle is attached before it is filled; the puts below still reach it because the
        // same object is filled before onCreate reads it.
        fragment.setArguments(args);
        args.putInt("row", row);
        // The key "clo" must match the one read in onCreate.
        args.putInt("clo", column);
        // The cast means callers must pass an ArrayList; any other List type throws
        // ClassCastException here.
        args.putStringArrayList("paths",(ArrayList<String>)paths);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            row = getArguments().getInt("row");
            column = getArguments().getInt("clo");
            paths = getArguments().getStringArrayList("paths");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_grid_share, container, false);
    }

    /**
     * 清除缓存并刷新列表
     */
    private void clearCacheAndRefresh(){

        // Glide requires clearMemory on the main thread and clearDiskCache off it, hence the split
        // between this call and the background task.
        Glide.get(getContext()).clearMemory();

        TaskExecutor.execute(new AsyncTask<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object... params) {
                Glide.get(getContext()).clearDiskCache();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Runs on the main thread only after the disk cache is emptied, so the adapter
                // never loads images from the old cache.
                adapter.setData(paths);
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onDestroy() {
        if (bannerAd!=null) bannerAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAd!=null) bannerAd.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd!=null) bannerAd.resume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        adapter = new ShareGridAdapter(getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), column));
        //得到适合的缩略图尺寸
        int spacePx = DensityUtils.dp2px(getContext(),4f);
        // Fits column cells and their 4dp gaps into 240dp; at density 2 with 3 columns: space 8px,
        // (480 - 2*8) / 3 = 154px per cell. column must be at least 1, since zero would throw
        // ArithmeticException.
        int targetWidthPx = (DensityUtils.dp2px(getContext(),240f)-spacePx*(column-1))/column;
        //设置图片尺寸
        adapter.setItemSize(targetWidthPx);
        recyclerView.setAdapter(adapter);


        view.findViewById(R.id.share_wechat).setOnClickListener(this);
        view.findViewById(R.id.share_weibo).setOnClickListener(this);
        view.findViewById(R.id.share_instagram).setOnClickListener(this);

        loadBannerAd((ViewGroup) view.findViewById(R.id.layout_bannerView));

        clearCacheAndRefresh();
    }

    /**
     * 加载banner广告
     */
    private void loadBannerAd(ViewGroup adContainer) {
        // When no "main_banner" strategy exists or it says not to show, the container is hidden
        // and bannerAd stays null, which the lifecycle methods check before use.
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("main_banner");

        if (adStrategy != null && adStrategy.isShow()) {
            adContainer.setVisibility(View.VISIBLE);
            bannerAd = AdFactory.createBanner(adStrategy);
            bannerAd.setOptions(com.lordavia.core.config.CoreConfig.getInstance().getAdOptions());
            bannerAd.loadInto(adContainer);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // These defaults apply if the clicked id matches no case.
        String pkg = "com.tencent.mm";
        // type is passed to ShareDialogFragment alongside the grid size to identify the target
        // app: 0, 1 or 2.
        int type = 0;
        switch (v.getId()) {
            case R.id.share_wechat:
                pkg = "com.tencent.mm";
                type = 0;
                break;
            case R.id.share_weibo:
                pkg = "com.sina.weibo";
                type = 1;
                break;
            case R.id.share_instagram:
                pkg = "com.instagram.android";
                type = 2;
                break;
        }

        if (paths.size()==1){
            shareImage(paths.get(0),pkg);
        }else {
            ShareDialogFragment.newInstance(paths,type,row,column).show(getFragmentManager(),"TutorialDialogFragment");
        }

    }

    private void shareImage(String path, String pkg) {
        File targetFile = new File(path);
        Uri shareUri;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            shareUri = FileProvider.getUriForFile(getContext(),
                    "com.lordavia.ninecutgridsmaker.cn.fileprovider", targetFile);
        }else {
            shareUri =  Uri.fromFile(targetFile);
        }


        Intent starter = new Intent(Intent.ACTION_SEND);
        starter.setPackage(pkg);
        starter.setType("image/*");
        starter.putExtra(Intent.EXTRA_STREAM, shareUri);
        // Lets the receiving app read the content URI without holding storage permission.
        starter.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The chooser is limited to the package set above; if that app is missing, the
            // exception is only logged and nothing is shown to the user.
            startActivityForResult(Intent.createChooser(starter, getString(R.string.share)),120);
        } catch (ActivityNotFoundException e) {
            Log.e("GridPreviewFragment", "找不到该软件");
        }
    }



}
