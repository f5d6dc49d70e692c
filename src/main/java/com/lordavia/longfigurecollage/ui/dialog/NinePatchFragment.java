/*
 * Lets the user fill a grid of photo cells, edit one cell at a time, switch the grid size, lay a
 * shape or paster image over the grid, give each cell a filter, and finally export every cell as
 * its own bitmap. onCreateView builds the views, the data lists and a single ThumbnailAdapter, and
 * the bottom radio buttons swap which list that adapter shows. Selection callbacks from PuzzleView
 * set selectedPieceIndex, which then indexes both the shared pieces and textConfigs lists. Filter
 * thumbnails are loaded with Glide and shown through WeakHandler. exportPieceBitmaps crops each
 * cell, may overlay a slice of the mask and watermarks the last tile.
 */
package com.lordavia.longfigurecollage.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.BannerAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.config.CoreConfig;
import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.config.AppConfig;
import com.lordavia.longfigurecollage.model.GridItem;
import com.lordavia.longfigurecollage.model.FilterThumb;
import com.lordavia.longfigurecollage.ui.activitys.GridMakeActivity;
import com.lordavia.longfigurecollage.ui.adapter.ItemSelectListener;
import com.lordavia.longfigurecollage.ui.adapter.ThumbnailAdapter;
import com.lordavia.longfigurecollage.ui.view.GridLayout;
import com.lordavia.longfigurecollage.ui.view.PuzzleLayout;
import com.lordavia.longfigurecollage.ui.view.SingleLayout;
import com.lordavia.longfigurecollage.ui.view.TwoByTwoLayout;
import com.lordavia.longfigurecollage.utils.BitmapSlicer;
import com.lordavia.longfigurecollage.utils.DensityUtils;
import com.lordavia.longfigurecollage.utils.FilterThumbs;
import com.xiaopo.flying.puzzle.PuzzleView;
import com.zomato.photofilters.SampleFilters;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NinePatchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NinePatchFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "NinePatchFragment";
    private RecyclerView thumbnailView;
    private TextView helpText;
    private ImageView cutShapeView;
    private BannerAd bannerAd;
    private FrameLayout thumbListLayout;
    private RadioGroup bottomMenu;
    private LinearLayout picEditLayout;
    private RadioButton editRadio, gridRadio, shapeRadio, pasterRadio;
    private ImageView closeButton;
    private PuzzleView puzzleView;
    /**
     * gridIndex is the selected position in gridItems, and pasterIndex the selected position in
     * pasterResIds, where 0 counts as no paster in exportPieceBitmaps.
     */
    private int gridIndex, pasterIndex;
    private GridMakeActivity activity;
    /**
     * selectedPieceIndex indexes both pieces and textConfigs, so both lists must have an entry for
     * every cell; shapeIndex 0 means no shape, and filterIndex is a position in filters.
     */
    private int selectedPieceIndex, shapeIndex, filterIndex;
    /**
     * Holds one model per cell in the same order as the cells of puzzleView; the swap callback in
     * onCreateView keeps the two orders matched.
     */
    private List<com.xiaopo.flying.puzzle.d> pieces;
    private com.xiaopo.flying.puzzle.f selectedPiece;
    private List<Filter> filters;
    private List<GridItem> gridItems;
    private List<FilterThumb> imageItems;
    private List<Integer> shapeResIds, pasterResIds;
    private ThumbnailAdapter thumbAdapter;
    /**
     * Defaults to 3 by 3, which matches the first grid item, gridIndex 0 and the GridLayout set in
     * onCreateView; the product gives the cell count used in setPieces and exportPieceBitmaps.
     */
    public int gridColumns = 3;
    public int gridRows = 3;
    private WeakHandler handler;
    private ImageView filterButton;
    /**
     * One text style per cell, filled in onCreateView before setPieces runs.
     */
    private List<com.xiaopo.flying.puzzle.g> textConfigs;

    /**
     * Produces a tile-sized bitmap with the matching slice of the mask image drawn over the tile,
     * so the mask spread over the whole grid lines up across all exported tiles.
     */
    private Bitmap composeTile(Bitmap tileBitmap, Bitmap maskBitmap, int pieceIndex) {
        final int dw = tileBitmap.getWidth();
        final int dh = tileBitmap.getHeight();
        // With a 3 by 3 grid and pieceIndex 5, col is 5 / 3 = 1 and row is 5 % 3 = 2, so a 900 by
        // 900 mask gives 300 by 300 slices and the slice starts at x 600, y 300.
        int col = pieceIndex / gridRows;
        int row = pieceIndex % gridColumns;
        int maskWidth = maskBitmap.getWidth() / gridRows;
        int maskHeight = maskBitmap.getHeight() / gridColumns;
        // The slice is cut out first and then scaled to the tile's width and height, so masks of
        // any pixel size fit tiles of any size.
        maskBitmap = Bitmap.createBitmap(maskBitmap, row * maskWidth, col * maskHeight, maskWidth, maskHeight);
        maskBitmap = Bitmap.createScaledBitmap(maskBitmap, dw, dh, true);

        // The output is RGB_565, which has no alpha channel; the tile is drawn first and the mask
        // over it, so only transparent parts of the mask let the photo show through.
        Bitmap bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(tileBitmap, 0, 0, paint);
        canvas.drawBitmap(maskBitmap, 0, 0, paint);

        return bitmap;
    }

    /**
     * Renders the piece's drawable at its initial bounds into a bitmap in source pixels, then cuts
     * away the parts outside the visible crop area. It returns null when the computed crop does
     * not fit, and exportPieceBitmaps then leaves that cell out.
     */
    private Bitmap cropPieceBitmap(com.xiaopo.flying.puzzle.f piece) {
        Drawable drawable = piece.f();
        float scale = piece.k();
        Rect iniRect = piece.i();
        RectF boundsRect = piece.j();
        com.xiaopo.flying.puzzle.a_2 cropArea = piece.e();

        // The bitmap takes the size of the drawn bounds in source pixels, which is the intrinsic
        // size turned with the piece, so a quarter-turned photo that is not square still fits.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(boundsRect.width() / scale), Math.round(boundsRect.height() / scale), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(iniRect);
        drawable.draw(canvas);

        // Each inset is the distance between a crop-area value and the matching edge of
        // boundsRect, divided by scale to turn screen pixels back into source pixels; for example,
        // boundsRect.left 100, cropArea.e() 160 and scale 2 give a left inset of 30.
        float left = (cropArea.e() - boundsRect.left) * 1f / scale;
        float top = (cropArea.f() - boundsRect.top) * 1f / scale;
        float right = (boundsRect.right - cropArea.g()) * 1f / scale;
        float bottom = (boundsRect.bottom - cropArea.h()) * 1f / scale;

        // The crop rectangle is that size reduced by the four insets, so it keeps only the part
        // the user can see in the cell.
        RectF rect = new RectF(left, top, bitmap.getWidth() - right, bitmap.getHeight() - bottom);
        // Bitmap.createBitmap throws IllegalArgumentException when the rectangle extends past the
        // bitmap or has zero width or height; that case is logged and reported as null instead of
        // ending the export.
        try {
            bitmap = Bitmap.createBitmap(bitmap, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
            return null;
        }

        return bitmap;
    }

    /**
     * The activity is kept in a field and used for toasts, the selected-line color and the photo
     * picker; the arguments bundle is left empty.
     */
    public static NinePatchFragment newInstance(GridMakeActivity activity, List<String> pics) {
        Bundle args = new Bundle();
        NinePatchFragment fragment = new NinePatchFragment();
        fragment.activity = activity;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This builds one FilterThumb per filter, each made from the same source bitmap, so the thumbnail
     * positions match the indices in filters. The shared FilterThumbs store is cleared first so entries
     * from an earlier piece do not remain.
     */
    private void rebuildImageItems(Bitmap bitmap) {
        imageItems.clear();
        FilterThumbs.clear();
        for (int i = 0; i < filters.size(); i++) {
            FilterThumb item = new FilterThumb();
            item.image = bitmap;
            item.filter = filters.get(i);
            FilterThumbs.add(item);
        }

        imageItems.addAll(FilterThumbs.process());
    }

    /**
     * 加载横幅广告
     */
    private void loadBanner(ViewGroup bannerView) {
        // Whether a banner appears depends on the "main_banner" strategy; INVISIBLE rather than
        // GONE keeps the banner's space in the layout, so the rest of the screen does not move.
        AdStrategy bannerStrategy = AdManager.getInstance().getStrategy("main_banner");
        if (bannerStrategy == null || !bannerStrategy.isShow()) {
            bannerView.setVisibility(View.INVISIBLE);
            return;
        }
        bannerView.setVisibility(View.VISIBLE);
        bannerAd = AdFactory.createBanner(bannerStrategy);
        bannerAd.setOptions(CoreConfig.getInstance().getAdOptions());
        bannerAd.loadInto(bannerView);
    }

    /**
     * 加载原始filter bitmap
     *
     * @param path
     */

    private void loadPieceBitmap(String path) {
        // A 50 dp square, center-cropped load is enough for filter thumbnails and keeps every
        // filter pass cheap.
        int size = DensityUtils.dp2px(getContext(), 50.0F);
        Glide.with(getActivity()).asBitmap().load("file://" + path)
            .apply(new RequestOptions().override(size, size)
            .centerCrop())
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // The thumbnails use a mutable RGB_565 copy and not Glide's own resource, so
                    // releaseResources can recycle these bitmaps without touching Glide's cache.
                    Bitmap bitmap = resource.copy(Bitmap.Config.RGB_565, true);
                    rebuildImageItems(bitmap);
                    // Thumbnails are shown only if the edit tab is still checked when the load
                    // finishes; otherwise imageItems is rebuilt but not displayed.
                    if (editRadio.isChecked()) {
                        Message msg = new Message();
                        msg.what = WeakHandler.MSG_SHOW_IMAGE_THUMBS;
                        handler.sendMessage(msg);
                    }
                }
            });
    }

    /**
     * 添加LOGO
     *
     * @param bitmap
     * @return
     */
    private Bitmap addWatermark(Bitmap bitmap) {
        // Draws the logo and the app name into the bottom-right corner of the given bitmap, which
        // must be mutable because a Canvas writes to it directly. Null input returns null.
        if (bitmap == null) return null;
        // For a bitmap 800 wide and 1000 high, logoWidth is 200, margin is about 66.7, right is
        // about 733.3, left is about 533.3, bottom is 980, top is 780, and the text size is 40.
        int logoWidth = bitmap.getWidth() / 4;
        float margin = logoWidth / 3f;
        float right = bitmap.getWidth() - margin;
        float bottom = bitmap.getHeight() - 20;
        float left = bitmap.getWidth() - margin - logoWidth;
        float top = bitmap.getHeight() - 20 - logoWidth;
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(logoWidth / 5f);
        // The text is translucent white, and setAlpha(150) below also makes the logo partly
        // transparent.
        paint.setColor(Color.parseColor("#aaffffff"));

        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_logo);

        drawable.setAlpha(150);

        // The logo rectangle is raised by h, while the text baseline stays at bottom, so the name
        // is drawn below the logo.
        float h = com.xiaopo.flying.puzzle.b.a(paint);
        drawable.setBounds((int) left, (int) (top - h), (int) right, (int) (bottom - h));
        drawable.draw(canvas);

        // With Align.CENTER, the x value is the text's center, which is the horizontal middle of
        // the logo box; logoWidth / 2 uses integer division.
        canvas.drawText(getString(R.string.app_name), left + logoWidth / 2, bottom, paint);

        return bitmap;
    }

    /**
     * Shows the filter list with the close button visible and the current piece's filter
     * highlighted and scrolled into view.
     */
    private void showImageThumbs() {
        showPicThumbs();
        thumbAdapter.setShowNames(false);
        thumbnailView.scrollToPosition(filterIndex);
        thumbAdapter.setSelectedPosition(filterIndex);
        thumbAdapter.setFilterItems(imageItems);
        thumbAdapter.notifyDataSetChanged();
    }

    private void initThumbnailAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.scrollToPosition(0);
        thumbnailView.setLayoutManager(layoutManager);
        thumbnailView.setHasFixedSize(true);

        // One listener handles every list the adapter can show, and the runtime type of
        // selectedItem decides the branch: FilterThumb for filters, Integer for shape or paster
        // resources, GridItem for grid sizes.
        thumbAdapter = new ThumbnailAdapter(getActivity(), new ItemSelectListener() {
            @Override
            public void onItemSelected(int position, Object selectedItem) {
                // Only the old and new positions are redrawn, which is enough to move the
                // selection highlight without rebinding the whole list.
                int previousPosition = thumbAdapter.getSelectedPosition();
                thumbAdapter.setSelectedPosition(position);
                thumbAdapter.notifyItemChanged(previousPosition);
                thumbAdapter.notifyItemChanged(position);

                if (selectedItem instanceof FilterThumb) {
                    filterIndex = position;

                    // When the view has no piece under handling, the piece last reported by the
                    // selection listener is used and selected again, so a filter can still be
                    // applied after the handle is lost.
                    com.xiaopo.flying.puzzle.f piece = puzzleView.getHandelPiece();

                    if (piece == null) {
                        piece = selectedPiece;
                        puzzleView.setPieceSelected(piece);
                    }

                    if (piece == null) return;

                    FilterThumb item = (FilterThumb) selectedItem;
                    // The chosen filter position is stored on the piece model so it can be
                    // restored as filterIndex when that piece is selected again.
                    pieces.get(selectedPieceIndex).a(filterIndex);

                    String path = piece.c();
                    if (path == null || path.isEmpty()) {
                        return;
                    }
                    // The filter is applied to a full-size load bounded by AppConfig.WIDTH and
                    // AppConfig.HEIGHT, not to the 50 dp thumbnail, and PieceBitmapTarget then
                    // puts the result into the cell.
                    int size[] = BitmapSlicer.getScaledSize(getContext(), path, AppConfig.WIDTH, AppConfig.HEIGHT);
                    Glide.with(getActivity()).asBitmap().load("file://" + piece.c())
                        .apply(new RequestOptions().override(size[0], size[1]))
                        .into(new PieceBitmapTarget(path, item.filter));
                } else if (selectedItem instanceof Integer) {
                    Integer shapeId = (Integer) selectedItem;

                    // Shape and paster exclude each other: picking a nonzero entry in one list
                    // resets the other to 0. For example, with shapeIndex 3, choosing paster 2
                    // sets shapeIndex to 0, so exportPieceBitmaps sees at most one mask.
                    if (shapeRadio.isChecked()) {
                        shapeIndex = position;
                        if (position != 0) {
                            pasterIndex = 0;
                        }
                    } else if (pasterRadio.isChecked()) {
                        pasterIndex = position;
                        if (position != 0) {
                            shapeIndex = 0;
                        }
                    }

                    //检查是否不需要形状处理
                    if (position == 0 && shapeIndex == 0 && pasterIndex == 0) {
                        cutShapeView.setBackgroundColor(Color.TRANSPARENT);
                        return;
                    }

                    // A resource id of -1 leaves the current overlay background as it is.
                    if (shapeId != -1) {
                        cutShapeView.setBackgroundResource(shapeId);
                    }
                } else if (selectedItem instanceof GridItem) {
                    gridIndex = position;
                    GridItem gridItem = (GridItem) selectedItem;
                    gridColumns = gridItem.getColumns();
                    gridRows = gridItem.getRows();

                    PuzzleLayout layout;

                    // The 1 by 1 and 2 by 2 grids have their own layouts, and every other size
                    // uses GridLayout; pieces and textConfigs are passed to the view again after
                    // each layout change.
                    if (gridColumns == 1 && gridRows == 1) {
                        layout = new SingleLayout(0);
                        puzzleView.setPuzzleLayout(layout);
                    } else if (gridColumns == 2 && gridRows == 2) {
                        layout = new TwoByTwoLayout(0);
                        puzzleView.setPuzzleLayout(layout);
                    } else {
                        layout = new GridLayout(0);
                        puzzleView.setPuzzleLayout(layout);
                    }

                    puzzleView.a(pieces);
                    puzzleView.b(textConfigs);
                }
            }
        });

        thumbnailView.setAdapter(thumbAdapter);
    }

    /**
     * The order of adds here fixes the thumbnail positions and the filterIndex values: index 0 is
     * the empty Filter, then five sample filters, six color overlays and one last filter, thirteen
     * in all.
     */
    private void initFilters() {
        Filter original = new Filter();
        Filter sample1 = SampleFilters.a();
        Filter sample2 = SampleFilters.b();
        Filter sample3 = SampleFilters.c();
        Filter sample4 = SampleFilters.d();
        Filter sample5 = SampleFilters.e();
        Filter overlay1 = new Filter();
        // Each ColorOverlaySubFilter gets a depth of 150 and red, green and blue fractions between
        // 0 and 1, so the six overlays differ only in tint.
        overlay1.addSubFilter(new ColorOverlaySubFilter(150, 0.45f, 0.1f, 0.9f));
        Filter overlay2 = new Filter();
        overlay2.addSubFilter(new ColorOverlaySubFilter(150, 0.1f, 0.05f, 0.9f));
        Filter overlay3 = new Filter();
        overlay3.addSubFilter(new ColorOverlaySubFilter(150, 0.1f, 0.4f, 0.1f));

        Filter overlay4 = new Filter();
        overlay4.addSubFilter(new ColorOverlaySubFilter(150, 0.65f, 0.4f, 0.0f));
        Filter overlay5 = new Filter();
        overlay5.addSubFilter(new ColorOverlaySubFilter(150, 0.75f, 0.f, 0.5f));
        Filter overlay6 = new Filter();
        overlay6.addSubFilter(new ColorOverlaySubFilter(150, 0.12f, 0.3f, 0.7f));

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

        blackAndWhite.addSubFilter(new com.zomato.photofilters.imageprocessors.a.d(0.0f));

        filters.add(blackAndWhite);
    }

    /**
     * The 3 by 3 grid item is added first so that gridIndex 0 agrees with the default gridColumns
     * and gridRows.
     */
    private void initThumbnailData() {
        initFilters();

        gridItems.add(new GridItem(3, 3, "3x3"));
        gridItems.add(new GridItem(2, 2, "2x2"));
        gridItems.add(new GridItem(1, 1, "1x1"));

        for (int shapeResId : GridMakeActivity.SHAPE_RES_IDS) {
            shapeResIds.add(shapeResId);
        }

        for (int resId : GridMakeActivity.PASTER_RES_IDS) {
            pasterResIds.add(resId);
        }
    }

    private void releaseResources() {
        Log.i(TAG, "release source");
        // Pending messages are dropped, so neither the delayed hide of the help text nor a queued
        // thumbnail display runs after teardown.
        handler.removeCallbacksAndMessages(null);

        // The thumbnail bitmaps are recycled, so no FilterThumb made from them may be drawn after
        // this point.
        for (int i = 0; i < imageItems.size(); i++) {
            FilterThumb imageItem = imageItems.get(i);
            Bitmap bitmap = imageItem.image;

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        imageItems.clear();

        // The setCallback(null) call is made on the object b() returns for every entry in pieces.
        for (int i = 0; i < pieces.size(); i++) {
           pieces.get(i).b().setCallback(null);
        }

        filters.clear();
        shapeResIds.clear();

        System.gc();
    }

    private void pickImage() {
        com.xiaopo.flying.puzzle.f piece = puzzleView.getHandelPiece();
        // Without a handled piece, there is no cell for the picked photo to go into, so the user
        // is told to pick a cell first.
        if (piece == null) {
            Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        me.iwf.photopicker.a_2.a().a(1).a(false).c(false).b(true).a(activity, 103);
    }

    /**
     * 显示编辑布局
     */
    private void showEditLayout() {
        // The edit buttons and the thumbnail list share the same space, so showing one hides the
        // other.
        picEditLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.GONE);
    }

    private void showGridThumbs() {
        thumbnailView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        picEditLayout.setVisibility(View.GONE);
    }

    private void showStyleThumbs() {
        thumbnailView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        picEditLayout.setVisibility(View.GONE);
    }

    /**
     * The close button is visible only in this state, which the selection listener uses to tell
     * that the filter list is open.
     */
    private void showPicThumbs() {
        thumbnailView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        picEditLayout.setVisibility(View.GONE);
    }

    private void clearSelection() {
    }

    /**
     * Returns one bitmap per cell that can be cropped, in the order of puzzleView.getPieces(). If
     * the check on the first gridColumns * gridRows cells fails, the list comes back empty after a
     * toast.
     */
    public List<Bitmap> exportPieceBitmaps() {
        List<com.xiaopo.flying.puzzle.f> pieces = puzzleView.getPieces();
        List<Bitmap> bitmaps = new ArrayList<>();
        int size = gridColumns * gridRows;
        // If b() is true for any of the first gridColumns * gridRows cells, the msg_not_finish
        // toast is shown at the top of the screen and the empty list is returned before anything
        // is drawn.
        for (int i = 0; i < size; i++) {
            com.xiaopo.flying.puzzle.f p = pieces.get(i);
            if (p.b()) {
                Toast toast = Toast.makeText(getContext(), R.string.msg_not_finish, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                return bitmaps;
            }
        }

        Bitmap maskBitmap = null;

        // A shape mask is used ahead of a paster mask, and the resource is decoded once and shared
        // by all tiles.
        if (shapeIndex != 0) {
            maskBitmap = BitmapFactory.decodeResource(getResources(), shapeResIds.get(shapeIndex));
        } else if (pasterIndex != 0) {
            maskBitmap = BitmapFactory.decodeResource(getResources(), pasterResIds.get(pasterIndex));
        }

        for (int i = 0; i < pieces.size(); i++) {
            com.xiaopo.flying.puzzle.f p = pieces.get(i);
            Bitmap bitmap = cropPieceBitmap(p);

            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                p.a(canvas, p.k(), bitmap.getWidth(), bitmap.getHeight(), 0, 0);
                if (maskBitmap != null) {
                    // The loop index is passed as the cell position, so composeTile cuts the i-th
                    // slice of the mask for this tile.
                    bitmap = composeTile(bitmap, maskBitmap, i);
                }

                bitmaps.add(bitmap);
            }
        }

        // Unless the "remove_watermark" flag is set in "preference_data" (it defaults to false),
        // only the last bitmap in the list gets the watermark.
        SharedPreferences preferences = getContext().getSharedPreferences("preference_data", Context.MODE_PRIVATE);
        if (!bitmaps.isEmpty() && !preferences.getBoolean("remove_watermark", false)) {
            Bitmap bitmap = bitmaps.get(bitmaps.size() - 1);
            bitmap = addWatermark(bitmap);
            bitmaps.set(bitmaps.size() - 1, bitmap);
        }
        return bitmaps;
    }

    public void replacePiece(com.xiaopo.flying.puzzle.d piece) {
        // The size check keeps pieces unchanged when selectedPieceIndex is past its end; the view
        // is updated either way.
        if (pieces.size() > selectedPieceIndex) {
            pieces.set(selectedPieceIndex, piece);
        }

        puzzleView.b(piece);
    }

    public void updateTextConfig(com.xiaopo.flying.puzzle.g config) {
        puzzleView.a(config);
        // The selected cell's text style is replaced both in the view and in textConfigs, so it is
        // passed again after a grid change.
        textConfigs.set(selectedPieceIndex, config);
    }

    /**
     * Adopts the caller's list, not a copy, and pads it with placeholder pieces that have an empty
     * path and share one empty_add_pic_drawable. For example, 4 pieces on a 3 by 3 grid get 5
     * placeholders.
     */
    public void setPieces(List<com.xiaopo.flying.puzzle.d> pieces) {
        this.pieces = pieces;

        if (this.pieces.size() < gridColumns * gridRows) {
            int addNumber = gridColumns * gridRows - pieces.size();
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.empty_add_pic_drawable);

            for (int i = 0; i < addNumber; i++) {
                this.pieces.add(new com.xiaopo.flying.puzzle.d("", drawable));
            }
        }

        puzzleView.a(this.pieces);
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked) {
        clearSelection();
        switch (v.getId()) {
            case R.id.btn_shape:
                if (!checked) return;
                showStyleThumbs();
                // The shape and paster tabs share the same adapter and list view, so each tab
                // restores its own selected position when it is shown again.
                thumbnailView.scrollToPosition(shapeIndex);
                thumbAdapter.setShowNames(false);
                thumbAdapter.setResourceItems(shapeResIds);
                thumbAdapter.setSelectedPosition(shapeIndex);
                thumbAdapter.notifyDataSetChanged();
                break;
            case R.id.paster:
                if (!checked) return;
                showStyleThumbs();
                thumbnailView.scrollToPosition(pasterIndex);
                thumbAdapter.setShowNames(false);
                thumbAdapter.setResourceItems(pasterResIds);
                thumbAdapter.setSelectedPosition(pasterIndex);
                thumbAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_edit:
                if (checked) {
                    showEditLayout();
                }
                break;
            case R.id.btn_grid:
                if (checked) {
                    showGridThumbs();
                    thumbAdapter.setSelectedPosition(gridIndex);
                    thumbAdapter.setShowNames(true);
                    thumbAdapter.setGridItems(gridItems);
                    thumbAdapter.notifyDataSetChanged();
                    thumbnailView.scrollToPosition(gridIndex);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        com.xiaopo.flying.puzzle.f piece;

        // Every edit action except replace and close first checks for a handled piece and for b()
        // being false, and shows the same toast when the check fails.
        switch (v.getId()) {
            case R.id.btn_reset:
                piece = puzzleView.getHandelPiece();
                if (piece == null || piece.b()) {
                    Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reset puts a new placeholder in both pieces and the view at selectedPieceIndex,
                // so the cell is empty again.
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.empty_add_pic_drawable);
                com.xiaopo.flying.puzzle.d ep = new com.xiaopo.flying.puzzle.d("", drawable);
                pieces.set(selectedPieceIndex, ep);
                puzzleView.a(ep);
                break;
            case R.id.btn_rotate:
                piece = puzzleView.getHandelPiece();
                if (piece == null || piece.b()) {
                    Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                puzzleView.a(90f);
                break;
            case R.id.btn_flip_horizontal:
                piece = puzzleView.getHandelPiece();
                if (piece == null || piece.b()) {
                    Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                puzzleView.b();
                break;
            case R.id.btn_flip_vertical:
                piece = puzzleView.getHandelPiece();
                if (piece == null || piece.b()) {
                    Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                puzzleView.a();
                break;
            case R.id.btn_replace:
                pickImage();
                break;
            case R.id.close:
                showEditLayout();
                break;
            case R.id.btn_scale_big:
                piece = puzzleView.getHandelPiece();
                if (piece == null || piece.b()) {
                    Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                puzzleView.c();
                break;
            case R.id.btn_scale_small:
                piece = puzzleView.getHandelPiece();
                if (piece == null || piece.b()) {
                    Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                puzzleView.d();
                break;
            case R.id.btn_text:
                piece = puzzleView.getHandelPiece();
                if (piece == null || piece.b()) {
                    Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // These defaults are used only when the piece has no text style yet: black, size
                // 32, both alignments 0 and empty text.
                int textColor = Color.BLACK;
                int horizontalAlign = 0, verticalAlign = 0;
                float size = 32;
                String content = "";
                com.xiaopo.flying.puzzle.g config = piece.d();

                if (config != null) {
                    content = config.a();
                    textColor = config.b();
                    size = config.c();
                    horizontalAlign = config.d();
                    verticalAlign = config.f();
                }

                TextDialogFragment.newInstance(content, textColor, size, horizontalAlign, verticalAlign)
                    .show(getChildFragmentManager(), "TextFragmentDialog");

                break;
            case R.id.btn_filter:
                piece = puzzleView.getHandelPiece();
                if (piece == null || piece.b()) {
                    Toast.makeText(activity, R.string.toast_option_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                clearSelection();
                // Placeholder cells have an empty path, so there is no photo to build filter
                // thumbnails from.
                String path = piece.c();
                if (path == null || path.isEmpty()) {
                    return;
                }

                loadPieceBitmap(path);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_nine_patch, container, false);

        helpText = (TextView) view.findViewById(R.id.tv_help);
        puzzleView = (PuzzleView) view.findViewById(R.id.puzzleview);
        // GridLayout matches the default 3 by 3 grid, and lines between cells are white, 4 wide,
        // and cannot be dragged.
        puzzleView.setPuzzleLayout(new GridLayout(0));
        puzzleView.setTouchEnable(true);
        puzzleView.setNeedDrawLine(true);
        puzzleView.setLineColor(Color.WHITE);
        puzzleView.setLineSize(4);
        puzzleView.setNeedDrawOuterLine(true);
        puzzleView.setSelectedLineColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        puzzleView.setHandleBarColor(Color.TRANSPARENT);
        puzzleView.setLineCanMove(false);

        // The filter and close buttons get their click listener separately below.
        int ids[] = {R.id.btn_reset, R.id.btn_replace, R.id.btn_rotate, R.id.btn_flip_horizontal, R.id.btn_flip_vertical,
                R.id.btn_scale_big, R.id.btn_scale_small, R.id.btn_text,};

        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }

        closeButton = (ImageView) view.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        cutShapeView = (ImageView) view.findViewById(R.id.cut_shape);
        thumbnailView = (RecyclerView) view.findViewById(R.id.thumbnails);
        thumbListLayout = (FrameLayout) view.findViewById(R.id.thumb_list_layout);
        bottomMenu = (RadioGroup) view.findViewById(R.id.bottom_menu_layout);
        picEditLayout = (LinearLayout) view.findViewById(R.id.pic_edit_layout);
        editRadio = (RadioButton) view.findViewById(R.id.btn_edit);
        gridRadio = (RadioButton) view.findViewById(R.id.btn_grid);
        shapeRadio = (RadioButton) view.findViewById(R.id.btn_shape);
        pasterRadio = (RadioButton) view.findViewById(R.id.paster);
        filterButton = (ImageView) view.findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(this);

        // These lists must exist before the adapter callbacks, initThumbnailData and setPieces use
        // them.
        pieces = new ArrayList<>();
        textConfigs = new ArrayList<>();
        filters = new ArrayList<>();
        gridItems = new ArrayList<>();
        imageItems = new ArrayList<>();
        shapeResIds = new ArrayList<>();
        pasterResIds = new ArrayList<>();

        handler = new WeakHandler(this);

        initThumbnailAdapter();
        initThumbnailData();
        loadBanner((ViewGroup) view.findViewById(R.id.layout_bannerView));
        // The help text hides itself after 20000 ms, which is 20 seconds.
        handler.sendEmptyMessageDelayed(WeakHandler.MSG_HIDE_HELP_VIEW, 20000);

        // The radio listeners are attached after the adapter and data are ready, because a check
        // change fills the adapter at once.
        editRadio.setOnCheckedChangeListener(this);
        gridRadio.setOnCheckedChangeListener(this);
        shapeRadio.setOnCheckedChangeListener(this);
        pasterRadio.setOnCheckedChangeListener(this);

        puzzleView.setOnPieceSelectedListener(new PuzzleView.a() {
            @Override
            public void a(int fromPosition, int toPosition) {
                // Swapping the same two entries in pieces keeps the model order matched to the
                // view after two cells change places.
                com.xiaopo.flying.puzzle.d p1 = pieces.get(fromPosition);
                com.xiaopo.flying.puzzle.d p2 = pieces.get(toPosition);
                pieces.set(toPosition, p1);
                pieces.set(fromPosition, p2);
            }

            @Override
            public void a(com.xiaopo.flying.puzzle.f selectedPiece, int pieceIndex) {
                // This callback records the cell, switches to the edit layout, opens the photo
                // picker and checks the edit tab.
                selectedPieceIndex = pieceIndex;
                showEditLayout();
                pickImage();
                editRadio.setChecked(true);
            }

            @Override
            public void b(com.xiaopo.flying.puzzle.f piece, int index) {
                selectedPieceIndex = index;
                selectedPiece = piece;
                // filterIndex is set to the selected piece's stored filter position, so the filter
                // list reopens on that piece's filter.
                filterIndex = pieces.get(selectedPieceIndex).c();

                // Nothing more happens when piece.a() is false; filterIndex has already been
                // updated.
                if (!piece.a()) return;

                // With the shape or grid tab open, selecting a cell moves the user to the edit tab
                // instead of reloading thumbnails.
                if (shapeRadio.isChecked() || gridRadio.isChecked()) {
                    editRadio.setChecked(true);
                    return;
                }

                // Filter thumbnails are reloaded for the new cell only while the filter list is
                // open, which is when the close button is visible.
                if (!editRadio.isChecked() || closeButton.getVisibility() != View.VISIBLE) return;

                String path = piece.c();
                if (path == null || path.isEmpty()) {
                    return;
                }

                loadPieceBitmap(path);
            }
        });

        // One text style per cell, nine for the default grid, each with empty text, black color
        // and size 40.
        for (int i = 0; i < gridColumns * gridRows; i++) {
            com.xiaopo.flying.puzzle.g config = new com.xiaopo.flying.puzzle.g("", Color.BLACK, 40, 0, 0);
            textConfigs.add(config);
        }
        setPieces(pieces);

        return view;
    }

    @Override
    public void onDestroy() {

        // The banner is destroyed before the fragment's own teardown, and the bitmaps and lists
        // are released after super.onDestroy().
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAd != null) {
            bannerAd.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    /**
     * Receives the full-size photo for one cell, applies the chosen filter to it and puts the
     * result into the cell.
     */
    private final class PieceBitmapTarget extends SimpleTarget<Bitmap> {
        private Filter filterProcessor;
        private String path;

        PieceBitmapTarget(String path, Filter processor) {
            this.path = path;
            this.filterProcessor = processor;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

            // processFilter runs on this bitmap, and the result becomes a BitmapDrawable for the
            // cell.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap = filterProcessor.processFilter(bitmap);
            BitmapDrawable d = new BitmapDrawable(NinePatchFragment.this.getResources(), bitmap);
            puzzleView.b(new com.xiaopo.flying.puzzle.d(path, d));
            // The new drawable is stored on the pieces entry at selectedPieceIndex as read when
            // the load completes, and the view gets a new piece with the same path.
            pieces.get(selectedPieceIndex).a(d);
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so a delayed message such as the 20-second
     * hide does not keep the fragment in memory. Messages that arrive after it is collected are
     * ignored.
     */
    private static class WeakHandler extends Handler {
        static final int MSG_HIDE_HELP_VIEW = 0;
        static final int MSG_SHOW_IMAGE_THUMBS = 1;
        private WeakReference<NinePatchFragment> fragmentRef;

        private WeakHandler(NinePatchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NinePatchFragment fragment = fragmentRef.get();

            if (fragment != null) {
                switch (msg.what) {
                    case MSG_HIDE_HELP_VIEW:
                        fragment.helpText.setVisibility(View.GONE);
                        break;
                    case MSG_SHOW_IMAGE_THUMBS:
                        fragment.showImageThumbs();
                        break;
                }
            }
        }
    }
}
