/*
 * Shows a video ad handed over by another screen, placed next to or over a web landing page, and
 * turns taps on the video, the info card, the page or page script into click handling. onCreate
 * takes the shared player from JmvdMgr. When the fsv extra is present, initFullSView sizes the
 * player, initDefModel builds the window with the web view and controls, and addControlView lays a
 * tap area over the video. Click paths run through downloadlpg, clickRange, onDownloadStart or the
 * web client's link hook; when the ad's clktype is 1 they first queue task 263, and onResult
 * rewrites click ids and targets before a deep link, APK download, AdActivity or another app is
 * opened. The touch coordinates dx, dy, ux, uy, the record id SQId and the player's ad entity are
 * shared by all these paths, and finishActivity sends close reports and then either hands the
 * player back or releases it.
 */
package com.calbetor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetor.JMobConfig;
import com.calbetor.listener.OnSendReportListener;
import com.calbetor.utils.LogUtil;
import com.calbetor.video.jmvideoplay.AutoPlay.AutoPlayManager;
import com.calbetor.video.jmvideoplay.JMMediaManager;
import com.calbetor.video.jmvideoplay.JMUtils;
import com.calbetor.video.jmvideoplay.Jmvd;
import com.calbetor.video.jmvideoplay.JmvdMgr;
import com.calbetor.video.jmvideoplay.OnVideoPlayed;
import com.calbetor.widget.CornerImageView;
import com.calbetor.widget.CustomRoundButton;
import com.calbetor.widget.ratingstar.RatingStarView;
import com.altavel.adsdk.AdActivity;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.entity.GdtEntity;
import com.altavel.adsdk.gdService;
import com.altavel.adsdk.imagecache.AsyncImageLoader;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.parser.GdtParser;
import com.altavel.adsdk.parser.ParserTags;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.HtmlUtil;
import com.altavel.adsdk.utils.PicUtils;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.ScreenUtil;
import com.altavel.adsdk.utils.Utils;
import com.altavel.adsdk.webview.WZAdWebView;
import com.altavel.adsdk.webview.WZAdWebViewCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements four callback contracts, so the activity itself receives the web view's download
 * events, results of queued HTTP tasks, clicks from the ad web view, and the player's completion
 * and timer events.
 */
public class AdLandScapeVideoActivity extends BaseActivity implements DownloadListener,
        TaskEntity.OnResultListener, WZAdWebViewCallback, OnVideoPlayed {
    /**
     * Landing page view, created in initDefModel through getWebView. finishActivity destroys it
     * and sets it to null, so later code checks it for null before use.
     */
    private WZAdWebView mWebView;
    /**
     * Root layout set as content view; it holds the video room, the web room and, for landscape
     * ads, the reveal button, arrow icon and info card.
     */
    private RelativeLayout mMainRoom;
    /**
     * Container the player is placed in; clearVideo removes the player and sets this to null.
     */
    private RelativeLayout mVideoRoom;
    /**
     * Holds the web view; for landscape ads it starts invisible and slides in from the right when
     * revealed.
     */
    private RelativeLayout mWebViewRoom;
    /**
     * Shared player taken from JmvdMgr; its mAdEntity supplies every ad setting and tracking URL
     * list used in this class.
     */
    private Jmvd mVideoView;

    /**
     * Player size captured on the first switch to full screen and reused to restore normal size; 0
     * means nothing has been captured yet.
     */
    private float nFullH;
    private float nFullW;
    /**
     * Last touch-down (dx, dy) and touch-up (ux, uy) coordinates, written by the info card, the
     * web view's touch listener and getWebView, and passed to Utils.replaceXY and every click
     * report.
     */
    private float dx, dy, ux, uy;
    private boolean isSendClick = true;
    private int dtimes;
    private int noxy = 0;
    /**
     * 点击类型标识
     * 0为touch
     * 2为downloadListener
     */
    private int clickType = -1;
    /**
     * clickType starts at -1, which matches neither ON_TOUCH nor ON_DOWNLOADLISTENER, so a task
     * 263 result that arrives before a click path sets it only rewrites click ids and opens
     * nothing.
     */
    private final int ON_TOUCH = 0;
    private final static int ON_DOWNLOADLISTENER = 2;

    /**
     * Values stored in type by initFullSView; onTimerEnd, the card's touch handler and
     * addControlView act differently only for VIDEO_TYPE_LANDSCAPE.
     */
    private final static int VIDEO_TYPE_PORTRAIT = 1;
    private final static int VIDEO_TYPE_LANDSCAPE = 2;
    /**
     * Download URL remembered by onDownloadStart and replaced by the resolved link when task 263
     * returns one; onError falls back to whatever it holds.
     */
    private String onDownloadStart_url;
    /**
     * Shaking round button and arrow icon that reveal the web room; both exist only for landscape
     * ads.
     */
    private TextView showWebViewButton;
    private ImageView showWebViewIcon;
    /**
     * True when the ad's width is greater than its height; it picks the landscape layout in every
     * sizing step.
     */
    private boolean isFullVideo = false;
    /**
     * Debounce stamps in milliseconds: mLastClickTime for the web client's link hook, the next one
     * for clickRange. Each accepts a click only when more than 1000 ms have passed since the last
     * accepted one.
     */
    private long mLastClickTime = 0;
    private long mLastClickRangeTime = 0;
    /**
     * Row id of the download record inserted in onCreate, -1 until then; record updates, click-id
     * rewrites and the DownloadService extras all use it.
     */
    private long SQId = -1;
    private RelativeLayout tcv;
    /**
     * Bottom info card with logo, title, rating and action button; built for landscape ads and
     * attached only when isbox is not 0.
     */
    private RelativeLayout reContainer;
    private CornerImageView ivLogo;
    private CustomRoundButton roundButton;
    private TextView tvTitle;
    private RatingStarView ratingStarView;
    private TextView ratingTextDes;
    /**
     * Transparent view laid over the video by addControlView as the tap area.
     */
    private View controlView;

    /**
     * 视频类型,1为竖屏,2为横屏,0默认为竖屏
     */
    private int type = 0;
    /**
     * Set when onTimerEnd reveals the web room by itself.
     */
    private AtomicBoolean isAutoShow = new AtomicBoolean(false);
    /**
     * True once a landing page jump has started. downloadlpg does nothing while it is set, and the
     * close button closes at once when it is set.
     */
    private AtomicBoolean isJumpLpg = new AtomicBoolean(false);
    /**
     * Set by onTimerEnd. For act 1 ads the close button reveals the page on the first press and
     * only closes once this is true.
     */
    private AtomicBoolean isTimerShow = new AtomicBoolean(false);

    @SuppressLint({"JavascriptInterface", "ClickableViewAccessibility", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags have to be requested before super.onCreate and before any
        // content view exists, otherwise requestFeature throws; a failure here is only logged and
        // creation continues.
        try {
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Sensor landscape lets the device turn between both landscape directions but never to
            // portrait.
            this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        super.onCreate(savedInstanceState);
        Intent mIntent = getIntent();
        try {
            // The player comes from the screen that was showing it; if the lookup fails or gives
            // null, the activity finishes.
            mVideoView = JmvdMgr.getCurrentjmvd();
            mVideoView.setOnVideoPlayCompleted(this);
            if (mVideoView == null) {
                LogUtil.e("videoView null");
                finish();
            }
        } catch (Exception e) {
            finish();
        }
        try {
            // The layout is built only when the fsv extra holds its own tag value; the ad's width
            // and height then choose the layout. Any failure here or in the record insert finishes
            // the activity.
            if (mIntent != null && mIntent.hasExtra(ParserTags.fsv)
                    && mIntent.getStringExtra(ParserTags.fsv).equals(ParserTags.fsv)) {
                initFullSView(mVideoView.mAdEntity.adw, mVideoView.mAdEntity.adh);
            }
            // Creates the download record for this ad; its id is needed by every later download
            // start and click-id update.
            SQId = Utils.insertDownloadRecord(this, mVideoView.mAdEntity);
        } catch (Throwable e) {
            LogUtil.e(e.toString());
            finish();
        }
    }

    /**
     * 初始化插针广告视频播放UI
     */
    private void initFullSView(int width, int height) {
        // Example: a 1280 by 720 ad sets isFullVideo and type 2, the player gets the screen height
        // and a width from the 9:16 helper; a 720 by 1280 ad gets type 1, the screen height and
        // half the screen width.
        int videoWidth = 0, videoHeight = 0;
        if (width > height) {
            isFullVideo = true;
        }
        if (mVideoView != null) {
            mVideoView.showVFullScreenVideo();
            if (isFullVideo) {
                type = VIDEO_TYPE_LANDSCAPE;
                videoHeight = ScreenUtil.getScreenHeight(this);
                videoWidth = ScreenUtil.getWidthFromHeight(videoHeight, ScreenUtil.RATIO_TYPE_9_16);
            } else {
                type = VIDEO_TYPE_PORTRAIT;
                videoHeight = ScreenUtil.getScreenHeight(this);
                videoWidth = ScreenUtil.getScreenWidth(this) / 2;
            }
            LogUtil.d("width:" + videoWidth + "--height:" + videoHeight);
            mVideoView.setLayoutParams(new ViewGroup.LayoutParams(videoWidth, videoHeight));

            // Close rules: after a landing page jump, close at once. For act 1 ads, the first
            // press before the timer fired calls onTimerEnd to reveal the page instead of closing.
            // Every other ad closes at once. What closing does is up to the full-screen listener.
            View closeButton = mVideoView.getCloseButton();
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isJumpLpg.get()) {
                            if (null != mVideoView.getFullScreenVideoAdListener()) {
                                mVideoView.getFullScreenVideoAdListener().onFullScreenVideoAdClose(AdLandScapeVideoActivity.this);
                            }
                        } else {
                            if (mVideoView.mAdEntity.act == 1) {
                                if (isTimerShow.get()) {
                                    if (null != mVideoView.getFullScreenVideoAdListener()) {
                                        mVideoView.getFullScreenVideoAdListener().onFullScreenVideoAdClose(AdLandScapeVideoActivity.this);
                                    }
                                } else {
                                    onTimerEnd();
                                }
                            } else {
                                if (null != mVideoView.getFullScreenVideoAdListener()) {
                                    mVideoView.getFullScreenVideoAdListener().onFullScreenVideoAdClose(AdLandScapeVideoActivity.this);
                                }
                            }
                        }
                        // canClear is sent on every press, whichever branch ran above, and a
                        // failure there is only logged.
                        try {
                            if (mVideoView.getClearListener() != null) {
                                mVideoView.getClearListener().canClear();
                            }
                        } catch (Throwable e) {
                            LogUtil.e(e.toString());
                        }
                    }
                });
            }
            // initDefModel must run before the player is added, because it creates mVideoRoom and
            // sets the content view.
            initDefModel();
            // The player may still sit in the screen it came from; a view can have only one
            // parent, so it is detached first.
            checkParent(mVideoView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtil.getWidthFromHeight(ScreenUtil.getScreenHeight(this),
                    ScreenUtil.RATIO_TYPE_9_16), ScreenUtil.getScreenHeight(this));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Landscape ads keep the size set above; portrait ads get the centred 9:16 params
            // built here.
            if (isFullVideo) {
                mVideoRoom.addView(mVideoView);
            } else {
                mVideoRoom.addView(mVideoView, params);
            }
            // Playback starts before the tap area is added; addControlView reads type, which has
            // to be set by then.
            mVideoView.startVideo();
            addControlView();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initDefModel() {
        mMainRoom = new RelativeLayout(this);
        mVideoRoom = new RelativeLayout(this);
        mVideoRoom.setId(JMUtils.generateViewId());
        setContentView(mMainRoom);


        try {
            // The player's back view is made visible. In landscape it switches to portrait and
            // normal video size; in portrait it finishes, matching onBackPressed but without its
            // fsv check. Errors are only logged.
            ImageView imageView = mVideoView.getBackView();
            if (null != imageView) {
                imageView.setVisibility(View.VISIBLE);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setFullScreen(false);
                            setVideoScreen(false);
                        } else {
                            finishActivity();
                        }
                    }
                });
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        checkParent(mVideoRoom);
        RelativeLayout.LayoutParams videoParams;
        RelativeLayout.LayoutParams params;
        // Video room size: landscape ads get a centred 9:16 box as tall as the screen; portrait
        // ads get the left half of the screen, vertically centred.
        if (isFullVideo) {
            videoParams = new RelativeLayout.LayoutParams(ScreenUtil.getWidthFromHeight(ScreenUtil.getScreenHeight(this),
                    ScreenUtil.RATIO_TYPE_9_16), ScreenUtil.getScreenHeight(this));
            videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mMainRoom.addView(mVideoRoom, videoParams);
        } else {
            videoParams = new RelativeLayout.LayoutParams(ScreenUtil.getScreenWidth(this) / 2, ScreenUtil.getScreenHeight(this));
            videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mMainRoom.addView(mVideoRoom, videoParams);
        }
        // The web room always takes half the screen width and the full height; only where it sits
        // differs by layout.
        params = new RelativeLayout.LayoutParams(ScreenUtil.getScreenWidth(this) / 2, ViewGroup.LayoutParams.MATCH_PARENT);
        if (isFullVideo) {
            // Landscape: the web room sits on the right edge, starts hidden and is revealed by the
            // button, a tap on the card or onTimerEnd.
            mWebView = getWebView();
            mWebViewRoom = new RelativeLayout(this);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            showWebViewButton = new TextView(this);
            showWebViewButton.setId(JMUtils.generateViewId());
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(0xd9ffffff);
            gradientDrawable.setShape(GradientDrawable.OVAL);

            showWebViewButton.setBackground(gradientDrawable);
            showWebViewButton.startAnimation(shakeAnimation(6));

            // The button is 144 px square, 72 px from the right edge and centred vertically; the
            // arrow icon reuses these params later, so it is drawn on top of the button.
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(144, 144);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            buttonParams.rightMargin = 72;
            showWebViewIcon = new ImageView(this);
            showWebViewIcon.startAnimation(shakeAnimation(6));
            showWebViewIcon.setImageBitmap(PicUtils.getBytes2Bitmap(JMobConfig.icon_up));
            // The same arrow bitmap is turned -90 degrees here and 90 degrees on the web room's
            // close icon, so the two point opposite ways.
            showWebViewIcon.setRotation(-90);
            checkParent(showWebViewButton);
            mMainRoom.addView(showWebViewButton, buttonParams);
            reContainer = new RelativeLayout(this);

            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xd9ffffff);
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(15);
            reContainer.setBackground(shape);

            int width2 = ScreenUtil.getWidthFromHeight(ScreenUtil.getScreenHeight(this),
                    ScreenUtil.RATIO_TYPE_9_16);

            // Card size: the 9:16 width, 100 dp high, at the bottom centre with a 5 dp gap below
            // it.
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width2,
                    ScreenUtil.dip2px(this, 100));
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            containerParams.setMargins(0, 0, 0, ScreenUtil.dip2px(this, 5));
            ivLogo = new CornerImageView(this);
            // Children of the card are placed relative to each other, so each needs an id; the
            // view's hashCode serves as that id.
            ivLogo.setId(ivLogo.hashCode());
            ivLogo.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ScreenUtil
                    .dip2px(this, 66),
                    ScreenUtil.dip2px(this, 66));
            params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params1.addRule(RelativeLayout.CENTER_VERTICAL);
            params1.setMargins(ScreenUtil.dip2px(this, 20), 0, 0, 0);
            reContainer.addView(ivLogo, params1);
            ivLogo.setImage(AsyncImageLoader.getInstance().getBitmapFromMemory(mVideoView.mAdEntity.icon));
            tvTitle = new TextView(this);
            // Falls back to txt when title is empty.
            tvTitle.setText(TextUtils.isEmpty(mVideoView.mAdEntity.title) ?
                    mVideoView.mAdEntity.txt : mVideoView.mAdEntity.title);
            tvTitle.setId(tvTitle.hashCode());
            tvTitle.setTextSize(16);
            tvTitle.setSingleLine();
            tvTitle.setTextColor(Color.BLACK);
            tvTitle.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.RIGHT_OF, ivLogo.getId());
            params2.addRule(RelativeLayout.ALIGN_TOP, ivLogo.getId());
            params2.setMargins(ScreenUtil.dip2px(this, 10),
                    ScreenUtil.dip2px(this, 5),
                    ScreenUtil.dip2px(this, 20),
                    0);
            reContainer.addView(tvTitle, params2);
            ratingStarView = new RatingStarView(this);
            ratingStarView.setStarNum(mVideoView.mAdEntity.starnum);
            // The shown rating is always 5; only the star count comes from the ad.
            ratingStarView.setRating(5);
            ratingStarView.setId(ratingStarView.hashCode());
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.RIGHT_OF, ivLogo.getId());
            params3.addRule(RelativeLayout.ALIGN_BOTTOM, ivLogo.getId());
            params3.setMargins(ScreenUtil.dip2px(this, 10), 0, 0, ScreenUtil.dip2px(this, 5));
            reContainer.addView(ratingStarView, params3);

            ratingTextDes = new TextView(this);
            ratingTextDes.setText(mVideoView.mAdEntity.stardes);
            ratingTextDes.setId(ratingTextDes.hashCode());
            ratingTextDes.setTextSize(10);
            ratingTextDes.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params4.addRule(RelativeLayout.RIGHT_OF, ratingStarView.getId());
            params4.addRule(RelativeLayout.ALIGN_BOTTOM, ratingStarView.getId());
            params4.setMargins(ScreenUtil.dip2px(this, 10),
                    0, 0, 0);
            reContainer.addView(ratingTextDes, params4);
            roundButton = new CustomRoundButton(this);
            roundButton.setId(roundButton.hashCode());
            // act 2 labels the button for a download, every other act for viewing.
            if (mVideoView.mAdEntity.act == 2) {
                roundButton.setText("立即下载");
            } else {
                roundButton.setText("立即查看");
            }
            roundButton.setTextColor(0x00000000);
            roundButton.setTextSize(14);
            // Resets isJumpLpg so downloadlpg can run again. clickType 0 is set only for clktype
            // 1, where onResult needs it to know a touch started the request.
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isJumpLpg.set(false);
                    if (mVideoView.mAdEntity.clktype == 1) {
                        clickType = 0;
                    }
                    downloadlpg();
                }
            });
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                    ScreenUtil.dip2px(this, 86),
                    ScreenUtil.dip2px(this, 36));
            params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params5.addRule(RelativeLayout.ALIGN_BOTTOM, ivLogo.getId());
            params5.setMargins(0, 0, ScreenUtil.dip2px(this, 20), 0);
            reContainer.addView(roundButton, params5);

            // Records down and up coordinates for the click reports. A short tap and a drag end
            // the same way: landscape ads reveal the web room, others call downloadlpg. Returning
            // true keeps every event of the gesture in this listener.
            reContainer.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dx = event.getX();
                            dy = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            ux = event.getX();
                            uy = event.getY();
                            // Rounded magnitudes are compared; for example a down at y 40.7 and an
                            // up at y 43.2 give a move of 3.
                            int moveY = Math.abs((int) uy) - Math.abs((int) dy);
                            if (Math.abs(moveY) >= 0 && Math.abs(moveY) < 5) {
                                if (type == VIDEO_TYPE_LANDSCAPE) {
                                    mWebViewRoom.setVisibility(View.VISIBLE);
                                    mWebViewRoom.startAnimation(getEnterAnimation());
                                } else {
                                    downloadlpg();
                                }
                            } else {
                                if (type == VIDEO_TYPE_LANDSCAPE) {
                                    mWebViewRoom.setVisibility(View.VISIBLE);
                                    mWebViewRoom.startAnimation(getEnterAnimation());
                                } else {
                                    downloadlpg();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            ux = event.getX();
                            uy = event.getY();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            // The card is built in every landscape case but attached only when isbox is not 0.
            if (0 != mVideoView.mAdEntity.isbox) {
                mMainRoom.addView(reContainer, containerParams);
            }
            showWebViewIcon.setPadding(30, 30, 30, 30);
            checkParent(showWebViewIcon);
            mMainRoom.addView(showWebViewIcon, buttonParams);

            // Any failure while revealing the web room is swallowed, so a tap never ends the
            // activity.
            showWebViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mWebViewRoom.setVisibility(View.VISIBLE);
                        mWebViewRoom.startAnimation(getEnterAnimation());
                    } catch (Throwable e) {

                    }
                }
            });
            // INVISIBLE keeps the room laid out; onTimerEnd reveals it only while it is not
            // VISIBLE.
            mWebViewRoom.setVisibility(View.INVISIBLE);
        } else {
            mWebView = getWebView();
            mWebViewRoom = new RelativeLayout(this);
            // Portrait: the web room sits right of the video room and stays visible.
            params.addRule(RelativeLayout.RIGHT_OF, mVideoRoom.getId());
        }
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The web view is placed with full-size params, replacing the LinearLayout params
        // getWebView gave it.
        checkParent(mWebView);
        mWebViewRoom.addView(mWebView, params1);
        if (isFullVideo) {
            // Close arrow at the top right of the web room; it hides the room and plays the exit
            // slide.
            ImageView imageView = new ImageView(this);
            imageView.setId(JMUtils.generateViewId());
            imageView.setRotation(90);
            imageView.setPadding(50, 50, 50, 50);
            imageView.setImageBitmap(PicUtils.getBytes2Bitmap(JMobConfig.icon_up));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mWebViewRoom.setVisibility(View.GONE);
                        mWebViewRoom.startAnimation(getEexitAnimation());
                    } catch (Throwable e) {

                    }
                }
            });
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            checkParent(imageView);
            mWebViewRoom.addView(imageView, params2);
        }
        checkParent(mWebViewRoom);
        mMainRoom.addView(mWebViewRoom, params);
    }

    /**
     * Removes view from its current parent, if it has one, so it can be added to another layout
     * without addView failing on a view that already has a parent.
     */
    private void checkParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Adds the tap area over the video, sized and placed by vcclick, then moves the player's
     * bottom controls into its cover container. The base width is the 9:16 width for landscape ads
     * or half the screen width otherwise; the base height is the screen height.
     */
    private void addControlView() {
        try {
            controlView = new View(this);
            // Same action as the card's button: reset the jump flag, mark a touch for clktype 1
            // and call downloadlpg.
            controlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isJumpLpg.set(false);
                    if (mVideoView.mAdEntity.clktype == 1) {
                        clickType = 0;
                    }
                    downloadlpg();
                }
            });
            int height = ScreenUtil.getScreenHeight(this);
            int width = 0;
            if (isFullVideo) {
                width = ScreenUtil.getWidthFromHeight(height, ScreenUtil.RATIO_TYPE_9_16);
            } else {
                width = ScreenUtil.getScreenWidth(this) / 2;
            }
            // vcclick picks the area; any value outside 1 to 9 adds none. Example with a base
            // width of 960 px and 50 dp equal to 150 px: cases 1 and 2 give 960 / 2 - 75 = 405 px,
            // on the left or right, below a 30 dp top margin.
            switch (mVideoView.mAdEntity.vcclick) {
                case 1:
                    width = width / 2 - ScreenUtil.dip2px(this, 50) / 2;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView, params);
                    break;
                case 2:
                    width = width / 2 - ScreenUtil.dip2px(this, 50) / 2;
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params1.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mVideoView.mCoverContainer.addView(controlView, params1);
                    break;
                // Case 3 covers the full base width below a 30 dp top margin.
                case 3:
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params2.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView, params2);
                    break;
                // Cases 4 to 9 split the height: 4, 6 and 7 take half the height minus 50 dp from
                // the top, 5, 8 and 9 take (height - 50 dp) / 2 at the bottom. With 1080 px and
                // 150 px for 50 dp that is 390 px and 465 px; cases 6 to 9 also halve the width to
                // a quadrant.
                case 4:
                    height = height / 2 - ScreenUtil.dip2px(this, 50);
                    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params3.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView, params3);
                    break;
                case 5:
                    height = (height - ScreenUtil.dip2px(this, 50)) / 2;
                    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params4.setMargins(0, 0, 0, 0);
                    params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView, params4);
                    break;
                case 6:
                    height = height / 2 - ScreenUtil.dip2px(this, 50);
                    width = width / 2;
                    RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params5.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    params5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView, params5);
                    break;
                case 7:
                    height = height / 2 - ScreenUtil.dip2px(this, 50);
                    width = width / 2;
                    RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params6.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    params6.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mVideoView.mCoverContainer.addView(controlView, params6);
                    break;
                case 8:
                    height = (height - ScreenUtil.dip2px(this, 50)) / 2;
                    width = width / 2;
                    RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params7.setMargins(0, 0, 0, 0);
                    params7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params7.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView, params7);
                    break;
                case 9:
                    height = (height - ScreenUtil.dip2px(this, 50)) / 2;
                    width = width / 2;
                    RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
                            width,
                            height);
                    params8.setMargins(0, 0, 0, 0);
                    params8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mVideoView.mCoverContainer.addView(controlView, params8);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
        // The bottom controls leave their old parent first. Landscape ads with a card pass 105 dp
        // to getVP, which is the card's 100 dp height plus its 5 dp bottom gap.
        try {
            checkParent(mVideoView.bottomContainer);
            if (type == VIDEO_TYPE_LANDSCAPE) {
                if (0 != mVideoView.mAdEntity.isbox) {
                    mVideoView.mCoverContainer.addView(mVideoView.bottomContainer, mVideoView.mControlBottomView.getVP(this,ScreenUtil.dip2px(this, 105)));
                } else {
                    mVideoView.mCoverContainer.addView(mVideoView.bottomContainer, mVideoView.mControlBottomView.getVP(this));
                }
            } else {
                mVideoView.mCoverContainer.addView(mVideoView.bottomContainer, mVideoView.mControlBottomView.getVP(this));
            }
        } catch (Throwable th) {

        }
    }

    /**
     * 从右边滑入
     */
    private TranslateAnimation getEnterAnimation() {
        // Starts one own width to the right and ends at offset 0, over 400 ms; its listener does
        // nothing.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(400);

        mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return mHiddenAction;
    }

    private TranslateAnimation getEexitAnimation() {
        // Moves the view from its place to one own width to the right over 400 ms, the reverse of
        // getEnterAnimation.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(400);

        mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return mHiddenAction;
    }

    //抖动动画效果
    public static Animation shakeAnimation(int cycleTimes) {
        // Moves up to 20 px right and back. CycleInterpolator runs cycleTimes sine cycles per 9000
        // ms run, so with 6 each shake takes 1.5 s, and 100000 repeats keep it going for the life
        // of the screen.
        Animation animation = new TranslateAnimation(0, 20, 0, 0);
        CycleInterpolator cycleInterpolator = new CycleInterpolator(cycleTimes);
        animation.setInterpolator(cycleInterpolator);
        animation.setRepeatCount(100000);
        animation.setDuration(9000);
        return animation;
    }

    /**
     * 获取webview
     */
    @SuppressLint("ClickableViewAccessibility")
    private WZAdWebView getWebView() {
        // Builds the landing page view and wires it to this activity as click callback, download
        // listener and owner of both web clients.
        WZAdWebView webView = new WZAdWebView(this);
        webView.setId(JMUtils.generateViewId());
        webView.setAd(mVideoView.mAdEntity);
        webView.setWebClick(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.setWebViewClient(new LPGClient());
        webView.setWebChromeClient(new LPGWebChromeClient());
        // Only records coordinates and returns false, so the web view still handles the touch and
        // its links.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = event.getX();
                        dy = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        ux = event.getX();
                        uy = event.getY();
                        break;
                }
                return false;
            }
        });
        webView.setDownloadListener(this);
        // Inline HTML takes precedence over the lpg URL; changeBtn adjusts it by isbtn and the
        // result is stored back into the ad before loading with an empty base URL.
        if (!Utils.stringIsEmpty(mVideoView.mAdEntity.vhtml)) {
            mVideoView.mAdEntity.vhtml = HtmlUtil.changeBtn(mVideoView.mAdEntity.vhtml, mVideoView.mAdEntity.isbtn);
            webView.loadDataWithBaseURL("", mVideoView.mAdEntity.vhtml, "text/html",
                    "UTF-8", "");
        } else {
            try {
                // For URL pages the player's own last touch coordinates are copied, so click
                // reports carry the tap that opened this screen; failures leave the current
                // values.
                dx = mVideoView.mDownX;
                dy = mVideoView.mDownY;
                ux = mVideoView.mUpX;
                uy = mVideoView.mUpY;
            } catch (Throwable thr) {
            }
            webView.loadUrl(mVideoView.mAdEntity.lpg);
        }
        return webView;
    }

    /**
     * 设置横屏,还是竖屏
     *
     * @param enable
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void setFullScreen(boolean enable) {
        // Landscape also sets the full-screen and no-limits window flags; portrait clears both
        // again.
        if (enable) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait ads resize with the orientation; landscape ads keep their layout. The
        // orientation is read from resources, not from newConfig.
        if (!isFullVideo) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setVideoScreen(true);
            } else {
                setVideoScreen(false);
            }
        }
    }

    /**
     * Switches the player between full-screen size and normal size. The first full-screen switch
     * stores the current size; returning to normal reuses it, or with nothing stored uses the
     * shorter screen side as width and a 16:9 height, for example a width of 1080 on a 1920 by
     * 1080 screen. The player and video room get the same params.
     */
    public void setVideoScreen(boolean localFull) {
        if (localFull) {
            mVideoView.currentScreen = Jmvd.SCREEN_WINDOW_FULLSCREEN;
            if (nFullH == 0 || nFullW == 0) {
                nFullH = mVideoView.getHeight();
                nFullW = mVideoView.getWidth();
            }
            Jmvd.hideSupportActionBar(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtil.getScreenWidth(this), ScreenUtil.getScreenHeight(this));
            mVideoView.setLayoutParams(params);
            mVideoRoom.setLayoutParams(params);
        } else {
            mVideoView.currentScreen = Jmvd.SCREEN_WINDOW_NORMAL;
            if (nFullW == 0 || nFullH == 0) {
                nFullW = Math.min(ScreenUtil.getScreenHeight(this), ScreenUtil.getScreenWidth(this));
                nFullH = ScreenUtil.getHeightForWidth(
                        (int) nFullW, ScreenUtil.RATIO_TYPE_16_9);
            }
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams((int) nFullW, (int) nFullH);
            mVideoView.setLayoutParams(params);
            mVideoRoom.setLayoutParams(params);
        }
        // Refreshes the player's full-screen button to match currentScreen.
        mVideoView.changeFullScreenButtonState();
    }

    /**
     * 获取视频高度
     */
    @JavascriptInterface
    public int getFVideoHeight() {
        // Callable from page script; returns the player's height in px, or 0 when there is no
        // player.
        if (mVideoView != null) {
            return mVideoView.getHeight();
        }
        return 0;
    }

    /**
     * 跳转落地页
     */
    @JavascriptInterface
    public void downloadlpg() {
        // Runs once until the button or tap area resets isJumpLpg. clktype 1 first queues task 263
        // at the head of the HTTP queue with the coordinates filled into lpg and lets onResult
        // continue; every other clktype opens at once. clickType is not set here, so a direct
        // script call leaves onResult acting on its last value.
        if (!isJumpLpg.get()) {
            isJumpLpg.set(true);
            if (mVideoView.mAdEntity.clktype == 1) {
                HttpUtil.AddTaskToQueueHead(
                        Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, getClass().getName()),
                        263, new GdtParser(), this);

            } else {
                onTouchClick("");
            }
        }
    }

    /**
     * Called from page script with a button index; it acts only when the index equals isbtn and
     * more than 1000 ms passed since the last accepted call. Example: calls at 5000 ms and 5600 ms
     * are 600 ms apart, so the second only shows a toast. The stamp updates even when the index
     * does not match.
     */
    @JavascriptInterface
    public void clickRange(int lDx) {
        long currentClickTime = System.currentTimeMillis();
        LogUtil.d("clickRange: isBtn:" + lDx);
        if (currentClickTime - mLastClickRangeTime > 1000L) {
            mLastClickRangeTime = currentClickTime;
            if (lDx == mVideoView.mAdEntity.isbtn) {
                if (mVideoView.mAdEntity.clktype == 1) {
                    clickType = 0;
                    HttpUtil.AddTaskToQueueHead(
                            Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, getClass().getName()),
                            263, new GdtParser(), this);

                } else {
                    onTouchClick("");
                }
            }
        } else {
            Toast.makeText(this, "您点的太快了", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 点击处理
     */
    private void onTouchClick(String brlp) {
        // Main open path after a touch: fills coordinates into lpg, sends click reports and
        // listener events, then opens a deep link, a download, AdActivity or another app. brlp is
        // the click id from task 263, or empty. Any exception ends the whole path with a log
        // entry.
        try {
            Uri uri = null;
            String scheme = "";
            try {
                // lpg is overwritten with the filled URL, so later steps open that value. If
                // parsing throws, scheme stays empty and the last branch below runs.
                mVideoView.mAdEntity.lpg = Utils.replaceXY(mVideoView.mAdEntity.lpg,
                        dx, dy, ux, uy, this.getClass().getName());
                uri = Uri.parse(mVideoView.mAdEntity.lpg);
                scheme = uri.getScheme().toLowerCase();
            } catch (Throwable e) {

            }
            //上报点击
            try {
                String change_WH;
                // The view location sent with the report comes from the player for URL pages and
                // from the web view for inline HTML.
                if (mVideoView != null && mVideoView.mAdEntity != null && Utils.stringIsEmpty(mVideoView.mAdEntity.vhtml)) {
                    change_WH = Utils.getViewLocation(mVideoView);
                } else {
                    change_WH = Utils.getViewLocation(mWebView);
                }
                // Report 524 goes to each lpgclick URL with the playback second; on success the
                // URL and its '@@' form are removed from the list later click reports use.
                new ReportRule.Builder()
                        .arrayList(mVideoView.mAdEntity.lpgclick)
                        .clickXY(dx, dy, ux, uy)
                        .currentPosition((int) JMMediaManager.getCurrentPosition() / 1000)
                        .sendTypeId(524)
                        .change_WH(Utils.getRigthWH(getBaseContext()), Utils.getErroWH(getBaseContext()), change_WH)
                        .setGdtClickId(brlp)
                        .setRequestListener(new OnSendReportListener() {
                            @Override
                            public void onSuccess(String item) {
                                try {
                                    if (mVideoView != null && mVideoView.mAdEntity != null && mVideoView.mAdEntity.lpgclick != null) {
                                        mVideoView.mAdEntity.lpgclick.remove(item);
                                        mVideoView.mAdEntity.lpgclick.remove(item + "@@");
                                    }
                                } catch (Throwable e) {

                                }
                            }
                        })
                        .build().sendReportTrack();
            } catch (Throwable e) {

            }
            try {
                if (null != mVideoView) {
                    if (null != mVideoView.mOnFeedVideoListener && null != mVideoView.getJMobFeedAd()) {
                        // The feed listener learns whether any click URL is still left in
                        // lpgclick.
                        if (mVideoView.mAdEntity.lpgclick != null && !mVideoView.mAdEntity.lpgclick.isEmpty()) {
                            mVideoView.mOnFeedVideoListener.onFeedVideoClick(true, mVideoView.getJMobFeedAd());
                        } else {
                            mVideoView.mOnFeedVideoListener.onFeedVideoClick(false, mVideoView.getJMobFeedAd());
                        }
                    }
                }
            } catch (Throwable e) {

            }
            try {
                if (null != mVideoView) {
                    if (null != mVideoView.getFullScreenVideoAdListener()) {
                        // isFirstClick is passed and then cleared, so only the first click reports
                        // true to the full-screen listener.
                        mVideoView.getFullScreenVideoAdListener().onFullScreenVideolAdClick(mVideoView.isFirstClick);
                        mVideoView.isFirstClick = false;
                    }
                }
            } catch (Throwable e) {

            }
            Intent intent = null;
            if (null != mVideoView && null != mVideoView.mAdEntity) {
                // A deep link is used only when some app can handle it; otherwise the scheme of
                // lpg decides. Opening it sends report 523 to the kt list, removing each URL once
                // sent.
                if (!TextUtils.isEmpty(mVideoView.mAdEntity.dplink)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoView.mAdEntity.dplink));
                }
            }
            if (intent != null && Utils.deviceCanHandleIntent(this, intent)) {
                intent.setAction("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                this.startActivity(intent);
                new ReportRule.Builder()
                        .clickXY(dx, dy, ux, uy)
                        .setIsfxy(mVideoView.mAdEntity.isfxy)
                        .arrayList(mVideoView.mAdEntity.kt)
                        .sendTypeId(523)
                        .setRequestListener(new OnSendReportListener() {
                            @Override
                            public void onSuccess(String item) {
                                mVideoView.mAdEntity.kt.remove(item);
                            }
                        })
                        .build().sendReportTrack();

            } else if (scheme.equals("http") || scheme.equals("https")) {
                // For http(s), a path ending in .apk, a URL Utils.isAPK accepts, or act 2 stores
                // the URL in the download record and starts the download; anything else opens
                // AdActivity.
                String last = uri.getPath().toLowerCase();
                if (last.endsWith(".apk") || Utils.isAPK(mVideoView.mAdEntity.lpg) || mVideoView.mAdEntity.act == 2) {
                    DatabaseUtils.updateRecordUrl(this, mVideoView.mAdEntity.lpg, SQId);
                    startDownLoad(SQId);
                    Utils.showToast(this, "继续下载中...请稍候!");
                } else {
                    toAdActivity();
                }
            } else {
                // Other schemes: getUrlFromDepLink rewrites lpg, and a VIEW intent opens it only
                // if something can handle it.
                if (null != mVideoView.mAdEntity) {
                    mVideoView.mAdEntity.lpg = Utils.getUrlFromDepLink(mVideoView.mAdEntity.lpg);
                }
                Intent mintent = new Intent();
                mintent.setAction("android.intent.action.VIEW");
                mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mintent.setData(Uri.parse(mVideoView.mAdEntity.lpg));
                if (Utils.deviceCanHandleIntent(this, mintent)) {
                    this.startActivity(mintent);
                }
            }
        } catch (Exception e) {
            LogUtil.e("try catch -->onTouchClick err.", e);
        }
    }

    /**
     * Opens the in-app landing page with lpg (coordinates filled under the tag toAdActivity), the
     * optional dplink, appname and pkg, the button extras, dtimes and the record id as sq_id.
     */
    private void toAdActivity() {
        Intent mintent = new Intent(this, com.altavel.adsdk.AdActivity.class);
        mintent.putExtra("url", Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy,"toAdActivity"));
        if (!TextUtils.isEmpty(mVideoView.mAdEntity.dplink)) {
            mintent.putExtra("dplink", mVideoView.mAdEntity.dplink);
        }
        if (!Utils.stringIsEmpty(mVideoView.mAdEntity.appname)) {
            mintent.putExtra("appname", mVideoView.mAdEntity.appname);
        }
        if (!Utils.stringIsEmpty(mVideoView.mAdEntity.pkg)) {
            mintent.putExtra("pkg", mVideoView.mAdEntity.pkg);
        }
        mintent.putExtra("btnsz", mVideoView.mAdEntity.btnsz);
        mintent.putExtra("btnid", mVideoView.mAdEntity.btnid);
        mintent.putExtra("dtimes", mVideoView.mAdEntity.dtimes);
        mintent.putExtra("sq_id", SQId);
        this.startActivity(mintent);
    }

    /**
     * Result of the task 263 request. With ret "0" and a click id, __CLICK_ID__ is replaced in
     * lpgclick and in the stored record's install, activation and download-success URLs, and the
     * id becomes brlp. clickType then picks the follow-up: ON_TOUCH goes to onTouchClick,
     * ON_DOWNLOADLISTENER to onDownloadStartClick.
     */
    @Override
    public void onResult(Object obj) {
        TaskEntity taskEntity = (TaskEntity) obj;
        if (263 == taskEntity.taskId) {
            String brlp = "";
            GdtEntity gdtEntity = (GdtEntity) taskEntity.outObject;
            if (!TextUtils.isEmpty(gdtEntity.getRet()) && gdtEntity.getRet().equals("0")) {
                if (!TextUtils.isEmpty(gdtEntity.getClickid())) {
                    mVideoView.mAdEntity.lpgclick = Utils.replaceClickId(
                            mVideoView.mAdEntity.lpgclick, gdtEntity.getClickid());
                    Record record = DatabaseUtils.getRecordById(getBaseContext(), SQId);
                    record.setInstallsucc(record.getInstallsucc().replaceAll("__CLICK_ID__", gdtEntity.getClickid()));
                    record.setAppactive(record.getAppactive().replaceAll("__CLICK_ID__", gdtEntity.getClickid()));
                    record.setDownsucc(record.getDownsucc().replaceAll("__CLICK_ID__", gdtEntity.getClickid()));
                    DatabaseUtils.updateRecord(getBaseContext(), record, SQId);
                    brlp = gdtEntity.getClickid();
                }
            }
            if (clickType == ON_TOUCH) {
                // A non-empty dstlink, chosen by noxy, replaces lpg with any __CLICK_ID__ filled
                // in; an empty one leaves lpg as it was.
                String dstlink = gdtEntity.getDstlink(mVideoView.mAdEntity.noxy);
                if (!TextUtils.isEmpty(dstlink)) {
                    mVideoView.mAdEntity.lpg = gdtEntity.getDstlink(mVideoView.mAdEntity.noxy);
                    if (mVideoView.mAdEntity.lpg.contains("__CLICK_ID__")) {
                        mVideoView.mAdEntity.lpg = mVideoView.mAdEntity.lpg.replaceAll("__CLICK_ID__",
                                gdtEntity.getClickid());
                    }
                }
                onTouchClick(brlp);
            }
            if (clickType == ON_DOWNLOADLISTENER) {
                String dstlink = gdtEntity.getDstlink(mVideoView.mAdEntity.noxy);
                if (!TextUtils.isEmpty(dstlink)) {
                    // Same rule for downloads: a non-empty dstlink replaces the remembered
                    // download URL, otherwise the web view's URL is kept.
                    onDownloadStart_url = gdtEntity.getDstlink(mVideoView.mAdEntity.noxy);
                    if (onDownloadStart_url.contains("__CLICK_ID__")) {
                        onDownloadStart_url = onDownloadStart_url.replaceAll("__CLICK_ID__",
                                gdtEntity.getClickid());
                    }
                }
                onDownloadStartClick(onDownloadStart_url);
            }
        }
    }

    @Override
    public void onError(Object obj) {
        // A failed request continues with the unresolved target: onTouchClick without a click id,
        // or the remembered download URL.
        TaskEntity taskEntity = (TaskEntity) obj;
        if (263 == taskEntity.taskId) {
            if (clickType == ON_TOUCH) {
                onTouchClick("");
            }
            if (clickType == ON_DOWNLOADLISTENER) {
                onDownloadStartClick(onDownloadStart_url);
            }
        }
    }

    /**
     * Starts DownloadService with action b, the record id and the ad's download options.
     * Context.startService returns null when the service cannot be found, and the same extras then
     * go to gdService. Failures are only logged.
     */
    private void startDownLoad(long SQId) {
        try {
            Utils.showToast(this, "正在下载中...请稍候!");
            Intent intent = new Intent(this.getApplicationContext(),
                    DownloadService.class);
            intent.putExtra("action", "b");// 开始下载
            intent.putExtra("id", SQId);
            intent.putExtra("isdown", true);
            intent.putExtra("dtimes", mVideoView.mAdEntity.dtimes);
            intent.putExtra("hidedtip", mVideoView.mAdEntity.hidedtip);
            intent.putExtra("pkg", mVideoView.mAdEntity.pkg);
            Intent gdIntent;
            LogUtil.d("FDownloadService: " + !Utils.isServiceExisted(this, DownloadService.class.getName()));
            if (this.getApplicationContext().startService(intent) == null) {
                gdIntent = new Intent(this.getApplicationContext(),
                        gdService.class);
                gdIntent.putExtra("action", "b");// 开始下载
                gdIntent.putExtra("id", SQId);
                gdIntent.putExtra("isdown", true);
                gdIntent.putExtra("dtimes", mVideoView.mAdEntity.dtimes);
                gdIntent.putExtra("hidedtip", mVideoView.mAdEntity.hidedtip);
                gdIntent.putExtra("pkg", mVideoView.mAdEntity.pkg);
                this.getApplicationContext().startService(gdIntent);
            }
        } catch (Throwable th) {
            LogUtil.e("start download err.", th);
        }
    }

    /**
     * Called when the web view hits a download. clickType is set first so onResult and onError
     * take the download path; clktype 1 resolves through task 263, otherwise the URL goes straight
     * to onDownloadStartClick.
     */
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        clickType = ON_DOWNLOADLISTENER;
        onDownloadStart_url = url;
        if (mVideoView.mAdEntity.clktype == 1) {
            HttpUtil.AddTaskToQueueHead(
                    Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, getClass().getName()),
                    263, new GdtParser(), this);
        } else {
            onDownloadStartClick(url);
        }
    }

    /**
     * Handles only http(s) URLs whose path ends in .apk or that Utils.isAPK accepts: report 524 to
     * lpgclick, store the URL in the record and start the download. Other URLs are dropped, and
     * one without a scheme throws and is printed.
     */
    private void onDownloadStartClick(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme().toLowerCase();
            if (scheme.equals("http") || scheme.equals("https")) {
                String last = uri.getPath().toLowerCase();
                if (last.endsWith(".apk") || Utils.isAPK(url)) {
                    //上报点击

                    new ReportRule.Builder()
                            .arrayList(mVideoView.mAdEntity.lpgclick)
                            .clickXY(dx, dy, ux, uy)
                            .currentPosition((int) JMMediaManager.getCurrentPosition() / 1000)
                            .sendTypeId(524)
                            .build().sendReportTrack();

                    DatabaseUtils.updateRecordUrl(this.getBaseContext(), url, SQId);
                    startDownLoad(SQId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWebViewLoadFinish(WebView view) {

    }

    @Override
    public void onWebViewClick(WebView view, boolean isClick) {
        // Tells the feed listener whether click URLs remain, as onTouchClick does, but leaves
        // isFirstClick unchanged.
        try {
            if (null != mVideoView.mOnFeedVideoListener && null != mVideoView.getJMobFeedAd()) {
                if (mVideoView.mAdEntity.lpgclick != null && !mVideoView.mAdEntity.lpgclick.isEmpty()) {
                    mVideoView.mOnFeedVideoListener.onFeedVideoClick(true, mVideoView.getJMobFeedAd());
                } else {
                    mVideoView.mOnFeedVideoListener.onFeedVideoClick(false, mVideoView.getJMobFeedAd());
                }
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    @Override
    public void onPageStarted() {

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setVideoBlurBackground() {
        try {
            if (null != mVideoRoom && null != mWebView) {
                mVideoRoom.setBackground(null);
                BitmapDrawable drawable = new BitmapDrawable(Utils.blur(this, Utils.view2Bitmap(mWebView)));
                mVideoRoom.setBackground(drawable);
            }
        } catch (Throwable thr) {
            LogUtil.e(thr.toString());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onPause() {
        // Playback pause and resume go through static Jmvd hooks before the superclass call.
        Jmvd.onPlayOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Jmvd.onPlayOnResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Blocks replacing the player while this screen is stopped; finishActivity allows it again
        // when handing the player back.
        super.onStop();
        if (mVideoView != null) {
            mVideoView.setCanReplace(false);
        }
    }

    @Override
    public void onBackPressed() {
        Intent mIntent = getIntent();
        // fsv ads ignore back, so they close only through the close button. Otherwise landscape
        // goes back to portrait and normal size, and portrait finishes.
        if (mIntent != null && mIntent.hasExtra(ParserTags.fsv)
                && mIntent.getStringExtra(ParserTags.fsv).equals(ParserTags.fsv)) {
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreen(false);
            setVideoScreen(false);
        } else {
            finishActivity();
            super.onBackPressed();
        }
    }

    @Override
    public void finishActivity() {
        boolean isFullScreenVideo = false;
        try {
            if (null != mMainRoom && null != mWebView) {
                checkParent(mWebView);
                mWebView.destroy();
                mWebView = null;
            }
            if (mVideoView != null) {
                try {
                    // 全屏视频在关闭上报之后清理
                    if (getIntent().hasExtra(ParserTags.fsv)
                            && getIntent().getStringExtra(ParserTags.fsv).equals(ParserTags.fsv)) {
                        isFullScreenVideo = true;
                    } else {
                        mVideoView.setCanReplace(true);
                        mVideoView.currentScreen = Jmvd.SCREEN_WINDOW_LIST;
                        mVideoView.setSwitchParentState(mVideoView.currentState);
                        if (mVideoView.isAutoPlay()) {
                            AutoPlayManager.getInstance().start();
                        }
                        if (mVideoView.getBackView() != null)
                            mVideoView.getBackView().setVisibility(View.GONE);
                    }
                } catch (Throwable th) {
                }
            }
            ReportRule.Builder builder = new ReportRule.Builder();
            if (null != mVideoView) {
                // Close URLs that were sent are removed from lpgclose in plain and '@@' form.
                builder.arrayList(mVideoView.mAdEntity.lpgclose)
                        .sendTypeId(528)
                        .setRequestListener(new OnSendReportListener() {
                            @Override
                            public void onSuccess(String item) {
                                try {
                                    mVideoView.mAdEntity.lpgclose.remove(item);
                                    mVideoView.mAdEntity.lpgclose.remove(item + "@@");
                                    if (mVideoView != null && mVideoView.mAdEntity != null && mVideoView.mAdEntity.lpgclose != null) {
                                        mVideoView.mAdEntity.lpgclose.remove(item);
                                    }
                                } catch (Throwable ee) {

                                }
                            }
                        })
                        .build().sendReportTrack();
            }
            if (isFullScreenVideo) {
                clearVideo();
            }
            finish();
        } catch (Throwable thr) {
            clearVideo();
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void onVideoPlayCompleted() {

    }

    /**
     * Handles link clicks inside the landing page. The clicked view and url are kept in fields
     * because a task 263 result arrives later and openMethod reads url.
     */
    private class LPGClient extends WebViewClient implements TaskEntity.OnResultListener {
        private WebView view;
        private String url;

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Clicks less than 1000 ms apart only show a toast. Returning true in every path here
            // means the web view does not load the link itself.
            long currentClickTime = System.currentTimeMillis();
            if (currentClickTime - mLastClickTime > 1000L) {
                mLastClickTime = currentClickTime;
                this.view = view;
                if (!Utils.stringIsEmpty(url)) {
                    this.url = url;
                    // An empty lpg is filled from the clicked link, so later steps have a target.
                    if (Utils.stringIsEmpty(mVideoView.mAdEntity.lpg)) {
                        mVideoView.mAdEntity.lpg = url;
                    }
                }
                // Only the first click with clktype 1 resolves through task 263. clktype is set to
                // 0, which also stops downloadlpg, clickRange and onDownloadStart from resolving
                // afterwards; this client gets the result.
                if (mVideoView.mAdEntity.clktype == 1 && mVideoView.isFirstClick) {
                    try {
                        mVideoView.mAdEntity.clktype = 0;
                    } catch (Throwable e) {
                    }
                    HttpUtil.AddTaskToQueueHead(
                            Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, getClass().getName()),
                            263, new GdtParser(), this);
                } else {
                    // Without resolution the link to open is lpg, not the clicked URL.
                    this.url = mVideoView.mAdEntity.lpg;
                    isJumpLpg.set(true);
                    return openMethod(mVideoView.mAdEntity.lpgclick, "");
                }
            } else {
                Toast.makeText(AdLandScapeVideoActivity.this, "您点的太快了", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onPageFinished(final WebView view, final String urls) {
            super.onPageFinished(view, urls);
            // Each finished page refreshes the blurred video background.
            setVideoBlurBackground();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onResult(Object obj) {
            TaskEntity taskEntity = (TaskEntity) obj;
            if (263 == taskEntity.taskId) {
                String brlp = "";
                ArrayList<String> markUrls = new ArrayList<String>();
                GdtEntity gdtEntity = (GdtEntity) taskEntity.outObject;
                if (!TextUtils.isEmpty(gdtEntity.getRet()) && gdtEntity.getRet().equals("0")
                        && !TextUtils.isEmpty(gdtEntity.getClickid())) {
                    for (String mark : mVideoView.mAdEntity.lpgclick) {
                        markUrls.add(Utils.replaceXY(mark.replaceAll("__CLICK_ID__",
                                gdtEntity.getClickid()), dx, dy, ux, uy, "openMethod_1"));
                    }
                    mVideoView.mAdEntity.lpgclick = markUrls;
                    mVideoView.mAdEntity.downsucc = Utils.replaceClickId(
                            mVideoView.mAdEntity.downsucc, gdtEntity.getClickid());
                    mVideoView.mAdEntity.installsucc = Utils.replaceClickId(
                            mVideoView.mAdEntity.installsucc, gdtEntity.getClickid());
                    mVideoView.mAdEntity.appactive = Utils.replaceClickId(
                            mVideoView.mAdEntity.appactive, gdtEntity.getClickid());
                    brlp = gdtEntity.getClickid();
                    String dstlink = gdtEntity.getDstlink(mVideoView.mAdEntity.noxy);
                    if (!Utils.stringIsEmpty(dstlink)) {
                        url = Utils.replaceXY(gdtEntity.getDstlink(mVideoView.mAdEntity.noxy), dx, dy, ux, uy, "openMethod");
                        if (url.contains("__CLICK_ID__")) {
                            url = url.replaceAll("__CLICK_ID__", gdtEntity.getClickid());
                        }
                        mVideoView.mAdEntity.lpg = url;
                    }
                }
                openMethod(mVideoView.mAdEntity.lpgclick, brlp);
            }
        }

        @Override
        public void onError(Object obj) {
            TaskEntity taskEntity = (TaskEntity) obj;
            if (263 == taskEntity.taskId) {
                openMethod(mVideoView.mAdEntity.lpgclick, "");
            }
        }

        /**
         * Returns true whenever it opened something, so the web view skips loading. Reports and
         * listeners run as in onTouchClick; the feed listener clears isFirstClick first, so when
         * both listeners exist the full-screen one receives false.
         */
        private boolean openMethod(final ArrayList<String> lpgclick, String brlp) {
            try {
                try {
                    String change_WH;
                    if (mVideoView != null && mVideoView.mAdEntity != null && Utils.stringIsEmpty(mVideoView.mAdEntity.vhtml)) {
                        change_WH = Utils.getViewLocation(mVideoView);
                    } else {
                        change_WH = Utils.getViewLocation(mWebView);
                    }
                    new ReportRule.Builder()
                            .arrayList(lpgclick)
                            .clickXY(dx, dy, ux, uy)
                            .change_WH(Utils.getRigthWH(getBaseContext()), Utils.getErroWH(getBaseContext()), change_WH)
                            .currentPosition((int) JMMediaManager.getCurrentPosition() / 1000)
                            .sendTypeId(524)
                            .setGdtClickId(brlp)
                            .setRequestListener(new OnSendReportListener() {
                                @Override
                                public void onSuccess(String item) {
                                    try {
                                        lpgclick.remove(item);
                                        if (mVideoView != null && mVideoView.mAdEntity != null && mVideoView.mAdEntity.lpgclick != null) {
                                            mVideoView.mAdEntity.lpgclick.remove(item);
                                        }
                                    } catch (Throwable e) {

                                    }
                                }
                            })
                            .build().sendReportTrack();
                } catch (Throwable e) {

                }
                try {
                    if (null != mVideoView && null != mVideoView.mOnFeedVideoListener && null != mVideoView.getJMobFeedAd()) {
                        mVideoView.mOnFeedVideoListener.onFeedVideoClick(mVideoView.isFirstClick, mVideoView.getJMobFeedAd());
                        mVideoView.isFirstClick = false;
                    }
                } catch (Throwable e) {

                }
                try {

                    if (null != mVideoView && null != mVideoView.getFullScreenVideoAdListener()) {
                        mVideoView.getFullScreenVideoAdListener().onFullScreenVideolAdClick(mVideoView.isFirstClick);
                        mVideoView.isFirstClick = false;
                    }
                } catch (Throwable e) {

                }
                Intent intent = null;
                if (null != mVideoView && null != mVideoView.mAdEntity) {
                    // A resolvable deep link wins: it is opened, report 523 goes to kt, and the
                    // method stops here.
                    if (!Utils.stringIsEmpty(mVideoView.mAdEntity.dplink)) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoView.mAdEntity.dplink));
                        if (Utils.deviceCanHandleIntent(AdLandScapeVideoActivity.this, intent)) {
                            intent.setAction("android.intent.action.VIEW");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            AdLandScapeVideoActivity.this.startActivity(intent);
                            new ReportRule.Builder()
                                    .clickXY(dx, dy, ux, uy)
                                    .setIsfxy(mVideoView.mAdEntity.isfxy)
                                    .arrayList(mVideoView.mAdEntity.kt)
                                    .sendTypeId(523)
                                    .setRequestListener(new OnSendReportListener() {
                                        @Override
                                        public void onSuccess(String item) {
                                            mVideoView.mAdEntity.kt.remove(item);
                                        }
                                    })
                                    .build().sendReportTrack();
                            return true;
                        }
                    }
                }

                // Without a deep link, the scheme of url decides. http(s) URLs are always stored
                // in the download record first.
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme().toLowerCase();
                if (scheme.equals("http") || scheme.equals("https")) {
                    DatabaseUtils.updateRecordUrl(AdLandScapeVideoActivity.this, url, SQId);
                    String path = uri.getPath().toLowerCase();
                    // Here the path only needs to contain .apk, a wider test than onTouchClick's
                    // endsWith.
                    if (path.endsWith(".apk") || path.contains(".apk")
                            || Utils.isAPK(url) || mVideoView.mAdEntity.act == 2) {
                        startDownLoad(SQId);
                        return true;
                    } else {
                        if (isSendClick) {
                            isSendClick = false;
                        }
                        toAdActivity();
                        return true;
                    }
                } else if (scheme.equals("tel")) {
                    Intent mintent = new Intent();
                    mintent.setAction(Intent.ACTION_VIEW);
                    mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mintent.setData(Uri.parse(url));
                    AdLandScapeVideoActivity.this.startActivity(mintent);
                    return true;
                } else if (scheme.equals("sms")) {
                    Intent mintent = new Intent();
                    mintent.setAction(Intent.ACTION_VIEW);
                    mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mintent.setData(Uri.parse(url));
                    AdLandScapeVideoActivity.this.startActivity(mintent);
                    return true;
                } else {
                    // Other schemes open directly if some app handles them; otherwise
                    // getUrlFromDepLink rewrites url and that result is opened if resolvable.
                    Intent ah_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (Utils.deviceCanHandleIntent(AdLandScapeVideoActivity.this, ah_intent)) {
                        AdLandScapeVideoActivity.this.startActivity(ah_intent);
                    } else {
                        url = Utils.getUrlFromDepLink(url);
                        Intent mintent = new Intent();
                        mintent.setAction("android.intent.action.VIEW");
                        mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mintent.setData(Uri.parse(url));
                        if (Utils.deviceCanHandleIntent(AdLandScapeVideoActivity.this,
                                mintent)) {
                            AdLandScapeVideoActivity.this.startActivity(mintent);
                        }
                    }
                    return true;
                }
            } catch (Exception ex) {
                // On an exception the default WebViewClient answer, false, is returned, so the web
                // view loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * Answers page dialogs on the native side instead of leaving them to the web view.
     */
    private class LPGWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // While finishing or destroyed no dialog is shown; true tells the web view the alert
            // is handled. The dialog's button does nothing and result.confirm() runs at once, so
            // the script continues without waiting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed() || isFinishing()) {
                    return true;
                }
            }
            new AlertDialog.Builder(AdLandScapeVideoActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dia, int i) {
                        }
                    }).create().show();

            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            // Every confirm is accepted without asking the user.
            result.confirm();
            return true;

        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            // Every prompt returns defaultValue without asking the user.
            result.confirm(defaultValue);
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // While finishing or destroyed the request is denied without a dialog. Otherwise the
            // user picks allow or deny and cancelling denies; false for the retain flag means the
            // choice is not remembered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed() || isFinishing()) {
                    callback.invoke(origin, false, false);
                    return;
                }
            }
            new AlertDialog.Builder(AdLandScapeVideoActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(origin + " 请求获取您的位置信息")
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dia, int i) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dia, int i) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dia) {
                            callback.invoke(origin, false, false);
                        }
                    }).create().show();
        }
    }

    private void clearVideo() {
        // Removes and releases the player, releases the shared media player, clears JmvdMgr's
        // full-screen entry and drops both references, then requests garbage collection. Errors
        // are swallowed.
        try {
            if (null != mVideoRoom && null != mVideoView) {
                mVideoRoom.removeView(mVideoView);
                mVideoRoom = null;
                //释放资源
                mVideoView.release();
                mVideoView.onCompletion();
                mVideoView.cancelProgressTimer();
            }
            //释放资源
            JMMediaManager.instance().releaseMediaPlayer();
            JmvdMgr.clearFullScreenVideo();
            mVideoView = null;
            Runtime.getRuntime().gc();
        } catch (Throwable e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Web cleanup here runs only while both mMainRoom and mWebView are set, so it is skipped
        // after finishActivity destroyed the web view. The full-screen player entry is cleared in
        // every case.
        try {
            if (null != mMainRoom && null != mWebView) {
                mMainRoom.removeView(mWebView);
                mWebView.clearView();
                mWebView.destroy();
                mWebView = null;
                mMainRoom.removeAllViews();
                mMainRoom = null;
            }
            if (null != mVideoRoom) {
                mVideoRoom.removeAllViews();
            }
            JmvdMgr.clearFullScreenVideo();
        } catch (Throwable e) {

        }
        super.onDestroy();
    }

    @Override
    public void onTimerEnd() {
        // Player timer callback, also called by the close button. For landscape ads whose page is
        // not visible and whose timer has not fired, it reveals the web room once. isTimerShow is
        // set for every type, so the next close press closes.
        if (type == VIDEO_TYPE_LANDSCAPE) {
            if (mWebViewRoom.getVisibility() != View.VISIBLE) {
                if (!isTimerShow.get()) {
                    isAutoShow.set(true);
                    mWebViewRoom.setVisibility(View.VISIBLE);
                    mWebViewRoom.startAnimation(getEnterAnimation());
                }
            }
        }
        isTimerShow.set(true);
    }
}
