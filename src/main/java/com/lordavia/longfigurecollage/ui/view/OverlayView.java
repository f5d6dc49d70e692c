/*
 * Displays one movable, zoomable image piece clipped to a grid of rows by columns cells, and
 * paints overlays above it: filtered cell tiles, background, shape and paster drawables, cell
 * texts, grid borders and a selection outline. onMeasure derives the height from the width and
 * ratio. onLayout recomputes gridRect and re-fits the piece's PieceClip, and onDraw, touch hit
 * testing and text placement all use the same cell rectangles built from gridRect. Touch events
 * move or zoom the piece through the actionMode state machine; in small-grid mode they only pick
 * the selected cell, whose index drives texts, filter styles and the listener. The cropping flag
 * lets the export methods draw only the image layer, and renderPieceBitmap rebuilds a piece at its
 * drawable's own resolution with shape, paster and texts.
 */
package com.lordavia.longfigurecollage.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.area.PieceClip;
import com.lordavia.longfigurecollage.utils.BitmapSlicer;
import com.xiaopo.flying.puzzle.b;
import com.xiaopo.flying.puzzle.f;
import com.xiaopo.flying.puzzle.g;
import com.zomato.photofilters.imageprocessors.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Several setters (setShowInnerGrid, setShowOuterGrid, setBorderColor, the border size setters,
 * setPadding, setTexts, setFilters, setCurFilter, setGridFilterMode, setAddGridFilter) only store
 * a value and do not invalidate, so their change appears on the next redraw something else
 * triggers.
 */
public class OverlayView extends View{
    /**
     * Together with lineWidth and gridRect these define the cell rectangles from createSmallRects,
     * used for drawing, hit testing and text placement.
     */
    private int rows = 3;
    private int columns = 3;

    /**
     * The code here adds to this list only when it is empty and otherwise replaces index 0, so it
     * holds at most one piece unless a caller changes the list returned by getImagePieces.
     */
    private List<f> imagePieces = new ArrayList<>();

    /**
     * When false, onTouchEvent defers to View's default handling and no gesture state changes.
     */
    private boolean touchable = true;
    private boolean showOuterGrid = true;
    private boolean showInnerGrid = true;
    /**
     * showBorders gates both grid border flags in onDraw; it comes only from the borders XML
     * attribute and has no setter here.
     */
    private boolean showBorders = true;
    /**
     * From the placeholder XML attribute; enables the grey add-picture fill when there are no
     * pieces and the red or white outline around gridRect.
     */
    private boolean showPlaceholder;

    // 填充
    private int padding = 0;

    /**
     * Overlay drawables painted over the whole view in onDraw in the order background, shape,
     * paster; renderPieceBitmap also paints shape and paster into exported piece bitmaps.
     */
    private Drawable background;
    private Drawable shape;
    private Drawable paster;
    /**
     * True only while getViewBitmap or getCropBitmap draws, so onDraw skips every overlay and
     * exports contain only the image layer and placeholder.
     */
    private boolean cropping;

    // 分片间距
    private int lineWidth;
    // 生成分片渲染区域
    private Rect gridRect;

    //图片paint
    private Paint imagePaint;
    //图片边框
    private Paint innerBorderPaint;
    /**
     * Its color is rewritten in onDraw whenever showPlaceholder is set, so a color from
     * setBorderColor lasts only until that draw.
     */
    private Paint outerBorderPaint;

    //文字paint
    private TextPaint textPaint;

    /**
     * Width divided by height; onMeasure uses it for the height, and updateGridBounds switches to
     * square cells only when it is exactly 1.0.
     */
    private float ratio = 1.0f;

    /**
     * Piece that was active at the end of the previous gesture; finishAction compares it with
     * activePiece to turn a second short tap into a deselect.
     */
    private f lastPiece;
    /**
     * Piece the current gesture acts on; set on ACTION_DOWN and cleared by taps, swaps or a move
     * with no action mode.
     */
    private f activePiece;

    private ActionMode actionMode = ActionMode.NONE;

    /**
     * Touch-down position; drag and zoom offsets are measured from here across the whole gesture,
     * not per move event.
     */
    private float downX;
    private float downY;
    /**
     * Set after grid size, ratio or layout changes; the next onDraw consumes it to update
     * handlePiece and notify the listener.
     */
    private boolean pendingRefresh;
    private boolean dirty;
    /**
     * Midpoint of the first two fingers when an extra finger lands; reused as the zoom pivot for
     * the rest of the gesture.
     */
    private PointF midPoint = new PointF();
    // 缩放两个点的距离
    private float startDistance;

    private Drawable addPicDrawable;

    /**
     * 调整大小的旋转翻转的分片。
     */
    private f handlePiece;

    private String picPath;

    /**
     * Filter index per cell in createSmallRects order; 0 means no filter and any other value
     * indexes filters. The constructor fills nine zeros, one per cell of the default 3x3 grid.
     */
    private List<Integer> filterStyles = new ArrayList<>();
    //是否是滤镜模式
    private boolean gridFilterMode;

    /**
     * Posted 500 ms after a single-finger down; unless the finger lifts, moves more than 10 px or
     * a second pointer arrives first, the gesture becomes SWAP.
     */
    private Runnable swapRunnable = new Runnable() {
        @Override
        public void run() {
            actionMode = ActionMode.SWAP;
            invalidate();
        }
    };

    /**
     * Source image that onDraw cuts into per-cell tiles when grid filtering is shown.
     */
    private Bitmap needFilterBitmap;
    /**
     * Optional parent scroller told not to intercept touches while a gesture runs, so drags move
     * the piece instead of scrolling.
     */
    private NestedScrollView scrollView;

    //当前选择滤镜
    private int curFilter;
    //是否展示滤镜
    private boolean addGridFilter;
    //选中小格的边框
    private Paint selectPaint;
    //当前选中的小格
    private int selectedIndex;
    //是否展示小格
    private boolean showSmallGrid;
    //当前是否选中
    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Only picks the color of the placeholder outline in onDraw: red when true, white otherwise.
     */
    private boolean selectMode;

    public boolean isShowSmallGrid() {
        return showSmallGrid;
    }

    /**
     * Every touch outside small-grid mode resets this to false, so filtered tiles have to be
     * enabled again after each gesture.
     */
    public void setAddGridFilter(boolean addGridFilter) {
        this.addGridFilter = addGridFilter;
    }

    public int getCurFilter() {
        return curFilter;
    }

    public void setCurFilter(int curFilter) {
        this.curFilter = curFilter;
    }

    /**
     * Lower bound applied in setRatio, so the view is at most about 1.11 times as tall as it is
     * wide.
     */
    private final float minRatio = 0.9f;

    /**
     * Returns the larger of the two axis scales, so the image covers the target area and overflows
     * on one axis; a 400x200 drawable in 900x900 gives max(2.25, 4.5) = 4.5, an 1800x900 result.
     */
    private float computeFitScale(float bitmapWidth, float bitmapHeight, float measuredWidth, float measuredHeight) {
        final float widthScale = measuredWidth / bitmapWidth;
        final float heightScale = measuredHeight / bitmapHeight;
        return widthScale > heightScale ? widthScale : heightScale;
    }

    /**
     * Same cover rule as computeFitScale, taking the sizes from the bitmap itself.
     */
    private float computeBitmapScale(Bitmap bitmapPiece, float measuredWidth, float measuredHeight) {
        final float widthScale = measuredWidth / bitmapPiece.getWidth();
        final float heightScale = measuredHeight / bitmapPiece.getHeight();
        return widthScale > heightScale ? widthScale : heightScale;
    }

    /**
     * Splits the area into rows x columns cells separated by lineWidth gaps, row by row from the
     * top left, so index = row * columns + column. Integer division drops the remainder: width
     * 900, 3 columns and lineWidth 5 give cells 296 wide at x 0, 301 and 602, ending at 898.
     */
    private List<Rect> createSmallRects(int left, int top, int totalWidth, int totalHeight) {
        List<Rect> rects = new ArrayList<>();
        final int pieceWidth = (totalWidth - (columns - 1) * lineWidth) / columns;
        final int pieceHeight = (totalHeight - (rows - 1) * lineWidth) / rows;

        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                final int xOffset = left + column * pieceWidth + column * lineWidth;
                final int yOffset = top + row * pieceHeight + row * lineWidth;
                Rect tmpRect = new Rect(xOffset, yOffset, xOffset + pieceWidth, yOffset + pieceHeight);
                rects.add(tmpRect);
            }
        }
        return rects;
    }

    /**
     * Clip runs from (padding, padding) to the full view width and height; onLayout replaces this
     * path with gridRect when the layout changes.
     */
    private Path createClipPath(){
        Path clipPath = new Path();
        clipPath.addRect(new RectF(padding, padding, getWidth(), getHeight()), Path.Direction.CCW);
        return clipPath;
    }

    /**
     * Builds a new piece for the bitmap scaled to cover the padded measured area, clipped to
     * gridRect, and makes it both the active and the handled piece. It needs a measured size,
     * which setBitmap ensures by deferring, and it does not invalidate by itself.
     */
    private void setData(final Bitmap bitmap) {
        dirty = false;

        Matrix matrix = new Matrix();
        final float scale;
        scale = computeBitmapScale(bitmap, getMeasuredWidth() - 2 * padding, getMeasuredHeight() - 2 * padding);
        matrix.setScale(scale, scale);

        Path clipPath = createClipPath();

        final PieceClip pieceClip = new PieceClip(gridRect, clipPath);
        final f piece = new f(new BitmapDrawable(getResources(), bitmap), pieceClip, matrix);
        if (imagePieces.isEmpty()) {
            imagePieces.add(piece);
        } else {
            imagePieces.set(0, piece);
        }
        activePiece = piece;
        handlePiece = piece;
    }

    /**
     * Redraws the piece's drawable at its intrinsic size, then crops it to the part under
     * gridRect, turning view offsets into drawable pixels by dividing by the value from k().
     * Returns null for a null piece or when drawing or cropping throws; the result is RGB_565, so
     * it has no alpha.
     */
    public Bitmap renderPieceBitmap(f piece) {
        if (piece == null) {
            return null;
        }
        final Drawable drawable = piece.f();
        final float scale = piece.k();
        final Rect originalBounds = piece.i();
        RectF pieceBounds = piece.j();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(originalBounds);
        drawable.draw(canvas);
        Bitmap returnBitmap = null;

        // Each crop is the gap between gridRect and the rectangle from j(), converted to drawable
        // pixels; j().left -100, gridRect.left 0 and scale 2 give cropLeft 50. The right and
        // bottom crops are subtracted from the intrinsic size.
        float cropLeft = (gridRect.left - pieceBounds.left) * 1.0f / scale;
        float cropTop = (gridRect.top - pieceBounds.top) * 1.0f / scale;
        float cropRight = (pieceBounds.right - gridRect.right) * 1.0f / scale;
        float cropBottom = (pieceBounds.bottom - gridRect.bottom) * 1.0f / scale;
        try {
            final RectF cropRect = new RectF(cropLeft, cropTop,
                    drawable.getIntrinsicWidth() - cropRight, drawable.getIntrinsicHeight() - cropBottom);

            // Shape and paster get a square whose side is the view width in drawable pixels,
            // centered on the crop area.
            float halfSize = getWidth() / 2f / scale;
            Rect shapeRect = new Rect(
                    (int) (cropRect.centerX() - halfSize),
                    (int) (cropRect.centerY() - halfSize),
                    (int) (cropRect.centerX() + halfSize),
                    (int) (cropRect.centerY() + halfSize));

            if (shape != null) {
                shape.setBounds(shapeRect);
                shape.draw(canvas);
            }

            if (paster != null) {
                paster.setBounds(shapeRect);
                paster.draw(canvas);
            }

            // If the crop area reaches outside the bitmap, for example when the piece does not
            // fully cover gridRect, createBitmap throws and the catch leaves returnBitmap null.
            returnBitmap = Bitmap.createBitmap(bitmap,
                    (int) cropRect.left, (int) cropRect.top, (int) cropRect.width(), (int) cropRect.height());

        } catch (Exception e) {
            Log.e("OverlayView", "error:" + e.getMessage());
        }

        if (returnBitmap != null) {
            // Cells are recomputed over the cropped bitmap and text sizes are divided by scale, so
            // texts keep their on-screen proportion at drawable resolution.
            drawTexts(new Canvas(returnBitmap), createSmallRects(0, 0, returnBitmap.getWidth(), returnBitmap.getHeight()), scale);
        }

        return returnBitmap;
    }


    /**
     * Does nothing until a piece has been set.
     */
    public void scaleHandlePiece(float sc) {
        if (handlePiece == null) {
            return;
        }
        handlePiece.d(sc);
        handlePiece.p();
        invalidate();
    }

    /**
     * The handled piece's clip takes the current gridRect at once, but requestLayout recomputes
     * gridRect only in a later onLayout, which re-fits the clip again if the bounds changed.
     * pendingRefresh makes the next onDraw run the handlePiece step and the listener callback.
     */
    public void setGridSize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        requestLayout();

        if (activePiece != null) {
            PieceClip pieceClip = (PieceClip) activePiece.e();
            pieceClip.setBounds(gridRect);
            Path clipPath = createClipPath();
            pieceClip.setClipPath(clipPath);
        }
        pendingRefresh = true;
        invalidate();
    }


    //选中某个截图之后的回调接口
    public interface OnPieceSelectedListener {
        /**
         * Receives the selected cell index in createSmallRects order, only in grid filter mode,
         * after a gesture ends or a pending refresh is drawn.
         */
        void onPieceSelected(int index);
    }

    private OnPieceSelectedListener pieceSelectedListener;

    public void setOnPieceSelectedListener(OnPieceSelectedListener pieceSelectedListener) {
        this.pieceSelectedListener = pieceSelectedListener;
    }

    /**
     * Draws rows - 1 horizontal and columns - 1 vertical lines through each gap, using the same
     * cell size as createSmallRects. With 296 px cells and lineWidth 5, offset is 5 / 2 = 2 by
     * integer division, so the first two lines sit at 298 and 599 from gridRect's edge.
     */
    private void drawGridLines(Canvas canvas, Paint paint) {
        //绘制分割线

        final int pieceWidth = (gridRect.width() - (columns - 1) * lineWidth) / columns;
        final int pieceHeight = (gridRect.height() - (rows - 1) * lineWidth) / rows;

        float offset = lineWidth / 2;

        // Horizontal lines
        for (int i = 0; i < rows - 1; i++) {
            final float startX = gridRect.left;
            final float startY = gridRect.top + (i + 1) * pieceHeight + i * lineWidth + offset;
            final float endX = gridRect.right;
            final float endY = gridRect.top + (i + 1) * pieceHeight + i * lineWidth + offset;
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        // vertical lines
        for (int i = 0; i < columns - 1; i++) {
            final float startX = gridRect.left + (i + 1) * pieceWidth + i * lineWidth + offset;
            final float startY = gridRect.top;
            final float endX = gridRect.left + (i + 1) * pieceWidth + i * lineWidth + offset;
            final float endY = gridRect.bottom;
            canvas.drawLine(startX, startY, endX, endY, paint);
        }
    }

    /**
     * Draws each text with non-empty a() content into the cell whose index e() gives, going
     * through as many texts as there are cells. Gravity 1 centers and 2 uses the opposite
     * alignment; verticalGravity 1 centers and 2 aligns to the bottom, and any other value means
     * start and top.
     */
    private void drawTexts(Canvas canvas, List<Rect> rects, float scale) {
        if (!texts.isEmpty()) {
            // (int) (0 / scale) is always 0, so text spans the full cell width with no inset.
            int padding = (int) (0 / scale);
            for (int i = 0; i < rects.size(); i++) {
                g text = texts.get(i);
                String content = text.a();
                if (content == null || content.isEmpty())
                    continue;
                int color = text.b();
                float textSize = text.c() / scale;
                int gravity = text.d();
                int rectIndex = text.e();
                int verticalGravity = text.f();
                Rect rect = rects.get(rectIndex);

                textPaint.setColor(color);
                textPaint.setTextSize(textSize);


                // b.a splits the content into lines for the cell; they are joined back and
                // newlines stripped so StaticLayout rewraps at the cell width, while the line
                // count still sets the block height for vertical placement.
                Vector<String> lines = b.a(textPaint, content, rect.height(), rect.width());

                content = b.a(lines);
                content = content.replaceAll("\n", "");

                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                if (gravity == 1) {
                    alignment = Layout.Alignment.ALIGN_CENTER;
                } else if (gravity == 2) {
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                }

                float posY = 0f;
                int size = lines.size();
                // Block height is the line count times b.a(textPaint); 3 lines, a b.a result of 40
                // and a 300 px cell put a centered block at posY (300 - 120) / 2 = 90.
                float textHeight = b.a(textPaint) * size;
                if (verticalGravity == 1) {
                    posY = (rect.height() - textHeight) / 2;
                } else if (verticalGravity == 2) {
                    posY = rect.height() - textHeight;
                }

                StaticLayout layout = new StaticLayout(content, textPaint, rect.width() - padding, alignment, 1.0f, 0.0f, true);
                // Save and restore keep this translation from shifting the texts drawn after it.
                canvas.save();
                canvas.translate(rect.left + padding, rect.top + posY);
                layout.draw(canvas);
                canvas.restore();
            }
        }
    }


    /**
     * Paints in fixed order so later layers cover earlier ones: pieces and the empty-state
     * placeholder, then, unless cropping, filtered tiles, background, shape, paster, texts,
     * borders, cell selection and placeholder outline. A pending refresh is handled last.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < imagePieces.size(); i++) {
            imagePieces.get(i).a(canvas);
        }
        if (imagePieces.isEmpty() && showPlaceholder) {
            int color = Color.parseColor("#eeeeee");
            canvas.drawColor(color);
            // Centers the add-picture icon: a 900 px wide view and a 96 px icon give left 402 and
            // right 498.
            int left = (getWidth() - addPicDrawable.getIntrinsicWidth()) / 2;
            int top = (getHeight() - addPicDrawable.getIntrinsicHeight()) / 2;
            int right = (getWidth() + addPicDrawable.getIntrinsicWidth()) / 2;
            int bottom = (getHeight() + addPicDrawable.getIntrinsicHeight()) / 2;
            addPicDrawable.setBounds(left, top, right, bottom);
            addPicDrawable.draw(canvas);

        }

        if (!cropping) {

            final List<Rect> rects = getSmallRects();
            // Filtered tiles need grid filter mode, addGridFilter and a source bitmap; a cell with
            // style 0 gets no tile, so the piece stays visible there.
            if (gridFilterMode&&addGridFilter && needFilterBitmap != null) {
                // Tile i is drawn at the top-left corner of cell i, and each filtered tile is
                // processed again on every draw.
                final List<Bitmap> bitmapSubs = BitmapSlicer.split(needFilterBitmap, rows, columns, lineWidth);
                for (int i = 0; i < rects.size(); i++) {
                    final Rect rect = rects.get(i);
                    Bitmap bitmap = bitmapSubs.get(i);
                    int style = filterStyles.get(i);

                    if (style != 0) {
                        bitmap = filters.get(style).processFilter(bitmap);
                        canvas.drawBitmap(bitmap, rect.left, rect.top, imagePaint);
                    }
                }
            }
            if(background != null){
                background.setBounds(0, 0, getWidth(), getHeight());
                background.draw(canvas);
            }
            if(shape != null){
                shape.setBounds(0, 0, getWidth(), getHeight());
                shape.draw(canvas);
            }
            if (paster != null) {
                paster.setBounds(0, 0, getWidth(), getHeight());
                paster.draw(canvas);
            }
            // Scale 1 because this canvas is in view pixels.
            drawTexts(canvas, rects, 1.0f);
            if (showBorders) {
                if (showOuterGrid) {
                    canvas.drawRect(gridRect, outerBorderPaint);
                }
                if (showInnerGrid) {
                    drawGridLines(canvas, innerBorderPaint);
                }
            }
            // Drawn only while small-grid mode is on; selectedIndex is reset to 0 when that mode
            // is turned off.
            if (showSmallGrid) {
                canvas.drawRect(rects.get(selectedIndex), selectPaint);
            }
            if (showPlaceholder) {
                // Drawn after the border block, so the outline shows even when showBorders is
                // false.
                outerBorderPaint.setColor(selectMode?Color.RED:Color.WHITE);
                canvas.drawRect(gridRect, outerBorderPaint);
            }
        }

        // Runs once per refresh request: handlePiece goes through the same n(), o() and a(...)
        // sequence used by rotate and flip, then the flag clears and, in grid filter mode, the
        // listener gets the current cell.
        if (pendingRefresh) {
            // Activate the new image piece.
            if (handlePiece != null && !handlePiece.n()) {
                if (handlePiece.o()) {
                    handlePiece.a(this);
                } else {
                    handlePiece.a(this, false);
                }
            }
            pendingRefresh = false;
            if (gridFilterMode&&pieceSelectedListener != null) {
                pieceSelectedListener.onPieceSelected(selectedIndex);
            }
        }
    }

    public void setBorderColor(int color) {
        innerBorderPaint.setColor(color);
        outerBorderPaint.setColor(color);
    }

    /**
     * With any ratio other than 1.0 the grid fills the padded area. At 1.0 the cells are square
     * and the grid is centered: a 900x900 view with padding 30 and a 3x3 grid gives 280 px cells
     * and an 840 px grid starting at (900 - 840) / 2 = 30.
     */
    private void updateGridBounds(){
        int measuredWidth = getMeasuredWidth() - 2 * padding;
        int measuredHeight = getMeasuredHeight() - 2 * padding;
        if(ratio != 1.0f){
            gridRect.set(padding, padding, padding + measuredWidth, padding + measuredHeight);
            return;
        }
        int gridWidth;
        int gridHeight;

        // The smaller of per-column width and per-row height wins; a 900x900 view with 4 rows and
        // 3 columns compares 300 with 225, so cells are 225 square, the grid is 675x900 and startX
        // is 112.
        if (measuredWidth / columns < measuredHeight / rows) {
            gridWidth = measuredWidth / columns;
            gridHeight = gridWidth;
        } else {
            gridHeight = measuredHeight / rows;
            gridWidth = gridHeight;
        }

        int totalWidth = gridWidth * columns;
        int totalHeight = gridHeight * rows;

        int startX = (getWidth() - totalWidth) / 2;
        int startY = (getHeight() - totalHeight) / 2;
        gridRect.set(startX, startY, startX + totalWidth, startY + totalHeight);

    }

    /**
     * gridRect is recomputed on every layout, but the piece's clip is reset to gridRect and
     * pendingRefresh set only when the bounds changed; the existing clip path object is reset and
     * refilled in place.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        updateGridBounds();
        if (changed) {
            pendingRefresh = true;
            if (activePiece != null) {
                PieceClip pieceClip = (PieceClip) activePiece.e();
                pieceClip.setBounds(gridRect);
                Path clipPath = pieceClip.getClipPath();
                clipPath.reset();
                clipPath.addRect(gridRect.left, gridRect.top, gridRect.right, gridRect.bottom, Path.Direction.CCW);
                pieceClip.setClipPath(clipPath);
            }
        }
    }

    /**
     * Keeps the measured width and replaces the height with width / ratio, ignoring the height
     * spec: 1080 wide at the minimum ratio 0.9 gives 1200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = (int) (width / ratio);
        setMeasuredDimension(width, height);
    }

    /**
     * Ignores lineWidth, so it can exceed the cell width from createSmallRects: a 900 px grid with
     * 3 columns returns 300 while cells are 296.
     */
    public int getSmallPieceSize() {
        return gridRect.width() / columns;
    }

    public void setOuterBorderSize(float size) {
        outerBorderPaint.setStrokeWidth(size);
    }

    public void setInnerBorderSize(float size) {
        innerBorderPaint.setStrokeWidth(size);
    }

    public void setShowInnerGrid(boolean showInnerGrid) {
        this.showInnerGrid = showInnerGrid;
    }

    public void setShowOuterGrid(boolean showOuterGrid) {
        this.showOuterGrid = showOuterGrid;
    }

    /**
     * Turning small-grid mode off resets the selection to the first cell.
     */
    public void setShowSmallGrid(boolean showSmallGrid) {
        this.showSmallGrid = showSmallGrid;
        if (!this.showSmallGrid) {
            selectedIndex = 0;
        }
        invalidate();
    }

    public void setSelect(boolean select) {
        this.selectMode = select;
        invalidate();
    }

    /**
     * Stores a filter index for the selected cell; it shows only when grid filter mode and
     * addGridFilter are both on.
     */
    public void setFilterStyle(int index){
        filterStyles.set(selectedIndex, index);
        invalidate();
    }

    public void setOnTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public boolean hasNoPieces() {
        return imagePieces.isEmpty();
    }

    /**
     * Passes the total offset since ACTION_DOWN to b on every move event, not the change since the
     * previous move.
     */
    private void dragPiece(f piece, MotionEvent event) {
        if (piece == null || event == null) {
            return;
        }
        final float moveX = event.getX() - downX;
        final float moveY = event.getY() - downY;
        piece.b(moveX, moveY);
    }

    /**
     * Scale is current over starting finger distance, so 300 px now against 200 px at the second
     * touch gives 1.5, applied about midPoint along with the first pointer's offset from the down
     * point. Single-pointer events are ignored.
     */
    private void zoomPiece(f piece, MotionEvent event) {
        if (piece == null || event == null) {
            return;
        }
        if (event.getPointerCount() < 2) {
            return;
        }
        final float currentDistance = pointerDistance(event);
        final float scale = currentDistance / startDistance;
        piece.a(scale, scale, midPoint, event.getX() - downX, event.getY() - downY);
    }

    /**
     * Calls q, then, unless n() is true, one of the two a overloads chosen by o(), then p, and
     * redraws.
     */
    public void rotateHandlePiece() {
        if (handlePiece == null) {
            return;
        }
        handlePiece.q();
        if (!handlePiece.n()) {
            if (handlePiece.o()) {
                handlePiece.a(this);
            } else {
                handlePiece.a(this, false);
            }
        }
        handlePiece.p();
        invalidate();
    }

    public void flipHandlePiece() {
        if (handlePiece == null) {
            return;
        }
        handlePiece.r();
        if (!handlePiece.n()) {
            if (handlePiece.o()) {
                handlePiece.a(this);
            } else {
                handlePiece.a(this, false);
            }
        }
        handlePiece.p();
        invalidate();
    }

    /**
     * Unlike rotate and flip, this skips the n(), o() and a(...) step and goes straight to p().
     */
    public void mirrorHandlePiece() {
        if (handlePiece == null) {
            return;
        }
        handlePiece.t();
        handlePiece.p();
        invalidate();
    }

    /**
     * One pointer starts a DRAG and arms the long-press swap timer.
     */
    private void updateActionMode(MotionEvent event) {
        if (event.getPointerCount() == 1) {
            actionMode = ActionMode.DRAG;
            postDelayed(swapRunnable, 500);
        } else if (event.getPointerCount() > 1) {
            // Zoom is entered only from DRAG, so a second finger added after a SWAP has started
            // does not zoom. A zoom drops the pending switch to SWAP.
            if (actionMode == ActionMode.DRAG) {
                actionMode = ActionMode.ZOOM;
                removeCallbacks(swapRunnable);
            }
        }
    }

    /**
     * Called on ACTION_UP or ACTION_CANCEL before actionMode resets to NONE. Only DRAG and ZOOM
     * reach the final line that stores activePiece in lastPiece; SWAP clears both itself and NONE
     * leaves them.
     */
    private void finishAction(MotionEvent event) {
        switch (actionMode) {
            case NONE:
                return;
            case DRAG:
                if (activePiece != null && !activePiece.n()) {
                    activePiece.a(this);
                }
                // Click
                if (lastPiece == activePiece && Math.abs(downX - event.getX()) < 3.0f && Math.abs(downY - event.getY()) < 3.0f) {
                    activePiece = null;
                }

                break;
            case ZOOM:
                if (activePiece == null || activePiece.n()) {
                    break;
                }
                if (activePiece.o()) {
                    activePiece.a(this);
                } else {
                    activePiece.a(this, false);
                }
                break;
            case SWAP:
                if (activePiece != null && handlePiece != null) {
                    activePiece = null;
                    lastPiece = null;
                }
                return;
            default:
                return;
        }

        lastPiece = activePiece;
    }

    /**
     * A pointer is the tip of the finger.
     *
     * @param event a MotionEvent when the second pointer touched the screen.
     * @return the distance between two pointer
     */
    private float pointerDistance(MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes into the passed PointF instead of allocating, so the midPoint field is reused across
     * gestures.
     */
    private void computeMidPoint(MotionEvent event, PointF midPoint) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        midPoint.x = x;
        midPoint.y = y;
    }

    /**
     * DRAG and SWAP both move handlePiece, so a finger held past the long press still drags the
     * piece.
     */
    private void moveActivePiece(MotionEvent event) {
        switch (actionMode) {
            case NONE:
                activePiece = null;
                return;
            case DRAG:
            case SWAP:
                dragPiece(handlePiece, event);
                return;

            case ZOOM:
                zoomPiece(handlePiece, event);
                return;
        }
    }

    /**
     * Only DRAG and ZOOM with a handled piece reach p(); on ACTION_DOWN the mode is always DRAG,
     * so p() runs whenever a piece exists.
     */
    private void refreshHandlePiece(MotionEvent event) {
        switch (actionMode) {
            case NONE:
                return;
            case DRAG:
                if (handlePiece == null) {
                    return;
                }
                break;
            case ZOOM:
                if (handlePiece == null) {
                    return;
                }
                break;
            default:
                return;
        }
        handlePiece.p();
    }

    // 记录包含触摸点的小格，返回当前选中的小格
    private int selectSmallRectAt(int x, int y) {
        List<Rect> rects = getSmallRects();
        for (int i = 0; i < rects.size(); i++) {
            if (rects.get(i).contains(x, y)) {
                selectedIndex = i;
            }
        }
        return selectedIndex;
    }

    /**
     * In small-grid mode every event is consumed, only ACTION_DOWN selects a cell and the piece
     * never moves. Otherwise DOWN records the start and arms the swap timer, an extra pointer
     * starts zoom, and UP or CANCEL ends the action, resets the mode and notifies the listener in
     * grid filter mode. Returning true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return super.onTouchEvent(event);
        }
        if(showSmallGrid){
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    selectSmallRectAt((int) event.getX(), (int) event.getY());
                    break;
                }
            }
            invalidate();
            return true;
        }
        // 触摸时不显示滤镜
        this.addGridFilter = false;
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (scrollView != null) {
                    // The parent scroller stays blocked until UP or CANCEL releases it.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                // 获得初始坐标位置
                downX = event.getX();
                downY = event.getY();
                // A gesture always acts on the first piece; before an image is set there is none.
                handlePiece = imagePieces.isEmpty() ? null : imagePieces.get(0);
                activePiece = handlePiece;
                updateActionMode(event);
                refreshHandlePiece(event);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                moveActivePiece(event);
                // Moving more than 10 px on either axis from the down point cancels the pending
                // switch to SWAP; once SWAP has started it stays.
                if (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10) {
                    if (actionMode != ActionMode.SWAP) {
                        removeCallbacks(swapRunnable);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // Recorded again on each extra pointer down and used as the zoom baseline
                // afterwards; only pointers 0 and 1 are measured.
                startDistance = pointerDistance(event);
                computeMidPoint(event, midPoint);
                updateActionMode(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (scrollView != null) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }
                finishAction(event);
                actionMode = ActionMode.NONE;
                // Clears a swap timer that may still be pending after a short gesture.
                removeCallbacks(swapRunnable);
                if (gridFilterMode&&pieceSelectedListener != null) {
                    pieceSelectedListener.onPieceSelected(selectedIndex);
                }
                break;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Values below minRatio are raised to it, so 0.5 becomes 0.9. Layout then recomputes the
     * height and grid, and pendingRefresh makes the next draw update the handled piece.
     */
    public void setRatio(float ratio) {
        pendingRefresh = true;
        if (ratio < minRatio) {
            ratio = minRatio;
        }
        this.ratio = ratio;
        requestLayout();
        invalidate();
    }

    private List<Rect> getSmallRects() {
        return createSmallRects(gridRect.left, gridRect.top, gridRect.width(), gridRect.height());
    }

    public boolean isGridFilterMode() {
        return gridFilterMode;
    }

    public void setGridFilterMode(boolean showGridFilter) {
        this.gridFilterMode = showGridFilter;
    }

    /**
     * Draws the view into an RGB_565 bitmap with cropping set, so only pieces and placeholder are
     * rendered and overlays, borders and texts are left out. The pending-refresh step in onDraw
     * can still run during this draw.
     */
    public Bitmap getViewBitmap() {
        cropping = true;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        draw(new Canvas(bitmap));
        cropping = false;
        return bitmap;
    }

    /**
     * Same render, then cut to gridRect, so gridRect must lie inside the view.
     */
    public Bitmap getCropBitmap() {
        cropping = true;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        draw(new Canvas(bitmap));
        bitmap = Bitmap.createBitmap(bitmap, gridRect.left, gridRect.top, gridRect.width(), gridRect.height());
        cropping = false;
        return bitmap;
    }

    /**
     * Before the first measure the measured width is 0 and setData would compute a scale from a
     * zero or negative area, so the work is posted to the view's queue and redrawn with
     * postInvalidate.
     */
    public void setBitmap(final Bitmap bitmap) {
        if (getMeasuredWidth() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    setData(bitmap);
                    postInvalidate();
                }
            });
            return;
        } else {
            setData(bitmap);
            invalidate();
        }
    }


    public void setShape(Drawable shape) {
        this.shape = shape;
        invalidate();
    }

    public void setPaster(Drawable paster) {
        this.paster = paster;
        invalidate();
    }

    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Values of 2 or less become 2; the width sets both the gap between cells and the inner line
     * stroke, so grid lines fill the gaps.
     */
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        if (this.lineWidth <= 2) {
            this.lineWidth = 2;
        }
        innerBorderPaint.setStrokeWidth(this.lineWidth);
        invalidate();
    }

    public void setNeedFilterBitmap(Bitmap bitmap) {
        this.needFilterBitmap = bitmap;
        invalidate();
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Like setData but for a drawable, sized from the current width and height, with no wait for
     * measurement and with an immediate invalidate.
     */
    public void setDrawable(Drawable drawable) {
        dirty = false;

        Matrix matrix = new Matrix();
        final float scale = computeFitScale(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), getWidth() - 2 * padding, getHeight() - 2 * padding);
        matrix.setScale(scale, scale);
        Path clipPath = createClipPath();
        final PieceClip pieceClip = new PieceClip(gridRect, clipPath);
        final f piece = new f(drawable, pieceClip, matrix);
        if (imagePieces.isEmpty()) {
            imagePieces.add(piece);
        } else {
            imagePieces.set(0, piece);
        }
        activePiece = piece;
        handlePiece = piece;
        invalidate();

    }

    /**
     * NONE between gestures, DRAG after one finger lands, ZOOM after a second finger joins a drag,
     * SWAP after the 500 ms long press.
     */
    private enum ActionMode {
        NONE,
        DRAG,
        ZOOM,
        SWAP
    }

    /**
     * Read by updateGridBounds, setData, setDrawable and createClipPath; it triggers no layout by
     * itself.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Copies the entries, so later changes to the caller's list itself are not seen.
     */
    public void setTexts(List<g> texts) {
        this.texts.clear();
        this.texts.addAll(texts);
    }

    /**
     * Replaces the entry at the selected cell, so texts must already hold that index; the text is
     * first given selectedIndex through a(int).
     */
    public void setCurText(g text) {
        text.a(selectedIndex);
        texts.set(selectedIndex, text);
        invalidate();
    }

    /**
     * Returns null when no texts are set.
     */
    public g getCurTxt() {
        g text = null;
        if (texts != null && !texts.isEmpty()) {
            text = texts.get(selectedIndex);
        }
        return text;
    }

    // 滤镜
    private List<Filter> filters = new ArrayList<>();
    /**
     * Package-private list of cell texts; drawTexts reads one entry per cell rectangle.
     */
    List<g> texts = new ArrayList<>();

    /**
     * Returns the live list, so changes made by callers affect later draws.
     */
    public List<Integer> getFilterStyles() {
        return filterStyles;
    }

    /**
     * Returns the live list that onDraw iterates.
     */
    public List<f> getImagePieces() {
        return imagePieces;
    }

    public f getHandleImagePiece() {
        return handlePiece;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public String getPicPath() {
        return picPath;
    }



    /**
     * Index 0 of this list is never applied, because onDraw treats style 0 as no filter.
     */
    public void setFilters(List<Filter> filters){
        this.filters.clear();
        this.filters.addAll(filters);
    }

    public OverlayView(Context context){
        this(context, null);
    }

    public OverlayView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    /**
     * Sets lineWidth to 5 before the paints use it as stroke width. XML attributes override the
     * borders, ratio and placeholder defaults taken from the fields, and the nine zero filter
     * styles match the default 3x3 grid.
     */
    public OverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        lineWidth = 5;
        gridRect = new Rect();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if(attrs != null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.OverlayView);
            showBorders = typedArray.getBoolean(R.styleable.OverlayView_borders, showBorders);
            ratio = typedArray.getFloat(R.styleable.OverlayView_ratio, ratio);
            showPlaceholder = typedArray.getBoolean(R.styleable.OverlayView_placeholder, showPlaceholder);
            typedArray.recycle();
        }

        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        innerBorderPaint = new Paint();
        innerBorderPaint.setColor(ContextCompat.getColor(context, R.color.transparent_black));
        innerBorderPaint.setStyle(Paint.Style.STROKE);
        innerBorderPaint.setAntiAlias(true);
        innerBorderPaint.setStrokeWidth(lineWidth);

        outerBorderPaint = new Paint();
        outerBorderPaint.setAntiAlias(true);
        outerBorderPaint.setColor(ContextCompat.getColor(context, R.color.transparent_black));
        outerBorderPaint.setStyle(Paint.Style.STROKE);
        outerBorderPaint.setStrokeWidth(lineWidth);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        selectPaint = new Paint();
        selectPaint.setAntiAlias(true);
        selectPaint.setColor(Color.RED);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(5);
        for (int i = 0; i < 9; ++i) {
            filterStyles.add(0);
        }
        addPicDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_pic);

    }
}
