/*
 * Drives a nine-cut editor screen where the user picks a picture, a grid size, shapes, pasters,
 * text and filters from one shared horizontal thumbnail list, and getSplitBitmaps cuts the
 * rendered picture into one bitmap per grid cell. The bottom menu radio buttons switch which items
 * the shared ThumbnailAdapter shows. onItemSelected routes each tap to the OverlayView according
 * to the runtime type of the tapped item. Filter thumbnails are built on a worker thread and come
 * back through FragmentHandler, tagged with pictureCount so that only those of the latest picture
 * are kept. onCreateView must run before setPicture, addText or getSplitBitmaps, because it
 * creates the views, lists and handler they use.
 */
package com.lordavia.longfigurecollage.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.BannerAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.config.CoreConfig;
import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.model.FilterThumb;
import com.lordavia.longfigurecollage.model.GridItem;
import com.lordavia.longfigurecollage.utils.BitmapSlicer;
import com.lordavia.longfigurecollage.utils.BitmapUtils;
import com.lordavia.longfigurecollage.utils.DensityUtils;
import com.lordavia.longfigurecollage.utils.FilterThumbs;
import com.lordavia.longfigurecollage.ui.adapter.ItemSelectListener;
import com.lordavia.longfigurecollage.ui.adapter.ThumbnailAdapter;
import com.lordavia.longfigurecollage.ui.activitys.GridMakeActivity;
import com.lordavia.longfigurecollage.ui.view.OverlayView;
import com.xiaopo.flying.puzzle.f;
import com.xiaopo.flying.puzzle.g;
import com.zomato.photofilters.SampleFilters;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for panel button clicks, for checked changes on the five menu radio buttons and for item
 * taps from the main thumbnail adapter, so all three kinds of input end in methods of this class.
 */
public class NineCutFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ItemSelectListener {

    /**
     * Current grid size, starting at 3 by 3 to match the first GridItem that initGrids adds.
     * onItemSelected replaces both values, and drawWatermark, initGrids and getSplitBitmaps read
     * them.
     */
    public int gridColumns = 3;
    public int gridRows = 3;
    private ThumbnailAdapter thumbnailAdapter;
    private OverlayView overlayView;
    private RadioGroup menuGroup;
    private RecyclerView thumbnailsView;
    private RecyclerView gridFilterListView;
    private TextView filterMsgView;
    private LinearLayout thumbListLayout;
    private LinearLayout addTextLayout;
    private LinearLayout changeLineLayout;
    private LinearLayout addGridFilterLayout;
    private ImageView gridFilterView;
    private ImageView closeGridFilterView;
    private ImageView line;
    private RadioButton shapeRadio;
    private RadioButton pasterRadio;
    private RadioButton filterRadio;
    private SeekBar lineWidthSeekBar;
    private List<GridItem> gridItems;
    /**
     * Filter thumbnails of the current picture, empty until the worker started by updatePreview
     * finishes. refreshPieces replaces its contents, and releaseResources recycles its images.
     */
    private List<FilterThumb> pieceBitmaps;
    private FragmentHandler handler;
    private List<Filter> filters;
    /**
     * Selected position in each tab, kept so that switching back to a tab restores its highlight
     * and scroll position. A filterIndex of 0 means the plain first entry of filters, and only
     * then does getSplitBitmaps apply per-cell filters.
     */
    private int gridIndex, filterIndex, shapeIndex, pasterIndex;
    private List<Integer> shapeItems;
    private List<Integer> pasterItems;
    private RadioButton textRadio;
    private RadioButton gridRadio;
    private BannerAd bannerAd;
    /**
     * Number of pictures set so far. Message 0 carries the value it had when its worker started,
     * and refreshPieces runs only when that value still matches.
     */
    private int pictureCount;

    public NineCutFragment() {
        // Required empty public constructor
    }

    /**
     * Draws the logo and the app name into the bottom right corner of srcBmp itself, so srcBmp
     * must be a mutable bitmap, and returns that same bitmap. All sizes come from the width
     * divided by gridRows. For example, a 900 pixel wide bitmap with 3 rows gives wallPadding 75,
     * text size 15 and xPadding 25, a logo box from x 800 to 875, and the name centred at x 837 on
     * a baseline 20 pixels above the bottom.
     */
    private Bitmap drawWatermark(Bitmap srcBmp, int lineWidth) {
        if (srcBmp == null) {
            return null;
        }
        // Integer division: a bitmap narrower than 4 times gridRows pixels gives 0 here and so a
        // text size of 0.
        int wallPadding = srcBmp.getWidth() / gridRows / 4;
        float textSize = wallPadding;
        Canvas canvas = new Canvas(srcBmp);
        float xPadding = textSize / 3;
        float yPadding = 20;
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize / 5);
        paint.setColor(Color.parseColor("#aaffffff"));
        float x = srcBmp.getWidth() - xPadding;
        float y = srcBmp.getHeight() - yPadding;
        float txtX = srcBmp.getWidth() - xPadding - textSize;
        float txtY = srcBmp.getHeight() - yPadding - textSize;
        Drawable logo = ContextCompat.getDrawable(getContext(), R.drawable.ic_logo);
        float txtHeight = com.xiaopo.flying.puzzle.b.a(paint);
        logo.setAlpha(150);
        // The logo box ends txtHeight above the baseline y that the name is drawn on, which leaves
        // that band below the logo for the text.
        logo.setBounds((int) txtX, (int) (txtY - txtHeight), (int) x, (int) (y - txtHeight));
        logo.draw(canvas);
        // wallPadding / 2 is integer division, so 75 gives 37. With centre alignment the name is
        // centred on that x.
        canvas.drawText(getString(R.string.app_name), txtX + wallPadding / 2, y, paint);
        return srcBmp;
    }

    public static NineCutFragment newInstance() {
        return new NineCutFragment();
    }

    /**
     * Puts a 50 dp wide preview with the picture's aspect ratio into the thumbnail adapter, then
     * starts building the filter thumbnails. For example, at 2 pixels per dp w is 100; a 1000 by
     * 2000 picture has a ratio of 0.5, so h is 200. originalBitmap must not be null.
     */
    private void updatePreview(final Bitmap originalBitmap) {
        int w = DensityUtils.dp2px(getActivity(), 50);
        int h = (int) (w / (originalBitmap.getWidth() * 1.0f / originalBitmap.getHeight()));
        Bitmap thumbBitmap = BitmapUtils.resize(originalBitmap, w, h);
        thumbnailAdapter.setPreviewBitmap(thumbBitmap);
        thumbnailAdapter.notifyDataSetChanged();

        // Building every filter thumbnail is slow, so it runs on a worker thread. Message 0 then
        // hands the result back to the handler, which was created in onCreateView, so
        // refreshPieces touches the lists and views on that thread and not on the worker. arg1
        // tells which picture the thumbnails belong to; those of an older picture are dropped.
        final int picture = ++pictureCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 0;
                m.arg1 = picture;
                m.obj = splitPieces(originalBitmap);
                handler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Shows a banner only when the main_banner strategy exists and says to show it. Otherwise the
     * container is made invisible, which keeps its space in the layout, and bannerAd stays null,
     * which the lifecycle methods check for.
     */
    private void loadBanner(ViewGroup container) {
        AdStrategy adStrategy = AdManager.getInstance().getStrategy("main_banner");
        if (adStrategy == null || !adStrategy.isShow()) {
            container.setVisibility(View.INVISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
            //加载Banner
            bannerAd = AdFactory.createBanner(adStrategy);
            bannerAd.setOptions(CoreConfig.getInstance().getAdOptions());
            bannerAd.loadInto(container);
        }
    }

    /**
     * Builds a new adapter for the grid filter list on every call, with no item highlighted, since
     * -1 matches no position. A tap passes the tapped position, not the thumbnail itself, to
     * overlayView.setFilterStyle.
     */
    private void setupFilterList(List<FilterThumb> pieceBitmaps) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gridFilterListView.setLayoutManager(layoutManager);
        gridFilterListView.setHasFixedSize(true);
        ThumbnailAdapter adapter = new ThumbnailAdapter(getActivity(),
                new ItemSelectListener() {
                    @Override
                    public void onItemSelected(int position, Object item) {
                        overlayView.setFilterStyle(position);
                    }
                });
        gridFilterListView.setAdapter(adapter);
        adapter.setFilterItems(pieceBitmaps);
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
    }

    /**
     * This runs off the UI thread and returns the new thumbnails without touching pieceBitmaps.
     * The shared FilterThumbs store is cleared first and held by one worker at a time, so one
     * picture's thumbnails never mix with another's.
     */
    private List<FilterThumb> splitPieces(Bitmap originalBitmap) {
        // Locking on the class object makes a later picture's worker wait here until the earlier
        // worker has returned its list.
        synchronized (FilterThumbs.class) {
            FilterThumbs.clear();
            // One thumbnail is built per filter, in the order of filters, each from the same
            // full-size originalBitmap. With the filters from initFilters that makes 13 entries.
            for (int i = 0; i < filters.size(); i++) {
                FilterThumb thumb = new FilterThumb();
                thumb.image = originalBitmap;
                thumb.filter = filters.get(i);
                FilterThumbs.add(thumb);
            }

            return FilterThumbs.process();
        }
    }

    /** Choosing a new picture replaces the thumbnails instead of appending to the old ones. */
    private void refreshPieces(List<FilterThumb> thumbs) {
        pieceBitmaps.clear();
        pieceBitmaps.addAll(thumbs);
        // The main list shows filter thumbnails only while the filter tab is checked. On other
        // tabs the new list is picked up the next time the filter tab is checked, because
        // onCheckedChanged passes pieceBitmaps to the adapter again.
        if (filterRadio.isChecked()) {
            thumbnailAdapter.setFilterItems(pieceBitmaps);
            thumbnailAdapter.notifyDataSetChanged();
        }
        setupFilterList(pieceBitmaps);
    }

    /**
     * Called from onDestroy. Pending handler messages are removed first, so a late message 0 or 1
     * is not handled after the lists are emptied. Each thumbnail image not yet recycled is
     * recycled before the lists are cleared.
     */
    private void releaseResources() {
        Log.i("NineCutFragment", "release source");
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < pieceBitmaps.size(); i++) {
            Bitmap bmp = pieceBitmaps.get(i).image;
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        pieceBitmaps.clear();
        filters.clear();
        pasterItems.clear();
        shapeItems.clear();
        System.gc();
    }

    /**
     * Creates the single ThumbnailAdapter that all menu tabs share, with this fragment as its
     * listener. It must run before initGrids, which fills the adapter with the grid items.
     */
    private void setupThumbnails() {
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.scrollToPosition(0);
        thumbnailsView.setLayoutManager(layoutManager);
        thumbnailsView.setHasFixedSize(true);
        thumbnailAdapter = new ThumbnailAdapter(getActivity(), this);
        thumbnailsView.setAdapter(thumbnailAdapter);
    }

    /**
     * Fills filters in a fixed order, 13 entries in all, and hands the same list to the overlay.
     * Positions in this list serve as indices elsewhere: index 0 is a Filter with no sub filters,
     * and a filterIndex of 0 or a cell style of 0 both mean this entry. Appending new filters at
     * the end keeps every existing position the same.
     */
    private void initFilters() {

        Filter original = new Filter();
        Filter sample1 = SampleFilters.a();
        Filter sample2 = SampleFilters.b();
        Filter sample3 = SampleFilters.c();
        Filter sample4 = SampleFilters.d();
        Filter sample5 = SampleFilters.e();

        Filter overlay1 = new Filter();
        overlay1.addSubFilter(new ColorOverlaySubFilter(150, 0.45f, .1f, .9f));
        Filter overlay2 = new Filter();
        overlay2.addSubFilter(new ColorOverlaySubFilter(150, .1f, .05f, .9f));
        Filter overlay3 = new Filter();
        overlay3.addSubFilter(new ColorOverlaySubFilter(150, .1f, .4f, .1f));
        Filter overlay4 = new Filter();
        overlay4.addSubFilter(new ColorOverlaySubFilter(150, .65f, .4f, 0f));
        Filter overlay5 = new Filter();
        overlay5.addSubFilter(new ColorOverlaySubFilter(150, .75f, 0f, .5f));
        Filter overlay6 = new Filter();
        overlay6.addSubFilter(new ColorOverlaySubFilter(150, .12f, .3f, .7f));
        filters.add(original);
        filters.add(sample1);
        filters.add(sample2);
        filters.add(sample3);
        filters.add(sample4);
        filters.add(sample5);
        filters.add(overlay1);
        filters.add(overlay2);
        filters.add(overlay3);
        filters.add(overlay4);
        filters.add(overlay5);
        filters.add(overlay6);
        Filter blackAndWhite = new Filter();
        blackAndWhite.addSubFilter(new com.zomato.photofilters.imageprocessors.a.d(0f));
        filters.add(blackAndWhite);

        overlayView.setFilters(filters);
    }

    /**
     * Sets up the starting state: the filters, six grid sizes, the shape and paster resource ids,
     * and one empty text entry per cell. It runs once from onCreateView, after setupThumbnails.
     */
    private void initGrids() {
        initFilters();
        // The first item matches the 3 by 3 default of gridColumns and gridRows, and gridIndex
        // starts at 0, so this item is the one highlighted.
        gridItems.add(new GridItem(3, 3, "3x3"));
        gridItems.add(new GridItem(2, 2, "2x2"));
        gridItems.add(new GridItem(1, 2, "1x2"));
        gridItems.add(new GridItem(1, 1, "1x1"));
        gridItems.add(new GridItem(1, 3, "1x3"));
        gridItems.add(new GridItem(2, 3, "2x3"));
        thumbnailAdapter.setGridItems(gridItems);
        thumbnailAdapter.setTintEnabled(true);
        thumbnailAdapter.notifyDataSetChanged();

        for (int shapeId : GridMakeActivity.SHAPE_RES_IDS) {
            shapeItems.add(shapeId);
        }
        for (int pasterId : GridMakeActivity.PASTER_RES_IDS) {
            pasterItems.add(pasterId);
        }

        // One entry per cell of the grid size at this moment, 9 for the 3 by 3 default, with the
        // cell number i as the last argument.
        List<g> texts = new ArrayList<>();
        for (int i = 0; i < gridColumns * gridRows; i++) {
            texts.add(new g("", Color.BLACK, 40, 0, 0, i));
        }
        overlayView.setTexts(texts);
    }

    /**
     * Opens the per-cell filter panel. A whole-picture filter and per-cell filters are not used
     * together. If a whole-picture filter is selected, it is reset to entry 0 and entry 0's image
     * is put back on the piece. This matches getSplitBitmaps, which applies cell styles only when
     * filterIndex is 0.
     */
    private void showGridFilter() {
        thumbListLayout.setVisibility(View.GONE);
        addGridFilterLayout.setVisibility(View.VISIBLE);
        if (filterIndex != 0) {
            filterIndex = 0;
            f handleImagePiece = overlayView.getHandleImagePiece();
            Bitmap bitmap = pieceBitmaps.get(filterIndex).image;
            handleImagePiece.a(new BitmapDrawable(getResources(), bitmap));
            thumbnailAdapter.setSelectedPosition(filterIndex);
        }
        // The current crop is handed to the overlay as the bitmap that per-cell filters work on.
        Bitmap cropBitmap = overlayView.getCropBitmap();
        overlayView.setNeedFilterBitmap(cropBitmap);
        overlayView.setAddGridFilter(true);
        overlayView.setGridFilterMode(true);
        overlayView.setShowSmallGrid(true);
    }

    /**
     * Closes the panel and the small grid, but leaves grid filter mode and any chosen cell styles
     * on the overlay unchanged.
     */
    private void hideGridFilter() {
        addGridFilterLayout.setVisibility(View.GONE);
        thumbListLayout.setVisibility(View.VISIBLE);
        overlayView.setShowSmallGrid(false);
    }

    /**
     * Shows the filter message. After 300 ms, message 1 hides it again and refreshes the crop used
     * for cell filters. Several quick selections queue several such messages.
     */
    private void showFilterMessage() {
        filterMsgView.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(1, 300);
    }

    /**
     * Dispatches by the runtime type of the item. A GridItem changes the grid size, a FilterThumb
     * applies a whole-picture filter, and an Integer is a drawable resource id for the paster or
     * shape tab. While the small grid is shown, the main list highlight is left alone. When
     * getHandleImagePiece returns null, only the highlight can change.
     */
    @Override
    public void onItemSelected(int position, Object item) {
        if (!overlayView.isShowSmallGrid()) {
            thumbnailAdapter.setSelectedPosition(position);
        }
        f handleImagePiece = overlayView.getHandleImagePiece();
        if (handleImagePiece == null) {
            return;
        }
        if (item instanceof GridItem) {
            gridIndex = position;
            GridItem gridItem = (GridItem) item;
            gridColumns = gridItem.getColumns();
            gridRows = gridItem.getRows();
            if (overlayView.isGridFilterMode()) {
                overlayView.setAddGridFilter(false);
            }
            overlayView.setGridSize(gridColumns, gridRows);
            return;
        }
        if (item instanceof FilterThumb) {
            filterIndex = position;
            Bitmap bitmap = ((FilterThumb) item).image;
            handleImagePiece.a(new BitmapDrawable(getResources(), bitmap));
            overlayView.setCurFilter(filterIndex);
            // Choosing a whole-picture filter also leaves grid filter mode, so the two kinds of
            // filter are never active at once.
            overlayView.setGridFilterMode(false);
            overlayView.invalidate();
            return;

        }
        if (item instanceof Integer) {
            int id = (int) item;
            Drawable drawable;
            // -1 stands for the empty choice and clears the current paster or shape.
            if (id == -1) {
                drawable = null;
            } else {
                drawable = ContextCompat.getDrawable(getContext(), id);
            }
            // The drawable goes to whichever of the two tabs is checked. With neither checked it
            // is dropped and no index is stored.
            if (pasterRadio.isChecked()) {
                pasterIndex = position;
                overlayView.setPaster(drawable);
            } else if (shapeRadio.isChecked()) {
                shapeIndex = position;
                overlayView.setShape(drawable);
            }
        }
    }

    /**
     * Needs onCreateView to have run. Touch on the overlay is enabled only here, because
     * onCreateView turns it off. The preview and filter thumbnails are then rebuilt for the new
     * picture.
     */
    public void setPicture(Bitmap bitmap, String path) {
        overlayView.setPicPath(path);
        overlayView.setOnTouchable(true);
        overlayView.setBitmap(bitmap);
        updatePreview(bitmap);
    }

    public void addText(g curTxt) {
        overlayView.setCurText(curTxt);
    }

    /**
     * Returns one bitmap per grid cell, or an empty list when BitmapSlicer.split returns null. The
     * piece is rendered and, unless the user removed the watermark, watermarked. It is then split
     * into gridColumns by gridRows slices with gaps of lineSize pixels. Per-cell filters are
     * applied afterwards, but only when no whole-picture filter is selected.
     */
    public List<Bitmap> getSplitBitmaps() {
        List<Bitmap> cutBitmaps = new ArrayList<>();
        f handleImagePiece = overlayView.getHandleImagePiece();
        float pieceSize = handleImagePiece.k();
        Bitmap srcBmp = overlayView.renderPieceBitmap(handleImagePiece);
        // A seek bar at 0 means no gap. Otherwise the overlay's line width is divided by
        // pieceSize; for example, a line width of 10 and a pieceSize of 4 give 2.5, which the int
        // casts below cut to 2.
        float lineSize = lineWidthSeekBar.getProgress() == 0 ? 0 : overlayView.getLineWidth() / pieceSize;
        // A null render, or one narrower than the gaps between rows, is replaced by the overlay's
        // crop bitmap. With 3 rows and a lineSize of 2.5, for example, the render must be at least
        // 5 pixels wide.
        if (srcBmp == null || srcBmp.getWidth() < (gridRows - 1) * lineSize) {
            srcBmp = overlayView.getCropBitmap();
        }
        // The flag defaults to false, so the watermark is drawn unless remove_watermark has been
        // stored as true in preference_data.
        SharedPreferences preference = getContext().getSharedPreferences("preference_data", Context.MODE_PRIVATE);
        boolean removeWatermark = preference.getBoolean("remove_watermark", false);
        if (!removeWatermark) {
            srcBmp = drawWatermark(srcBmp, (int) lineSize);
        }
        List<Bitmap> slices = BitmapSlicer.split(srcBmp, gridColumns, gridRows, (int) lineSize);
        // Styles are read by slice position, so getFilterStyles must hold at least as many entries
        // as there are slices. Each style is an index into filters, and a style of 0 leaves its
        // slice unchanged.
        if (filterIndex == 0) {
            if (slices != null) {
                List<Integer> styles = overlayView.getFilterStyles();
                for (int i = 0; i < slices.size(); i++) {
                    Bitmap bmp = slices.get(i);
                    final int style = styles.get(i);
                    if (style != 0) {
                        Filter filter = filters.get(style);
                        slices.set(i, filter.processFilter(bmp));
                    }
                }
            }
        }
        if (slices != null) {
            cutBitmaps.addAll(slices);
        }
        return cutBitmaps;
    }


    /**
     * Runs both for the button being checked and for the one being unchecked, so the unchecked
     * branches undo what the checked ones show. Each tab except the filter tab closes the grid
     * filter panel, refills the shared adapter with its own items, and restores its saved
     * highlight and scroll position.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.grid:
                if (isChecked) {
                    hideGridFilter();
                    thumbnailsView.setVisibility(View.VISIBLE);
                    thumbnailAdapter.setTintEnabled(true);
                    thumbnailAdapter.setGridItems(gridItems);
                    thumbnailAdapter.notifyDataSetChanged();
                    thumbnailAdapter.setSelectedPosition(gridIndex);
                    thumbnailsView.scrollToPosition(gridIndex);
                    // The line width button is shown only on the grid tab. Leaving that tab also
                    // closes the seek bar panel the button opens.
                    line.setVisibility(View.VISIBLE);
                } else {
                    line.setVisibility(View.GONE);
                    changeLineLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.shape:
                if (isChecked) {
                    hideGridFilter();
                    thumbnailsView.setVisibility(View.VISIBLE);
                    thumbnailAdapter.setSelectedPosition(shapeIndex);
                    thumbnailAdapter.setTintEnabled(true);
                    thumbnailAdapter.setResourceItems(shapeItems);
                    thumbnailAdapter.notifyDataSetChanged();
                    thumbnailsView.scrollToPosition(shapeIndex);
                }
                break;
            case R.id.paster:
                if (isChecked) {
                    hideGridFilter();
                    thumbnailsView.setVisibility(View.VISIBLE);
                    thumbnailAdapter.setSelectedPosition(pasterIndex);
                    thumbnailAdapter.setTintEnabled(false);
                    thumbnailAdapter.setResourceItems(pasterItems);
                    thumbnailAdapter.notifyDataSetChanged();
                    thumbnailsView.scrollToPosition(pasterIndex);
                }
                break;
            case R.id.filter:
                if (isChecked) {
                    // The filter tab does not close the grid filter panel. It shows the button
                    // that opens the panel only while it is checked.
                    gridFilterView.setVisibility(View.VISIBLE);
                    thumbnailsView.setVisibility(View.VISIBLE);
                    thumbnailAdapter.setSelectedPosition(filterIndex);
                    thumbnailAdapter.setTintEnabled(false);
                    thumbnailAdapter.setFilterItems(pieceBitmaps);
                    thumbnailAdapter.notifyDataSetChanged();
                    thumbnailsView.scrollToPosition(filterIndex);
                } else {
                    gridFilterView.setVisibility(View.GONE);
                }
                break;
            case R.id.text:
                // The text tab hides the thumbnail list and shows the small grid; unchecking it
                // brings the list back and hides the grid.
                if (isChecked) {
                    hideGridFilter();
                    thumbnailsView.setVisibility(View.GONE);
                    addTextLayout.setVisibility(View.VISIBLE);
                    overlayView.setShowSmallGrid(true);
                } else {
                    thumbnailsView.setVisibility(View.VISIBLE);
                    addTextLayout.setVisibility(View.GONE);
                    overlayView.setShowSmallGrid(false);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_text:
                // The dialog starts from the overlay's current text when there is one. Otherwise
                // it starts from an empty black text of size 32, with style and alignment 0.
                g txt = overlayView.getCurTxt();
                String text = "";
                int txtColor = Color.BLACK;
                float textSize = 32;
                int textStyle = 0;
                int textAlign = 0;
                if (txt != null) {
                    text = txt.a();
                    txtColor = txt.b();
                    textSize = txt.c();
                    textStyle = txt.d();
                    textAlign = txt.f();
                }
                TextDialogFragment fragment = TextDialogFragment.newInstance(text, txtColor, textSize, textStyle, textAlign);
                // Shown through the child fragment manager, so the dialog belongs to this
                // fragment.
                fragment.show(getChildFragmentManager(), "TextFragmentDialog");
                break;
            case R.id.iv_close_text:
                thumbListLayout.setVisibility(View.VISIBLE);
                addTextLayout.setVisibility(View.GONE);
                overlayView.setShowSmallGrid(false);
                break;
            case R.id.grid_filter:
                showGridFilter();
                break;
            case R.id.iv_close_grid_filter:
                hideGridFilter();
                break;
            case R.id.back:
                getActivity().onBackPressed();
                break;
            // The line button and the seek bar panel replace each other, and the thumbnail list
            // stays hidden while the seek bar is open.
            case R.id.line:
                line.setVisibility(View.GONE);
                thumbnailsView.setVisibility(View.GONE);
                changeLineLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_close_seekbar:
                line.setVisibility(View.VISIBLE);
                thumbnailsView.setVisibility(View.VISIBLE);
                changeLineLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Order matters here. overlayView is looked up before initGrids, whose initFilters passes
     * filters to it. The lists and the handler are created before setupThumbnails and initGrids
     * use them, and before any picture can be set. The overlay starts at the 3 by 3 default and
     * cannot be touched until setPicture.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_nine_cut, container, false);
        overlayView = (OverlayView) rootView.findViewById(R.id.overlay);
        overlayView.setGridSize(gridColumns, gridRows);
        overlayView.setOnTouchable(false);
        menuGroup = (RadioGroup) rootView.findViewById(R.id.bottom_menu_layout);
        thumbnailsView = (RecyclerView) rootView.findViewById(R.id.thumbnails);
        gridFilterListView = (RecyclerView) rootView.findViewById(R.id.grid_filter_list);
        thumbListLayout = (LinearLayout) rootView.findViewById(R.id.thumb_list_layout);
        addTextLayout = (LinearLayout) rootView.findViewById(R.id.add_text_layout);
        changeLineLayout = (LinearLayout) rootView.findViewById(R.id.change_line_layout);
        addGridFilterLayout = (LinearLayout) rootView.findViewById(R.id.add_grid_filter_layout);
        closeGridFilterView = (ImageView) rootView.findViewById(R.id.iv_close_grid_filter);
        gridFilterView = (ImageView) rootView.findViewById(R.id.grid_filter);
        line = (ImageView) rootView.findViewById(R.id.line);
        filterMsgView = (TextView) rootView.findViewById(R.id.tv_filter_msg);
        gridRadio = (RadioButton) rootView.findViewById(R.id.grid);
        shapeRadio = (RadioButton) rootView.findViewById(R.id.shape);
        pasterRadio = (RadioButton) rootView.findViewById(R.id.paster);
        filterRadio = (RadioButton) rootView.findViewById(R.id.filter);
        textRadio = (RadioButton) rootView.findViewById(R.id.text);


        filters = new ArrayList<>();
        gridItems = new ArrayList<>();
        pieceBitmaps = new ArrayList<>();
        shapeItems = new ArrayList<>();
        pasterItems = new ArrayList<>();
        // The handler is created here on the thread running onCreateView, so refreshPieces and
        // message 1 later run on that same thread.
        handler = new FragmentHandler(this);

        setupThumbnails();
        initGrids();
        gridRadio.setOnCheckedChangeListener(this);
        shapeRadio.setOnCheckedChangeListener(this);
        pasterRadio.setOnCheckedChangeListener(this);
        filterRadio.setOnCheckedChangeListener(this);
        textRadio.setOnCheckedChangeListener(this);
        rootView.findViewById(R.id.iv_close_seekbar).setOnClickListener(this);
        line.setOnClickListener(this);
        rootView.findViewById(R.id.add_text).setOnClickListener(this);
        rootView.findViewById(R.id.grid_filter).setOnClickListener(this);
        rootView.findViewById(R.id.iv_close_grid_filter).setOnClickListener(this);
        rootView.findViewById(R.id.iv_close_text).setOnClickListener(this);
        loadBanner((ViewGroup) rootView.findViewById(R.id.layout_bannerView));
        lineWidthSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
        // The progress is set before the listener is attached, so this value of 5 is not passed to
        // overlayView.setLineWidth at this point.
        lineWidthSeekBar.setProgress(5);
        lineWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                overlayView.setLineWidth(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Selecting a piece on the overlay shows the filter message and schedules message 1.
        overlayView.setOnPieceSelectedListener(new OverlayView.OnPieceSelectedListener() {
            @Override
            public void onPieceSelected(int index) {
                showFilterMessage();
            }
        });
        return rootView;
    }

    /**
     * The banner, when one was loaded, is destroyed first. releaseResources then drops pending
     * messages and recycles the thumbnail images.
     */
    @Override
    public void onDestroy() {
        if (bannerAd != null){
            bannerAd.destroy();
        }
        super.onDestroy();
        releaseResources();
    }

    /**
     * Pause and resume are forwarded to the banner only when one was loaded.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bannerAd != null){
            bannerAd.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null){
            bannerAd.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // 0: filter thumbnails are ready, 1: refresh the grid filter preview
    private static class FragmentHandler extends Handler {
        private WeakReference<NineCutFragment> fragmentRef;

        private FragmentHandler(NineCutFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            NineCutFragment fragment = fragmentRef.get();
            // Thumbnails may still arrive after the editor has been left.
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // arg1 carries the picture number set in updatePreview. A result for an
                    // earlier picture is ignored, so a slow worker cannot overwrite newer
                    // thumbnails.
                    if (msg.arg1 == fragment.pictureCount) {
                        fragment.refreshPieces((List<FilterThumb>) msg.obj);
                    }
                    break;
                case 1:
                    // Runs 300 ms after showFilterMessage. The crop is taken again at this moment,
                    // grid filter adding is turned on for it, and the message is hidden.
                    Bitmap cropBitmap = fragment.overlayView.getCropBitmap();
                    fragment.overlayView.setAddGridFilter(true);
                    fragment.overlayView.setNeedFilterBitmap(cropBitmap);
                    fragment.filterMsgView.setVisibility(View.GONE);
                    break;
            }

        }
    }
}
