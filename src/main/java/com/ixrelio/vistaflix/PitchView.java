/*
 * Lays out marker views on a drawn pitch whose height is always 1.9 times its width. Each marker's
 * position is kept in spots at the same index as its child view, so markers must be added with
 * addMarker. removeAllViews clears both lists together. onLayout turns each percentage pair into
 * pixels and clamps the marker inside the view, while onDraw paints the grass, stripes and lines
 * as fractions of the current size.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Draws a football pitch and positions child markers at percentage x/y coordinates. */
public class PitchView extends ViewGroup {
    private static final float ASPECT = 1.9f;
    private final Paint grass = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripe = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pairs of x and y percentages from 0 to 100, indexed like the child views.
     */
    private final List<float[]> spots = new ArrayList<>();

    public PitchView(Context context) {
        super(context);
        setWillNotDraw(false);
        grass.setColor(0xff1c5b34);
        stripe.setColor(0x14ffffff);
        line.setColor(0x66ffffff);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Math.max(2f, context.getResources().getDisplayMetrics().density * 1.5f));
    }

    public void addMarker(View marker, float x, float y) {
        addView(marker);
        spots.add(new float[]{ x, y });
    }

    @Override public void removeAllViews() {
        super.removeAllViews();
        spots.clear();
    }

    /**
     * Only the width is taken from the parent; the height is derived from it, so the parent's
     * height constraint is ignored. Children may be as large as the whole pitch.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = Math.round(w * ASPECT);
        int cs = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int ch = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(cs, ch);
        setMeasuredDimension(w, h);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left, h = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child without a spot, for example one added with plain addView, is placed at the
            // centre.
            float[] p = i < spots.size() ? spots.get(i) : new float[]{50f, 50f};
            // For example, width 400 and x = 25 give cx = 100. The clamp keeps the marker's half
            // width inside the view, so at x = 0 a 60 px wide marker is centred at 30.
            int cx = Math.round(w * p[0] / 100f);
            cx = Math.max(child.getMeasuredWidth() / 2,
                    Math.min(w - child.getMeasuredWidth() / 2, cx));
            // The marker's top sits above the point by the amount Ui.dp returns for 18, then is
            // clamped so the whole marker stays inside vertically.
            int cy = Math.round(h * p[1] / 100f) - Ui.dp(getContext(), 18);
            cy = Math.max(0, Math.min(h - child.getMeasuredHeight(), cy));
            child.layout(cx - child.getMeasuredWidth() / 2, cy,
                    cx + child.getMeasuredWidth() / 2, cy + child.getMeasuredHeight());
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, grass);
        // Shades every other twelfth of the height, giving six bands that start at the top.
        for (int i = 0; i < 12; i += 2) {
            canvas.drawRect(0, i * h / 12f, w, (i + 1) * h / 12f, stripe);
        }
        // Lines are inset by twice the stroke width so they aren't clipped at the edges.
        float p = line.getStrokeWidth() * 2f;
        float r = w - p, b = h - p;
        canvas.drawRect(p, p, r, b, line);
        float mid = h / 2f;
        canvas.drawLine(p, mid, r, mid, line);
        canvas.drawCircle(w / 2f, mid, w * .14f, line);
        canvas.drawCircle(w / 2f, mid, line.getStrokeWidth() * 1.6f, fill(line));
        // The larger boxes are 56% of the width and 12% of the height, and the smaller ones 28%
        // and 4.5%. Each pair is drawn at both ends of the pitch.
        float boxW = w * .56f, boxH = h * .12f, sixW = w * .28f, sixH = h * .045f;
        float l = (w - boxW) / 2f, rr = (w + boxW) / 2f;
        canvas.drawRect(l, p, rr, p + boxH, line);
        canvas.drawRect((w - sixW) / 2f, p, (w + sixW) / 2f, p + sixH, line);
        canvas.drawRect(l, b - boxH, rr, b, line);
        canvas.drawRect((w - sixW) / 2f, b - sixH, (w + sixW) / 2f, b, line);
    }

    private static Paint fill(Paint base) { Paint p = new Paint(base); p.setStyle(Paint.Style.FILL); return p; }
}
