// Stand-in for the puzzle-view library.
package com.xiaopo.flying.puzzle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import java.util.Vector;

/** A drawable placed by a matrix in an area. */
public class f {
    private Drawable drawable;
    private final a_2 area;
    private final Matrix matrix;
    private final Matrix base = new Matrix();
    String path = "";
    g text;

    public f(Drawable drawable, a_2 area, Matrix matrix) {
        this.drawable = drawable;
        this.area = area;
        this.matrix = matrix;
        base.set(matrix);
    }

    public Drawable f() { return drawable; }
    public void a(Drawable drawable) { this.drawable = drawable; }
    public a_2 e() { return area; }
    public String c() { return path; }
    public boolean b() { return path == null || path.isEmpty(); }
    public boolean a() { return !b(); }
    public g d() { return text; }

    /** The drawable's own bounds (at least 1 x 1, for drawables without a size). */
    public Rect i() {
        return new Rect(0, 0, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
    }

    /** The drawable bounds as mapped by the matrix. */
    public RectF j() {
        RectF r = new RectF(i());
        matrix.mapRect(r);
        return r;
    }

    public float k() {
        float[] v = new float[9];
        matrix.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    /** Records the matrix as the base of the next gesture. */
    public void p() { base.set(matrix); }

    public void b(float dx, float dy) {
        matrix.set(base);
        matrix.postTranslate(dx, dy);
    }

    public void a(float sx, float sy, PointF mid, float dx, float dy) {
        matrix.set(base);
        matrix.postScale(sx, sy, mid.x, mid.y);
        matrix.postTranslate(dx, dy);
    }

    private float cx() { return (area.e() + area.g()) / 2; }
    private float cy() { return (area.f() + area.h()) / 2; }
    public void d(float factor) { matrix.postScale(factor, factor, cx(), cy()); }
    public void q() { q(90); }
    void q(float degrees) { matrix.postRotate(degrees, cx(), cy()); }
    public void r() { matrix.postScale(-1, 1, cx(), cy()); }
    public void t() { matrix.postScale(1, -1, cx(), cy()); }

    /** True when the piece covers its whole area. */
    public boolean n() {
        RectF r = j();
        return r.left <= area.e() && r.top <= area.f() && r.right >= area.g() && r.bottom >= area.h();
    }

    /** True when a move alone can make the piece cover its area. */
    public boolean o() {
        RectF r = j();
        return r.width() >= area.g() - area.e() && r.height() >= area.h() - area.f();
    }

    /** Moves the piece so it covers its area. */
    public void a(View view) {
        RectF r = j();
        float dx = r.left > area.e() ? area.e() - r.left : r.right < area.g() ? area.g() - r.right : 0;
        float dy = r.top > area.f() ? area.f() - r.top : r.bottom < area.h() ? area.h() - r.bottom : 0;
        matrix.postTranslate(dx, dy);
        view.invalidate();
    }

    /** Scales the piece up about the area centre until it can cover the area, then moves it. */
    public void a(View view, boolean animate) {
        RectF r = j();
        float s = Math.max((area.g() - area.e()) / r.width(), (area.h() - area.f()) / r.height());
        if (s > 1) {
            d(s);
        }
        a(view);
    }

    /** Fits the drawable centre-crop into the area. */
    void fit() {
        Rect r = i();
        float s = Math.max((area.g() - area.e()) / r.width(), (area.h() - area.f()) / r.height());
        matrix.setScale(s, s);
        matrix.postTranslate(cx() - r.width() * s / 2, cy() - r.height() * s / 2);
        p();
    }

    public void a(Canvas canvas) {
        canvas.save();
        canvas.clipPath(area.getPath());
        draw(canvas, matrix);
        canvas.restore();
        drawText(canvas, new RectF(area.e(), area.f(), area.g(), area.h()), 1);
    }

    /** Draws the piece as it shows in its area onto the w x h region at (x, y). */
    public void a(Canvas canvas, float scale, int w, int h, int x, int y) {
        Matrix m = new Matrix(matrix);
        m.postTranslate(-area.e(), -area.f());
        m.postScale(w / (area.g() - area.e()), h / (area.h() - area.f()));
        m.postTranslate(x, y);
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        draw(canvas, m);
        canvas.restore();
        drawText(canvas, new RectF(x, y, x + w, y + h), scale);
    }

    private void draw(Canvas canvas, Matrix m) {
        canvas.save();
        canvas.concat(m);
        drawable.setBounds(i());
        drawable.draw(canvas);
        canvas.restore();
    }

    private void drawText(Canvas canvas, RectF rect, float scale) {
        if (text == null || text.a() == null || text.a().isEmpty()) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(text.b());
        paint.setTextSize(text.c() / scale);
        Vector<String> lines = b.a(paint, text.a(), (int) rect.height(), (int) rect.width());
        float lineHeight = b.a(paint);
        float free = rect.height() - lineHeight * lines.size();
        float y = rect.top + (text.f() == 1 ? free / 2 : text.f() == 2 ? free : 0) - paint.getFontMetrics().ascent;
        for (String line : lines) {
            float space = rect.width() - paint.measureText(line);
            canvas.drawText(line, rect.left + (text.d() == 1 ? space / 2 : text.d() == 2 ? space : 0), y, paint);
            y += lineHeight;
        }
    }
}
