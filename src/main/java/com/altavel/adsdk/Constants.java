/*
 * Shared constants for the ad SDK: request parameter keys, ad type codes, handler message ids,
 * server hosts and paths, user-facing download texts, and UI sizes. Most are final, but HQ_URL,
 * V_HOST, X_HOST, CLOSE_BUTTON, ISGDT and video_interstitia_full are plain statics that can be
 * reassigned at runtime, and every reader then sees the new value.
 */
package com.altavel.adsdk;

public class Constants {
	/* 版本号 */
	public static final String VERSION = "60205";
	/**
	 * Numeric twin of VERSION; both hold the same number and should stay equal.
	 */
	public static final int V_SDK = 60205;
	// 请求参数
	public static final String Altavel_Slotid = "slotid"; //广告位标识
	public static final String Altavel_Appid = "appid"; //应用标识符

	public static final String AD_TYPE = "adt"; //广告类型
	public static final String AD_WIDTH = "adw"; //广告物料位宽度
	public static final String AD_HEIGHT = "adh"; //广告物料位高度

	public static final String DSO = "dso";
	public static final String DEVICE = "device"; //设备信息
	public static final String APP = "app"; //应用信息
	public static final String GEO = "geo"; //地理位置信息
	public static final String VSDK = "vsdk"; //SDK版本号

	public static final int AD_TYPE_BANNER = 0;
	public static final int AD_TYPE_POSTER = 1;
	public static final int AD_TYPE_VIDEO = 3;
	public static final int AD_TYPE_SPLASH = 4;
	/**
	 * Shares the value 4 with AD_TYPE_SPLASH, so the two cannot appear as separate cases in one
	 * switch.
	 */
	public static final int AD_TYPE_HTML_AD = 4;
	public static final int AD_TYPE_FILL = 5;
	public static final int AD_TYPE_FVIDEO = 6;

	/* handle消息类型ID */
	public static final int ACTION_BASE = 0x100;
	/**
	 * AdView's handler dispatches on MSG_SHOW_AD and MSG_REQUES_AD, and MSG_REQUES_AD also serves
	 * as the task id of banner requests.
	 */
	public static final int MSG_SHOW_AD = ACTION_BASE + 1;
	public static final int MSG_DISMISS = ACTION_BASE + 2;
	public static final int MSG_REQUES_AD = ACTION_BASE + 3;
	public static final int MSG_TRACK = ACTION_BASE + 4;
	public static final int MSG_LOAD_FINISH = ACTION_BASE + 5;
	public static final int MSG_LOAD_ERROR = ACTION_BASE + 6;
	public static final int MSG_REQUES_LPG = ACTION_BASE + 7;
	public static final int HQ_RULE = ACTION_BASE + 11;

	/* 自动关闭的毫秒数 5S */
	public static final long DISMISS_DELAY = 5000;

	/**
	 * hq服务器地址
	 */
	public static String HQ_URL = "http://q.hqsvc.example/q/hq.php?";

	/**
	 * Not final, so the hosts can be reassigned at runtime.
	 */
	public static String V_HOST = "http://v.adsdk.example";
	public static String X_HOST = "http://api.adsdk.example";

	/* 视频接口 */
	public static final String GET = "/phone/get.php";
	public static final String VIDEO = "/phone/video.php";

	/**
	 * 默认的动画时长
	 */
	public static final int Anime_Duration = 1000;
	public static final int MSG_SUCCESS = 0x00;
	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	public static final long FIFTEEN_MINUTES = 15 * 60 * 1000;
	public static final String ACTION_START_UP = "altavel_action_start_up";
	public static final String MSG_DOWNLOADING = "正在下载中...请稍候!";
	public static final String MSG_DOWNLOADED = "已下载完成,点击请安装!";
	public static final String MSG_INSTLLED = "已安装成功,点击进入!";
	public static final String MSG_DOWNLOAD_TIPS = "已下载 ";
	public static final String MSG_DOWNLOAD_PAUSS = "您当前在非WIFI网络环境下，已暂停下载";
	public static final String MSG_CONTINUE_DOWNLOADING = "继续下载中...请稍候!";

	public static final String URL_ABOUT_BLANK = "about:blank";

	public static final long GAP = 6000;

	/* 关闭按钮的大小 */
	public static int CLOSE_BUTTON = 32; // 默认关闭按钮大小，可通过setCLoseBtnBig调大
	public static final int CLOSE_BUTTON_PADDING = 0;
	public static final int AD_ACTIVITY_CLOSE_BUTTON = 26;

	public static String ISGDT = "isgdt";
	//定义广点通宏定义参数
	public static final String CLICKID = "__CLICK_ID__";
	public static final String IT_CLK_PNT_DOWN_X = "IT_CLK_PNT_DOWN_X";
	public static final String IT_CLK_PNT_DOWN_Y = "IT_CLK_PNT_DOWN_Y";
	public static final String IT_CLK_PNT_UP_X = "IT_CLK_PNT_UP_X";
	public static final String IT_CLK_PNT_UP_Y = "IT_CLK_PNT_UP_Y";
	public static int video_interstitia_full = 0; // 默认插屏广告不开启全屏
}
