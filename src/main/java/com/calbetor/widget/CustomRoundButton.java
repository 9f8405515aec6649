/*
 * A TextView drawn by hand as a pill shape: a blue rounded rectangle whose corner radius is half
 * its height, with bold white text centred on it.
 */
package com.calbetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 圆角按钮，自己绘制背景和文字
 */
public class CustomRoundButton extends TextView {
    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CustomRoundButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        mBgPaint.setColor(0xff137dde);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        mRect.set(0, 0, getWidth(), h);
        // A radius of h/2 makes the ends fully round. The TextView's own onDraw is never called,
        // so this text is the only one drawn.
        canvas.drawRoundRect(mRect, h / 2, h / 2, mBgPaint);
        mTextPaint.setTextSize(getTextSize());
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean from h/2 centres the
        // glyphs vertically. Example: h=60, ascent=-30, descent=8 gives 30-(-11) = 41.
        float baseline = h / 2 - (fm.ascent + fm.descent) / 2;
        canvas.drawText(String.valueOf(getText()), getWidth() / 2f, baseline, mTextPaint);
    }
}
