/*
 * An ImageView that clips its drawing to a rounded rectangle with a 12dp corner radius.
 */
package com.calbetor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * 圆角图片，用于应用图标
 */
public class CornerImageView extends ImageView {
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private float mRadius;

    public CornerImageView(Context context) {
        super(context);
        // 12dp is converted to pixels once, for example 36 px at density 3.
        mRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 图片可能为空，为空时不显示
     */
    public void setImage(Bitmap bitmap) {
        // A null bitmap leaves the current image in place rather than clearing it.
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt from the current size on every draw, so resizing needs no extra
        // handling. save and restore limit the clip to the image drawing.
        mPath.reset();
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
