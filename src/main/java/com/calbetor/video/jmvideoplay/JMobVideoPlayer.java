/*
 * A Jmvd subclass that plays the video of one AdEntity, as a full-screen video ad or in a feed
 * list. setAdEntity stores the ad, sets up the URL and screen mode, then calls setMode. After that
 * the state callbacks show or hide the start, retry and close views. The mute flag is pushed to
 * JMMediaManager each time startVideo runs. In list mode with auto-play, the player registers with
 * AutoPlayManager while attached and asks it to check again on every scroll or layout change.
 */
package com.calbetor.video.jmvideoplay;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetor.feed.JMobFeedAd;
import com.calbetor.fullscreenvideo.ChangeModeListener;
import com.calbetor.listener.ClearListener;
import com.calbetor.video.jmvideoplay.AutoPlay.AutoPlayManager;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.utils.ScreenUtil;

/**
 * SDK提供的视频播放器：全屏视频广告和信息流视频共用
 */
public class JMobVideoPlayer extends Jmvd {
    /**
     * Kept locally and applied to the shared JMMediaManager on every startVideo, so each new
     * playback picks it up.
     */
    private boolean mute = false;
    private ClearListener mClearListener;
    private ChangeModeListener mChangeModeListener;
    /**
     * Both listeners are stored in fields so the same instances can be removed in
     * onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnScrollChangedListener mScrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    checkAutoPlay();
                }
            };
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    checkAutoPlay();
                }
            };

    public JMobVideoPlayer(Context context) {
        super(context);
        initPlayer();
    }

    public JMobVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer();
    }

    private void initPlayer() {
        // Retry clears isRetry, which onStateError sets, before restarting playback.
        mRetryBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isRetry = false;
                mRetryBtn.setVisibility(GONE);
                startVideo();
            }
        });
        changeIconStart();
    }

    /**
     * 设置广告，screen：0全屏视频广告，1信息流
     */
    public void setAdEntity(AdEntity adEntity, JMobFeedAd jMobFeedAd, int screen) {
        mAdEntity = adEntity;
        mJMobFeedAd = jMobFeedAd;
        setUp(adEntity.vurl, screen);
        // 有了广告再设置LOGO显示和关闭倒计时
        setMode(1);
    }

    public void setClearListener(ClearListener clearListener) {
        mClearListener = clearListener;
    }

    @Override
    public ClearListener getClearListener() {
        return mClearListener;
    }

    @Override
    public void setChangeModeListener(ChangeModeListener changeModeListener) {
        mChangeModeListener = changeModeListener;
    }

    public void setMute(boolean mute) {
        // setMute only changes the local flag and the icon; the media picks it up at the next
        // startVideo, while setIsMute also passes the value to the base class.
        this.mute = mute;
        changeIconStart();
    }

    @Override
    public boolean isMute() {
        return mute;
    }

    @Override
    public void setIsMute(boolean isMute) {
        this.mute = isMute;
        super.setIsMute(isMute);
        changeIconStart();
    }

    @Override
    public void startVideo() {
        // Set before super.startVideo so the manager already holds the flag when playback begins.
        JMMediaManager.instance().setMute(mute);
        super.startVideo();
    }

    @Override
    public JMobVideoNativeMode getJMobVideoNativeType() {
        return JMobVideoNativeMode.VIDEO_TYPE_COVER;
    }

    @Override
    public JMobVideoNativeMode getJMobVideoNativeModel() {
        return JMobVideoNativeMode.VIDEO_TYPE_COVER;
    }

    @Override
    public void showHFullScreenVideo() {
        // Both full-screen orientations build the same close view.
        initCloseView();
    }

    @Override
    public void showVFullScreenVideo() {
        initCloseView();
    }

    /**
     * 右上角关闭倒计时和关闭按钮
     */
    private void initCloseView() {
        // The guard lets initCloseView run only once. A non-null mCloseButton also tells
        // setStartVisible that this is a full-screen ad.
        if (mCloseButton != null) {
            return;
        }
        Context context = getContext();
        // 在点击区域（距顶部30dp以下）之上
        int size = ScreenUtil.dip2px(context, 26.0f);
        // Both values go through dip2px; at density 3 the circles come out at about 78 px with 9
        // px margins.
        int margin = ScreenUtil.dip2px(context, 3.0f);
        mTimeClose = newRoundText(context);
        RelativeLayout.LayoutParams time_lp = new RelativeLayout.LayoutParams(size, size);
        time_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        time_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        time_lp.setMargins(margin, margin, margin, margin);
        // The countdown sits in the top-right corner of the cover container. The close button gets
        // a copy of the same params, so it takes the same spot and stays hidden until something
        // shows it, such as onStateError.
        mCoverContainer.addView(mTimeClose, time_lp);
        mCloseButton = newRoundText(context);
        mCloseButton.setText("×");
        mCloseButton.setTextSize(18);
        mCloseButton.setVisibility(GONE);
        // A separate params copy, so changing one view's layout does not move the other.
        mCoverContainer.addView(mCloseButton, new RelativeLayout.LayoutParams(time_lp));
        startButton.setVisibility(GONE);
    }

    private TextView newRoundText(Context context) {
        TextView textView = new TextView(context);
        textView.setId(JMUtils.generateViewId());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(13);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x66000000);
        textView.setBackground(bg);
        return textView;
    }

    @Override
    public View getCloseButton() {
        return mCloseButton;
    }

    /**
     * 进入详情页时显示控制栏
     */
    @Override
    public void showControlView() {
        bottomContainer.setVisibility(VISIBLE);
        if (currentState != CURRENT_STATE_PLAYING && currentState != CURRENT_STATE_PREPARING) {
            startButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onStateNormal(String tag) {
        super.onStateNormal(tag);
        // Each state callback runs the base handling first, then sets the start button through
        // setStartVisible, which keeps it hidden for full-screen ads.
        setStartVisible(true);
        thumbImageView.setVisibility(VISIBLE);
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
        setStartVisible(false);
        mRetryBtn.setVisibility(GONE);
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        setStartVisible(false);
        mRetryBtn.setVisibility(GONE);
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
        setStartVisible(true);
    }

    @Override
    public void onStateError() {
        super.onStateError();
        // The error state swaps the start button for the retry button and hides the loading
        // spinner.
        setStartVisible(false);
        loadingProgressBar.setVisibility(GONE);
        mRetryBtn.setVisibility(VISIBLE);
        // 出错时停止倒计时，直接显示关闭按钮
        isRetry = true;
        if (mCloseButton != null) {
            if (mTimeClose != null) mTimeClose.setVisibility(GONE);
            mCloseButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        setStartVisible(true);
    }

    /**
     * 全屏视频广告不显示播放按钮
     */
    private void setStartVisible(boolean visible) {
        if (startButton != null) {
            // mCloseButton exists only after initCloseView, so a full-screen ad never shows the
            // start button, whatever the playback state.
            startButton.setVisibility(visible && mCloseButton == null ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // 详情页取当前播放器，点击未播放的列表视频时先设为当前
        if (v == textureViewContainer && currentScreen == SCREEN_WINDOW_LIST && null != mAdEntity
                && mAdEntity.isjump && !isCurrentJMVD()) {
            // This runs only for a tap on the video area in list mode, when the ad allows jumping
            // and this player is not current. Every current player is completed and the media
            // released before this one becomes first floor, so super.onClick then works on it.
            JmvdMgr.completeAll("5");
            JMMediaManager.instance().releaseMediaPlayer();
            JmvdMgr.setFirstFloor(this);
        }
        super.onClick(v);
    }

    /**
     * 详情页关闭后放回原来的位置
     */
    @Override
    public void setCanReplace(boolean canReplace) {
        super.setCanReplace(canReplace);
        if (canReplace && mParentView != null && getParent() != mParentView) {
            // The view is removed from its old parent first, because a View can have only one
            // parent and addView would throw otherwise.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            mParentView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only list-mode auto-play players join AutoPlayManager and receive scroll and layout
        // checks.
        if (isAutoPlay() && currentScreen == SCREEN_WINDOW_LIST) {
            AutoPlayManager.getInstance().register(this);
            getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
            getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removal happens before super, while the view is still attached to the window whose
        // observer the listeners were added to.
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        AutoPlayManager.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    private void checkAutoPlay() {
        // Checks run only when both base-class flags, isOnResume and checkTopView, are set.
        if (isOnResume && checkTopView) {
            AutoPlayManager.getInstance().check();
        }
    }
}
