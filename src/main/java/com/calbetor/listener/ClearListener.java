/*
 * A single callback with no arguments and no result.
 */
package com.calbetor.listener;

/**
 * 全屏视频关闭后，通知加载器可以清除就绪状态
 */
public interface ClearListener {
    void canClear();
}
