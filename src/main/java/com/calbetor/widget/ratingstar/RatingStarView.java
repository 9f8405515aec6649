/*
 * Draws a row of starNum five-pointed stars. Each star is first painted grey, then painted again
 * in orange, clipped to the share of the rating that falls on it. onMeasure sizes the row from the
 * star count, the density-scaled star size and gap, and the padding.
 */
package com.calbetor.widget.ratingstar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 星级评分
 */
public class RatingStarView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();
    private int starNum = 5;
    private float rating = 0;
    private final int starSize;
    private final int starGap;

    public RatingStarView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Star size and gap are 12 and 2 density units, truncated to pixels; at density 2 they are
        // 24 and 4 px.
        starSize = (int) (12 * density);
        starGap = (int) (2 * density);
    }

    public void setStarNum(int starNum) {
        this.starNum = starNum;
        requestLayout();
        invalidate();
    }

    public void setRating(float rating) {
        this.rating = rating;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A negative count is measured as zero stars. For example, 5 stars of 24 px with 4 px gaps
        // give 120 + 16 = 136 px plus padding, and resolveSize lets the parent's spec limit that.
        int n = Math.max(starNum, 0);
        int width = n * starSize + Math.max(n - 1, 0) * starGap + getPaddingLeft() + getPaddingRight();
        int height = starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = starSize / 2f;
        for (int i = 0; i < starNum; i++) {
            // Each star's centre moves right by one star plus one gap, which matches the width
            // worked out in onMeasure.
            float cx = getPaddingLeft() + i * (starSize + starGap) + r;
            float cy = getPaddingTop() + r;
            mStar.reset();
            // The star has ten vertices, 36 degrees apart, starting straight up at -π/2. They
            // alternate between the outer radius r and an inner radius of 0.45r.
            for (int k = 0; k < 10; k++) {
                double a = Math.PI / 5 * k - Math.PI / 2;
                float len = k % 2 == 0 ? r : r * 0.45f;
                float x = (float) (cx + len * Math.cos(a));
                float y = (float) (cy + len * Math.sin(a));
                if (k == 0) mStar.moveTo(x, y);
                else mStar.lineTo(x, y);
            }
            mStar.close();
            mPaint.setColor(0xffdddddd);
            canvas.drawPath(mStar, mPaint);
            // The rating left for star i is clamped to [0, 1]. A rating of 2.5 gives 1, 1, 0.5, 0,
            // 0 across five stars.
            float fill = Math.min(Math.max(rating - i, 0), 1);
            if (fill > 0) {
                canvas.save();
                // The clip runs from the star's left edge across starSize × fill. Because of save
                // and restore, the clip does not carry over to the next star.
                canvas.clipRect(cx - r, cy - r, cx - r + starSize * fill, cy + r);
                mPaint.setColor(0xffffb400);
                canvas.drawPath(mStar, mPaint);
                canvas.restore();
            }
        }
    }
}
