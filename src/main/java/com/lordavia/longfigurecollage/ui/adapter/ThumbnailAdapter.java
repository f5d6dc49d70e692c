/*
 * Renders whichever list was set last, and onBindViewHolder branches on each item's runtime type.
 * A GridItem shows its name, an Integer shows that drawable (or the word None for -1), and a
 * FilterThumb shows its thumbnail or the shared preview bitmap. A tap moves selectedPosition,
 * redraws the old and new cells and then tells the listener. The setters only store values, so the
 * caller must notify the adapter for the list to redraw.
 */
package com.lordavia.longfigurecollage.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.model.FilterThumb;
import com.lordavia.longfigurecollage.model.GridItem;

import java.util.List;

/**
 * One horizontal list of grid choices, resource icons (-1 is "None") or filter thumbnails.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {

    private final Context context;
    private final ItemSelectListener listener;
    /**
     * The theme's primary colour, used both for the selection background and for tinting icons.
     */
    private final int primary;
    /**
     * Holds one of the three item lists; each setter replaces it whole.
     */
    private List<?> items;
    private Bitmap previewBitmap;
    private boolean tintEnabled;
    private boolean showNames = true;
    /**
     * Starts at 0, so the first item is highlighted before any tap; a negative value highlights
     * none.
     */
    private int selectedPosition;

    public ThumbnailAdapter(Context context, ItemSelectListener listener) {
        this.context = context;
        this.listener = listener;
        primary = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public void setGridItems(List<GridItem> items) {
        this.items = items;
    }

    public void setResourceItems(List<Integer> items) {
        this.items = items;
    }

    public void setFilterItems(List<FilterThumb> items) {
        this.items = items;
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    public void setTintEnabled(boolean tintEnabled) {
        this.tintEnabled = tintEnabled;
    }

    public void setShowNames(boolean showNames) {
        this.showNames = showNames;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cells are 56dp squares with 4dp padding, so at density 3 a cell is 168px and its image
        // area 144px.
        float d = context.getResources().getDisplayMetrics().density;
        FrameLayout frame = new FrameLayout(context);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams((int) (56 * d), (int) (56 * d));
        lp.setMargins((int) (2 * d), 0, (int) (2 * d), 0);
        frame.setLayoutParams(lp);
        frame.setPadding((int) (4 * d), (int) (4 * d), (int) (4 * d), (int) (4 * d));
        ImageView image = new ImageView(context);
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView text = new TextView(context);
        text.setTextColor(Color.DKGRAY);
        frame.addView(text, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        final Holder holder = new Holder(frame, image, text);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Both the old and the new cell are rebound so that only one shows the highlight;
                // the old one is skipped when it is negative.
                int old = selectedPosition;
                selectedPosition = position;
                if (old >= 0) {
                    notifyItemChanged(old);
                }
                notifyItemChanged(position);
                listener.onItemSelected(position, items.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Object item = items.get(position);
        // Keeps the primary colour's RGB and sets its alpha to 0x55, so 0xFF112233 becomes
        // 0x55112233; other cells get a transparent background.
        holder.itemView.setBackgroundColor(position == selectedPosition ? primary & 0x00FFFFFF | 0x55000000 : 0);
        // Holders are recycled, so the filter, image and text from the last bind are cleared
        // before this item is drawn.
        holder.image.clearColorFilter();
        holder.image.setImageDrawable(null);
        holder.text.setText(null);
        if (item instanceof GridItem) {
            // Grid choices show only text, and none at all when showNames is off.
            holder.text.setText(showNames ? ((GridItem) item).getName() : null);
        } else if (item instanceof Integer) {
            int id = (Integer) item;
            if (id == -1) {
                holder.text.setText("None");
            } else {
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.image.setImageResource(id);
                if (tintEnabled) {
                    // SRC_IN paints the icon's opaque pixels in the primary colour and keeps its
                    // shape.
                    holder.image.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
                }
            }
        } else if (item instanceof FilterThumb) {
            Bitmap image = ((FilterThumb) item).image;
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A filter with no thumbnail yet falls back to the preview bitmap.
            holder.image.setImageBitmap(image != null ? image : previewBitmap);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;

        Holder(View view, ImageView image, TextView text) {
            super(view);
            this.image = image;
            this.text = text;
        }
    }
}
