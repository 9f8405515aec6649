/*
 * Implements an abstract FrameLayout video player for feed and full-screen ad video. It builds its
 * whole view tree in code, shares one media player, one texture view and one progress Timer with
 * every other instance through the static JMMediaManager, JmvdMgr and timer fields, and sends ad
 * tracking reports as playback advances. setUp binds a data source and resets to normal; a
 * start-button click runs startVideo, which completes other players, attaches the shared texture
 * view, takes audio focus and hands the source to the manager. The callback methods (onPrepared,
 * onInfo, onError, onAutoCompletion, onCompletion) then move currentState, while the timer task
 * polls position once a second to drive the progress bar, countdown, close timer and impression
 * report. Subclasses supply the mode, the mute state and the control views.
 */
package com.calbetor.video.jmvideoplay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetor.JMobConfig;
import com.calbetor.activity.AdVideoActivity;
import com.calbetor.feed.JMobFeedAd;
import com.calbetor.fullscreenvideo.ChangeModeListener;
import com.calbetor.listener.ClearListener;
import com.calbetor.listener.OnFeedVideoListener;
import com.calbetor.listener.OnFullScreenVideoAdListener;
import com.calbetor.listener.OnSendReportListener;
import com.calbetor.utils.LogUtil;
import com.calbetor.video.jmvideoplay.AutoPlay.AutoPlayManager;
import com.calbetor.widget.progress.LVCircularRing;
import com.altavel.adsdk.AdActivity;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.entity.GdtEntity;
import com.altavel.adsdk.gdService;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.parser.GdtParser;
import com.altavel.adsdk.parser.ParserTags;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.MD5Util;
import com.altavel.adsdk.utils.PicUtils;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.ScreenUtil;
import com.altavel.adsdk.utils.Utils;
import com.altavel.adsdk.widget.BorderTextView;
import com.altavel.adsdk.widget.ENPlayView;
import com.altavel.adsdk.widget.ENRefreshView;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks (start button and video area), touches on the video area (full-screen
 * gestures) and SeekBar drags. Every playback-changing path goes through the shared
 * JMMediaManager, not a player owned by this view.
 */
public abstract class Jmvd extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        View.OnTouchListener {
    /**
     * Distance in raw touch pixels, not dp, that a full-screen drag must pass on either axis
     * before onTouch picks seek, brightness or volume.
     */
    public static final int THRESHOLD = 80;
    /**
     * Window in milliseconds after CLICK_QUIT_FULLSCREEN_TIME. Within it, backPress returns false
     * and releaseAllVideos and release skip stopping playback, so one quit gesture is handled only
     * once.
     */
    public static final int FULL_SCREEN_NORMAL_DELAY = 300;
    /**
     * Values for currentScreen. It stays -1 until setUp stores one of these.
     */
    public static final int SCREEN_WINDOW_NORMAL = 0;
    public static final int SCREEN_WINDOW_LIST = 1;
    public static final int SCREEN_WINDOW_FULLSCREEN = 2;
    public static final int SCREEN_WINDOW_TINY = 3;
    /**
     * Values for currentState. There is no state 4, and currentState is -1 until setUp calls
     * onStateNormal.
     */
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPARING = 1;
    public static final int CURRENT_STATE_PREPARING_CHANGING_URL = 2;
    public static final int CURRENT_STATE_PLAYING = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;
    public static final int VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT = 1; //和容器一样大
    public static final int VIDEO_IMAGE_DISPLAY_TYPE_FILL_SCROP = 2; //小地细节裁减
    public static final int VIDEO_IMAGE_DISPLAY_TYPE_ORIGINAL = 3; //原图居中显示
    /**
     * When false, showSupportActionBar and hideSupportActionBar leave the window's FLAG_FULLSCREEN
     * untouched.
     */
    public static boolean TOOL_BAR_EXIST = true;
    /**
     * NORMAL_ORIENTATION is reapplied by onCompletion and clearFloatScreen when leaving full
     * screen.
     */
    public static int FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    public static int NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public static boolean SAVE_PROGRESS = true;
    public static int VIDEO_IMAGE_DISPLAY_TYPE = 0;
    /**
     * Stamped by backPress on every quit it handles. releaseAllVideos, backPress and release
     * compare it with FULL_SCREEN_NORMAL_DELAY.
     */
    public static long CLICK_QUIT_FULLSCREEN_TIME = 0; //全屏时判断全部事件退出全屏
    /**
     * onPlayOnPause stores here the state the current player had when the host paused, and
     * onPlayOnResume reads it to choose between staying paused and resuming, then resets it to 0.
     */
    public static int ON_PLAY_PAUSE_TMP_STATE = 0; //在视频播放中状态缓存
    /**
     * One static listener shared by all instances. startVideo registers it and onCompletion
     * abandons it, and abandonAudioFocus only matches the same object. Permanent loss stops every
     * video, transient loss pauses the current player, and gain or ducking change nothing.
     */
    public static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Jmvd.releaseAllVideos();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            try {
                                Jmvd jmvd = JmvdMgr.getCurrentjmvd();
                                if (jmvd != null && jmvd.currentState == Jmvd.CURRENT_STATE_PLAYING) {
                                    // A simulated click goes through onClick's PLAYING branch, so
                                    // the pause event, the manager pause, onStatePause and the
                                    // AutoPlayManager pause all run as for a real tap.
                                    jmvd.startButton.performClick();
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                    }
                }
            };
    /**
     * Receives onEvent calls. While it is null, user-action events are dropped.
     */
    protected static JMUserAction JM_USER_EVENT;
    /**
     * Cleared and set to null by both releaseAllVideos and release.
     */
    protected static HashMap<String, Boolean> video_currentstate_room;
    /**
     * Static, so there is a single progress Timer across all instances. startProgressTimer on any
     * view cancels the one started by another view, while mProgressTimerTask is per instance.
     */
    protected static Timer UPDATE_PROGRESS_TIMER;
    protected static boolean isOnResume = true;
    protected boolean checkTopView = true;
    //data
    public int currentState = -1;
    public int currentScreen = -1;
    /**
     * Milliseconds to seek to once preparation ends. onStatePrepared consumes it and resets it to
     * 0, and 0 means the saved progress is used instead.
     */
    public long seekToInAdvance = 0;
    public ENPlayView startButton;
    protected ENRefreshView mRetryBtn;
    public ProgressBar progressBar;
    public TextView currentTimeTextView;
    public TextView totalTimeTextView;
    public ViewGroup textureViewContainer;
    /**
     * When both are nonzero, onMeasure in normal and list screens derives the height from the
     * width with this ratio.
     */
    public int widthRatio = 0;
    public int heightRatio = 0;
    public JMDataSource jmDataSource;
    /**
     * Copied into JMMediaManager by startNow. releaseAllVideos sets the manager's copy back to -1.
     */
    public int positionInList = -1;
    /**
     * Rotation in degrees applied to the shared texture view by onVideoSizeChanged, only when
     * nonzero.
     */
    public int videoRotation = 0;
    //variable
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected AudioManager mAudioManager;
    protected ProgressTimerTask mProgressTimerTask;
    /**
     * True from ACTION_DOWN to ACTION_UP on the video area. While true, setProgressAndText does
     * not move the progress bar, so a drag preview is not overwritten by timer ticks.
     */
    protected boolean mTouchingProgressBar;
    /**
     * At most one of the three gesture flags is set per touch. onTouch chooses it on the first
     * move past THRESHOLD, and ACTION_DOWN clears all three.
     */
    protected boolean mChangeVolume;
    protected boolean mChangePosition;
    protected boolean mChangeBrightness;
    /**
     * Snapshots taken when a gesture is chosen. Each move computes its result from these plus the
     * total drag distance, not from the previous move.
     */
    protected long mGestureDownPosition;
    protected int mGestureDownVolume;
    protected float mGestureDownBrightness;
    protected long mSeekTimePosition;
    /**
     * Set by setUp when another player in tiny-window mode already plays the URL being bound.
     */
    boolean tmp_test_back = false;
    protected boolean isAutoPlay = true;
    private ImageView mBackView;
    /**
     * Passed to onFeedVideoClick and then cleared, so only the first click reported per view
     * carries true.
     */
    public boolean isFirstClick = true;
    RelativeLayout mTopRoom;


    /**
     * Returns the playback state saved just before onClick opened AdVideoActivity, so the caller
     * can restore it afterwards.
     */
    public int getSwitchParentState() {
        return mSwitchParentState;
    }

    public void setSwitchParentState(int switchParentState) {
        this.mSwitchParentState = switchParentState;
    }

    /**
     * This class never assigns these two views. While either is null, setProgressAndText skips the
     * close-button countdown.
     */
    TextView mCloseButton, mTimeClose;
    /**
     * While true, the close-button countdown in setProgressAndText does not tick.
     */
    boolean isRetry;
    private OnFullScreenVideoAdListener mOnFullScreenVideoAdListener;
    private OnVideoPlayed onVideoPlayed;
    public CheckBox mSoundBox;
    public TextView soundViewBg;
    /**
     * Read by setUp. When false, rebinding the current URL skips saving its position and releasing
     * the player.
     */
    private boolean isUCurrent = true;
    /**
     * Row id returned by Utils.insertDownloadRecord in sendClick, -1 until then. The GdtParser
     * callback loads the record by it, and openMethod passes it to AdActivity as sq_id.
     */
    private long sqId = -1;

    /**
     * Bottom control bar. Its mute callback routes into setIsMute, and initViewId takes the
     * countdown text, sound box and container view from it.
     */
    public ControlBottomView mControlBottomView;
    public View bottomContainer; // 独立出可以控制显隐的底部布局
    private boolean showSound = false;
    /**
     * Seconds left before the close button appears. showLogo resets it from the ad's delaytc, or
     * to 5, and setProgressAndText decrements it once per timer tick.
     */
    private int totalCountDownTime;


    /**
     * 切换模式标记
     */
    protected int mSwitchParentState;

    public ImageView thumbImageView;
    protected LVCircularRing loadingProgressBar;

    public RelativeLayout mCoverContainer;
    public RelativeLayout reClickContainer;

    /**
     * View ids used to find the tiny and full-screen copies in the activity content view. The
     * full-screen id is static, so every instance looks up the same id.
     */
    private int jm_tiny_id;
    private static int jm_fullscreen_id;
    private TextView mAdAroundTitle;
    private RelativeLayout mAdAroundBottomRoom;
    private BorderTextView mAdHint;
    private TextView mAdTxt;
    private ImageView mAdAroundLogo;
    ImageView mCoverLogo;
    RelativeLayout mMainRoom;
    /**
     * 广告实体
     */
    public AdEntity mAdEntity;
    JMobFeedAd mJMobFeedAd;
    /**
     * 应用ID
     */
    private String appid;
    /**
     * Touch coordinates relative to the video area. Down values are set on ACTION_DOWN and up
     * values on ACTION_UP, and all four feed the click reports and Utils.replaceXY.
     */
    public float mDownX;
    public float mDownY;
    public float mUpX;
    public float mUpY;

    /* 视频播放模式 */
    private int modeType = 1;
    /* 信息流视频回调接口 */
    public OnFeedVideoListener mOnFeedVideoListener;
    /**
     * Parent captured just before the detail activity opens, so this view can later be put back
     * where it was.
     */
    public ViewGroup mParentView;
    /* 是否设置过autoPlay */
    private boolean isSetAutoPlay = false;
    /* 是否可以替换 */
    private boolean canReplace = false;

    /**
     * initViewId must run before init, because init attaches listeners to views that initViewId
     * creates. Both run during construction and call the abstract getJMobVideoNativeType, so
     * overrides must not rely on subclass fields, which are not yet initialized at that point.
     */
    public Jmvd(Context context) {
        super(context);
        initViewId(context);
        init(context);
    }

    public Jmvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewId(context);
        init(context);
    }

    /**
     * Within FULL_SCREEN_NORMAL_DELAY of the last quit, playback is left alone, but the state map
     * is still cleared. Any Throwable is swallowed, so a failed release leaves no trace.
     */
    public static void releaseAllVideos() {
        try {
            if ((System.currentTimeMillis() - CLICK_QUIT_FULLSCREEN_TIME) > FULL_SCREEN_NORMAL_DELAY) {
                JmvdMgr.completeAll("1");
                JMMediaManager.instance().positionInList = -1;
                JMMediaManager.instance().releaseMediaPlayer();
            }
            if (video_currentstate_room != null) {
                video_currentstate_room.clear();
                video_currentstate_room = null;
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Returns true when it handled a back press. If a tiny or full-screen copy exists and the
     * original view's source contains the URL now loaded, the copy gets its quit event and
     * playback moves back to the original through playOnThisjmvd. Otherwise the copy is torn down.
     * With no copy, an original that is itself full screen or tiny is torn down too. Each handled
     * case stamps CLICK_QUIT_FULLSCREEN_TIME.
     */
    public static boolean backPress() {
        if ((System.currentTimeMillis() - CLICK_QUIT_FULLSCREEN_TIME) < FULL_SCREEN_NORMAL_DELAY)
            return false;
        if (JmvdMgr.getSecondFloor() != null) {
            CLICK_QUIT_FULLSCREEN_TIME = System.currentTimeMillis();
            if (JmvdMgr.getFirstFloor().jmDataSource.containsTheUrl(JMMediaManager.getDataSource().getCurrentUrl())) {
                Jmvd secondFloor = JmvdMgr.getSecondFloor();
                secondFloor.onEvent(secondFloor.currentScreen == SCREEN_WINDOW_FULLSCREEN ? JMUserAction.ON_QUIT_FULLSCREEN : JMUserAction.ON_QUIT_TINYSCREEN);
                JmvdMgr.getFirstFloor().playOnThisjmvd();
            } else {
                quitFullscreenOrTinyWindow();
            }
            return true;
        } else if (JmvdMgr.getFirstFloor() != null && (JmvdMgr.getFirstFloor().currentScreen == SCREEN_WINDOW_FULLSCREEN || JmvdMgr.getFirstFloor() //直接退出全屏和小窗
                .currentScreen == SCREEN_WINDOW_TINY)) {
            CLICK_QUIT_FULLSCREEN_TIME = System.currentTimeMillis();
            quitFullscreenOrTinyWindow();
            return true;
        }
        return false;
    }

    /**
     * Requires a non-null first floor, because it dereferences JmvdMgr.getFirstFloor() directly.
     * Floating views are removed before the player is released and every view is completed.
     */
    public static void quitFullscreenOrTinyWindow() {
        JmvdMgr.getFirstFloor().clearFloatScreen();
        JMMediaManager.instance().releaseMediaPlayer();
        JmvdMgr.completeAll("2");
    }

    /**
     * Clears FLAG_FULLSCREEN on the window found from this context, showing the status bar again.
     */
    @SuppressLint("RestrictedApi")
    public static void showSupportActionBar(Context context) {
        if (TOOL_BAR_EXIST) {
            JMUtils.getWindow(context).clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Sets FLAG_FULLSCREEN on the window found from this context.
     */
    @SuppressLint("RestrictedApi")
    public static void hideSupportActionBar(Context context) {
        if (TOOL_BAR_EXIST) {
            JMUtils.getWindow(context).setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                    .FLAG_FULLSCREEN);
        }
    }

    /**
     * Acts only when the current player is in PAUSE. For example, if the player was playing when
     * onPlayOnPause ran, the cached state is 3, so playback resumes. If the user had already
     * paused, the cached state is 5 and the player stays paused. The cache is reset to 0 in both
     * cases.
     */
    public static void onPlayOnResume() {
        isOnResume = true;
        if (JmvdMgr.getCurrentjmvd() != null) {
            Jmvd jmvd = JmvdMgr.getCurrentjmvd();

            if (jmvd.currentState == Jmvd.CURRENT_STATE_PAUSE) {
                if (ON_PLAY_PAUSE_TMP_STATE == Jmvd.CURRENT_STATE_PAUSE) {
                    jmvd.onStatePause();
                    JMMediaManager.pause();
                } else {
                    jmvd.onStatePlaying();
                    JMMediaManager.start();
                }
                ON_PLAY_PAUSE_TMP_STATE = 0;
            }
        }
    }

    /**
     * Stops AutoPlayManager for auto-play views. It then pauses any state other than complete,
     * normal or error, recording that state first so onPlayOnResume can restore it.
     */
    public static void onPlayOnPause() {
        isOnResume = false;
        if (JmvdMgr.getCurrentjmvd() != null) {
            Jmvd jmvd = JmvdMgr.getCurrentjmvd();
            if (jmvd.isAutoPlay())
                AutoPlayManager.getInstance().stop();

            if (jmvd.currentState != CURRENT_STATE_AUTO_COMPLETE &&
                    jmvd.currentState != CURRENT_STATE_NORMAL &&
                    jmvd.currentState != CURRENT_STATE_ERROR) {
                ON_PLAY_PAUSE_TMP_STATE = jmvd.currentState;
                jmvd.onStatePause();
                JMMediaManager.pause();
            }
        }
    }

    public abstract JMobVideoNativeMode getJMobVideoNativeType();

    public abstract JMobVideoNativeMode getJMobVideoNativeModel();

    public abstract boolean isMute();

    /**
     * Records the flag in the manager and sets both channels to 0 or full volume. Failures, such
     * as a missing media interface, are only logged.
     */
    public void setIsMute(boolean isMute) {
        try {
            JMMediaManager.instance().setMute(isMute);
            if (isMute) {
                JMMediaManager.instance().jmMediaInterface.setVolume(0, 0);
            } else {
                JMMediaManager.instance().jmMediaInterface.setVolume(1, 1);
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    /**
     * Builds the view tree in code. mMainRoom fills this view; the title sits above and the bottom
     * bar below the black cover container, which stacks the texture area, thumbnail, progress bar,
     * click layer, bottom controls, loading ring, start and retry buttons, and top bar. Children
     * added later draw on top, so the addView order sets what covers what.
     */
    protected void initViewId(Context context) {
        /* 主布局 */
        mMainRoom = new RelativeLayout(context);
        /* 独立底部布局 */
        mControlBottomView = new ControlBottomView(context, new ControlBottomView.OnMuteListener() {
            @Override
            public void mute(boolean b) {
                setIsMute(b);
            }
        });
        bottomContainer = mControlBottomView.getView();
        currentTimeTextView = mControlBottomView.getCountView();
        FrameLayout.LayoutParams layoutParams_main = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // mMainRoom must stay child 0, because onMeasure's ratio branch measures only
        // getChildAt(0).
        addView(mMainRoom, layoutParams_main);
        /* 加载和播放按钮大小 */
        int size_close = ScreenUtil.dip2px(context, 50.0f);
        mAdAroundTitle = new TextView(context);
        mAdAroundTitle.setId(JMUtils.generateViewId());
        mAdAroundTitle.setMaxEms(6);
        mAdAroundTitle.setMaxLines(2);
        mAdAroundTitle.setEllipsize(TextUtils.TruncateAt.END);
        mAdAroundTitle.setTextSize(12);
        mAdAroundTitle.setTextColor(0xff656565);
        /* 标题前面间隔 */
        RelativeLayout.LayoutParams title_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp, so they shrink visually on dense screens.
        title_lp.setMargins(10, 14, 10, 9);
        mMainRoom.addView(mAdAroundTitle, title_lp);
        mAdAroundBottomRoom = new RelativeLayout(context);
        mAdAroundBottomRoom.setId(JMUtils.generateViewId());
        RelativeLayout.LayoutParams mAdAroundBottomRoom_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mAdAroundBottomRoom_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mAdAroundBottomRoom_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        mAdAroundBottomRoom_lp.setMargins(10, 10, 10, 10);
        mMainRoom.addView(mAdAroundBottomRoom, mAdAroundBottomRoom_lp);
        // Hidden by default. showTitleAndTxt shows both only for the VIDEO_TYPE_AROUND type.
        mAdAroundTitle.setVisibility(View.GONE);
        mAdAroundBottomRoom.setVisibility(View.GONE);
        /* 广告标记添加 */
        mAdHint = new BorderTextView(context);
        mAdHint.setTextSize(9);
        mAdHint.setTextColor(0xff137dde);
        mAdHint.setText("广告");
        mAdHint.setId(JMUtils.generateViewId());
        RelativeLayout.LayoutParams layoutParams_0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_0.addRule(RelativeLayout.CENTER_VERTICAL);
        mAdAroundBottomRoom.addView(mAdHint, layoutParams_0);
        /* 广告文字描述 设置在标记的后面 */
        mAdTxt = new TextView(context);
        RelativeLayout.LayoutParams adTxt_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // RIGHT_OF needs the id that mAdHint received above, otherwise the rule has no anchor.
        adTxt_lp.addRule(RelativeLayout.RIGHT_OF, mAdHint.getId());
        adTxt_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        adTxt_lp.leftMargin = 10;
        mAdTxt.setMaxLines(1);
        mAdTxt.setMaxEms(10);
        mAdTxt.setEllipsize(TextUtils.TruncateAt.END);
        mAdTxt.setTextColor(0xff989899);
        mAdTxt.setTextSize(12);
        mAdTxt.setVisibility(GONE);
        mAdAroundBottomRoom.addView(mAdTxt, adTxt_lp);
        /* 需要设置LOGO */
        mAdAroundLogo = JMUtils.getLogo(context);
        // The logo is 66 dp wide, and its height is the width divided by 2.5 and truncated, so a
        // 100 px width gives a 40 px height.
        RelativeLayout.LayoutParams mAdAroundLogo_lp = new RelativeLayout.LayoutParams(ScreenUtil.dip2px(context, 66.0f)
                , (int) (ScreenUtil.dip2px(context, 66.0f) / 2.5));
        mAdAroundLogo_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mAdAroundLogo_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        mAdAroundBottomRoom.addView(mAdAroundLogo, mAdAroundLogo_lp);
        /* 封面容器 */
        mCoverContainer = new RelativeLayout(context);
        mCoverContainer.setId(JMUtils.generateViewId());
        mCoverContainer.setBackgroundColor(0xff000000);
        RelativeLayout.LayoutParams layoutParams_2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // These rules depend on the ids just assigned to the title and the bottom room, so the
        // cover area fills the space between them.
        layoutParams_2.addRule(RelativeLayout.BELOW, mAdAroundTitle.getId());
        layoutParams_2.addRule(RelativeLayout.ABOVE, mAdAroundBottomRoom.getId());
        mMainRoom.addView(mCoverContainer, layoutParams_2);

        textureViewContainer = new FrameLayout(context);
        textureViewContainer.setId(JMUtils.generateViewId());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mCoverContainer.addView(textureViewContainer, layoutParams);

        thumbImageView = new ImageView(context);
        thumbImageView.setId(JMUtils.generateViewId());
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        thumbImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mCoverContainer.addView(thumbImageView, layoutParams3);
        /***********隐藏***********/
        totalTimeTextView = new TextView(context);
        totalTimeTextView.setVisibility(INVISIBLE);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ScreenUtil.dip2px(context, 2.0f));
        layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        /***********隐藏***********/
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(JMUtils.generateViewId());
        progressBar.setProgressDrawable(JMUtils.getProgressDrawable(context));
        progressBar.setMax(100);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtil.dip2px(context, 2.0f));
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mCoverContainer.getId());
        mCoverContainer.addView(progressBar, layoutParams2);

        reClickContainer = new RelativeLayout(context);
        reClickContainer.setId(JMUtils.generateViewId());
        FrameLayout.LayoutParams layoutParams_click = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mCoverContainer.addView(reClickContainer, layoutParams_click);

        // In this class's version, mSoundBox is still null at this point, so this call changes no
        // visibility.
        changeFullScreenButtonState();
        mSoundBox = mControlBottomView.getSoundView();
        soundViewBg = mControlBottomView.getSoundViewBg();
        mCoverContainer.addView(bottomContainer, mControlBottomView.getVP(context));

        // The ring animates from the start but stays hidden until startVideo or a buffering-start
        // event shows it.
        loadingProgressBar = new LVCircularRing(context);
        loadingProgressBar.setViewColor(Color.argb(100, 255, 255, 255));
        loadingProgressBar.setBarColor(Color.parseColor("#1A000000"));
        loadingProgressBar.startAnim();
        // 默认隐藏loading
        loadingProgressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams_LVCircularRing = new RelativeLayout.LayoutParams(size_close, size_close);
        layoutParams_LVCircularRing.addRule(RelativeLayout.CENTER_IN_PARENT);
        mCoverContainer.addView(loadingProgressBar, layoutParams_LVCircularRing);

        startButton = new ENPlayView(context);
        startButton.setId(JMUtils.generateViewId());
        RelativeLayout.LayoutParams layoutParams_start = new RelativeLayout.LayoutParams(size_close, size_close);
        layoutParams_start.addRule(RelativeLayout.CENTER_IN_PARENT);
        mCoverContainer.addView(startButton, layoutParams_start);

        mRetryBtn = new ENRefreshView(context);
        mRetryBtn.setId(JMUtils.generateViewId());
        mRetryBtn.setVisibility(GONE);
        // Reuses the start button's LayoutParams object, so both buttons sit centered at the same
        // 50 dp size.
        mCoverContainer.addView(mRetryBtn, layoutParams_start);

        // Hidden until showLogo decides, based on the ad mode and the entity's hidelogo flag.
        mCoverLogo = JMUtils.getLogoNoBg(context);
        mCoverLogo.setVisibility(GONE);
        mCoverLogo.setPadding(10, 5, 5, 5);
        RelativeLayout.LayoutParams mCoverLogo_lp = new RelativeLayout.LayoutParams(ScreenUtil.dip2px(context, 66.0f)
                , (int) (ScreenUtil.dip2px(context, 66.0f) / 2.5));
        mCoverLogo_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mCoverLogo_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mCoverLogo_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mCoverLogo_lp.setMargins(18, 10, 18, 10);
        // The back icon is 30 dp square with 7 dp padding at the top left. getBackView exposes it,
        // and it starts hidden.
        RelativeLayout.LayoutParams mBackView_lp = new RelativeLayout.LayoutParams(ScreenUtil.dip2px(context, 30.0f)
                , ScreenUtil.dip2px(context, 30.0f));
        mBackView = new ImageView(context);
        mBackView.setVisibility(View.GONE);
        mBackView.setImageBitmap(PicUtils.getBytes2Bitmap(JMobConfig.icon_close));
        mBackView_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mBackView_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mBackView_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBackView_lp.setMargins(ScreenUtil.dip2px(context, 5.0f), ScreenUtil.dip2px(context, 5.0f), ScreenUtil
                .dip2px(context, 5.0f), ScreenUtil.dip2px(context, 5.0f));
        mBackView.setPadding(ScreenUtil.dip2px(context, 7.0f), ScreenUtil.dip2px(context, 7.0f), ScreenUtil.dip2px
                (context, 7.0f), ScreenUtil.dip2px(context, 7.0f));
        /**
         * 顶部渐变
         */
        GradientDrawable _topGD = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x33000000, 0x00000000});
        mTopRoom = new RelativeLayout(context);
        mTopRoom.setBackground(_topGD);
        mTopRoom.addView(mBackView, mBackView_lp);
        mTopRoom.addView(mCoverLogo, mCoverLogo_lp);
        // Added last, so the top bar and its logo draw above everything else in the cover
        // container.
        mCoverContainer.addView(mTopRoom);
        showTitleAndTxt();
    }

    /**
     * 根据静音状态更新声音图标
     */
    public void changeIconStart() {
        if (mSoundBox != null) {
            mSoundBox.setBackground(PicUtils.getNvSoundIcon(isMute()));
            mSoundBox.setChecked(isMute());
        }
    }

    /**
     * 显示横屏全屏按钮
     */
    public abstract void showHFullScreenVideo();

    /**
     * 显示竖屏全屏播放按钮
     */
    public abstract void showVFullScreenVideo();

    /**
     * 改变全屏播放按钮状态
     */
    public void changeFullScreenButtonState() {
        showSound();
    }

    public void setShowSound(boolean b) {
        showSound = b;
    }

    private void showSound() {
        if (mSoundBox != null) {
            if (showSound) {
                mSoundBox.setVisibility(VISIBLE);
            } else {
                mSoundBox.setVisibility(VISIBLE);
            }
        }
    }

    public ImageView getBackView() {
        return mBackView;
    }

    /**
     * 标题和文字展示
     */
    private void showTitleAndTxt() {
        if (getJMobVideoNativeType() == JMobVideoNativeMode.VIDEO_TYPE_AROUND) {
            mAdAroundTitle.setVisibility(View.VISIBLE);
            mAdAroundBottomRoom.setVisibility(View.VISIBLE);
            showLogo(false);
        } else if (getJMobVideoNativeType() == JMobVideoNativeMode.VIDEO_TYPE_COVER) {
            mAdAroundTitle.setVisibility(View.GONE);
            mAdAroundBottomRoom.setVisibility(View.GONE);
            showLogo(true);
        }
    }

    /**
     * The cover logo shows only when isShow is true and the ad does not set hidelogo to 1. The
     * countdown then resets: a delaytc of 3 makes setProgressAndText display 2, 1 and 0 on three
     * ticks and reveal the close button on the fourth. Without a positive delaytc it starts from
     * 5.
     */
    protected void showLogo(boolean isShow) {
        try {
            if (null != mCoverLogo) {
                if (!isShow) {
                    mCoverLogo.setVisibility(GONE);
                } else if (null != mAdEntity && mAdEntity.hidelogo == 1) {
                    mCoverLogo.setVisibility(GONE);
                } else {
                    mCoverLogo.setVisibility(View.VISIBLE);
                }
            }
            if (null != mAdEntity && mAdEntity.delaytc > 0) {
                totalCountDownTime = mAdEntity.delaytc;
            } else {
                totalCountDownTime = 5;
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    /**
     * Also makes the bottom bar visible, so any countdown update reveals it.
     */
    private void setCountDown(String countdown) {
        bottomContainer.setVisibility(View.VISIBLE);
        currentTimeTextView.setText(countdown);
    }

    /**
     * Screen size is read once here, and onTouch scales all drag gestures by it.
     */
    public void init(Context context) {
        startButton.setOnClickListener(this);
        bottomContainer.setOnClickListener(this);
        textureViewContainer.setOnClickListener(this);
        textureViewContainer.setOnTouchListener(this);
        mScreenWidth = ScreenUtil.getScreenWidth(getContext());
        mScreenHeight = ScreenUtil.getScreenHeight(getContext());
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Read only by setUp when the same URL is rebound to the current player.
     */
    public void setUserCurrent(boolean isUser) {
        this.isUCurrent = isUser;
    }

    protected boolean isUserCurrent() {
        return isUCurrent;
    }

    /**
     * 用来判断地址是否已下载，使用下载的地址
     */
    protected void setUp(String url, int screen) {
        String tmp_url = url;
        File local_file = new File(DownloadService.DL_PATH + MD5Util.getMD5(url));
        if (local_file.exists()) {
            if (local_file.canRead()) {
                tmp_url = local_file.getAbsolutePath();
            } else {
                LogUtil.e(" full video play path  not read");
            }
        }
        LogUtil.d("full video play path:" + tmp_url);
        setUp(new JMDataSource(tmp_url, ""), screen);
    }

    /**
     * Rebinding a URL this view already holds returns at once and keeps the current state. If this
     * is the current player and the user flag is set, the playing position is saved when nonzero,
     * and the player is released unless it is still playing. Every other path stores the source
     * and screen and falls back to the normal state.
     */
    protected void setUp(JMDataSource jmDataSource, int screen) {
        if (this.jmDataSource != null && jmDataSource.getCurrentUrl() != null &&
                this.jmDataSource.containsTheUrl(jmDataSource.getCurrentUrl()))
            return;
        if (isCurrentJMVD() &&
                jmDataSource.containsTheUrl(JMMediaManager.getCurrentUrl()) && isUserCurrent()) {
            long position = 0;
            try {
                position = JMMediaManager.getCurrentPosition();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (position != 0) {
                JMUtils.saveProgress(getContext(), JMMediaManager.getCurrentUrl(), position);
            }
            try {
                if (!JMMediaManager.instance().jmMediaInterface.isPlaying())
                    JMMediaManager.instance().releaseMediaPlayer();
            } catch (Throwable e) {
            }
        } else if (isCurrentJMVD() &&
                !jmDataSource.containsTheUrl(JMMediaManager.getCurrentUrl())) {
        } else if (!isCurrentJMVD() &&
                jmDataSource.containsTheUrl(JMMediaManager.getCurrentUrl())) {
            // Records that a tiny-window player is already playing this URL.
            if (JmvdMgr.getCurrentjmvd() != null && JmvdMgr.getCurrentjmvd().currentScreen == SCREEN_WINDOW_TINY) {
                tmp_test_back = true;
            }
        } else if (!isCurrentJMVD() &&
                !jmDataSource.containsTheUrl(JMMediaManager.getCurrentUrl())) {
        }
        this.jmDataSource = jmDataSource;
        this.currentScreen = screen;
        onStateNormal("5");
    }

    /**
     * The start button works as a state machine. NORMAL starts, PLAYING pauses, PAUSE resumes and
     * AUTO_COMPLETE restarts, while preparing and error states ignore the tap. A tap on the video
     * area counts only in list screens: it opens AdVideoActivity when the ad sets isjump,
     * otherwise it runs the click flow.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == startButton.getId()) {
            if (currentScreen == Jmvd.SCREEN_WINDOW_LIST) {
                AutoPlayManager.getInstance().onVideoPause();
            }
            // An empty URL map or a missing current URL stops here with a toast before any state
            // change.
            if (jmDataSource.urlsMap.isEmpty() || jmDataSource.getCurrentUrl() == null) {
                Toast.makeText(getContext(), "播放地址无效", Toast.LENGTH_SHORT).show();
                return;
            }
            if (currentState == CURRENT_STATE_NORMAL) {
                startVideo();
                onEvent(JMUserAction.ON_CLICK_START_ICON);
            } else if (currentState == CURRENT_STATE_PLAYING) {
                onEvent(JMUserAction.ON_CLICK_PAUSE);
                JMMediaManager.pause();
                onStatePause();
                // Only normal and full-screen views tell AutoPlayManager about a user pause. List
                // views already notified onVideoPause above.
                if (currentScreen == Jmvd.SCREEN_WINDOW_NORMAL ||
                        currentScreen == Jmvd.SCREEN_WINDOW_FULLSCREEN) {
                    AutoPlayManager.getInstance().pause();
                }
            } else if (currentState == CURRENT_STATE_PAUSE) {
                onEvent(JMUserAction.ON_CLICK_RESUME);
                JMMediaManager.start();
                onStatePlaying();
            } else if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
                onEvent(JMUserAction.ON_CLICK_START_AUTO_COMPLETE);
                startVideo();
            }
        }
        if (id == textureViewContainer.getId() && currentScreen == Jmvd.SCREEN_WINDOW_LIST) {
            try {
                // 判断是否跳转详情页
                if (null != mAdEntity && mAdEntity.isjump) {
                    mParentView = (ViewGroup) getParent();
                    Intent detail = new Intent(getContext(), AdVideoActivity.class);
                    detail.putExtra(ParserTags.adentity, mAdEntity);
                    detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    /* 记录现在状态为了，回退原来状态 */
                    mSwitchParentState = currentState;
                    getContext().startActivity(detail);
                    // 发送跳转追踪
                    new ReportRule.Builder()
                            .arrayList(mAdEntity.fvt)
                            .sendTypeId(534)
                            .clickXY(mDownX, mDownY, mUpX, mUpY)
                            .setIsfxy(mAdEntity.isfxy)
                            .setRequestListener(new OnSendReportListener() {
                                @Override
                                public void onSuccess(String url) {
                                    mAdEntity.fvt.remove(url);
                                    mAdEntity.fvt.remove(url + "@@");
                                }
                            })
                            .build()
                            .sendReportTrack();
                } else {
                    sendClick();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Inserts a download record first, so sqId exists for the callbacks below. For clktype 1, the
     * landing URL with coordinates filled in is queued at the front as task 263 and parsed by
     * GdtParser. The landing page opens after the response, or directly on error; any other
     * clktype opens it immediately.
     */
    protected void sendClick() {
        if (mAdEntity != null) {
            /* 插入数据库记录 */
            try {
                sqId = Utils.insertDownloadRecord(getContext(), mAdEntity);
            } catch (Throwable e) {
            }
            // 判断是否广点通
            if (mAdEntity.clktype == 1) {
                HttpUtil.AddTaskToQueueHead(Utils.replaceXY(mAdEntity.lpg, mDownX, mDownY, mUpX, mUpY, getClass()
                                .getName()),
                        263, new GdtParser(), new TaskEntity.OnResultListener() {
                            @Override
                            public void onResult(Object requestObj) {
                                TaskEntity task = (TaskEntity) requestObj;
                                // Only the result for the queued task id continues. Any other id
                                // neither updates the ad nor opens the page.
                                if (263 == task.taskId) {
                                    /* 解析后数据 results */
                                    GdtEntity temp_results = (GdtEntity) task.outObject;
                                    // On a ret of "0" with a click id, clktype becomes 0 so later
                                    // clicks skip this request. The click id replaces __CLICK_ID__
                                    // in the click URLs, the stored record's three callback URLs
                                    // and, when supplied, the new landing URL.
                                    if (!TextUtils.isEmpty(temp_results.getRet()) && temp_results.getRet().equals("0")
                                            && !TextUtils.isEmpty(temp_results.getClickid())) {
                                        /* 重置clktype=0 */
                                        mAdEntity.clktype = 0;
                                        /* 替换点击地址中的clickid */
                                        mAdEntity.click = Utils.replaceClickId(mAdEntity.click, temp_results
                                                .getClickid());
                                        /* 更新数据库记录 */
                                        Record record = DatabaseUtils.getRecordById(getContext(), sqId);
                                        record.setInstallsucc(record.getInstallsucc().replaceAll("__CLICK_ID__",
                                                temp_results.getClickid()));
                                        record.setAppactive(record.getAppactive().replaceAll("__CLICK_ID__",
                                                temp_results.getClickid()));
                                        record.setDownsucc(record.getDownsucc().replaceAll("__CLICK_ID__", temp_results
                                                .getClickid()));
                                        DatabaseUtils.updateRecord(getContext(), record, sqId);
                                        /* 如果有就使用 */
                                        if (!TextUtils.isEmpty(temp_results.getDstlink(mAdEntity.noxy))) {
                                            mAdEntity.lpg = temp_results.getDstlink(mAdEntity.noxy);
                                            if (mAdEntity.lpg.contains("__CLICK_ID__")) {
                                                mAdEntity.lpg = mAdEntity.lpg.replaceAll("__CLICK_ID__",
                                                        temp_results.getClickid());
                                                if (mAdEntity.lpg.contains("__CLICK_ID__")) {
                                                    mAdEntity.lpg = mAdEntity.lpg.replaceAll("__CLICK_ID__",
                                                            temp_results.getClickid());
                                                }
                                            }
                                        }
                                    }
                                    openMethod(mAdEntity.lpg);
                                }
                            }

                            @Override
                            public void onError(Object error) {
                                openMethod(mAdEntity.lpg);
                            }
                        });
            } else {
                openMethod(mAdEntity.lpg);
            }
        }
    }

    /**
     * Does nothing without an ad, a landing URL and a target. It fills the coordinate macros,
     * reports the click, then tries in order: a deep link the device can resolve (then returns), a
     * download when the URL looks like an APK or act is 2, and otherwise AdActivity.
     */
    private void openMethod(String url) {
        if (mAdEntity == null || Utils.stringIsEmpty(mAdEntity.lpg) || Utils.stringIsEmpty(url)) {
            if (mOnFeedVideoListener != null) {
            }
            return;
        }
        // 检查广告着陆页地址是否需要替换
        String action = Utils.replaceXY(url, mDownX, mDownY, mUpX, mUpY,
                getClass().getName());
        try {
            // The feed listener sees the click before any report or navigation. isFirstClick
            // becomes false only after a successful callback.
            if (mOnFeedVideoListener != null && mJMobFeedAd != null) {
                mOnFeedVideoListener.onFeedVideoClick(isFirstClick, mJMobFeedAd);
                isFirstClick = false;
            }
        } catch (Throwable e) {
        }
        try {
            // 发送点击监播统计
            new ReportRule.Builder().arrayList(mAdEntity.click)
                    .sendTypeId(524)
                    .change_WH(Utils.getRigthWH(getContext()),
                            Utils.getErroWH(getContext()),
                            Utils.getViewLocation(this))
                    .clickXY(mDownX, mDownY, mUpX, mUpY)
                    .setIsfxy(mAdEntity.isfxy).setRequestListener(new OnSendReportListener() {

                @Override
                public void onSuccess(String url) {
                    try {
                        mAdEntity.click.remove(url);
                        mAdEntity.click.remove(url + "@@");
                    } catch (Throwable e) {
                    }
                }
            }).build().sendReportTrack();
        } catch (Throwable e) {
        }
        try {

            // A deep link is used only when some activity can resolve it. It starts from the
            // application context with FLAG_ACTIVITY_NEW_TASK, reports kt and skips the landing
            // page.
            if (!Utils.stringIsEmpty(mAdEntity.dplink)) {
                Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdEntity.dplink));
                if (Utils.deviceCanHandleIntent(getContext(), deeplinkIntent)) {
                    deeplinkIntent.setAction(Intent.ACTION_VIEW);
                    deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().getApplicationContext().startActivity(deeplinkIntent);
                    // 发送监播
                    new ReportRule.Builder().clickXY(mDownX, mDownY, mUpX,
                            mUpY).setIsfxy(mAdEntity.isfxy).arrayList(mAdEntity.kt)
                            .sendTypeId(523).build()
                            .sendReportTrack();
                    return;
                }
            }
        } catch (Throwable e) {
            LogUtil.e("start deeplinkIntent err.", e);
        }
        if (action.endsWith(".apk") || action.contains(".apk") || Utils.isAPK(action) || mAdEntity.act == 2) {
            try {
                // The download gets a clone whose lpg is the macro-filled URL, leaving the shared
                // entity's lpg unchanged.
                AdEntity temp = (AdEntity) mAdEntity.clone();
                temp.lpg = action;
                long id = Utils.insertDownloadRecord(getContext(), temp);
                Intent downIntent = new Intent(getContext().getApplicationContext(),
                        DownloadService.class);
                downIntent.putExtra("action", "b");
                downIntent.putExtra("id", id);
                downIntent.putExtra("dtimes", mAdEntity.dtimes);
                downIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // startService returns null when the service cannot be found, and only then is
                // gdService started with the same extras.
                if (getContext().getApplicationContext().startService(downIntent) == null) {
                    Intent gdIntent = new Intent(getContext().getApplicationContext(),
                            gdService.class);
                    gdIntent.putExtra("action", "b");
                    gdIntent.putExtra("id", id);
                    gdIntent.putExtra("dtimes", mAdEntity.dtimes);
                    downIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().getApplicationContext().startService(gdIntent);
                }
            } catch (Throwable e) {
            }
            Utils.showToast(getContext(), "正在下载中...请稍候!");
        } else {
            try {
                Intent in = new Intent(getContext(), AdActivity.class);
                in.putExtra("url", action);
                in.putExtra("dtimes", mAdEntity.dtimes);
                if (!TextUtils.isEmpty(mAdEntity.dplink)) {
                    in.putExtra("dplink", mAdEntity.dplink);
                }
                in.putExtra("sq_id", sqId);
                in.putExtra("act", mAdEntity.act);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(in);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 获取广告实体，显示时给用
     */
    public JMobFeedAd getJMobFeedAd() {
        return mJMobFeedAd;
    }

    /**
     * 滑动调节进度、音量和亮度
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        int id = v.getId();
        if (id == textureViewContainer.getId()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchingProgressBar = true;
                    mDownX = x;
                    mDownY = y;
                    mChangeVolume = false;
                    mChangePosition = false;
                    mChangeBrightness = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = x - mDownX;
                    float deltaY = y - mDownY;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            // Horizontal wins when both axes pass: a move of dx 90, dy 120 starts
                            // a seek. Vertical drags choose brightness on the left half and volume
                            // on the right.
                            if (absDeltaX > THRESHOLD || absDeltaY > THRESHOLD) {
                                cancelProgressTimer();
                                if (absDeltaX >= THRESHOLD) {
                                    // 全屏模式下的CURRENT_STATE_ERROR状态下,不响应进度拖动事件.
                                    // 否则会因为mediaplayer的状态非法导致App Crash
                                    if (currentState != CURRENT_STATE_ERROR) {
                                        mChangePosition = true;
                                        mGestureDownPosition = getCurrentPositionWhenPlaying();
                                    }
                                } else {
                                    if (mDownX < mScreenWidth * 0.5f) {//左侧改变亮度
                                        mChangeBrightness = true;
                                        WindowManager.LayoutParams lp = JMUtils.getWindow(getContext())
                                                .getAttributes();
                                        // A negative window brightness means the window follows
                                        // the system setting, so the starting value comes from the
                                        // system's 0 to 255 brightness instead.
                                        if (lp.screenBrightness < 0) {
                                            try {
                                                mGestureDownBrightness = Settings.System.getInt(getContext()
                                                                .getContentResolver(),
                                                        Settings.System.SCREEN_BRIGHTNESS);
                                            } catch (Settings.SettingNotFoundException e) {
                                                LogUtil.e(e.toString());
                                            }
                                        } else {
                                            // Window brightness runs from 0 to 1, so it is scaled
                                            // to the same 0 to 255 range as the system value.
                                            mGestureDownBrightness = lp.screenBrightness * 255;
                                        }
                                    } else {//右侧改变声音
                                        mChangeVolume = true;
                                        mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager
                                                .STREAM_MUSIC);
                                    }
                                }
                            }
                        }
                    }
                    if (mChangePosition) {
                        long totalTimeDuration = getDuration();
                        // A drag across the full screen width spans the whole duration. With 60000
                        // ms and a width of 1080 px, a 270 px drag adds 15000 ms. The result is
                        // capped at the duration.
                        mSeekTimePosition = (int) (mGestureDownPosition + deltaX * totalTimeDuration / mScreenWidth);
                        if (mSeekTimePosition > totalTimeDuration)
                            mSeekTimePosition = totalTimeDuration;
                        String seekTime = JMUtils.stringForTime(mSeekTimePosition);
                        String totalTime = JMUtils.stringForTime(totalTimeDuration);

                        showProgressDialog(deltaX, seekTime, mSeekTimePosition, totalTime, totalTimeDuration);
                    }
                    if (mChangeVolume) {
                        // Flips the sign so an upward drag, which has a negative y delta, raises
                        // the value.
                        deltaY = -deltaY;
                        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // A third of the screen height spans the full volume range. With a max of
                        // 15, a height of 1920 and an upward drag of 320, deltaV = 15*320*3/1920 =
                        // 7.5, truncated to 7. From a starting volume of 5 the percent is 33
                        // (integer division) + 50 = 83.
                        int deltaV = (int) (max * deltaY * 3 / mScreenHeight);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mGestureDownVolume + deltaV, 0);
                        //dialog中显示百分比
                        int volumePercent = (int) (mGestureDownVolume * 100 / max + deltaY * 3 * 100 / mScreenHeight);
                        showVolumeDialog(-deltaY, volumePercent);
                    }

                    if (mChangeBrightness) {
                        deltaY = -deltaY;
                        int deltaV = (int) (255 * deltaY * 3 / mScreenHeight);
                        WindowManager.LayoutParams params = JMUtils.getWindow(getContext()).getAttributes();
                        // Brightness is clamped between 0.01 and 1. Starting at 128, an upward
                        // drag of 640 on a 1920 px screen adds 255, giving 383/255, about 1.5,
                        // which is stored as 1.
                        if (((mGestureDownBrightness + deltaV) / 255) >= 1) {//这和声音有区别，必须自己过滤一下负值
                            params.screenBrightness = 1;
                        } else if (((mGestureDownBrightness + deltaV) / 255) <= 0) {
                            params.screenBrightness = 0.01f;
                        } else {
                            params.screenBrightness = (mGestureDownBrightness + deltaV) / 255;
                        }
                        JMUtils.getWindow(getContext()).setAttributes(params);
                        //dialog中显示百分比
                        int brightnessPercent = (int) (mGestureDownBrightness * 100 / 255 + deltaY * 3 * 100 /
                                mScreenHeight);
                        showBrightnessDialog(brightnessPercent);
                    }
                    break;
                // Up coordinates are recorded for click reporting. A chosen seek is applied here,
                // with the percentage guarded against a zero duration. The timer restarts after
                // every touch, including plain taps.
                case MotionEvent.ACTION_UP:
                    mTouchingProgressBar = false;
                    dismissProgressDialog();
                    dismissVolumeDialog();
                    dismissBrightnessDialog();
                    mUpX = event.getX();
                    mUpY = event.getY();
                    if (mChangePosition) {
                        onEvent(JMUserAction.ON_TOUCH_SCREEN_SEEK_POSITION);
                        JMMediaManager.seekTo(mSeekTimePosition);
                        long duration = getDuration();
                        int progress = (int) (mSeekTimePosition * 100 / (duration == 0 ? 1 : duration));
                        progressBar.setProgress(progress);
                    }
                    if (mChangeVolume) {
                        onEvent(JMUserAction.ON_TOUCH_SCREEN_SEEK_VOLUME);
                    }
                    startProgressTimer();
                    break;
            }
        }
        return false;
    }


    /**
     * Order matters: other players complete first, then a fresh shared texture view is attached,
     * transient audio focus is requested, the screen is kept on, and the source goes to the
     * manager. The loading ring shows until position updates hide it.
     */
    public void startVideo() {
        // 先停止所有视频的播放
        JmvdMgr.completeAll("4");
        initTextureView();
        addTextureView();
        AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        /* 使用request 获取焦点 */
        mAudioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        try {
            JMUtils.scanForActivity(getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable e) {
        }
        // 构建数据源以及准备播放
        startNow(jmDataSource);
        if (null != loadingProgressBar) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hands the source and list position to the manager, resets the progress UI through
     * onStatePreparing, and makes this view the first floor that backPress and playOnThisjmvd use.
     */
    public void startNow(JMDataSource jmDataSource) {
        JMMediaManager.setDataSource(jmDataSource);
        JMMediaManager.instance().positionInList = positionInList;
        onStatePreparing();
        JmvdMgr.setFirstFloor(this);
    }

    /**
     * 准备完成后进入播放状态
     */
    public void onPrepared() {
        onStatePrepared();
        onStatePlaying();
        bottomContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Lets callers restore a state number, such as the one copied in playOnThisjmvd. The URL index
     * and seek only matter for the URL-changing state, and unknown values do nothing.
     */
    public void setState(int state) {
        setState(state, 0, 0);
    }

    public void setState(int state, int urlMapIndex, int seekToInAdvance) {
        switch (state) {
            case CURRENT_STATE_NORMAL:
                onStateNormal("1");
                break;
            case CURRENT_STATE_PREPARING:
                onStatePreparing();
                break;
            case CURRENT_STATE_PREPARING_CHANGING_URL:
                changeUrl(urlMapIndex, seekToInAdvance);
                break;
            case CURRENT_STATE_PLAYING:
                onStatePlaying();
                break;
            case CURRENT_STATE_PAUSE:
                onStatePause();
                break;
            case CURRENT_STATE_ERROR:
                onStateError();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                onStateAutoComplete();
                break;
        }
    }

    /**
     * Stops progress polling. The tag identifies the caller.
     */
    public void onStateNormal(String tag) {
        currentState = CURRENT_STATE_NORMAL;
        cancelProgressTimer();

    }

    /**
     * Zeroes both progress bars and shows a 00:00-style countdown through setCountDown, which also
     * makes the bottom bar visible.
     */
    public void onStatePreparing() {
        cancelProgressTimer();
        currentState = CURRENT_STATE_PREPARING;
        resetProgressAndTime();
    }

    /**
     * Switches to another URL of the same source. The seek is kept and applied by onStatePrepared
     * once the manager finishes preparing.
     */
    public void changeUrl(int urlMapIndex, long seekToInAdvance) {
        currentState = CURRENT_STATE_PREPARING_CHANGING_URL;
        this.seekToInAdvance = seekToInAdvance;
        jmDataSource.currentUrlIndex = urlMapIndex;
        JMMediaManager.setDataSource(jmDataSource);
        JMMediaManager.instance().prepare("3");
    }

    public void changeUrl(JMDataSource jmDataSource, long seekToInAdvance) {
        this.currentState = CURRENT_STATE_PREPARING_CHANGING_URL;
        this.seekToInAdvance = seekToInAdvance;
        this.jmDataSource = jmDataSource;
        // While a full-screen or tiny copy exists, the original view gets the same source, so
        // backPress's containsTheUrl check still matches when playback returns to it.
        if (JmvdMgr.getSecondFloor() != null && JmvdMgr.getFirstFloor() != null) {
            JmvdMgr.getFirstFloor().jmDataSource = jmDataSource;
        }
        JMMediaManager.setDataSource(jmDataSource);
        JMMediaManager.instance().prepare("2");
    }

    public void changeUrl(String url, String title, long seekToInAdvance) {
        changeUrl(new JMDataSource(url, title), seekToInAdvance);
    }

    /**
     * An explicit seek wins and is consumed. Otherwise a nonzero saved position for the current
     * URL resumes there, and onAutoCompletion stores 0 so a finished video restarts from the
     * beginning.
     */
    public void onStatePrepared() {
        if (seekToInAdvance != 0) {
            JMMediaManager.seekTo(seekToInAdvance);
            seekToInAdvance = 0;
        } else {
            long position = JMUtils.getSavedProgress(getContext(), jmDataSource.getCurrentUrl());
            if (position != 0) {
                JMMediaManager.seekTo(position);
            }
        }
    }

    /**
     * Also runs on every resume, so the feed start and full-screen show callbacks fire again each
     * time. The vs report resends only URLs not yet confirmed, because confirmed ones are removed.
     */
    public void onStatePlaying() {
        currentState = CURRENT_STATE_PLAYING;
        startProgressTimer();
        if (null != mAdEntity) {
            try {
                if (null != mOnFeedVideoListener) {
                    if (mAdEntity.vs != null && !mAdEntity.vs.isEmpty()) {
                        mOnFeedVideoListener.onFeedVideoStart(true, mJMobFeedAd);
                    } else {
                        mOnFeedVideoListener.onFeedVideoStart(false, mJMobFeedAd);
                    }
                }
            } catch (Throwable e) {
            }
            if (mOnFullScreenVideoAdListener != null && mAdEntity.vs != null && !mAdEntity.vs.isEmpty()) {
                mOnFullScreenVideoAdListener.onFullScreenVideoAdShow();
            }
            // 发送播放开始监播
            try {
                new ReportRule.Builder().arrayList(mAdEntity.vs).setIsfxy(mAdEntity.isfxy)
                        .sendTypeId(525)
                        .setRequestListener(new OnSendReportListener() {

                            @Override
                            public void onSuccess(String url) {
                                mAdEntity.vs.remove(url);
                                mAdEntity.vs.remove(url + "@@");
                            }
                        })
                        .build().sendReportTrack();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * A completed video stays completed. The timer keeps polling while paused, but
     * setProgressAndText stops the close countdown in the pause state.
     */
    public void onStatePause() {
        if (currentState != CURRENT_STATE_AUTO_COMPLETE) currentState = CURRENT_STATE_PAUSE;
        startProgressTimer();
    }

    public void onStateError() {
        currentState = CURRENT_STATE_ERROR;
        cancelProgressTimer();
    }

    public void onStateAutoComplete() {
        currentState = CURRENT_STATE_AUTO_COMPLETE;
        cancelProgressTimer();
        progressBar.setProgress(100);
        setCountDown(totalTimeTextView.getText().toString());
    }

    /*--------------------------------------JMTextureView、JMMediaInterface监听回调--------------------------------------*/


    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (loadingProgressBar != null && loadingProgressBar.getVisibility() != View.VISIBLE) {
                cancelProgressTimer();
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
                startProgressTimer();
                loadingProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The error is ignored when either value is 38 or -38, or when extra is -19. Otherwise the
     * view enters the error state, releases the shared player only if it owns the current URL, and
     * tells both listeners.
     */
    public void onError(int what, int extra) {
        if (what != 38 && extra != -38 && what != -38 && extra != 38 && extra != -19) {
            onStateError();
            if (isCurrentPlay()) {
                JMMediaManager.instance().releaseMediaPlayer();
            }
            if (null != mOnFeedVideoListener) {
                mOnFeedVideoListener.onFeedVideoErro(what, extra);
            }
            if (null != mOnFullScreenVideoAdListener) {

                mOnFullScreenVideoAdListener.onFullScreenVideoAdFail("what:" + what + "extra:" + extra);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentScreen == SCREEN_WINDOW_FULLSCREEN || currentScreen == SCREEN_WINDOW_TINY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (widthRatio != 0 && heightRatio != 0) {
            int specWidth = MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = (int) ((specWidth * (float) heightRatio) / widthRatio);
            setMeasuredDimension(specWidth, specHeight);

            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY);
            getChildAt(0).measure(childWidthMeasureSpec, childHeightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The order of steps is required. The complete state sets the bar to 100 and shows the total
     * time, a tiny window quits back, and the player is released. Saved progress is reset to 0,
     * AutoPlayManager is told using this view's hashCode, and the listeners and vc report follow.
     * A null ad makes only the report step fail, and that failure is caught.
     */
    public void onAutoCompletion() {
        Runtime.getRuntime().gc();
        onEvent(JMUserAction.ON_AUTO_COMPLETE);
        dismissVolumeDialog();
        dismissProgressDialog();
        dismissBrightnessDialog();
        onStateAutoComplete();
        if (currentScreen == SCREEN_WINDOW_TINY) {
            backPress();
        }
        JMMediaManager.instance().releaseMediaPlayer();
        JMUtils.saveProgress(getContext(), jmDataSource.getCurrentUrl(), 0);
        // 通知自动播放管理器播放完成
        AutoPlayManager.getInstance().changeVideoCurrentState(hashCode(), true);
        /* feed视频回调完成状态 */
        try {
            if (null != mOnFeedVideoListener && null != mJMobFeedAd) {
                mOnFeedVideoListener.onFeedVideoComplete(mJMobFeedAd);
            }
        } catch (Throwable e) {

        }
        try {
            if (null != mOnFullScreenVideoAdListener) {
                mOnFullScreenVideoAdListener.onFullScreenVideoAdComplete();
            }
            if (null != onVideoPlayed) {
                onVideoPlayed.onVideoPlayCompleted();
            }
        } catch (Throwable e) {

        }
        // 发送完成
        try {
            new ReportRule.Builder().arrayList(mAdEntity.vc)
                    .sendTypeId(527).setIsfxy(mAdEntity.isfxy)
                    .setRequestListener(new OnSendReportListener() {

                        @Override
                        public void onSuccess(String url) {
                            mAdEntity.vc.remove(url);
                            mAdEntity.vc.remove(url + "@@");
                        }
                    })
                    .build().sendReportTrack();
        } catch (Throwable e) {
        }
    }

    /**
     * Tears this view off the shared playback. The position is saved when playing or paused, the
     * shared texture view is detached before its surface and SurfaceTexture are released, audio
     * focus and keep-screen-on are dropped, floating layouts are removed, and the normal
     * orientation is restored.
     */
    public void onCompletion() {
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE) {
            long position = getCurrentPositionWhenPlaying();
            JMUtils.saveProgress(getContext(), jmDataSource.getCurrentUrl(), position);
        }
        cancelProgressTimer();
        dismissBrightnessDialog();
        dismissProgressDialog();
        dismissVolumeDialog();
        onStateNormal("2");
        textureViewContainer.removeView(JMMediaManager.textureView);
        JMMediaManager.instance().currentVideoWidth = 0;
        JMMediaManager.instance().currentVideoHeight = 0;
        AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        /* 放弃音频焦点 */
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        try {
            JMUtils.scanForActivity(getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable e) {
        }
        clearFullscreenLayout();
        JMUtils.setRequestedOrientation(getContext(), NORMAL_ORIENTATION);
        if (null != JMMediaManager.surface) {
            JMMediaManager.surface.release();
        }
        if (null != JMMediaManager.savedSurfaceTexture) {
            JMMediaManager.savedSurfaceTexture.release();
        }
        JMMediaManager.textureView = null;
        JMMediaManager.savedSurfaceTexture = null;
    }

    /**
     * Reports whole seconds watched, for example 4500 ms becomes 4, only when at least one second
     * has passed, and then drops the ad. Any later click or report on this view finds no ad.
     */
    public void release() {
        // 发送播放时长
        try {
            ReportRule.Builder mBuilder = new ReportRule.Builder();
            int currentPosition = (int) JMMediaManager.getCurrentPosition();
            int time_share = currentPosition / 1000;
            if (time_share > 0) {
                mBuilder.currentPosition(time_share)
                        .arrayList(mAdEntity.vi).setIsfxy(mAdEntity.isfxy)
                        .sendTypeId(526)
                        .setRequestListener(new OnSendReportListener() {
                            @Override
                            public void onSuccess(String url) {

                            }
                        })
                        .build().sendReportTrack();
                mAdEntity = null;
                System.gc();
            }
        } catch (Throwable e) {
            LogUtil.d("send vi err");
        }
        // Stops every video only when this view holds the loaded URL, no quit happened in the last
        // 300 ms, and neither the copy nor, when there is no copy, the original is in full screen.
        // Then the layout and countdown reset.
        try {
            if (jmDataSource.getCurrentUrl().equals(JMMediaManager.getCurrentUrl())
                    && (System.currentTimeMillis() - CLICK_QUIT_FULLSCREEN_TIME) > FULL_SCREEN_NORMAL_DELAY
                    && (JmvdMgr.getSecondFloor() == null
                    || JmvdMgr.getSecondFloor().currentScreen != SCREEN_WINDOW_FULLSCREEN)
                    && (JmvdMgr.getSecondFloor() != null || JmvdMgr.getFirstFloor() == null
                    || JmvdMgr.getFirstFloor().currentScreen != SCREEN_WINDOW_FULLSCREEN)) {
                releaseAllVideos();
            }
            showTitleAndTxt();
            if (video_currentstate_room != null) {
                video_currentstate_room.clear();
                video_currentstate_room = null;
            }
        } catch (Throwable e) {
            LogUtil.d("jmvd release err");
        }
    }


    /*--------------------------------------JMTextureView生命周期回调--------------------------------------*/

    public void initTextureView() {
        removeTextureView();
        JMMediaManager.textureView = new JMTextureView(getContext());
        JMMediaManager.textureView.setSurfaceTextureListener(JMMediaManager.instance());
    }

    /**
     * If the shared texture view still has a parent, removeAllViews empties that parent, not just
     * this view, before the view is centered in this container.
     */
    public void addTextureView() {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
        if (JMMediaManager.textureView.getParent() != null) {
            ((ViewGroup) JMMediaManager.textureView.getParent()).removeAllViews();
        }
        textureViewContainer.addView(JMMediaManager.textureView, layoutParams);
    }

    /**
     * Clears the saved SurfaceTexture even when no texture view exists.
     */
    public void removeTextureView() {
        JMMediaManager.savedSurfaceTexture = null;
        if (JMMediaManager.textureView != null && JMMediaManager.textureView.getParent() != null) {
            ((ViewGroup) JMMediaManager.textureView.getParent()).removeView(JMMediaManager.textureView);
        }
    }

    /**
     * Looks up the floating copies by id in the activity's content view. Failures, such as a
     * context with no activity, are swallowed, and in that case the status bar is not restored.
     */
    public void clearFullscreenLayout() {
        try {
            ViewGroup vp = (ViewGroup) (JMUtils.scanForActivity(getContext()))
                    .findViewById(Window.ID_ANDROID_CONTENT);
            View old_full = vp.findViewById(jm_fullscreen_id);
            View old_tiny = vp.findViewById(jm_tiny_id);
            if (old_full != null) {
                vp.removeView(old_full);
            }
            if (old_tiny != null) {
                vp.removeView(old_tiny);
            }
            showSupportActionBar(getContext());
        } catch (Throwable e) {
        }
    }

    /**
     * Restores orientation and window flags, removes both floating copies, detaches the shared
     * texture view from them, and clears the second floor, which playOnThisjmvd must read before
     * calling this.
     */
    public void clearFloatScreen() {
        try {
            JMUtils.setRequestedOrientation(getContext(), NORMAL_ORIENTATION);
            showSupportActionBar(getContext());
            ViewGroup vp = (ViewGroup) (JMUtils.scanForActivity(getContext()))
                    .findViewById(Window.ID_ANDROID_CONTENT);
            final Jmvd fullJmvd = (Jmvd) vp.findViewById(jm_fullscreen_id);
            final Jmvd tinyJmvd = (Jmvd) vp.findViewById(jm_tiny_id);
            if (fullJmvd != null) {
                vp.removeView(fullJmvd);
                if (fullJmvd.textureViewContainer != null)
                    fullJmvd.textureViewContainer.removeView(JMMediaManager.textureView);
            }
            if (tinyJmvd != null) {
                vp.removeView(tinyJmvd);
                if (tinyJmvd.textureViewContainer != null)
                    tinyJmvd.textureViewContainer.removeView(JMMediaManager.textureView);
            }
            JmvdMgr.setSecondFloor(null);
        } catch (Throwable e) {
        }
    }

    /**
     * Passes the manager's current video size to the texture view, which sizes itself from it.
     * Rotation is set only when nonzero.
     */
    public void onVideoSizeChanged() {
        if (JMMediaManager.textureView != null) {
            if (videoRotation != 0) {
                JMMediaManager.textureView.setRotation(videoRotation);
            }
            JMMediaManager.textureView.setVideoSize(JMMediaManager.instance().currentVideoWidth,
                    JMMediaManager.instance().currentVideoHeight);
        }
    }

    /*--------------------------------------进度条相关--------------------------------------*/

    public void startProgressTimer() {
        cancelProgressTimer();
        UPDATE_PROGRESS_TIMER = new Timer();
        mProgressTimerTask = new ProgressTimerTask();
        UPDATE_PROGRESS_TIMER.schedule(mProgressTimerTask, 0, 1000);
    }

    /**
     * Cancels both the shared Timer and this view's task. Calling it when nothing is running is
     * harmless.
     */
    public void cancelProgressTimer() {
        if (UPDATE_PROGRESS_TIMER != null) {
            UPDATE_PROGRESS_TIMER.cancel();
            UPDATE_PROGRESS_TIMER = null;
        }
        if (mProgressTimerTask != null) {
            mProgressTimerTask.cancel();
            mProgressTimerTask = null;
        }
    }

    /**
     * Runs on the UI thread through the timer task's post. A zero percentage leaves the bar where
     * it was. When a position is known, the thumbnail and loading ring hide, the bottom text shows
     * the remaining time, and the impression fires in the second whose whole-second value is 1,
     * for example at 1500 ms.
     */
    public void setProgressAndText(int progress, long position, long duration) {
        LogUtil.d("---progress:" + progress + "%" + "--position:" + position + "--duration:" + duration
                + "--ad:" + (duration - position) / 1000);
        if (!mTouchingProgressBar) {
            if (progress != 0) progressBar.setProgress(progress);
        }
        if (null != mTimeClose && null != mCloseButton && !isRetry && currentState != CURRENT_STATE_PAUSE) {

            try {
                // Decrements once per tick and shows the value. When it drops below zero, the
                // number hides, the close button appears and onTimerEnd fires, and after that the
                // block no longer runs.
                if (totalCountDownTime >= 0) {
                    totalCountDownTime--;
                    LogUtil.d("showTxt:" + totalCountDownTime);
                    mTimeClose.setVisibility(VISIBLE);
                    mTimeClose.setText(totalCountDownTime + "");
                    if (totalCountDownTime < 0) {
                        mTimeClose.setVisibility(View.GONE);
                        mCloseButton.setVisibility(VISIBLE);
                        if (null != onVideoPlayed) {
                            onVideoPlayed.onTimerEnd();
                        }
                    }
                }
            } catch (Throwable e) {
                if (null != mTimeClose) {
                    mTimeClose.setVisibility(View.GONE);
                    if (null != onVideoPlayed) {
                        onVideoPlayed.onTimerEnd();
                    }
                }

                if (null != mCloseButton) {
                    mCloseButton.setVisibility(VISIBLE);
                }
            }
        }
        if (position != 0) {
            if (thumbImageView != null && thumbImageView.getVisibility() == VISIBLE) {
                thumbImageView.setVisibility(INVISIBLE);
            }
            if (loadingProgressBar != null && loadingProgressBar.getVisibility() == VISIBLE) {
                loadingProgressBar.setVisibility(INVISIBLE);
            }
            setCountDown(JMUtils.stringForTime(duration - position));
            try {
                int time_share = (int) position / 1000;
                if (currentState == CURRENT_STATE_PLAYING && null != mAdEntity && time_share == 1) {// 计算展示
                    try {
                        if (null != mOnFeedVideoListener) {
                            if (mAdEntity.imp != null && !mAdEntity.imp.isEmpty()) {
                                mOnFeedVideoListener.onFeedVideoShow(true, mJMobFeedAd);
                            } else {
                                mOnFeedVideoListener.onFeedVideoShow(false, mJMobFeedAd);
                            }
                        }
                    } catch (Throwable e) {

                    }
                    // 发送展示监播统计
                    new ReportRule.Builder().arrayList(mAdEntity.imp).setIsfxy(mAdEntity.isfxy)
                            .sendTypeId(523)
                            .setRequestListener(new OnSendReportListener() {
                                @Override
                                public void onSuccess(String url) {
                                    mAdEntity.imp.remove(url);
                                    mAdEntity.imp.remove(url + "@@");
                                }
                            })
                            .build().sendReportTrack();
                }
            } catch (Throwable e) {
            }

        }
        // Refreshed every tick, because onStateAutoComplete reads this text back as the final
        // countdown.
        totalTimeTextView.setText(JMUtils.stringForTime(duration));
    }

    /**
     * A zero buffer value is skipped, so the secondary bar never moves back to empty here.
     */
    public void setBufferProgress(int bufferProgress) {
        if (bufferProgress != 0) {
            progressBar.setSecondaryProgress(bufferProgress);
        }
    }

    public void resetProgressAndTime() {
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        setCountDown(JMUtils.stringForTime(0));
        totalTimeTextView.setText(JMUtils.stringForTime(0));
    }

    /**
     * Returns 0 unless playing or paused, and also when the manager throws IllegalStateException.
     * Callers such as onCompletion then save 0.
     */
    public long getCurrentPositionWhenPlaying() {
        long position = 0;
        if (currentState == CURRENT_STATE_PLAYING ||
                currentState == CURRENT_STATE_PAUSE) {
            try {
                position = JMMediaManager.getCurrentPosition();
            } catch (IllegalStateException e) {
                return position;
            }
        }
        return position;
    }

    /**
     * Any failure returns 0. The percentage math elsewhere divides by 1 in that case.
     */
    public long getDuration() {
        long duration = 0;
        try {
            duration = JMMediaManager.getDuration();

        } catch (Throwable e) {
        }
        return duration;
    }

    /**
     * Stops polling so ticks do not fight the drag, and asks every ancestor not to intercept
     * touches until the drag ends.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        cancelProgressTimer();
        ViewParent vpdown = getParent();
        while (vpdown != null) {

            vpdown.requestDisallowInterceptTouchEvent(true);
            vpdown = vpdown.getParent();
        }
    }

    /**
     * Re-enables ancestor interception and restarts polling before the state check, so these run
     * even when no seek follows. A progress of 25 with an 80000 ms duration seeks to 25 * 80000 /
     * 100 = 20000 ms.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        onEvent(JMUserAction.ON_SEEK_POSITION);
        startProgressTimer();
        ViewParent vpup = getParent();
        while (vpup != null) {
            vpup.requestDisallowInterceptTouchEvent(false);
            vpup = vpup.getParent();
        }
        if (currentState != CURRENT_STATE_PLAYING &&
                currentState != CURRENT_STATE_PAUSE) return;
        long time = seekBar.getProgress() * getDuration() / 100;
        JMMediaManager.seekTo(time);
    }

    /**
     * While the user drags, the bottom text previews the target position rather than the remaining
     * time.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            long time = progress * getDuration() / 100;
            setCountDown(JMUtils.stringForTime(time));
        }
    }

    /*--------------------------------------相关功能--------------------------------------*/

    public boolean isCurrentPlay() {
        return isCurrentJMVD() && jmDataSource.containsTheUrl(JMMediaManager.getCurrentUrl());
    }

    /**
     * Compares by identity with the registry's current view.
     */
    public boolean isCurrentJMVD() {
        return (JmvdMgr.getCurrentjmvd() != null
                && JmvdMgr.getCurrentjmvd() == this);
    }

    //退出全屏和小窗的方法

    public void playOnThisjmvd() {
        currentState = JmvdMgr.getSecondFloor().currentState;
        clearFloatScreen();
        setState(currentState);
        addTextureView();
    }

    /**
     * An event is sent only when a listener is set, this view owns the loaded URL and the source
     * has URLs.
     */
    public void onEvent(int type) {
        if (JM_USER_EVENT != null && isCurrentPlay() &&
                !jmDataSource.urlsMap.isEmpty()) {
            JM_USER_EVENT.onEvent(type, jmDataSource.getCurrentUrl(), currentScreen);
        }
    }


    /*--------------------------------------开给开发者的接口--------------------------------------*/

    public void showWifiDialog() {
    }

    public void showProgressDialog(float deltaX, String seekTime, long seekTimePosition, String totalTime, long
            totalTimeDuration) {
    }

    public void dismissProgressDialog() {
    }

    public void showVolumeDialog(float deltaY, int volumePercent) {
    }

    public void dismissVolumeDialog() {
    }

    public void showBrightnessDialog(int brightnessPercent) {
    }

    public void dismissBrightnessDialog() {
    }


    /**
     * Changing the mode also reruns showTitleAndTxt, which resets the close countdown for the
     * AROUND and COVER types.
     */
    public void setMode(int type) {
        modeType = type;
        showTitleAndTxt();
    }

    /**
     * True only for mode 1, the default.
     */
    private boolean isAD() {
        return modeType == 1;
    }

    /**
     * 设置视频的监听器
     */
    public void setFeedVideoAdListenner(OnFeedVideoListener onFeedVideoListener) {
        mOnFeedVideoListener = onFeedVideoListener;
    }

    /**
     * 设置视频可切换
     */
    public void setCanReplace(boolean canReplace) {
        this.canReplace = canReplace;
    }

    /**
     * 是否可切换
     */
    public boolean canReplace() {
        return canReplace;
    }

    /**
     * 设置控制栏显示
     */
    public abstract void showControlView();

    /**
     * 获取关闭按钮
     */
    public abstract View getCloseButton();

    /**
     * 设置全屏视频广告监听
     *
     * @param onFullScreenVideoAdListener 全屏视频接口回调
     */

    public void setFullScreenVideoAdListener(OnFullScreenVideoAdListener onFullScreenVideoAdListener) {
        this.mOnFullScreenVideoAdListener = onFullScreenVideoAdListener;
    }

    /**
     * 获取FullScreenVideoAdListener
     */
    public OnFullScreenVideoAdListener getFullScreenVideoAdListener() {
        return mOnFullScreenVideoAdListener;
    }

    /**
     * 设置播放完成进行回调
     *
     * @param onVideoPlayCompleted 播放完成回调函数
     */
    public void setOnVideoPlayCompleted(OnVideoPlayed onVideoPlayCompleted) {
        if (null == onVideoPlayCompleted)
            return;
        this.onVideoPlayed = onVideoPlayCompleted;
    }

    /**
     * 获取播放完成回调
     *
     * @return 播放完成回调函数
     */
    public OnVideoPlayed getOnVideoPlayCompleted() {
        return onVideoPlayed;
    }

    public abstract void setChangeModeListener(ChangeModeListener changeModeListener);

    public abstract ClearListener getClearListener();

    /*--------------------------------------内部类--------------------------------------*/

    public class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            LogUtil.d("state:" + currentState + "");
            if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE ||
                    currentState == CURRENT_STATE_AUTO_COMPLETE) {
                Jmvd.this.post(new Runnable() {
                    @Override
                    public void run() {
                        long position = getCurrentPositionWhenPlaying();
                        long duration = getDuration();
                        // A zero duration is treated as 1 to avoid division by zero. A position of
                        // 30000 ms in 120000 ms gives 25.
                        int progress = (int) (position * 100 / (duration == 0 ? 1 : duration));
                        setProgressAndText(progress, position, duration);
                    }
                });
            }
        }
    }

    public boolean isAutoPlay() {
        return this.isAutoPlay;
    }

    /**
     * Marks the setting as explicit even when the value passed equals the default.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.isSetAutoPlay = true;
        this.isAutoPlay = autoPlay;
    }

    public boolean isSetAutoPlay() {
        return isSetAutoPlay;
    }

}
