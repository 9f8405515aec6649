package com.calbetor.fullscreenvideo;

/**
 * 播放器切换模式监听
 */
public interface ChangeModeListener {
}
