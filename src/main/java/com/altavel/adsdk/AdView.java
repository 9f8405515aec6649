/*
 * Banner ad view that fetches ads, shows each ad's HTML in one of two web views inside a
 * ViewSwitcher, and refreshes on a timer. Attaching to a window starts the MSG_REQUES_AD timer and
 * sends a request, and sendADRequest queues a task whose outcome returns to onResult or onError.
 * An approved ad is sized to its parent and posted as MSG_SHOW_AD, which loads it into
 * frontWebView first and backWebView afterwards. When the page loads, onLoadAdFinish animates to
 * it, and the out-animation's end swaps the two references. Failures raise a per-appid failure
 * count and timestamp in preferences, and success resets them.
 */
package com.altavel.adsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.animation.AnimeType;
import com.altavel.adsdk.animation.SwitchAnime;
import com.altavel.adsdk.animation.SwitchAnimeFactory;
import com.altavel.adsdk.basic.RuleManage;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.net.AltavelAdAPI;
import com.altavel.adsdk.parser.AdParser;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.report.RuleCheckCallBack;
import com.altavel.adsdk.utils.HtmlUtil;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.Utils;
import com.altavel.adsdk.webview.AdWebClient;
import com.altavel.adsdk.webview.WZAdWebView;
import com.altavel.adsdk.webview.WZAdWebViewCallback;

public class AdView extends FrameLayout implements TaskEntity.OnResultListener {
	protected Context context;
	protected WZAdWebView frontWebView;
	protected WZAdWebView backWebView;
	protected int adSize;
	/**
	 * Set in onAttachedToWindow and cleared in onDetachedFromWindow; both the refresh handler and
	 * sendADRequest read it before requesting.
	 */
	private volatile boolean isOnScreen;
	protected ViewSwitcher viewSwitcher;
	protected AdBannerListener adListener;
	private String adLogo;
	private String altavelAppid;
	/**
	 * Passed to HtmlUtil.changeCloseTime for every ad's HTML; -1 is the default when setCloseTiem
	 * is never called.
	 */
	private int closeTiem = -1;
	/**
	 * Seconds between refreshes; setRefreshInterval stores -1 for both 0 and -1, and -1 stops the
	 * timer.
	 */
	private int requestInterval = 20; //刷新间隔时间
	private AdWebClient webClient;
	/**
	 * Self-reference so the inner callback and handler can reach this view.
	 */
	private AdView adView;
	private int animeType;
	/**
	 * Random pick from the previous switch; generateSwitchAnime keeps the current animations when
	 * a new pick matches it.
	 */
	private int lastAnimeType;
	private int sideMarginSize;
	private PreferencesHelper ph;

	public void setAdListener(AdBannerListener adListener) {
		this.adListener = adListener;
	}

	public AdView(Context context, String altavelAppid) {
		super(context);
		this.context = context;
		this.altavelAppid = altavelAppid;
		this.adSize = AdSize.Size_NA;
		adView = this;
		initAdView(context);
	}

	public AdView(Context context, int adSize, String altavelAppid) {
		super(context);
		this.context = context;
		this.altavelAppid = altavelAppid;
		this.adSize = adSize;
		adView = this;
		initAdView(context);
	}

	/**
	 * XML constructor: adSize and altavelAppid come from attributes in the app's own package
	 * namespace, and altavelAppid must be present because initAdView calls replace on it.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.adSize = AdSize.Size_NA;
		adSize = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/" + context.getPackageName(), "adSize", AdSize.Size_NA);
		altavelAppid = attrs.getAttributeValue("http://schemas.android.com/apk/res/" + context.getPackageName(), "altavelAppid");
		adView = this;
		initAdView(context);
	}

	public int getAnimeType() {
		return animeType;
	}

	public void setAnimeType(int animeType) {
		this.animeType = animeType;
	}

	private void initAdView(Context context) {
		ph = PreferencesHelper.getInstance(context);
		Utils.DeleteDownLoadContentFileByTimeInterval(context); // 清除过期的下载缓存数据
		this.setAnimationCacheEnabled(true); // 开启动画绘图缓存
		isOnScreen = false;
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);

		this.animeType = AnimeType.Anime_Random;// 默认的切换效果
		this.lastAnimeType = AnimeType.Anime_Random;

		// Spaces are removed and the id lowercased before AdManager sees it, so " AB c" becomes
		// "abc" everywhere the field is used later.
		altavelAppid = altavelAppid.replace(" ", "").toLowerCase();
		AdManager.getInstance().initAdManager(context, altavelAppid); // 初始化

		webClient = new AdWebClient(context);
		// Routes page-start and load-finish events from the shared web client back into this view.
		webClient.callback = new AdViewCallback();

		// Size_NA is resolved here, before the switcher's layout params are built from the size.
		if (adSize == AdSize.Size_NA) {
			adSize = AdSize.getFixAdBanner();
		}

		viewSwitcher = new ViewSwitcher(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(AdSize.getAdWidth(adSize), AdSize.getAdHeight(adSize), 0x99);
		viewSwitcher.setLayoutParams(layoutParams);
		this.addView(viewSwitcher);
	}

	public void setCloseTiem(int closeTiem) {
		this.closeTiem = closeTiem;
	}

	public void setAdLogo(String adLogo) {
		this.adLogo = adLogo;
	}

	public void setCLoseBtnBig() {
		// CLOSE_BUTTON is static, so this enlarges the close button for every reader in the
		// process, not just this view.
		Constants.CLOSE_BUTTON = 38;
	}

	/**
	 * Replaces the switcher's fixed ad-sized params with match-parent plus equal left and right
	 * margins; the stored size is reused when fitting an ad in onResult.
	 */
	public void sideMargin(int size) {
		this.sideMarginSize = size;
		try {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0x99);
			layoutParams.leftMargin = size;
			layoutParams.rightMargin = size;
			viewSwitcher.setLayoutParams(layoutParams);
		} catch (Throwable e) {
			LogUtil.e(e.toString());
		}
	}

	/**
	 * 广告展示界面监听
	 */
	private class AdViewCallback implements WZAdWebViewCallback {
		@Override
		public void onWebViewLoadFinish(WebView webView) {
			// The switch to a new ad waits for its page to finish loading.
			adView.onLoadAdFinish();
		}

		@Override
		public void onWebViewClick(WebView webView, boolean canGoBack) {
		}

		@Override
		public void onPageStarted() {
			// Triggers an immediate refresh tick; the handler requests only if the window has
			// focus and then reschedules the full interval.
			mHandler.sendEmptyMessage(Constants.MSG_REQUES_AD);
		}
	}

	/**
	 * 获取广告
	 */
	protected void sendADRequest() {
		// 判断是否需要http请求广告数据
		String request = RuleManage.getInstance().configRight(context, altavelAppid, RuleManage.O_ARR);
		// configRight returns a non-empty string when requests are blocked, and that string is
		// reported as the error.
		if (!Utils.stringIsEmpty(request)) {
			if (adListener != null)
				adListener.onAdError(request);
			return;
		}

		//对象是否可见
		if (isOnScreen && getVisibility() == View.VISIBLE) {
			//获取广告请求频率
			try {
				// Frequency limit per appid; a refusal reports the hourly-limit error code.
				if (!RuleManage.getInstance().isSend(context, "banner", altavelAppid)) {
					if (adListener != null)
						adListener.onAdError(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
					return;
				}

				String postParams = HttpUtil.createPostParams(context, altavelAppid, "banner", Constants.AD_TYPE_BANNER, AdSize.getAdWidth(adSize),
						AdSize.getAdHeight(adSize));
				// The task id MSG_REQUES_AD is what onResult and onError check to recognise this
				// request.
				HttpUtil.AddTaskToQueueHead(AltavelAdAPI.getInstance().getXUrl(), postParams, Constants.MSG_REQUES_AD, new AdParser(), this);

			} catch (Exception e) {
				// Failures here are only logged; the listener is not told.
				LogUtil.e(e.toString());
			}
		} else if (adListener != null)
			adListener.onAdError("This AdView is invisible");
	}

	private void generateSwitchAnime() {
		int randomAnimeType = SwitchAnimeFactory.randomAnimeType();
		// Leaves the previously set in and out animations in place when the new pick equals the
		// last one.
		if (lastAnimeType == randomAnimeType) {
			return;
		}
		lastAnimeType = randomAnimeType;
		SwitchAnime swichAnime = SwitchAnimeFactory.getSwitchAnimation(randomAnimeType);
		viewSwitcher.setInAnimation(swichAnime.getSwichInAnime(adSize));
		Animation outAnimation = swichAnime.getSwitchOutAnime(adSize);
		// The out-animation's end is what swaps frontWebView and backWebView.
		outAnimation.setAnimationListener(new SwicthAnimeListener());
		viewSwitcher.setOutAnimation(outAnimation);
	}

	private void onLoadAdFinish() {
		// 生成动画
		generateSwitchAnime();
		try {
			// Zero children means this is the first ad, so frontWebView is added and shown without
			// a switch.
			switch (viewSwitcher.getChildCount()) {
			case 0:
				viewSwitcher.addView(frontWebView);
				break;
			case 1:
				// Detaching the old page's client stops its page events from reaching
				// AdViewCallback and triggering another switch.
				frontWebView.setWebViewClient(null);
				viewSwitcher.addView(backWebView);
				int index = viewSwitcher.indexOfChild(backWebView);
				viewSwitcher.setDisplayedChild(index);
				break;
			// Both web views are already children, so only the displayed child changes to
			// backWebView.
			default:
				frontWebView.setWebViewClient(null);
				index = viewSwitcher.indexOfChild(backWebView);
				viewSwitcher.setDisplayedChild(index);
				break;
			}
		} catch (Exception e) {
			LogUtil.e(e.toString());
		}
	}

	private class SwicthAnimeListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// 切换frontWebView和backWebView的指针，以简化操作.
			switchAdView();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private void switchAdView() {
		// Nothing to swap before a second ad has created backWebView.
		if (backWebView != null) {
			WZAdWebView temp = frontWebView;
			frontWebView = backWebView;
			backWebView = temp;

			// 清除备份View中的缓存和内容
			backWebView.clearCache(true); // 清除缓存
			backWebView.destroyDrawingCache(); // 销毁绘图缓存
			backWebView.clearView(); // 清除显示内容
		}
	}

	@Override
	@SuppressLint("WrongConstant")
	protected void onAttachedToWindow() {
		isOnScreen = true;
		// Schedules the first timed tick, or cancels ticks when the interval is 0 or -1.
		this.setRefreshInterval(requestInterval);
		if (requestInterval != -1) // 请求广告数据
			sendADRequest();
		super.onAttachedToWindow();
	}

	@Override
	public int getVisibility() {
		return super.getVisibility();
	}

	@Override
	@SuppressLint("WrongConstant")
	protected void onDetachedFromWindow() {
		isOnScreen = false;
		mHandler.removeMessages(Constants.MSG_REQUES_AD); // the interval stays, so onAttachedToWindow restarts it
		super.onDetachedFromWindow();
	}

	public void setRefreshInterval(int intervalSeconds) {
		// Both branches remove pending ticks first, so repeated calls never leave two timer chains
		// running.
		if (intervalSeconds == -1 || intervalSeconds == 0) {
			this.requestInterval = -1;
			mHandler.removeMessages(Constants.MSG_REQUES_AD);
		} else {
			this.requestInterval = intervalSeconds;
			mHandler.removeMessages(Constants.MSG_REQUES_AD);
			// 20 seconds posts the tick 20000 ms later; intervalSeconds above 2147483 would
			// overflow the int millisecond product.
			mHandler.sendEmptyMessageDelayed(Constants.MSG_REQUES_AD, requestInterval * 1000);
		}
	}

	/**
	 * Created at field initialisation, so it runs on the looper of the thread that constructs the
	 * view.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MSG_REQUES_AD:
				// The interval or attachment may have changed since this tick was posted, and
				// breaking here ends the chain.
				if (requestInterval == -1 || !isOnScreen) // 可能是被突然改了
					break;

				// Without window focus the request is skipped, but the tick is still rescheduled
				// so refreshing continues.
				if (adView.hasWindowFocus()) {
					sendADRequest();
				}
				mHandler.removeMessages(Constants.MSG_REQUES_AD);
				mHandler.sendEmptyMessageDelayed(Constants.MSG_REQUES_AD, requestInterval * 1000);
				break;

			case Constants.MSG_SHOW_AD:
				// 显示广告
				final AdEntity ad = (AdEntity) msg.obj;
				String html = ad.html;
				// Close time and logo are injected into the HTML before either web view loads it.
				html = HtmlUtil.changeCloseTime(closeTiem, html);
				html = HtmlUtil.changeAdLogo(adLogo, html);

				// The first ad goes straight into frontWebView with a white background; every
				// later ad loads into backWebView and is shown only after onLoadAdFinish.
				if (frontWebView == null) {
					frontWebView = new WZAdWebView(context);
					frontWebView.setAd(ad);
					WebSettings webSettings = frontWebView.getSettings();
					webSettings.setSupportZoom(false);
					frontWebView.setBackgroundColor(Color.WHITE);
					// The client must be set before loading so the load-finish callback fires and
					// the view gets added to the switcher.
					frontWebView.setWebViewClient(webClient);
					webClient.setAdEntity(ad);
					frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
					if (adListener != null) {
						frontWebView.setBannerListener(adListener);
						// onAdShow fires as loading begins, not after the page is displayed.
						adListener.onAdShow(AdView.this);
					}
				} else {
					if (backWebView == null) {
						backWebView = new WZAdWebView(context);
						backWebView.setBackgroundColor(Color.TRANSPARENT);
						WebSettings webSettings = backWebView.getSettings();
						webSettings.setSupportZoom(false);
					}
					backWebView.setWebViewClient(webClient);
					webClient.setAdEntity(ad);
					backWebView.setAd(ad);
					backWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
					if (adListener != null) {
						backWebView.setBannerListener(adListener);
						adListener.onAdShow(AdView.this);
					}
				}
				// 用于标识广告收到并展示的上报
				new ReportRule.Builder().arrayList(ad.imp).setIsfxy(ad.isfxy).sendTypeId(523).build().sendReportTrack();
				break;
			}
			return false;
		}
	});

	@Override
	public void onResult(Object result) {
		TaskEntity taskEntity = (TaskEntity) result;
		// Only banner request tasks are handled; other task ids are ignored.
		if (taskEntity.taskId == Constants.MSG_REQUES_AD) {
			final AdEntity adEntity = (AdEntity) taskEntity.outObject;
			// res 0 is the success path; any other value is treated as a server-side miss in the
			// else branch.
			if (adEntity.res == 0) {
				try {
					PreferencesHelper.getInstance(context).savaNoadnum("banner", adEntity.noadnum);
					PreferencesHelper.getInstance(context).savaNoadwait("banner", adEntity.noadwait);
				} catch (Throwable e) {
					LogUtil.e(e.toString());
				}
				// RuleManage decides whether the ad is shown: adopt continues to display,
				// intercept reports the error and restarts the timer.
				RuleManage.getInstance().Checking(context, adEntity, new RuleCheckCallBack() {
					@Override
					public void adopt() {
						try {
							LogUtil.d(adEntity.dplink);
							if (!TextUtils.isEmpty(adEntity.dplink)) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adEntity.dplink));
								// An unhandled deep link drops the ad only when there is no
								// separate landing page to fall back on.
								if (!Utils.deviceCanHandleIntent(context, intent)) {//设备无法处理该深度链接
									//落地页为空或与深度链接相同时丢弃该广告
									if (TextUtils.isEmpty(adEntity.lpg) || adEntity.dplink.equalsIgnoreCase(adEntity.lpg)) {
										if (adListener != null)
											adListener.onAdError(ErrorCode.APP_NOT_FOUND.getCode());
										LogUtil.d("drop it ");
										return;
									}
								}
							}
						} catch (Exception e) {
							LogUtil.e(e.toString());
						}

						try {
							//根据广告实际宽高比例,适配viewSwitcher宽度
							if (adSize == AdSize.Size_NA && adEntity.adh > 0 && adEntity.adw > adEntity.adh) {
								double wh = adEntity.adw * 1.0 / adEntity.adh;
								int sideMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sideMarginSize,
										context.getResources().getDisplayMetrics());
								int height = (int) ((adView.getWidth() - sideMarginPx * 2) / wh);
								int newWidth = (int) (height * wh);
								if (sideMarginSize > 0) {
									FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(newWidth, height, 0x99);
									layoutParams.setMargins(sideMarginPx, 0, sideMarginPx, 0);
									viewSwitcher.setLayoutParams(layoutParams);
								}
							}
						} catch (Exception e) {
							LogUtil.e(e.toString());
						}

						try {
							ViewGroup parent = (ViewGroup) adView.getParent();
							if (parent != null) {
								int width = parent.getWidth();
								int height = parent.getHeight();
								// The parent must be wider than tall with an area of at least
								// 16000 px; 200 by 100 passes, 100 by 200 fails and the ad is not
								// shown.
								if (width > height && width > 0 && height > 0 && width * height >= 16000) {
									// With a 640 by 100 ad size (ratio 6.4) and an 800 by 80
									// parent, this step is skipped, and the next one sets width to
									// 80 * 6.4 = 512, giving 512 by 80.
									if (width < AdSize.getAdWidth(adSize)) {//实际宽度小于建议宽度时先拿实际宽度计算高度适配
										double aspectRatio = AdSize.getAdWidth(adSize) * 1.0 / AdSize.getAdHeight(adSize);
										height = (int) (width / aspectRatio);
										FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, 0x99);
										viewSwitcher.setLayoutParams(layoutParams);
									}
									if (height != 0 && height < AdSize.getAdHeight(adSize)) {
										//按照比例算出来的广告位宽度小于实际宽度时按照实际高度修改宽度
										double aspectRatio = AdSize.getAdWidth(adSize) * 1.0 / AdSize.getAdHeight(adSize);
										width = (int) (height * aspectRatio);
										FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, 0x99);
										viewSwitcher.setLayoutParams(layoutParams);
									}
								} else {
									if (adListener != null)
										adListener.onAdError(ErrorCode.REQUEST_ADROOM_ERR.getCode());

									if (PreferencesHelper.getInstance(context) != null) {
										PreferencesHelper.getInstance(context).saveBcont(altavelAppid,
												ph.getBcont(altavelAppid) + 1);
										PreferencesHelper.getInstance(context).saveBtime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
									}
									// Returning here skips the counter reset and the MSG_SHOW_AD
									// post, so this ad is never displayed.
									return;
								}
							}
						} catch (Throwable e) {
							LogUtil.e(e.toString());
						}

						try {
							if (ph != null) {
								// A shown ad resets the failure count and clears its timestamp.
								ph.saveBcont(altavelAppid, 0);
								ph.saveBtime(altavelAppid, "");
								ph.savaNoadnum("banner", adEntity.noadnum);
								ph.savaNoadwait("banner", adEntity.noadwait);
							}
						} catch (Throwable e) {
							LogUtil.e(e.toString());
						}

						Message msg = Message.obtain();
						msg.what = Constants.MSG_SHOW_AD;
						msg.obj = adEntity;
						// The web views are touched only from mHandler's thread, not from
						// whichever thread delivered the result.
						mHandler.sendMessage(msg);
					}

					@Override
					public void intercept(ErrorCode code) {
						if (adListener != null)
							adListener.onAdError(code.getCode());
						if (ph != null) {
							ph.saveBcont(altavelAppid, ph.getBcont(altavelAppid) + 1);
							ph.saveBtime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
						}
						// Reposts the tick a full interval from now.
						setRefreshInterval(requestInterval);
					}
				});
			} else {
				if (adListener != null) {
					// The server's message is preferred; FOUND_AD_ERR is the fallback when it is
					// null or empty.
					if (null != adEntity.msg && !adEntity.msg.isEmpty()) {
						adListener.onAdError(adEntity.msg);
					} else {
						adListener.onAdError(ErrorCode.FOUND_AD_ERR.getCode());
					}

				}
				try {
					if (ph != null) {
						ph.saveBcont(altavelAppid, ph.getBcont(altavelAppid) + 1);
						ph.saveBtime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
						ph.savaNoadnum("banner", adEntity.noadnum);
						ph.savaNoadwait("banner", adEntity.noadwait);
					}
				} catch (Throwable e) {
					LogUtil.e(e.toString());
				}

				setRefreshInterval(requestInterval);
			}
		}
	}

	@Override
	public void onError(Object result) {

		try {
			TaskEntity taskEntity = (TaskEntity) result;
			if (taskEntity.taskId == Constants.MSG_REQUES_AD) {
				if (adListener != null)
					adListener.onAdError(taskEntity.errorMsg.errorMessage);
				setRefreshInterval(requestInterval);
				if (ph != null) {
					ph.saveBcont(altavelAppid, ph.getBcont(altavelAppid) + 1);
					ph.saveBtime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
				}
			}
		} catch (Throwable e) {
			LogUtil.e(e.toString());
		}

	}
}
