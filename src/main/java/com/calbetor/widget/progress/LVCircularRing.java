/*
 * Draws a loading spinner: a full ring in viewColor with a 100-degree arc in barColor on top of
 * it. Once startAnim has been called, each draw moves the arc 10 degrees and posts the next redraw
 * about 16 ms later, but only while the view is shown.
 */
package com.calbetor.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 加载中：圆环上转动的弧
 */
public class LVCircularRing extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int viewColor = 0x64ffffff;
    private int barColor = 0x1a000000;
    private float startAngle = 0;
    private boolean isAnim = false;

    public LVCircularRing(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setViewColor(int color) {
        viewColor = color;
        invalidate();
    }

    public void setBarColor(int color) {
        barColor = color;
        invalidate();
    }

    /**
     * 显示时转动
     */
    public void startAnim() {
        isAnim = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, so a 100x80 view gets 8 px. The oval is inset
        // by that stroke on every side, which keeps the thick ring inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mPaint.setStrokeWidth(stroke);
        mRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(viewColor);
        canvas.drawArc(mRect, 0, 360, false, mPaint);
        mPaint.setColor(barColor);
        canvas.drawArc(mRect, startAngle, 100, false, mPaint);
        // When the view is not shown, no further redraw is posted and the arc stops moving. A
        // later invalidate or startAnim call restarts the chain.
        if (isAnim && isShown()) {
            // The modulo keeps the angle in [0, 360), so one full turn takes 36 frames.
            startAngle = (startAngle + 10) % 360;
            postInvalidateDelayed(16);
        }
    }
}
