/*
 * Shows each path in the caller's list as a full-size ImageView page loaded by Glide, and that
 * view is also the page's key object.
 */
package com.lordavia.longfigurecollage.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * One page per image path; it reads the caller's list, so removing a path and calling
 * notifyDataSetChanged() drops that page.
 */
public class PhotoPreviewAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> paths;

    public PhotoPreviewAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        // -1, -1 makes the image fill the page in both directions.
        container.addView(image, -1, -1);
        Glide.with(context).load(new File(paths.get(position))).into(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so after
     * a removal each position reads its path afresh.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
