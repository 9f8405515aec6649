/*
 * Callback interface for video ad events, each keyed by slot id: ready, playback start, progress
 * with current position and total duration, failure with a message, completion and close.
 */
package com.altavel.adsdk;

public interface OnVideoAdStateListener {

	/**
	 * 视频广告加载成功
	 */
	public void onVideoAdReadySuccess(String slotId);

	/**
	 * 视频广告播放开始
	 */
	public void onVideoAdStart(String slotId);

	/**
	 * 视频广告播放进度返回
	 */
	public void onVideoAdProgress(final int currentPostion, final int allDuration, String slotId);

	/**
	 * 视频广告加载或播放时发生错误
	 */
	public void onVideoAdFailed(String slotId, String message);

	/**
	 * 视频广告播放完成
	 */
	public void onVideoAdComplete(String slotId);

	/**
	 * 视频广告关闭回调
	 */
	public void onVideoAdClose(String slotId);
}
