/*
 * Shows each saved path as a square, center-cropped ImageView of itemSize pixels, loaded by Glide.
 * Tapping a tile starts PicPreviewActivity with a copy of the whole path list and that tile's
 * position. setData and setItemSize only store values, so both must be set before the list first
 * creates views.
 */
package com.lordavia.longfigurecollage.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lordavia.longfigurecollage.ui.activitys.PicPreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Square tiles of saved images; a tap opens them in PicPreviewActivity at that tile.
 */
public class ShareGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<String> paths;
    private int itemSize;

    public ShareGridAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<String> paths) {
        this.paths = paths;
    }

    public void setItemSize(int px) {
        itemSize = px;
    }

    @Override
    public int getItemCount() {
        // With no data set yet, the grid is empty.
        return paths == null ? 0 : paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        image.setLayoutParams(new RecyclerView.LayoutParams(itemSize, itemSize));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(image) {
        };
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION comes up while the item is being removed or before layout settles,
                // and such a tap is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The list is copied before it is handed over as image_list, with the tapped index
                // as flag_position.
                context.startActivity(new Intent(context, PicPreviewActivity.class)
                        .putStringArrayListExtra("image_list", new ArrayList<>(paths))
                        .putExtra("flag_position", position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Glide.with(context).load(new File(paths.get(position))).into((ImageView) holder.itemView);
    }
}
