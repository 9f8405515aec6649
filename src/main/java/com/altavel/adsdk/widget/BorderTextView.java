/*
 * Text label that outlines itself with a rounded rectangle in its current text colour, using
 * padding and stroke width scaled from 2dp.
 */
package com.altavel.adsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.TextView;

/**
 * 带文字颜色边框的文字标记
 */
public class BorderTextView extends TextView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public BorderTextView(Context context) {
        super(context);
        // Example at density 3: p is 6, giving 12 px padding at the sides, 3 px at top and bottom,
        // and a 3 px stroke.
        int p = (int) (2 * context.getResources().getDisplayMetrics().density);
        setPadding(p * 2, p / 2, p * 2, p / 2);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Math.max(1, p / 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole outline inside the view.
        float half = mPaint.getStrokeWidth() / 2;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        mPaint.setColor(getCurrentTextColor());
        canvas.drawRoundRect(mRect, 4, 4, mPaint);
    }
}
