/*
 * Clickable play button sized to the shorter side of the view: a translucent dark disc, a white
 * ring over it and a white triangle pointing right.
 */
package com.altavel.adsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 播放按钮：圆圈加三角
 */
public class ENPlayView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public ENPlayView(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example for size 100: r is 45 and the ring stroke 5, so the ring reaches 47.5 and stays
        // inside the view.
        float r = size / 2 - size / 20;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x66000000);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(size / 20);
        mPaint.setColor(0xffffffff);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPath.reset();
        // The triangle spans from 0.3r left of centre to a tip 0.5r right of it, and is 0.9r tall.
        mPath.moveTo(cx - r * 0.3f, cy - r * 0.45f);
        mPath.lineTo(cx + r * 0.5f, cy);
        mPath.lineTo(cx - r * 0.3f, cy + r * 0.45f);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
