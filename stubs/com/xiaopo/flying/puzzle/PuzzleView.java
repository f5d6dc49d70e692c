// Stand-in for the puzzle-view library.
package com.xiaopo.flying.puzzle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square view that shows one photo per cell of a layout.
 * A tap selects a cell, a drag from one cell to another swaps their photos.
 */
public class PuzzleView extends View {

    public interface a {
        /** The photos of cells from and to were swapped. */
        void a(int from, int to);

        /** An empty cell was tapped. */
        void a(f piece, int index);

        /** A cell with a photo was tapped. */
        void b(f piece, int index);
    }

    private PuzzleLayout layout;
    private final RectF bounds = new RectF();
    private final List<a_2> areas = new ArrayList<>();
    private final List<f> pieces = new ArrayList<>();
    private List<d> models;
    private List<g> texts;
    private f handled;
    private int down = -1;
    private boolean touchEnable, drawLine, drawOuterLine;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private a listener;

    public PuzzleView(Context context) { this(context, null); }

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStyle(Paint.Style.STROKE);
    }

    public void setPuzzleLayout(PuzzleLayout layout) {
        this.layout = layout;
        relayout();
    }

    public void setTouchEnable(boolean enable) { touchEnable = enable; }
    public void setNeedDrawLine(boolean need) { drawLine = need; }
    public void setNeedDrawOuterLine(boolean need) { drawOuterLine = need; }
    public void setLineColor(int color) { linePaint.setColor(color); }
    public void setSelectedLineColor(int color) { selectedPaint.setColor(color); }
    public void setOnPieceSelectedListener(a listener) { this.listener = listener; }
    public List<f> getPieces() { return pieces; }
    public f getHandelPiece() { return handled; }

    public void setLineSize(int size) {
        linePaint.setStrokeWidth(size);
        selectedPaint.setStrokeWidth(size);
    }

    /** Handle bars are not drawn and lines never move, so these two keep nothing. */
    public void setHandleBarColor(int color) { }
    public void setLineCanMove(boolean canMove) { }

    public void setPieceSelected(f piece) {
        handled = piece;
        invalidate();
    }

    /** Sets the photos, one per cell in order. */
    public void a(List<d> models) {
        this.models = models;
        int index = pieces.indexOf(handled);
        pieces.clear();
        relayout();
        handled = index >= 0 && index < pieces.size() ? pieces.get(index) : null;
    }

    /** Gives text i to cell i. */
    public void b(List<g> texts) {
        this.texts = texts;
        for (int i = 0; i < pieces.size() && i < texts.size(); i++) {
            texts.get(i).a(i);
            pieces.get(i).text = texts.get(i);
        }
        invalidate();
    }

    /** Resets the handled piece to the given photo. */
    public void a(d model) { b(model); }

    /** Replaces the photo of the handled piece, keeping its text. */
    public void b(d model) {
        int index = pieces.indexOf(handled);
        if (index < 0) {
            return;
        }
        handled = piece(model.b(), model.a(), handled.text, handled.e());
        pieces.set(index, handled);
        invalidate();
    }

    /** Sets the text of the handled piece. */
    public void a(g text) {
        int index = pieces.indexOf(handled);
        if (index < 0) {
            return;
        }
        text.a(index);
        handled.text = text;
        invalidate();
    }

    /** Rotates the handled piece. */
    public void a(float degrees) {
        if (handled != null) handled.q(degrees);
        cover();
    }

    /** Flips the handled piece horizontally. */
    public void b() {
        if (handled != null) handled.r();
        cover();
    }

    /** Flips the handled piece vertically. */
    public void a() {
        if (handled != null) handled.t();
        cover();
    }

    /** Zooms the handled piece in. */
    public void c() {
        if (handled != null) handled.d(1.1f);
        cover();
    }

    /** Zooms the handled piece out. */
    public void d() {
        if (handled != null) handled.d(1 / 1.1f);
        cover();
    }

    /** Makes the handled piece cover its area again. */
    private void cover() {
        if (handled == null) return;
        if (!handled.n()) {
            if (handled.o()) {
                handled.a(this);
            } else {
                handled.a(this, false);
            }
        }
        handled.p();
        invalidate();
    }

    private f piece(Drawable drawable, String path, g text, a_2 area) {
        f piece = new f(drawable, area, new Matrix());
        piece.path = path;
        piece.text = text;
        piece.fit();
        return piece;
    }

    /** Recomputes the areas and refits the pieces into them, adding missing ones from the models. */
    private void relayout() {
        int index = pieces.indexOf(handled);
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        areas.clear();
        if (layout != null && bounds.width() > 0 && bounds.height() > 0) {
            for (RectF r : layout.getAreas(bounds)) {
                areas.add(new a_2(r));
            }
        }
        for (int i = 0; i < areas.size(); i++) {
            if (i < pieces.size()) {
                f old = pieces.get(i);
                pieces.set(i, piece(old.f(), old.path, old.text, areas.get(i)));
            } else if (models != null && i < models.size()) {
                g text = texts != null && i < texts.size() ? texts.get(i) : null;
                pieces.add(piece(models.get(i).b(), models.get(i).a(), text, areas.get(i)));
            }
        }
        while (pieces.size() > areas.size()) {
            pieces.remove(pieces.size() - 1);
        }
        if (index >= 0) {
            handled = index < pieces.size() ? pieces.get(index) : null;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        relayout();
    }

    private int find(float x, float y) {
        for (int i = 0; i < pieces.size(); i++) {
            a_2 r = pieces.get(i).e();
            if (x >= r.e() && x < r.g() && y >= r.f() && y < r.h()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable) {
            return super.onTouchEvent(event);
        }
        int index = find(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down = index;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && down >= 0) {
            f from = pieces.get(down);
            if (index >= 0 && index != down) {
                f to = pieces.get(index);
                // A swap leaves no cell handled: the editor's selected index would no longer match.
                handled = null;
                pieces.set(index, piece(from.f(), from.path, from.text, to.e()));
                pieces.set(down, piece(to.f(), to.path, to.text, from.e()));
                if (listener != null) {
                    listener.a(down, index);
                }
            } else {
                handled = from;
                if (listener != null && from.b()) {
                    listener.a(from, down);
                } else if (listener != null) {
                    listener.b(from, down);
                }
            }
            down = -1;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (f piece : pieces) {
            piece.a(canvas);
        }
        if (drawLine) {
            for (a_2 r : areas) {
                if (r.e() > bounds.left + 1) {
                    canvas.drawLine(r.e(), r.f(), r.e(), r.h(), linePaint);
                }
                if (r.f() > bounds.top + 1) {
                    canvas.drawLine(r.e(), r.f(), r.g(), r.f(), linePaint);
                }
            }
        }
        if (drawOuterLine) {
            canvas.drawRect(bounds, linePaint);
        }
        if (handled != null) {
            a_2 r = handled.e();
            canvas.drawRect(r.e(), r.f(), r.g(), r.h(), selectedPaint);
        }
    }
}
