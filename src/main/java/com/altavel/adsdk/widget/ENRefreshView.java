/*
 * Clickable retry icon: a white open circle of radius 0.3 times the shorter side, with a filled
 * arrowhead at one end of the arc.
 */
package com.altavel.adsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * 重试按钮：带箭头的圆弧
 */
public class ENRefreshView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public ENRefreshView(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = size * 0.3f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(size / 15);
        mPaint.setColor(0xffffffff);
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        // Angles run clockwise from three o'clock with y pointing down, so starting at -60 and
        // sweeping 300 leaves the gap between -120 and -60 at the top.
        canvas.drawArc(mRect, -60, 300, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        // Arrowhead anchor at the arc's start; for r 30 it lies 15 right of and 26 above the
        // centre.
        float ax = (float) (cx + r * Math.cos(Math.toRadians(-60)));
        float ay = (float) (cy + r * Math.sin(Math.toRadians(-60)));
        mPath.reset();
        // Base 0.7r wide just above the anchor and tip 0.4r below it, so the head points down.
        mPath.moveTo(ax - r * 0.35f, ay - r * 0.1f);
        mPath.lineTo(ax + r * 0.35f, ay - r * 0.1f);
        mPath.lineTo(ax, ay + r * 0.4f);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
