package com.altavel.adsdk;

public interface InterstitialAdStateListener {
	
	public void onInterstitialAdReady(String slotId);

	/**
	 * 开屏 或 全插视频
	 * 广告展示回调
	 * @param slotId
	 */
	public void onInterstitialAdShow(String slotId);

	/**
	 * 开屏 或 全插视频
	 * 广告点击回调
	 * @param slotId
	 */
	public void onInterstitialAdClick(String slotId);

	/**
	 * 开屏 或 全插视频
	 * 广告展示失败
	 * @param slotId
	 * @param failMsg
	 */
	public void onInterstitialAdFailed(String slotId, String failMsg);

	/**
	 * 开屏 或 全插视频
	 * 广告销毁回调
	 * @param slotId
	 */
	public void onInterstitialAdClose(String slotId);

}
