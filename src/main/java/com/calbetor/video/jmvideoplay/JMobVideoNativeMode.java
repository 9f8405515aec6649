/*
 * Enum of the two native video layouts; JMobVideoPlayer reports COVER from both of its getters.
 */
package com.calbetor.video.jmvideoplay;

/**
 * AROUND：视频上方标题，下方广告标记、文字和LOGO；COVER：只在视频上显示LOGO
 */
public enum JMobVideoNativeMode {
    VIDEO_TYPE_AROUND,
    VIDEO_TYPE_COVER
}
