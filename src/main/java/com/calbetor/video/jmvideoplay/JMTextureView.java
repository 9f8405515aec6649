/*
 * A TextureView whose measured size follows the video's aspect ratio. The global
 * Jmvd.VIDEO_IMAGE_DISPLAY_TYPE chooses one of four modes: fit inside, crop to fill, take the
 * parent's size, or use the video's own pixel size.
 */
package com.calbetor.video.jmvideoplay;

import android.content.Context;
import android.view.TextureView;

/**
 * 按视频宽高比测量的TextureView
 */
public class JMTextureView extends TextureView {
    private int currentVideoWidth = 0;
    private int currentVideoHeight = 0;

    public JMTextureView(Context context) {
        super(context);
    }

    /**
     * Only a real change triggers requestLayout, so repeated calls with the same size cause no
     * relayout.
     */
    public void setVideoSize(int width, int height) {
        if (currentVideoWidth != width || currentVideoHeight != height) {
            currentVideoWidth = width;
            currentVideoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At a quarter-turn rotation the available width and height swap roles, so the specs are
        // exchanged before measuring.
        int rotation = (int) getRotation();
        if (rotation == 90 || rotation == 270) {
            int tmp = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tmp;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int vw = currentVideoWidth;
        int vh = currentVideoHeight;
        // Until the video size and both spec sizes are above zero, the spec sizes are used
        // unchanged, which also avoids dividing by zero.
        if (vw > 0 && vh > 0 && width > 0 && height > 0) {
            switch (Jmvd.VIDEO_IMAGE_DISPLAY_TYPE) {
                case Jmvd.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT:
                    break;
                case Jmvd.VIDEO_IMAGE_DISPLAY_TYPE_FILL_SCROP:
                    // Ratios are compared by cross-multiplying in long. Example for crop: a
                    // 1920x1080 video in 1080x1080 gives 1920*1080 > 1080*1080, so width becomes
                    // 1080*1920/1080 = 1920 and the view overflows sideways.
                    if ((long) vw * height > (long) width * vh) {
                        width = height * vw / vh;
                    } else {
                        height = width * vh / vw;
                    }
                    break;
                case Jmvd.VIDEO_IMAGE_DISPLAY_TYPE_ORIGINAL:
                    width = vw;
                    height = vh;
                    break;
                default:
                    // Example for fit: a 1920x1080 video in 1080x1920 gives 1920*1920 > 1080*1080,
                    // so height becomes 1080*1080/1920 = 607 and width stays 1080.
                    if ((long) vw * height > (long) width * vh) {
                        height = width * vh / vw;
                    } else {
                        width = height * vw / vh;
                    }
                    break;
            }
        }
        setMeasuredDimension(width, height);
    }
}
