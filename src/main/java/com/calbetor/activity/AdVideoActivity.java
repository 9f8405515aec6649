/*
 * Shows a video ad in an activity, taking the player from JmvdMgr and building either a default
 * layout (video with a landing-page web view below it) or a full-screen layout chosen from the
 * ad's width and height. Taps on the video overlay, the info card's button, JavaScript calls and
 * links or downloads inside the web view all lead to one click flow. When the ad's clktype is 1,
 * that flow first queues task 263 and resumes in onResult or onError with a click id. The touch
 * coordinates dx, dy, ux and uy are shared by every path and written into reported URLs. Closing
 * sends the close-tracking list, then either returns the player to its list or releases it.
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
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
 * Acts as the web view's DownloadListener, as the result listener for queued HttpUtil tasks, and
 * as the web view and video callback, so one instance owns all click continuations.
 */
public class AdVideoActivity extends BaseActivity implements DownloadListener, TaskEntity.OnResultListener, WZAdWebViewCallback, OnVideoPlayed {

    private WZAdWebView mWebView;

    private RelativeLayout mMainRoom, mVideoRoom;
    private RelativeLayout mWebViewRoom;

    private Jmvd mVideoView;


    /**
     * Cached half-screen video size in pixels, where zero means not yet saved.
     * setVideoScreen(true) saves the view's size the first time it enlarges it.
     * setVideoScreen(false) falls back to a 16:9 size when nothing was saved.
     */
    private float nFullH;
    private float nFullW;



    /**
     * dx and dy hold the last press position, and ux and uy the last move or release position. The
     * card, the round button and the web view's touch listener all overwrite them, and getWebView
     * may seed them from the player. Every report and every Utils.replaceXY call reads their
     * current values.
     */
    float dx;
    float dy;
    float ux;
    float uy;
    /**
     * Empty header strip at the top of the web panel. changeBottomView moves the player's bottom
     * control bar into it while the panel is shown.
     */
    private RelativeLayout tcv;
    /**
     * True only when the ad is taller than it is wide. initFullSView sets it, and it stays false
     * in default mode. It chooses between the panel layout and the below-the-video layout in
     * initDefModel, and it turns off resizing in onConfigurationChanged.
     */
    private boolean isFullVideo = false;

    /**
     * The window features are requested before super.onCreate and before initDefModel calls
     * setContentView, because requestFeature throws once content is set. Any failure there is only
     * logged.
     */
    @Override
    @SuppressLint({"JavascriptInterface", "ClickableViewAccessibility", "SourceLockedOrientationActivity"})
    protected void onCreate(Bundle savedInstanceState) {
        try {
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        super.onCreate(savedInstanceState);
        //获取视频view的实例
        Intent intent = getIntent();
        try {
            // The player is a shared instance from JmvdMgr that this activity reparents, not a new
            // view. If it cannot be obtained, the activity finishes.
            mVideoView = JmvdMgr.getCurrentjmvd();
            mVideoView.setOnVideoPlayCompleted(this);
            if (mVideoView == null) {
                LogUtil.e("videoView null");
                finish();
            }
        } catch (Exception exception) {
            finish();
        }
        // Full-screen mode is chosen only when the fsv extra equals the fsv tag itself. Any other
        // intent uses the default layout, which also adds the video to the view tree.
        try {
            if (intent != null && intent.hasExtra(ParserTags.fsv) && intent.getStringExtra(ParserTags.fsv).equals(ParserTags.fsv)) {
                //如果是全屏, 如果是长视频则横屏
                initFullSView(mVideoView.mAdEntity.adw, mVideoView.mAdEntity.adh);
            } else {
                //初始化默认模式
                initDefModel(true);
            }
            // SQId identifies the download record made for this ad. Later steps update its URL and
            // pass it to DownloadService and AdActivity. It stays -1 if an earlier step throws.
            SQId = Utils.insertDownloadRecord(this, mVideoView.mAdEntity);
        } catch (Throwable e) {
            LogUtil.e(e.toString());
            finish();
        }
    }

    /**
     * Picks the orientation layout from the ad size. For example, adw 720 and adh 1280 gives a
     * portrait full video. 1280 by 720 gives landscape, and so does a zero or square size.
     */
    private void initFullSView(int adw, int adh) {
        if (adw == 0 || adh == 0 || adw == adh) {
            isFullVideo = false;
        } else {
            if (adw > adh) {
                isFullVideo = false;
            } else {
                isFullVideo = true;
            }
        }
        if (mVideoView != null) {
            if (!isFullVideo) {//横屏
                type = VIDEO_TYPE_LANDSCAPE;
                mVideoView.showHFullScreenVideo();
                // The landscape video takes the shorter screen side as its width and the height
                // ScreenUtil gives for a 16:9 ratio, so it fits the portrait screen locked in
                // onCreate.
                int min = Math.min(ScreenUtil.getScreenHeight(this), ScreenUtil.getScreenWidth(this));
                int ratio = ScreenUtil.getHeightForWidth(min, ScreenUtil.RATIO_TYPE_16_9);
                mVideoView.setLayoutParams(new ViewGroup.LayoutParams(min,ratio));
            } else {//竖屏
                type = VIDEO_TYPE_PORTRAIT;
                mVideoView.showVFullScreenVideo();
                mVideoView.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtil.getScreenWidth(this),ScreenUtil.getScreenHeight(this)));
            }
            // The close button only acts when the player offers one. After a landing-page jump it
            // closes at once. When act is 1 and onTimerEnd has not yet run, the first press calls
            // onTimerEnd, which in portrait reveals the web panel. Only a second press closes.
            // Other act values close at once. The clear listener is notified after any press.
            View closeButton = mVideoView.getCloseButton();
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isJumpLpg.get()) {
                            if (mVideoView.getFullScreenVideoAdListener() != null)
                                mVideoView.getFullScreenVideoAdListener().onFullScreenVideoAdClose(AdVideoActivity.this);
                        } else {
                            if (mVideoView.mAdEntity.act == 1) {
                                if (isTimerShow.get()) {
                                    if (mVideoView.getFullScreenVideoAdListener() != null)
                                        mVideoView.getFullScreenVideoAdListener().onFullScreenVideoAdClose(AdVideoActivity.this);
                                } else {
                                    onTimerEnd();
                                }
                            } else {
                                if (mVideoView.getFullScreenVideoAdListener() != null)
                                    mVideoView.getFullScreenVideoAdListener().onFullScreenVideoAdClose(AdVideoActivity.this);

                            }
                        }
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

            // Builds the layout without the video and then adds the video itself. The order
            // matters because addControlView works on the player's mCoverContainer and reads the
            // type set just above.
            initDefModel(false);
            checkParent(mVideoView);
            //填充主容器
            mVideoRoom.addView(mVideoView);
            mVideoView.startVideo();
            //设置播放控件
            addControlView();
        }
    }

    /**
     * Lays a transparent tap area over part of the video, chosen by vcclick 1 to 9. Any other
     * value adds none. A tap clears isJumpLpg so downloadlpg runs again. It selects the ON_TOUCH
     * continuation when clktype is 1.
     */
    private void addControlView() {
        try {
            controlView = new View(this);
            controlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isJumpLpg.set(false);
                    // Without ON_TOUCH, an answer to task 263 in onResult would take neither
                    // branch, and the click would stop after the request.
                    if (mVideoView.mAdEntity.clktype == 1) {
                        clickType = ON_TOUCH;
                    }
                    downloadlpg();
                }
            });
            // The tap areas span the video's height: the 16:9 height for landscape, or the full
            // screen height for portrait.
            int screenHeight;
            if (!isFullVideo){
                int min = Math.min(ScreenUtil.getScreenHeight(this), ScreenUtil.getScreenWidth(this));
                screenHeight = ScreenUtil.getHeightForWidth(min, ScreenUtil.RATIO_TYPE_16_9);
            }else{
                screenHeight = ScreenUtil.getScreenHeight(this);
            }
            RelativeLayout.LayoutParams layoutParams;
            int width,height;
            switch (mVideoView.mAdEntity.vcclick){
                case 1:
                    //左上半屏
                    width = ScreenUtil.getScreenWidth(this) / 2-ScreenUtil.dip2px(this, 50) / 2;
                    layoutParams = new RelativeLayout.LayoutParams(width, screenHeight);
                    layoutParams.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                case 2:
                    //右上半屏
                    width = ScreenUtil.getScreenWidth(this) / 2-ScreenUtil.dip2px(this, 50) / 2;
                    layoutParams = new RelativeLayout.LayoutParams(width, screenHeight);
                    layoutParams.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                case 3:
                    //全屏
                    width = ScreenUtil.getScreenWidth(this);
                    layoutParams = new RelativeLayout.LayoutParams(width, screenHeight);
                    layoutParams.setMargins(0, ScreenUtil.dip2px(this, 30), 0, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                case 4:
                    //上半部
                    width = ScreenUtil.getScreenWidth(this);
                    // The upper area is half the height minus 50 dp, but the lower area takes half
                    // of the 50 dp from each side. With screenHeight 1920 and 50 dp as 150 px,
                    // case 4 gives 960 - 150 = 810 and case 5 gives (1920 - 150) / 2 = 885.
                    height= (screenHeight/2-ScreenUtil.dip2px(this,50));
                    layoutParams = new RelativeLayout.LayoutParams(width,height);
                    layoutParams.setMargins(0,ScreenUtil.dip2px(this,30),0,0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                case 5:
                    //下半部
                    width = ScreenUtil.getScreenWidth(this);
                    height= ((screenHeight - ScreenUtil.dip2px(this, 50))/2);
                    layoutParams = new RelativeLayout.LayoutParams(width,height);
                    layoutParams.setMargins(0,0,0,0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                case 6:
                    //左上
                    width = ScreenUtil.getScreenWidth(this)/2;
                    height= (screenHeight/2-ScreenUtil.dip2px(this,50));
                    layoutParams = new RelativeLayout.LayoutParams(width,height);
                    layoutParams.setMargins(0,ScreenUtil.dip2px(this,30),0,0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                case 7:
                    //右上
                    width = ScreenUtil.getScreenWidth(this)/2;
                    height= (screenHeight/2-ScreenUtil.dip2px(this,50));
                    layoutParams = new RelativeLayout.LayoutParams(width,height);
                    layoutParams.setMargins(0,ScreenUtil.dip2px(this,30),0,0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                case 8:
                    //左下
                    width = ScreenUtil.getScreenWidth(this)/2;
                    height= ((screenHeight - ScreenUtil.dip2px(this, 50))/2);
                    layoutParams = new RelativeLayout.LayoutParams(width,height);
                    layoutParams.setMargins(0,0,0,0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                case 9:
                    //右下
                    width = ScreenUtil.getScreenWidth(this)/2;
                    height= ((screenHeight - ScreenUtil.dip2px(this, 50))/2);
                    layoutParams = new RelativeLayout.LayoutParams(width,height);
                    layoutParams.setMargins(0,0,0,0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mVideoView.mCoverContainer.addView(controlView,layoutParams);
                    break;
                default:
                    break;
            }
        }catch (Exception e){
        }
        // Moves the bottom control bar back on top of the cover container. In portrait with an
        // info card (isbox not 0), getVP also gets 105 dp, the card's 100 dp height plus its 5 dp
        // bottom margin. Errors here are dropped silently.
        try {
            checkParent(mVideoView.bottomContainer);
            if(type==VIDEO_TYPE_PORTRAIT) {
                if (0!=mVideoView.mAdEntity.isbox){
                    mVideoView.mCoverContainer.addView(mVideoView.bottomContainer,
                            mVideoView.mControlBottomView.getVP(AdVideoActivity.this,ScreenUtil.dip2px(this,105)));
                }else{
                    mVideoView.mCoverContainer.addView(mVideoView.bottomContainer,
                            mVideoView.mControlBottomView.getVP(AdVideoActivity.this));
                }
            }else{
                mVideoView.mCoverContainer.addView(mVideoView.bottomContainer,mVideoView.mControlBottomView.getVP(this));
            }
        }catch (Throwable throwable){
        }
    }

    /**
     * 默认模式
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initDefModel(boolean shouldAddVideo) {
        // Each call makes a new root and calls setContentView, replacing any earlier layout. Only
        // the onCreate call (shouldAddVideo true) moves the video in itself and restarts it if it
        // was playing before the move, unless it auto-plays.
        mMainRoom = new RelativeLayout(this);
        mVideoRoom = new RelativeLayout(this);
        mVideoRoom.setId(JMUtils.generateViewId());
        setContentView(mMainRoom);

        if (mVideoView != null && shouldAddVideo) {
            mVideoView.currentScreen = Jmvd.SCREEN_WINDOW_NORMAL;
            checkParent(mVideoView);
            //切换前状态为3且不是自动播放时,重新播放视频
            if (mVideoView.getSwitchParentState() == Jmvd.CURRENT_STATE_PLAYING && !mVideoView.isAutoPlay()) {
                //设置重新播放
                mVideoView.startVideo();
            }
            // The video keeps its current pixel height and spans the full width. The centre rules
            // place it within mVideoRoom.
            mVideoView.showControlView();//显示
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mVideoView.getHeight());
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            checkParent(mVideoView);
            mVideoRoom.addView(mVideoView, lp);
            // An auto-play video now shown here pauses the shared AutoPlayManager so list
            // auto-play does not compete with it. finishActivity starts it again.
            if (mVideoView.isAutoPlay()) {
                AutoPlayManager.getInstance().pause();
            }
            try {
                // Reads the player from JmvdMgr again after the move, so later code uses the
                // instance the manager now holds.
                mVideoView = JmvdMgr.getCurrentjmvd();
            } catch (Throwable e) {
                LogUtil.e(e.toString());
            }

        }
        try {
            // The back view is shown only here. finishActivity hides it again when the player
            // returns to its list.
            ImageView backView = mVideoView.getBackView();
            if (null != backView) {
                //设置返回键
                backView.setVisibility(View.VISIBLE);
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In landscape, back goes to portrait and half-screen instead of leaving,
                        // the same as onBackPressed.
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
        // mVideoRoom must be attached before the BELOW rule can refer to its id.
        checkParent(mVideoRoom);
        mMainRoom.addView(mVideoRoom);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The field now holds the new web view. getWebView's local of the same name is a different
        // variable.
        mWebView = getWebView();

        // Outside portrait full mode, the web view fills the space under the video. In portrait
        // full mode it sits in a hidden bottom panel, which the arrow icon, the info card or
        // onTimerEnd can reveal.
        if (!isFullVideo) {
            lp2.addRule(RelativeLayout.BELOW, mVideoRoom.getId());
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            checkParent(mWebView);
            mMainRoom.addView(mWebView, lp2);
        }else{
            mWebViewRoom=new RelativeLayout(this);
            // The panel is 55% of the screen height, cut to an int. For example, a 2340 px screen
            // gives (int) 1287.0 = 1287 px.
            RelativeLayout.LayoutParams layoutParams1=new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT
                    ,(int) (ScreenUtil.getScreenHeight(this)*0.55));
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            reContainer=new RelativeLayout(this);
            // These views get ids from hashCode so the RIGHT_OF and ALIGN rules below can refer to
            // them.
            reContainer.setId(reContainer.hashCode());
            GradientDrawable drawable = new GradientDrawable();
            // The colour is ARGB, white with alpha 0xD9, which is 217 of 255 (about 85% opaque).
            // The same colour is used for the oval button.
            drawable.setColor(0xD9FFFFFF);
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(15);//设置4个角的弧度
            reContainer.setBackground(drawable);
            RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtil.dip2px(this,100));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.setMargins(ScreenUtil.dip2px(this,5),0,ScreenUtil.dip2px(this,5),ScreenUtil.dip2px(this,5));
            ivLogo = new CornerImageView(this);
            ivLogo.setId(ivLogo.hashCode());
            ivLogo.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams vivLogo=new RelativeLayout.LayoutParams(
                    ScreenUtil.dip2px(this,66)
                    ,ScreenUtil.dip2px(this,66));
            vivLogo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            vivLogo.addRule(RelativeLayout.CENTER_VERTICAL);
            vivLogo.setMargins(ScreenUtil.dip2px(this,20),0,0,0);
            reContainer.addView(ivLogo,vivLogo);
            // The logo is taken only from the image loader's memory cache. No network load is
            // started here.
            ivLogo.setImage(AsyncImageLoader.getInstance().getBitmapFromMemory(mVideoView.mAdEntity.icon));
            tvTitle = new TextView(this);
            // The ad's txt takes the place of the title when the title is empty. One line is
            // shown, ended with an ellipsis.
            tvTitle.setText(TextUtils.isEmpty(mVideoView.mAdEntity.title)?mVideoView.mAdEntity.txt:mVideoView.mAdEntity.title);
            tvTitle.setId(tvTitle.hashCode());
            tvTitle.setTextSize(16);
            tvTitle.setSingleLine();
            tvTitle.setTextColor(Color.BLACK);
            tvTitle.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            tvTitle.setEllipsize(TextUtils.TruncateAt.END);

            RelativeLayout.LayoutParams vivTitle=new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                    ,RelativeLayout.LayoutParams.WRAP_CONTENT);
            vivTitle.addRule(RelativeLayout.RIGHT_OF,ivLogo.getId());
            vivTitle.addRule(RelativeLayout.ALIGN_TOP,ivLogo.getId());
            vivTitle.setMargins(ScreenUtil.dip2px(this,10),ScreenUtil.dip2px(this,5),ScreenUtil.dip2px(this,20),0);
            reContainer.addView(tvTitle,vivTitle);
            // The stars always show a rating of 5, and starnum sets how many stars are drawn.
            ratingStarView = new RatingStarView(this);
            ratingStarView.setStarNum(mVideoView.mAdEntity.starnum);
            ratingStarView.setRating(5f);
            ratingStarView.setId(ratingStarView.hashCode());
            RelativeLayout.LayoutParams vivRSV=new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                    ,RelativeLayout.LayoutParams.WRAP_CONTENT);
            vivRSV.addRule(RelativeLayout.RIGHT_OF,ivLogo.getId());
            vivRSV.addRule(RelativeLayout.ALIGN_BOTTOM,ivLogo.getId());
            vivRSV.setMargins(ScreenUtil.dip2px(this,10),0,0,ScreenUtil.dip2px(this,5));
            reContainer.addView(ratingStarView,vivRSV);
            ratingTextDes = new TextView(this);
            ratingTextDes.setText(mVideoView.mAdEntity.stardes);
            ratingTextDes.setId(ratingTextDes.hashCode());
            ratingTextDes.setTextSize(10);
            ratingTextDes.setEllipsize(TextUtils.TruncateAt.END);

            RelativeLayout.LayoutParams vvivRSV=new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                    ,RelativeLayout.LayoutParams.WRAP_CONTENT);
            vvivRSV.addRule(RelativeLayout.RIGHT_OF,ratingStarView.getId());
            vvivRSV.addRule(RelativeLayout.ALIGN_BOTTOM,ratingStarView.getId());
            vvivRSV.setMargins(ScreenUtil.dip2px(this,10),0,0,0);
            reContainer.addView(ratingTextDes,vvivRSV);
            roundButton = new CustomRoundButton(this);
            roundButton.setId(roundButton.hashCode());
            // act 2 gives a download label, and any other value a view label. Text colour is
            // transparent.
            if (mVideoView.mAdEntity.act == 2) {
                roundButton.setText("立即下载");
            } else {
                roundButton.setText("立即查看");
            }
            roundButton.setTextColor(Color.TRANSPARENT);
            roundButton.setTextSize(14);
            roundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the button's top-left position on screen as both the press point and
                    // the release point, so the reported click lands on the button.
                    int[] location=new int[2];
                    v.getLocationOnScreen(location);
                    ux=dx= location[0];
                    uy=dy=location[1];
                    isJumpLpg.set(false);
                    if(mVideoView.mAdEntity.clktype==1){
                        clickType=ON_TOUCH;
                    }
                    downloadlpg();
                }
            });
            RelativeLayout.LayoutParams vRoundButton=new RelativeLayout.LayoutParams(
                    ScreenUtil.dip2px(this,86)
                    ,ScreenUtil.dip2px(this,36));
            vRoundButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vRoundButton.addRule(RelativeLayout.ALIGN_BOTTOM,ivLogo.getId());
            vRoundButton.setMargins(0,0,ScreenUtil.dip2px(this,20),0);

            reContainer.addView(roundButton,vRoundButton);
            // Consumes every touch on the card by returning true. The card exists only in this
            // isFullVideo layout, where type is always VIDEO_TYPE_PORTRAIT. So on release both
            // branches reveal the panel, and the inner break leaves the switch before downloadlpg.
            reContainer.setOnTouchListener(new View.OnTouchListener() {


                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            dx = event.getX();
                            dy = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            //手指离开的时候获取坐标
                            ux = event.getX();
                            uy = event.getY();
                            // For example, a press at y 40 and a release at y 43 gives moveY 3.
                            // That counts as a tap, but both branches act the same.
                            int moveY=Math.abs((int)uy)-Math.abs((int)dy);
                            if(Math.abs(moveY)>=0&&Math.abs(moveY)<5){
                                if(type==VIDEO_TYPE_PORTRAIT){
                                    mWebViewRoom.setVisibility(View.VISIBLE);
                                    mWebViewRoom.startAnimation(getEnterAnimation());
                                    break;
                                }
                                downloadlpg();
                            }else{
                                if(type==VIDEO_TYPE_PORTRAIT){
                                    mWebViewRoom.setVisibility(View.VISIBLE);
                                    mWebViewRoom.startAnimation(getEnterAnimation());
                                    break;
                                }
                                downloadlpg();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            //活动事件的时候坐标
                            ux = event.getX();
                            uy = event.getY();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            // The card and its children are built in every case, but they are attached only when
            // isbox is not 0.
            if(0!=mVideoView.mAdEntity.isbox) {
                mMainRoom.addView(reContainer, layoutParams);
            }

            // The oval button and the up-arrow icon share one set of layout params:
            // bottom-centred, 144 px square, 110 dp up. Both start invisible with a shake running.
            // Only the icon reacts to taps.
            showWebViewButton=new TextView(this);
            showWebViewButton.setId(JMUtils.generateViewId());
            GradientDrawable drawable1 = new GradientDrawable();
            drawable1.setColor(0xD9FFFFFF);
            drawable1.setShape(GradientDrawable.OVAL);
            showWebViewButton.setBackground(drawable1);
            showWebViewButton.startAnimation(shakeAnimation(6));
            checkParent(showWebViewButton);
            //初始化状态,不可见
            showWebViewButton.setVisibility(View.INVISIBLE);
            showWebViewIcon=new ImageView(this);
            showWebViewIcon.startAnimation(shakeAnimation(6));
            showWebViewIcon.setImageBitmap(PicUtils.getBytes2Bitmap(JMobConfig.icon_up));
            // Sizes in pixels, not dp, so the icon's on-screen size depends on screen density.
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(144, 144);
            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams3.bottomMargin = ScreenUtil.dip2px(this, 110);
            showWebViewIcon.setPadding(30, 30, 30, 30);
            checkParent(showWebViewIcon);
            mMainRoom.addView(showWebViewButton, layoutParams3);
            mMainRoom.addView(showWebViewIcon, layoutParams3);
            showWebViewIcon.setVisibility(View.INVISIBLE);
            showWebViewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        mWebViewRoom.setVisibility(View.VISIBLE);
                        mWebViewRoom.startAnimation(getEnterAnimation());
                    }catch (Throwable e){
                        LogUtil.e(e.toString());
                    }

                }
            });
            // The panel starts hidden and appears through getEnterAnimation.
            mWebViewRoom.setVisibility(View.INVISIBLE);


            // The tcv header is added first so the web view can be laid out BELOW its id. Both
            // views need ids before the rules are set.
            tcv = new RelativeLayout(this);
            tcv.setId(JMUtils.generateViewId());
            mWebViewRoom.addView(tcv);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, tcv.getId());
            checkParent(mWebView);
            mWebViewRoom.addView(mWebView,lp);

            // The up icon is turned 180 degrees to close the panel. It sets GONE before the exit
            // animation, so changeBottomView at the animation's end sees the panel hidden and
            // moves the control bar back to the video.
            ImageView iv=new ImageView(this);
            iv.setPadding(30,30,30,30);
            iv.setId(JMUtils.generateViewId());
            iv.setImageBitmap(PicUtils.getBytes2Bitmap(JMobConfig.icon_up));
            iv.setRotation(-180);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        mWebViewRoom.setVisibility(View.GONE);
                        mWebViewRoom.startAnimation(getExitAnimation());
                    }catch (Throwable e){
                        LogUtil.e(e.toString());
                    }
                }
            });
            RelativeLayout.LayoutParams layoutParams2=new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                    ,RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The close arrow is aligned to the web view's top-right, inside the same panel.
            layoutParams2.addRule(RelativeLayout.ALIGN_TOP,mWebView.getId());
            layoutParams2.addRule(RelativeLayout.ALIGN_RIGHT,mWebView.getId());
            checkParent(iv);
            mWebViewRoom.addView(iv,layoutParams2);

            checkParent(mWebViewRoom);
            mMainRoom.addView(mWebViewRoom,layoutParams1);
        }
    }
    private RelativeLayout reContainer;
    private CornerImageView ivLogo;

    private CustomRoundButton roundButton;
    private TextView tvTitle;
    private RatingStarView ratingStarView;
    private TextView ratingTextDes;
    private View controlView;
    private long mLastClickTime = 0;
    private long mLastClickRangeTime = 0;
    private TextView showWebViewButton;
    private ImageView showWebViewIcon;
    private long SQId = -1;
    private boolean isSendClick = true;
    private int dtimes,noxy = 0;
    private int clickType = -1;
    private final int ON_TOUCH = 0;
    /**
     * Removes the view from any current parent, because ViewGroup.addView throws
     * IllegalStateException for a view that already has one. It does nothing for a detached view.
     * Every reparenting in this class calls it first.
     */
    private void checkParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Slides the panel up from one own-height below into place over 400 ms. changeBottomView runs
     * at the start. Callers set VISIBLE first, so the control bar moves into tcv as the panel
     * rises.
     */
    private TranslateAnimation getEnterAnimation() {
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(400l);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                changeBottomView();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return translateAnimation;
    }
    /**
     * Slides the panel down by its own height over 400 ms. changeBottomView runs only at the end,
     * after callers have already set GONE, so the bar goes back onto the video once the slide is
     * over.
     */
    private TranslateAnimation getExitAnimation() {
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        translateAnimation.setDuration(400l);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                changeBottomView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return translateAnimation;
    }
    /**
     * Moves the bottom control bar based on the panel's visibility. It does nothing when the bar
     * is detached. A visible panel gets the bar in tcv, 25 dp high (half of 50 dp) with 10 px
     * margins. Otherwise the bar goes back to the cover container with the same rules as
     * addControlView.
     */
    private void changeBottomView() {
        try {
            if (mVideoView.bottomContainer == null || mVideoView.bottomContainer.getParent() == null) {
                return;
            }
            if (mWebViewRoom != null && mWebViewRoom.getVisibility() == View.VISIBLE) {
                //插入到rl,rl动画显示
                try {
                    int dip2px = ScreenUtil.dip2px(this, 50);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px / 2);
                    layoutParams.setMargins(10, 10, 10, 10);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                    // Repeats the detached check just before the move, so a bar removed in the
                    // meantime is not attached to tcv.
                    if (mVideoView.bottomContainer == null || mVideoView.bottomContainer.getParent() == null) {
                        return;
                    }
                    checkParent(mVideoView.bottomContainer);
                    tcv.addView(mVideoView.bottomContainer, layoutParams);
                } catch (Throwable e) {
                    LogUtil.e(e.toString());
                }

            } else {
                try {
                    checkParent(mVideoView.bottomContainer);
                    if (type == VIDEO_TYPE_PORTRAIT) {
                        if (0 != mVideoView.mAdEntity.isbox) {
                            mVideoView.mCoverContainer.addView(mVideoView.bottomContainer,
                                    mVideoView.mControlBottomView.getVP(AdVideoActivity.this, ScreenUtil.dip2px(this, 105)));
                        } else {
                            mVideoView.mCoverContainer.addView(mVideoView.bottomContainer,
                                    mVideoView.mControlBottomView.getVP(AdVideoActivity.this));
                        }
                    } else {
                        mVideoView.mCoverContainer.addView(mVideoView.bottomContainer,
                                mVideoView.mControlBottomView.getVP(AdVideoActivity.this));
                    }

                } catch (Throwable e) {
                    LogUtil.e(e.toString());
                }

            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }
    /**
     * Shifts a view 20 px down and back, cycleTimes times per 9 second run, repeated 100000 times.
     * With 6 cycles that is a bob every 1.5 s for roughly 250 hours.
     */
    public static Animation shakeAnimation(int cycleTimes) {
        Animation translateAnimation = new TranslateAnimation(0, 0, 0, 20);
        translateAnimation.setInterpolator(new CycleInterpolator(cycleTimes));
        translateAnimation.setRepeatCount(100000);
        translateAnimation.setDuration(9000);
        return translateAnimation;
    }


    /**
     * Builds the landing-page web view. When vhtml is not empty, it is passed through
     * HtmlUtil.changeBtn with isbtn, stored back, and loaded with an empty base URL. Otherwise lpg
     * is loaded, and the shared coordinates are first seeded from the press and release recorded
     * by the player.
     */
    @SuppressLint("ClickableViewAccessibility")
    private WZAdWebView getWebView() {
        WZAdWebView mWebView = new WZAdWebView(this);
        mWebView.setId(JMUtils.generateViewId());
        mWebView.setAd(mVideoView.mAdEntity);
        mWebView.setWebClick(this);
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mWebView.setWebViewClient(new LPGClient());
        mWebView.setWebChromeClient(new LPGWebChromeClient());

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only records coordinates and returns false, so the web view still gets every
                // touch for scrolling and links.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //手指按下的时候检测坐标
                        dx = event.getX();
                        dy = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        //手指离开的时候获取坐标
                        ux = event.getX();
                        uy = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //活动事件的时候坐标

                        ux = event.getX();
                        uy = event.getY();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        mWebView.setDownloadListener(this);
        if (!Utils.stringIsEmpty(mVideoView.mAdEntity.vhtml)) {
            mVideoView.mAdEntity.vhtml = HtmlUtil.changeBtn(mVideoView.mAdEntity.vhtml, mVideoView.mAdEntity.isbtn);
            //如果是html页面
            mWebView.loadDataWithBaseURL("", mVideoView.mAdEntity.vhtml, "text/html", "UTF-8", "");
        } else {
            try {
                dx = mVideoView.mDownX;
                dy = mVideoView.mDownY;
                ux = mVideoView.mUpX;
                uy = mVideoView.mUpY;
            } catch (Throwable e) {
                LogUtil.e(e.toString());
            }
            mWebView.loadUrl(mVideoView.mAdEntity.lpg);
        }
        return mWebView;
    }


    /**
     * 设置全屏
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void setFullScreen(boolean enable) {
        // true locks landscape and draws fullscreen with no layout limits. false returns to
        // portrait and clears both flags. The back paths call setVideoScreen(false) right after it
        // to resize the video.
        if (enable) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Only the landscape layout (isFullVideo false) resizes on rotation. It reads the activity's
     * current configuration rather than newConfig.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isFullVideo) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //全屏
                setVideoScreen(true);
            } else {
                //半屏
                setVideoScreen(false);
            }
        }
    }

    /**
     * 设置视频全屏或半屏
     */
    public void setVideoScreen(boolean enable) {
        // Enlarging fills the screen and saves the earlier size only if none is saved, so later
        // calls cannot overwrite it with the full-screen size. Shrinking uses the saved size, or
        // the shorter screen side with a 16:9 height. Both branches size mVideoView and mVideoRoom
        // the same and then refresh the full-screen button.
        if (enable) {
            mVideoView.currentScreen = Jmvd.SCREEN_WINDOW_FULLSCREEN;
            if (nFullH == 0 || nFullW == 0) {
                nFullH = mVideoView.getHeight();
                nFullW = mVideoView.getWidth();
            }
            //隐藏掉titleBar
            Jmvd.hideSupportActionBar(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScreenUtil.getScreenWidth(this), (ScreenUtil.getScreenHeight(this)));
            mVideoView.setLayoutParams(layoutParams);
            mVideoRoom.setLayoutParams(layoutParams);
        } else {
            mVideoView.currentScreen = Jmvd.SCREEN_WINDOW_NORMAL;
            if (nFullW == 0 || nFullH == 0) {
                int min = Math.min(ScreenUtil.getScreenHeight(this), ScreenUtil.getScreenWidth(this));
                nFullW = min;
                nFullH = ScreenUtil.getHeightForWidth((int) nFullW, ScreenUtil.RATIO_TYPE_16_9);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) nFullW, (int) nFullH);
            mVideoView.setLayoutParams(layoutParams);
            mVideoRoom.setLayoutParams(layoutParams);
        }
        mVideoView.changeFullScreenButtonState();
    }

    @Override
    public void onVideoPlayCompleted() {

    }

    /**
     * Gives page script the player's current height in pixels, or 0 without a player. WebView
     * calls bridge methods on a background thread.
     */
    @JavascriptInterface
    public int getFVideoHeight() {
        int height = 0;
        if (mVideoView != null) {
            height = mVideoView.getHeight();
        }
        return height;
    }

    /**
     * isAutoShow records that onTimerEnd opened the panel. isJumpLpg blocks repeat calls to
     * downloadlpg until a tap clears it, and after a jump the close button closes at once.
     * isTimerShow records that onTimerEnd has run, so the next close press closes.
     */
    private AtomicBoolean isAutoShow=new AtomicBoolean(false);
    private AtomicBoolean isJumpLpg=new AtomicBoolean(false);
    private AtomicBoolean isTimerShow = new AtomicBoolean(false);

    /**
     * Goes ahead only on its first call since isJumpLpg was last cleared. When clktype is 1 and
     * lpg is not empty, it queues task 263 at the head of the queue, with coordinates written into
     * lpg. Callers must set clickType, because onResult resumes by it. Any other clktype goes
     * straight to onTouchClick with no click id.
     */
    @JavascriptInterface
    public void downloadlpg() {
        LogUtil.d("isJumpLpg:"+isJumpLpg.get());
        if (!isJumpLpg.get()) {
            isJumpLpg.set(true);
        }else{
            return;
        }

        try {
            if(null!=mVideoView.mAdEntity&&mVideoView.mAdEntity.clktype==1){
                if (!TextUtils.isEmpty(mVideoView.mAdEntity.lpg)) {
                    HttpUtil.AddTaskToQueueHead(Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, getClass().getName()), 263, new GdtParser(), this);
                }
            }else{
                onTouchClick("");
            }
        }catch (Exception e){
            LogUtil.e(e.toString());
        }

    }
    /**
     * Selects the download continuation in onResult and onError. ON_TOUCH is 0, and clickType
     * starts at -1, which selects neither.
     */
    private final static int ON_DOWNLOADLISTENER = 2;

    /**
     * Called from page script, with a one-second debounce that shows a toast. For example, calls
     * at 0 ms and 600 ms reject the second, and a call at 1200 ms passes because 1200 > 1000. It
     * acts only when isBtn equals the ad's isbtn. Then, like downloadlpg, it queues task 263 or
     * calls onTouchClick.
     */
    @JavascriptInterface
    public void clickRange(int isBtn) {
        long currentTimeMillis = System.currentTimeMillis();

        LogUtil.d("clickRange: isBtn:" + isBtn);
        if (currentTimeMillis - mLastClickRangeTime > 1000) {
            mLastClickRangeTime = currentTimeMillis;
        } else {
            Toast.makeText(this, "您点的太快了", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isBtn == mVideoView.mAdEntity.isbtn) {

            if (mVideoView.mAdEntity.clktype == 1) {
                clickType = ON_TOUCH;
                HttpUtil.AddTaskToQueueHead(Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, getClass().getName()), 263, new GdtParser(), this);
            } else {
                onTouchClick("");
            }
        }

    }

    /**
     * Finishes a click. It writes coordinates into lpg on the ad entity and reads its scheme,
     * which stays empty if parsing fails. It then reports lpgclick with type 524 and notifies the
     * listeners. Next it opens dplink if the device can handle it. A URL that is not http or https
     * is opened through getUrlFromDepLink. An APK, or act 2, starts a download, and any other URL
     * opens AdActivity.
     */
    private void onTouchClick(String clickId) {
        try {
            Uri uri = null;
            String scheme = "";
            try {
                mVideoView.mAdEntity.lpg = Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, getClass().getName());
                uri = Uri.parse(mVideoView.mAdEntity.lpg);
                scheme = uri.getScheme().toLowerCase();
            }catch (Throwable e){
                LogUtil.e(e.toString());
            }
            try {
                String changes;
                if (mVideoView != null && mVideoView.mAdEntity != null && Utils.stringIsEmpty(mVideoView.mAdEntity.vhtml)) {
                    changes = Utils.getViewLocation(mVideoView);
                } else {
                    changes = Utils.getViewLocation(mWebView);
                }
                // Each tracking entry that reports successfully is removed, with its "@@" form, so
                // it is not sent again. The click position is the playback position in whole
                // seconds. The view location comes from the player for video ads and from the web
                // view for HTML ads.
                new ReportRule.Builder().arrayList(mVideoView.mAdEntity.lpgclick).clickXY(dx, dy, ux, uy).setIsfxy(mVideoView.mAdEntity.isfxy).currentPosition((int) JMMediaManager.getCurrentPosition() / 1000).sendTypeId(524).change_WH(Utils.getRigthWH(getBaseContext()), Utils.getErroWH(getBaseContext()), changes).setGdtClickId(clickId).setRequestListener(new OnSendReportListener() {
                    @Override
                    public void onSuccess(String instruction) {
                        try {
                            if (mVideoView != null && mVideoView.mAdEntity != null && mVideoView.mAdEntity.lpgclick != null) {
                                mVideoView.mAdEntity.lpgclick.remove(instruction);
                                mVideoView.mAdEntity.lpgclick.remove(instruction+"@@");
                            }
                        }catch (Throwable e){
                            LogUtil.e(e.toString());
                        }
                    }
                }).build().sendReportTrack();
            }catch (Throwable e){
                LogUtil.e(e.toString());
            }
            // The feed listener gets true while click-tracking entries remain in lpgclick. The
            // full-screen listener gets isFirstClick, which is then cleared so later clicks report
            // false.
            try {
                //回调信息流视频点击事件
                if(mVideoView.mOnFeedVideoListener!=null&&mVideoView.getJMobFeedAd()!=null) {
                    if (mVideoView.mAdEntity.lpgclick != null && !mVideoView.mAdEntity.lpgclick.isEmpty()) {
                        mVideoView.mOnFeedVideoListener.onFeedVideoClick(true, mVideoView.getJMobFeedAd());
                    } else {
                        mVideoView.mOnFeedVideoListener.onFeedVideoClick(false, mVideoView.getJMobFeedAd());
                    }
                }
            }catch (Throwable e){
                LogUtil.e(e.toString());
            }
            try {
                if (mVideoView.getFullScreenVideoAdListener() != null) {
                    mVideoView.getFullScreenVideoAdListener().onFullScreenVideolAdClick(mVideoView.isFirstClick);
                    mVideoView.isFirstClick = false;
                }
            }catch (Throwable e){
                LogUtil.e(e.toString());
            }
            Intent intent = null;
            if (!TextUtils.isEmpty(mVideoView.mAdEntity.dplink)) {
                intent = new Intent("android.intent.action.VIEW", Uri.parse(mVideoView.mAdEntity.dplink));
            }
            // A deep link is used only if some app resolves it. It opens in a new task and then
            // reports the kt list with type 523, removing entries that succeed.
            if (intent != null&&Utils.deviceCanHandleIntent(this, intent)) {
                intent.setAction("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                new ReportRule.Builder()
                        .clickXY(dx, dy, ux, uy)
                        .setIsfxy(mVideoView.mAdEntity.isfxy)
                        .arrayList(mVideoView.mAdEntity.kt).sendTypeId(523)
                        .setRequestListener(new OnSendReportListener() {
                            @Override
                            public void onSuccess(String instruction) {
                                mVideoView.mAdEntity.kt.remove(instruction);
                            }
                        })
                        .build().sendReportTrack();
            } else {
                // An empty scheme from a failed parse also takes this branch. The link opens only
                // if something resolves it, and otherwise nothing happens.
                if (!scheme.equals("http") && !scheme.equals("https")) {
                    String path = mVideoView.mAdEntity.lpg;
                    path = Utils.getUrlFromDepLink(path);
                    mVideoView.mAdEntity.lpg = path;
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.intent.action.VIEW");
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri localUri = Uri.parse(path);
                    localIntent.setData(localUri);
                    if(Utils.deviceCanHandleIntent(this, localIntent)){
                        startActivity(localIntent);
                    }
                } else {
                    // ".apk" counts only at the end of the path here. openMethod matches it
                    // anywhere in the path.
                    String e_path = uri.getPath().toLowerCase();
                    if (e_path.endsWith(".apk") || Utils.isAPK(mVideoView.mAdEntity.lpg)||mVideoView.mAdEntity.act==2) {
                        DatabaseUtils.updateRecordUrl(this, mVideoView.mAdEntity.lpg, SQId);
                        startDownLoad(SQId);
                        Utils.showToast(this, "继续下载中...请稍候!");
                    } else {
                        toAdActivity();
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.e("try catch -->onTouchClick err.", ex);
        }
    }
    /**
     * Opens the in-SDK landing page. It passes lpg with coordinates written under the tag
     * "toAdActivity", the optional dplink, appname and pkg, the button and download settings, and
     * SQId, so AdActivity works with the same download record.
     */
    private void toAdActivity() {
        Intent intent = new Intent(this, AdActivity.class);
        intent.putExtra("url", Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, "toAdActivity"));
        if (!TextUtils.isEmpty(mVideoView.mAdEntity.dplink)) {
            intent.putExtra("dplink", mVideoView.mAdEntity.dplink);
        }
        if (!Utils.stringIsEmpty(mVideoView.mAdEntity.appname)) {
            intent.putExtra("appname", mVideoView.mAdEntity.appname);
        }
        if (!Utils.stringIsEmpty(mVideoView.mAdEntity.pkg)) {
            intent.putExtra("pkg", mVideoView.mAdEntity.pkg);
        }
        intent.putExtra("btnsz", mVideoView.mAdEntity.btnsz);
        intent.putExtra("btnid", mVideoView.mAdEntity.btnid);
        intent.putExtra("dtimes", mVideoView.mAdEntity.dtimes);
        intent.putExtra("sq_id", SQId);
        startActivity(intent);
    }

    /**
     * Handles page dialogs without blocking the page. Alerts show a dark dialog but are confirmed
     * at once. Confirms are always accepted, and prompts return their default value.
     */
    private class LPGWebChromeClient extends WebChromeClient {
        /**
         * A finishing or destroyed activity skips the dialog, because showing one then throws a
         * BadTokenException. The result is still handled by returning true.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (isDestroyed() || isFinishing())) {
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(AdVideoActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            builder.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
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

        /**
         * Asks the user before sharing location. Allow, deny and cancel each answer the callback
         * with retain false, so the page asks again next time. A finishing activity denies at once
         * without a dialog.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // 由用户决定是否许可地理位置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (isDestroyed() || isFinishing())) {
                callback.invoke(origin, false, false);
                return;
            }
            new AlertDialog.Builder(AdVideoActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(origin + " 请求获取您的位置信息")
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    }).create().show();
        }

    }

    /**
     * Handles links clicked inside the landing page. It is a separate result listener, so its task
     * 263 resumes in openMethod rather than in the activity's onResult. url and view keep the link
     * being handled across that asynchronous request.
     */
    private class LPGClient extends WebViewClient implements TaskEntity.OnResultListener {
        private String url;
        private WebView view;

        /**
         * Links less than one second apart are refused with a toast. Returning true cancels the
         * page's own navigation in every path shown here. An empty lpg takes the clicked URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            long currentTimeMillis = System.currentTimeMillis();
            if (!(currentTimeMillis - mLastClickTime > 1000)) {
                Toast.makeText(AdVideoActivity.this, "点的太快了", Toast.LENGTH_SHORT).show();
                return true;
            } else {
                mLastClickTime = currentTimeMillis;
            }
            this.view = view;
            if (!Utils.stringIsEmpty(url)) {
                this.url = url;
                if (Utils.stringIsEmpty(mVideoView.mAdEntity.lpg)) {
                    mVideoView.mAdEntity.lpg = url;
                }
            }
            // The first click of a clktype 1 ad sets clktype to 0, so later clicks skip the
            // request, and then queues task 263 and waits for onResult.
            if(mVideoView.mAdEntity.clktype==1&&mVideoView.isFirstClick){
                try {
                    mVideoView.mAdEntity.clktype=0;
                }catch (Throwable e){
                    LogUtil.e(e.toString());
                }
                HttpUtil.AddTaskToQueueHead(Utils.replaceXY(mVideoView.mAdEntity.lpg, dx, dy, ux, uy, getClass().getName()), 263, new GdtParser(), this);
                return true;
            }
            // The clicked URL is replaced by the ad's lpg, so openMethod goes to the ad's target.
            // isJumpLpg is set so the close button closes at once.
            this.url = mVideoView.mAdEntity.lpg;
            isJumpLpg.set(true);
            return openMethod(mVideoView.mAdEntity.lpgclick,"");
        }

        /**
         * Reports lpgclick with type 524 and removes entries that succeed from both the given list
         * and the entity's list. It tells the feed and full-screen listeners, and the feed call
         * clears isFirstClick before the second reads it. It then routes by dplink and the scheme
         * of url. It returns true unless something throws, and then falls back to super, which
         * returns false so the WebView loads the URL itself.
         */
        private boolean openMethod(final ArrayList<String> lpgclick, String clickId) {
            try {
                String scheme = "";
                try {
                    String changes;
                    if (mVideoView != null && mVideoView.mAdEntity != null && Utils.stringIsEmpty(mVideoView.mAdEntity.vhtml)) {
                        changes = Utils.getViewLocation(mVideoView);
                    } else {
                        changes = Utils.getViewLocation(mWebView);
                    }
                    new ReportRule.Builder().arrayList(lpgclick).clickXY(dx, dy, ux, uy).setIsfxy(mVideoView.mAdEntity.isfxy).change_WH(Utils.getRigthWH(getBaseContext()), Utils.getErroWH(getBaseContext()), changes).currentPosition((int) JMMediaManager.getCurrentPosition() / 1000).sendTypeId(524).setGdtClickId(clickId).setRequestListener(new OnSendReportListener() {
                        @Override
                        public void onSuccess(String instruction) {
                            try {
                                lpgclick.remove(instruction);
                                if (mVideoView != null && mVideoView.mAdEntity != null && mVideoView.mAdEntity.lpgclick != null) {
                                    mVideoView.mAdEntity.lpgclick.remove(instruction);
                                }
                            }catch (Throwable e){
                                LogUtil.e(e.toString());
                            }
                        }
                    }).build().sendReportTrack();
                }catch (Throwable e){
                    LogUtil.e(e.toString());
                }
                try {
                    if(mVideoView.mOnFeedVideoListener!=null&&mVideoView.getJMobFeedAd()!=null) {
                        mVideoView.mOnFeedVideoListener.onFeedVideoClick(mVideoView.isFirstClick,mVideoView.getJMobFeedAd());
                        mVideoView.isFirstClick=false;
                    }
                }catch (Throwable e){
                    LogUtil.e(e.toString());
                }
                try {
                    if (mVideoView.getFullScreenVideoAdListener() != null) {
                        mVideoView.getFullScreenVideoAdListener().onFullScreenVideolAdClick(mVideoView.isFirstClick);
                        mVideoView.isFirstClick = false;
                    }
                }catch (Throwable e){
                    LogUtil.e(e.toString());
                }
                if (!Utils.stringIsEmpty(mVideoView.mAdEntity.dplink)) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(mVideoView.mAdEntity.dplink));
                    if (Utils.deviceCanHandleIntent(AdVideoActivity.this, intent)) {
                        intent.setAction("android.intent.action.VIEW");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        AdVideoActivity.this.startActivity(intent);
                        new ReportRule.Builder()
                                .clickXY(dx, dy, ux, uy)
                                .setIsfxy(mVideoView.mAdEntity.isfxy)
                                .arrayList(mVideoView.mAdEntity.kt)
                                .sendTypeId(523)
                                .setRequestListener(new OnSendReportListener() {
                                    @Override
                                    public void onSuccess(String instruction) {
                                        mVideoView.mAdEntity.kt.remove(instruction);
                                    }
                                })
                                .build().sendReportTrack();
                        return true;
                    }

                }
                // When no deep link resolved, the scheme of url decides the route. A URL with no
                // scheme throws here and reaches the catch fallback.
                Uri uri = Uri.parse(this.url);
                scheme = uri.getScheme().toLowerCase();
                if (scheme.equals("http") || scheme.equals("https")) {
                    //更新下载记录
                    DatabaseUtils.updateRecordUrl(AdVideoActivity.this, this.url, SQId);
                    String path = uri.getPath().toLowerCase();


                    // Counts as an APK when ".apk" appears anywhere in the path, when Utils.isAPK
                    // matches, or when act is 2. The record's URL was already updated above, so
                    // the download uses it.
                    if (path.endsWith(".apk") || path.contains(".apk") || Utils.isAPK(this.url)||mVideoView.mAdEntity.act==2) {
                        startDownLoad(SQId);
                        return true;
                    }
                    if (isSendClick) {
                        isSendClick = false;
                    }
                    toAdActivity();
                    return true;
                }

                // tel and sms links open without checking for a handler. If nothing handles them,
                // startActivity throws and the catch block returns super's result.
                if (scheme.equals("tel")) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.intent.action.VIEW");
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri localUri = Uri.parse(this.url);
                    localIntent.setData(localUri);
                    AdVideoActivity.this.startActivity(localIntent);
                    return true;
                }
                if (scheme.equals("sms")) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.intent.action.VIEW");
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri localUri = Uri.parse(this.url);
                    localIntent.setData(localUri);
                    AdVideoActivity.this.startActivity(localIntent);
                    return true;
                }
                // Any other scheme opens directly if it resolves. If not, getUrlFromDepLink gives
                // a new URL, which opens only if that one resolves.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.url));
                if (Utils.deviceCanHandleIntent(AdVideoActivity.this, intent)) {
                    startActivity(intent);
                }else {
                    this.url = Utils.getUrlFromDepLink(this.url);
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.intent.action.VIEW");
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri localUri = Uri.parse(this.url);
                    localIntent.setData(localUri);
                    if(Utils.deviceCanHandleIntent(AdVideoActivity.this, localIntent)){
                        startActivity(localIntent);
                    }

                }
                return true;
            } catch (Exception e) {
                LogUtil.e(e.toString());
                return super.shouldOverrideUrlLoading(view, this.url);
            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * A successful reply (ret "0" with a click id) rebuilds lpgclick with the id in place of
         * __CLICK_ID__ and with coordinates, and puts the id into the three install-stage lists.
         * For example, "…cid=__CLICK_ID__" with id "abc" becomes "…cid=abc". A dstlink for noxy
         * then replaces url and lpg. openMethod runs in every case, with an empty id on failure.
         */
        @Override
        public void onResult(Object outObject) {
            TaskEntity taskEntity = (TaskEntity) outObject;
            if (263 == taskEntity.taskId) {
                GdtEntity gdtEntity = (GdtEntity) taskEntity.outObject;
                String clickId = "";
                ArrayList<String> mlpgclick = new ArrayList<>();
                if (!TextUtils.isEmpty(gdtEntity.getRet()) && gdtEntity.getRet().equals("0")) {
                    if (!TextUtils.isEmpty(gdtEntity.getClickid())) {
                        for (String lpgClick : mVideoView.mAdEntity.lpgclick) {
                            mlpgclick.add(Utils.replaceXY(lpgClick.replaceAll("__CLICK_ID__", gdtEntity.getClickid()), dx, dy, ux, uy, "openMethod_1"));
                        }
                        mVideoView.mAdEntity.lpgclick = mlpgclick;
                        mVideoView.mAdEntity.downsucc = Utils.replaceClickId(mVideoView.mAdEntity.downsucc, gdtEntity.getClickid());
                        mVideoView.mAdEntity.installsucc = Utils.replaceClickId(mVideoView.mAdEntity.installsucc, gdtEntity.getClickid());
                        mVideoView.mAdEntity.appactive = Utils.replaceClickId(mVideoView.mAdEntity.appactive, gdtEntity.getClickid());
                        clickId = gdtEntity.getClickid();
                        if (!Utils.stringIsEmpty(gdtEntity.getDstlink(mVideoView.mAdEntity.noxy))) {
                            this.url =gdtEntity.getDstlink(mVideoView.mAdEntity.noxy);
                            this.url  = Utils.replaceXY(this.url,dx,dy,ux,uy,"openMethod");
                            if(this.url.contains("__CLICK_ID__")) {
                                this.url  = this.url.replaceAll("__CLICK_ID__",gdtEntity.getClickid());
                            }
                            mVideoView.mAdEntity.lpg=this.url;
                        }
                    }
                }
                openMethod(mVideoView.mAdEntity.lpgclick,clickId);
            }
        }

        /**
         * A failed request still finishes the click, with the current list and no click id.
         */
        @Override
        public void onError(Object outObject) {
            TaskEntity taskEntity = (TaskEntity) outObject;
            if (263 == taskEntity.taskId) {
                openMethod(mVideoView.mAdEntity.lpgclick,"");
            }
        }

    }


    /**
     * Starts the download for record id, with action "b" and the ad's download settings.
     * Context.startService returns null when DownloadService cannot be found, and then the same
     * extras go to gdService.
     */
    private void startDownLoad(long id) {
        try {

            Utils.showToast(this, "正在下载中...请稍候!");
            Intent downIntent = new Intent(getApplicationContext(), DownloadService.class);
            downIntent.putExtra("action", "b");
            downIntent.putExtra("id", id);
            downIntent.putExtra("isdown", true);
            downIntent.putExtra("dtimes", mVideoView.mAdEntity.dtimes);
            downIntent.putExtra("hidedtip", mVideoView.mAdEntity.hidedtip);
            downIntent.putExtra("pkg", mVideoView.mAdEntity.pkg);
            if (getApplicationContext().startService(downIntent) == null) {
                Intent intent = new Intent(getApplicationContext(), gdService.class);
                intent.putExtra("action", "b");
                intent.putExtra("id", id);
                intent.putExtra("isdown", true);
                intent.putExtra("dtimes", mVideoView.mAdEntity.dtimes);
                intent.putExtra("hidedtip", mVideoView.mAdEntity.hidedtip);
                intent.putExtra("pkg", mVideoView.mAdEntity.pkg);
                getApplicationContext().startService(intent);
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    /**
     * Called when the web view offers a file. It stores the URL and sets clickType, replacing a
     * pending ON_TOUCH. When clktype is 1 the request is sent for lpg, not for this URL, and the
     * URL may be replaced by dstlink in onResult.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        clickType = ON_DOWNLOADLISTENER;
        this.onDownloadStart_url =url;
        if(mVideoView.mAdEntity.clktype==1){
            HttpUtil.AddTaskToQueueHead(Utils.replaceXY(mVideoView.mAdEntity.lpg,dx,dy,ux,uy,getClass().getName()), 263, new GdtParser(), this);
        }else{
            onDownloadStartClick(onDownloadStart_url);
        }
    }
    /**
     * Acts only on http or https URLs that are APKs by path ending or Utils.isAPK. Other URLs are
     * dropped. The 524 report has no success listener, so its entries stay in lpgclick.
     */
    private void onDownloadStartClick(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme().toLowerCase();
            if (scheme.equals("http") || scheme.equals("https")) {
                String e_path = uri.getPath().toLowerCase();
                if (e_path.endsWith(".apk") || Utils.isAPK(url)) {
                    new ReportRule.Builder().arrayList(mVideoView.mAdEntity.lpgclick).clickXY(dx, dy, ux, uy).setIsfxy(mVideoView.mAdEntity.isfxy).currentPosition((int) JMMediaManager.getCurrentPosition() / 1000).sendTypeId(524).build().sendReportTrack();
                    //更新下载记录
                    DatabaseUtils.updateRecordUrl(getBaseContext(), url, SQId);
                    startDownLoad(SQId);
                }
            }
        } catch (Exception ex) {
            LogUtil.e(ex.toString());
        }
    }
    /**
     * Keeps the web view's download URL across the asynchronous request. onResult may replace it
     * with the reply's dstlink.
     */
    private String onDownloadStart_url ;


    /**
     * Resumes the click paths started here. It does not handle requests from LPGClient, which has
     * its own listener. Unlike LPGClient, it fills in the click id with Utils.replaceClickId only,
     * without coordinates, and writes the id into the stored Record's tracking strings. It then
     * routes by clickType, so -1 does nothing more.
     */
    @Override
    public void onResult(Object outObject) {
        LogUtil.d(outObject.toString());
        TaskEntity taskEntity = (TaskEntity) outObject;
        try {
            if (263 == taskEntity.taskId) {
                GdtEntity gdtEntity = (GdtEntity) taskEntity.outObject;
                String click_id = "";
                if (!TextUtils.isEmpty(gdtEntity.getRet()) && gdtEntity.getRet().equals("0")) {
                    if (!TextUtils.isEmpty(gdtEntity.getClickid())) {
                        mVideoView.mAdEntity.lpgclick =
                                Utils.replaceClickId(mVideoView.mAdEntity.lpgclick, gdtEntity.getClickid());
                        // The record loaded by SQId gets the click id in its install, active and
                        // download tracking strings, and is saved back so later download stages
                        // send the filled-in URLs.
                        Record record = DatabaseUtils.getRecordById(getBaseContext(), SQId);
                        record.setInstallsucc(record.getInstallsucc().replaceAll("__CLICK_ID__", gdtEntity.getClickid()));
                        record.setAppactive(record.getAppactive().replaceAll("__CLICK_ID__", gdtEntity.getClickid()));
                        record.setDownsucc(record.getDownsucc().replaceAll("__CLICK_ID__", gdtEntity.getClickid()));
                        DatabaseUtils.updateRecord(getBaseContext(), record, SQId);
                        click_id = gdtEntity.getClickid();
                    }
                }
                // ON_TOUCH uses the reply's dstlink as the new lpg when one is given, then calls
                // onTouchClick. That call writes coordinates in again.
                if (clickType == ON_TOUCH) {
                    if (!TextUtils.isEmpty(gdtEntity.getDstlink(mVideoView.mAdEntity.noxy))) {
                        mVideoView.mAdEntity.lpg = gdtEntity.getDstlink(mVideoView.mAdEntity.noxy);
                        if(mVideoView.mAdEntity.lpg.contains("__CLICK_ID__")) {
                            mVideoView.mAdEntity.lpg = mVideoView.mAdEntity.lpg.replaceAll("__CLICK_ID__", gdtEntity.getClickid());
                        }
                    }
                    onTouchClick(click_id);
                }

                // The download continuation uses the dstlink in place of the stored URL when one
                // is given, then checks it in onDownloadStartClick.
                if(clickType==ON_DOWNLOADLISTENER){
                    if (!TextUtils.isEmpty(gdtEntity.getDstlink(mVideoView.mAdEntity.noxy))) {
                        onDownloadStart_url =gdtEntity.getDstlink(mVideoView.mAdEntity.noxy);
                        if(onDownloadStart_url.contains("__CLICK_ID__")) {
                            onDownloadStart_url  = onDownloadStart_url.replaceAll("__CLICK_ID__",gdtEntity.getClickid());
                        }
                    }
                    onDownloadStartClick(onDownloadStart_url);
                }
            }
        } catch (Exception ex) {
            LogUtil.e(ex.toString());
        }
    }

    /**
     * A failed request finishes the pending path without a click id. clickType still chooses which
     * path.
     */
    @Override
    public void onError(Object outObject) {
        TaskEntity taskEntity = (TaskEntity) outObject;
        if (263 == taskEntity.taskId) {

            if (clickType == ON_TOUCH) {
                onTouchClick("");
            }

            if(clickType==ON_DOWNLOADLISTENER){
                onDownloadStartClick(onDownloadStart_url);
            }
        }
    }

    @Override
    public void onWebViewLoadFinish(WebView mWebView) {

    }

    /**
     * Tells the feed listener whether click-tracking entries remain in lpgclick. showTip is not
     * used.
     */
    @Override
    public void onWebViewClick(WebView view, boolean showTip) {
        try {
            if(mVideoView.mOnFeedVideoListener!=null&&mVideoView.getJMobFeedAd()!=null) {
                if (mVideoView.mAdEntity.lpgclick != null && !mVideoView.mAdEntity.lpgclick.isEmpty()) {
                    mVideoView.mOnFeedVideoListener.onFeedVideoClick(true, mVideoView.getJMobFeedAd());
                } else {
                    mVideoView.mOnFeedVideoListener.onFeedVideoClick(false, mVideoView.getJMobFeedAd());
                }
            }
        }catch (Throwable e){
            LogUtil.e(e.toString());
        }
    }

    @Override
    public void onPageStarted() {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    /**
     * Forwards the lifecycle to Jmvd's static handlers so the shared player resumes and pauses
     * with this screen.
     */
    @Override
    protected void onResume() {
        Jmvd.onPlayOnResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Jmvd.onPlayOnPause();
        super.onPause();
    }

    /**
     * Blocks replacing the player while the activity is hidden. finishActivity allows it again
     * when the player goes back to its list.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mVideoView != null) {
            mVideoView.setCanReplace(false);
        }
    }

    /**
     * Back does nothing in full-screen mode. In landscape it returns to portrait half-screen and
     * stays. Otherwise finishActivity sends the close report and finishes before super runs.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(ParserTags.fsv) && intent.getStringExtra(ParserTags.fsv).equals(ParserTags.fsv)) {
            //全屏视频不响应返回键
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setFullScreen(false);
                setVideoScreen(false);
                return;
            }
            finishActivity();
            super.onBackPressed();
        }


    }

    /**
     * Destroys the web view first. A default-mode player goes back to its list: replacing allowed,
     * list screen, state saved for the restart check in initDefModel, auto-play started again,
     * back view hidden. The lpgclose list is reported with type 528. Full-screen players are
     * released before finish. Any failure releases the player and finishes.
     */
    @Override
    public void finishActivity() {
        boolean isFullScreenVideo = false;
        try {
            if(mMainRoom!=null&&mWebView!=null) {
                checkParent(mWebView);
                mWebView.destroy();
                mWebView = null;
            }
            if (mVideoView != null) {

                try {
                    //如果是全屏过来的,需要另外处理:关闭上报之后清理
                    if (getIntent().hasExtra(ParserTags.fsv) && getIntent().getStringExtra(ParserTags.fsv).equals(ParserTags.fsv)) {
                        isFullScreenVideo = true;
                    } else {
                        mVideoView.setCanReplace(true);
                        mVideoView.currentScreen = Jmvd.SCREEN_WINDOW_LIST;
                        mVideoView.setSwitchParentState(mVideoView.currentState);
                        if (mVideoView.isAutoPlay()) {
                            AutoPlayManager.getInstance().start();
                        }
                        if (mVideoView.getBackView() != null) {
                            mVideoView.getBackView().setVisibility(View.GONE);
                        }
                    }

                } catch (Throwable e) {
                    LogUtil.e(e.toString());
                }

            }

            // Without a player there is no ad entity to report from, so the activity finishes
            // without the close report.
            ReportRule.Builder builder = new ReportRule.Builder();
            if (null == mVideoView) {
                finish();
                return;
            }
            builder.arrayList(mVideoView.mAdEntity.lpgclose)
                    .setIsfxy(mVideoView.mAdEntity.isfxy).sendTypeId(528).setRequestListener(new OnSendReportListener() {
                @Override
                public void onSuccess(String instruction) {
                    try {
                        mVideoView.mAdEntity.lpgclose.remove(instruction);
                        mVideoView.mAdEntity.lpgclose.remove(instruction+"@@");
                        if (mVideoView != null && mVideoView.mAdEntity != null && mVideoView.mAdEntity.lpgclose != null) {
                            mVideoView.mAdEntity.lpgclose.remove(instruction);
                        }
                    }catch (Throwable e){
                        LogUtil.e(e.toString());
                    }
                }
            }).build().sendReportTrack();
            // Only a full-screen player is released here. A list player stays alive for its list,
            // and onDestroy keeps it because its screen is now the list screen.
            if (isFullScreenVideo) {
                clearVideo();
            }
            finish();
        } catch (Throwable e) {
            clearVideo();
            if (!isFinishing()) {
                finish();
            }
        }

    }

    /**
     * 清理广告
     */
    private void clearVideo() {
        // Releases the player for good. It detaches it, releases it, runs its completion handling,
        // stops its progress timer, and frees the shared media player. It drops the manager's
        // full-screen reference and the field, then requests garbage collection. Later code finds
        // mVideoView null.
        try {
            if(mVideoRoom!=null&&mVideoView!=null) {
                mVideoRoom.removeView(mVideoView);
                mVideoRoom = null;
            }
            if (null != mVideoView) {
                mVideoView.release();
                mVideoView.onCompletion();
                mVideoView.cancelProgressTimer();
            }
            JMMediaManager.instance().releaseMediaPlayer();
            JmvdMgr.clearFullScreenVideo();
            mVideoView = null;
            Runtime.getRuntime().gc();
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    /**
     * Removes and destroys the web view and root if finishActivity has not already done so, and
     * empties the video room. Clearing JmvdMgr's full-screen reference happens whether or not the
     * player is kept.
     */
    @Override
    protected void onDestroy() {
        try {
            if(mMainRoom!=null&&mWebView!=null) {
                mMainRoom.removeView(mWebView);
                mWebView.clearView();
                mWebView.destroy();
                mWebView = null;
                mMainRoom.removeAllViews();
                mMainRoom = null;
            }
            if (mVideoRoom != null) {
                mVideoRoom.removeAllViews();
            }
            JmvdMgr.clearFullScreenVideo();
            // finishActivity已把信息流视频放回原位时不再清理
            if (mVideoView == null || mVideoView.currentScreen != Jmvd.SCREEN_WINDOW_LIST) {
                clearVideo();
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        super.onDestroy();
    }

    /**
     * Runs from the close button's first press. In portrait, while the panel is hidden and this
     * has not run before, it reveals the panel with the enter animation and marks it as shown
     * automatically. isTimerShow is always set, so the next close press closes.
     */
    @Override
    public void onTimerEnd() {
        if(type==VIDEO_TYPE_PORTRAIT) {
            if(mWebViewRoom.getVisibility()!=View.VISIBLE) {
                if (!isTimerShow.get()) {
                    isAutoShow.set(true);
                    mWebViewRoom.setVisibility(View.VISIBLE);
                    mWebViewRoom.startAnimation(getEnterAnimation());
                }
            }
        }
        isTimerShow.set(true);
    }
    /**
     * type stays 0 in default mode, which never calls initFullSView, so portrait-only branches
     * such as the panel, the card and the 105 dp offset are skipped there.
     */
    private static final int VIDEO_TYPE_PORTRAIT = 1;
    private static final int VIDEO_TYPE_LANDSCAPE = 2;
    private int type = 0;
}
