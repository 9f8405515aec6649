/*
 * Hosts a full-screen ad in one of two modes chosen by the intent. With "vurl" set, it plays the
 * video and sends its tracking lists and VideoAd listener calls as playback starts, progresses,
 * ends and closes. Otherwise it takes the wrapper from the static handoff and adds its view, or
 * finishes at once if there is none. Both modes add an optional logo and a close button and
 * register a receiver for ACTION_CLOSE. onDestroy unregisters that receiver and then releases
 * either the player or the wrapper.
 */
package com.altavel.adsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.altavel.adsdk.parser.ParserTags;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.MD5Util;
import com.altavel.adsdk.utils.PicUtils;
import com.altavel.adsdk.utils.Utils;
import com.altavel.adsdk.video.Player;
import com.altavel.adsdk.video.VideoPlayerListener;
import com.altavel.adsdk.video.VideoPlayerView;
import com.calbetor.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows an interstitial: either the content of a wrapper handed over by startActivity or
 * startPushActivity, or (intent with "vurl", from VideoAd.playVideoAd) the video ad with its
 * countdown. It closes on its close button, on Back and on the close broadcast InterstitialAd sends
 * for download clicks.
 */
public class InterstitialAdActivity extends Activity {

    /**
     * Each instance registers for this action in onCreate and finishes on receipt.
     */
    public static final String ACTION_CLOSE = "com.altavel.adsdk.clocseInterstitialAdActivity";

    /**
     * The Intent cannot carry the wrapper, so the starters leave it here and onCreate takes it.
     */
    private static AdActivityContentWrapper pendingWrapper;

    /**
     * Taken from pendingWrapper in onCreate; it is null in video mode or when there was no
     * content, which makes onDestroy skip the wrapper cleanup.
     */
    private AdActivityContentWrapper wrapper;
    private FrameLayout root;
    private View closeView;
    private BroadcastReceiver closeReceiver;

    // Video mode
    private VideoPlayerView playerView;
    /**
     * Read from the VideoAd singleton at start; it may be null, so every call on it is guarded.
     */
    private VideoAdListener videoAdListener;
    /**
     * Seconds of playback mapped to tracking URL lists from the "pt" extra; entries are removed as
     * they are sent.
     */
    private HashMap<Integer, ArrayList<String>> progressTracks;
    /**
     * started guards the one-time start reports; completed keeps onPause from pausing a finished
     * video; paused records that onPause paused playback, so onResume resumes only then.
     */
    private boolean started, completed, paused;
    /**
     * Last reported progress, used for the "vi" report in onDestroy.
     */
    private int position, duration; // seconds
    /**
     * Touch-down and touch-up points on the video, passed to click reports and to the landing URL.
     */
    private float dx, dy, ux, uy;

    /**
     * Sets the static handoff before the start so the new activity's onCreate sees this wrapper; a
     * second start before that onCreate replaces it.
     */
    public static void startActivity(Activity activity, AdActivityContentWrapper wrapper, Bundle extras) {
        pendingWrapper = wrapper;
        activity.startActivity(new Intent(activity, InterstitialAdActivity.class).putExtras(extras));
    }

    /**
     * Same handoff from a non-activity context, which needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    public static void startPushActivity(Context context, AdActivityContentWrapper wrapper, Bundle extras) {
        pendingWrapper = wrapper;
        Intent intent = new Intent(context, InterstitialAdActivity.class).putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // When true, the window hides the status bar.
        if (intent.getBooleanExtra("video_interstitia_full", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        root = new FrameLayout(this);
        setContentView(root);

        // Video mode never reads pendingWrapper, so a wrapper left there stays for the next start.
        if (intent.hasExtra("vurl")) {
            initVideo(intent);
        } else {
            // Taking and clearing the static together means each wrapper is used by at most one
            // activity.
            wrapper = pendingWrapper;
            pendingWrapper = null;
            View content = wrapper == null ? null : wrapper.getContentView(this);
            // With no wrapper or no view there is nothing to show. The activity finishes before
            // the receiver is registered, which is why onDestroy checks closeReceiver for null.
            if (content == null) {
                wrapper = null;
                finish();
                return;
            }
            // A view can have only one parent, and addView would throw if the content were still
            // attached elsewhere.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            // Half-transparent black (alpha 0x80) behind the wrapper's content.
            root.setBackgroundColor(0x80000000);
            root.addView(content, wrapper.getContentLayoutParams());
            wrapper.done();
        }

        // Added after the content and the player, so the logo draws above them.
        byte[] logo = intent.getByteArrayExtra("video_topleft_logo");
        if (logo != null) {
            ImageView logoView = new ImageView(this);
            logoView.setImageBitmap(PicUtils.getBytes2Bitmap(logo));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            // Below the video's countdown label.
            lp.topMargin = playerView == null ? 0 : dp(30);
            root.addView(logoView, lp);
        }
        // Runs after initVideo has set playerView, so in video mode the close button starts
        // hidden.
        addCloseView(intent);

        // Any ACTION_CLOSE broadcast finishes this activity, whichever mode it is in.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CLOSE);
        // The RECEIVER_NOT_EXPORTED constant exists from API 33, so older levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    /**
     * Close button at the top right, Constants.CLOSE_BUTTON dp unless the ad sets btnsz; the video
     * shows it once the video has ended or failed.
     */
    private void addCloseView(Intent intent) {
        // 0 means the ad gave no size; the value goes to Utils both for the drawn view and for the
        // final size.
        int btnsz = intent.getIntExtra("btnsz", 0);
        // An asset drawable chosen by btnid becomes the button's background; if none is found, a
        // close view is drawn instead.
        Drawable drawable = PicUtils.loadImageFromAsserts(this, intent.getIntExtra("btnid", 0));
        if (drawable != null) {
            closeView = new ImageButton(this);
            closeView.setBackground(drawable);
        } else {
            closeView = Utils.getDrawCloseView(this, btnsz);
        }
        // The default is Constants.CLOSE_BUTTON converted to pixels by dp, and Utils.getBtnsz
        // chooses between it and btnsz.
        int sz = Utils.getBtnsz(dp(Constants.CLOSE_BUTTON), btnsz, getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz, Gravity.TOP | Gravity.END);
        // These margins are raw pixels, not dp.
        lp.setMargins(12, 12, 12, 12);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (playerView != null) {
            closeView.setVisibility(View.GONE);
        }
        root.addView(closeView, lp);
    }

    /**
     * Truncates toward zero; for example, 30 dp at density 2.75 gives 82 px.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("unchecked")
    private void initVideo(Intent intent) {
        root.setBackgroundColor(Color.BLACK);
        videoAdListener = VideoAd.getInstance().getVideoAdListener();
        // A missing extra leaves the map null, and then no progress lists are sent.
        progressTracks = (HashMap<Integer, ArrayList<String>>) intent.getSerializableExtra("pt");
        // stretch defaults to 1 when the intent has none.
        playerView = new VideoPlayerView(this, intent.getIntExtra("stretch", 1));
        if (intent.getIntExtra(ParserTags.ismute, 0) != 0) {
            playerView.setMute();
        }
        playerView.addCallback(new VideoCallback());
        // Records the touch-down point; on touch-up it records the release point and opens the
        // landing page, so any tap counts as a click. Returning true consumes every event, so the
        // view's own touch handling does not run.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dx = event.getX();
                    dy = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ux = event.getX();
                    uy = event.getY();
                    openLandingPage();
                }
                return true;
            }
        });
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // VideoAd downloads the video to DL_PATH under the MD5 of its URL; without it, stream.
        String vurl = intent.getStringExtra("vurl");
        // The cached file's name is the MD5 of the URL, appended to DL_PATH.
        File cached = new File(DownloadService.DL_PATH + MD5Util.getMD5(vurl));
        playerView.playAd(cached.exists() ? cached.getAbsolutePath() : vurl);
    }

    /**
     * Turns player events into VideoAd listener calls and tracking reports; click, pause, resume
     * and volume events are ignored.
     */
    private class VideoCallback implements VideoPlayerListener {

        @Override
        public void onVideoPlay(Player player) {
            // Called again when the video is reopened after a pause.
            if (started) {
                return;
            }
            started = true;
            if (videoAdListener != null) {
                videoAdListener.onVideoAdStart();
            }
            track(getIntent().getStringArrayListExtra("vs"), 525, -1);
            track(getIntent().getStringArrayListExtra("imp"), 523, -1);
        }

        /**
         * Reports every progress tick. A progress list is sent the first time its second is
         * reported, and removal stops it from being sent again: a key of 5 is sent once, even if 5
         * is reported twice.
         */
        @Override
        public void onVideoProgress(Player player, int position, int duration) {
            InterstitialAdActivity.this.position = position;
            InterstitialAdActivity.this.duration = duration;
            if (videoAdListener != null) {
                videoAdListener.onVideoAdProgress(position, duration);
            }
            if (progressTracks != null && progressTracks.containsKey(position)) {
                track(progressTracks.remove(position), 526, position);
            }
        }

        /**
         * Position is set to the full duration so the "vi" report counts the whole video; for
         * example, a last progress of 14 of 15 becomes 15. The close button appears only at this
         * point.
         */
        @Override
        public void onVideoComplete(Player player) {
            completed = true;
            if (duration > 0) {
                position = duration;
            }
            if (videoAdListener != null) {
                videoAdListener.onVideoAdComplete();
            }
            track(getIntent().getStringArrayListExtra("vc"), 527, -1);
            closeView.setVisibility(View.VISIBLE);
        }

        /**
         * An error also shows the close button, so the screen can be left.
         */
        @Override
        public void onVideoError(Player player) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed("video play error");
            }
            closeView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onVideoClick(Player player) {
        }

        @Override
        public void onVideoPause(Player player) {
        }

        @Override
        public void onVideoResume(Player player) {
        }

        @Override
        public void onVideoVolumeChanged(Player player, int volume) {
        }
    }

    /**
     * Sends one report for a URL list with the given type id; a null or empty list sends nothing.
     * A position of 0 or more is attached, and only type 524, the one the landing-page click uses,
     * gets the touch points. Any failure is logged and swallowed, so a report cannot break
     * playback or closing.
     */
    private void track(ArrayList<String> list, int typeId, int position) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            ReportRule.Builder builder = new ReportRule.Builder().arrayList(list)
                    .setIsfxy(getIntent().getIntExtra("isfxy", 0)).sendTypeId(typeId);
            if (position >= 0) {
                builder = builder.currentPosition(position);
            }
            if (typeId == 524) {
                builder = builder.clickXY(dx, dy, ux, uy);
            }
            builder.build().sendReportTrack();
        } catch (Throwable e) {
            LogUtil.e("track " + typeId, e);
        }
    }

    /**
     * A tap on the video: deep link if the device can open it, download for an APK or act 2,
     * otherwise the landing page in AdActivity.
     */
    private void openLandingPage() {
        // Order: notify the listener, send the click list, then try the deep link; only when the
        // link cannot be handled does the landing URL choose between a download and a page.
        Intent in = getIntent();
        OnVideoLPGListener lpgListener = VideoAd.getInstance().getOnVideoLPGListener();
        if (lpgListener != null) {
            lpgListener.onLPGClick();
        }
        track(in.getStringArrayListExtra("lpgclick"), 524, -1);
        String lpg = in.getStringExtra("lpg");
        String dplink = in.getStringExtra(ParserTags.ad_deeplink);
        long sqId = in.getLongExtra("sq_id", -1);
        try {
            if (!TextUtils.isEmpty(dplink)) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(dplink));
                // The deep link starts only when some activity resolves it; "kt" is then reported
                // and nothing more happens.
                if (Utils.deviceCanHandleIntent(this, it)) {
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(it);
                    track(in.getStringArrayListExtra("kt"), 523, -1);
                    return;
                }
            }
            // With no landing URL, the tap has been reported but opens nothing.
            if (TextUtils.isEmpty(lpg)) {
                return;
            }
            // A URL containing ".apk", one Utils takes for an APK, or act 2 all take the download
            // path, keyed by sq_id.
            if (lpg.toLowerCase().contains(".apk") || Utils.isAPK(lpg) || in.getIntExtra("act", 0) == 2) {
                DatabaseUtils.updateRecordUrl(this, lpg, sqId);
                Intent it = new Intent(getApplicationContext(), DownloadService.class);
                it.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                it.putExtra("id", sqId);
                it.putExtra("isdown", true);
                it.putExtra("dtimes", in.getIntExtra("dtimes", 0));
                it.putExtra("hidedtip", in.getIntExtra("hidedtip", 0));
                it.putExtra("pkg", in.getStringExtra("pkg"));
                // startService returns null when the service cannot be found, and the same intent
                // is then sent to gdService.
                if (getApplicationContext().startService(it) == null) {
                    getApplicationContext().startService(it.setClass(getApplicationContext(), gdService.class));
                }
                Utils.showToast(this, Constants.MSG_DOWNLOADING);
            } else {
                Intent it = new Intent(this, AdActivity.class);
                // The URL gets the touch points through Utils.replaceXY; the other extras carry
                // the deep link, tracking and close-button settings to AdActivity.
                it.putExtra("url", Utils.replaceXY(lpg, dx, dy, ux, uy, "InterstitialAdActivity"));
                it.putExtra("dplink", dplink);
                it.putExtra("kt", in.getStringArrayListExtra("kt"));
                it.putExtra("dtimes", in.getIntExtra("dtimes", 0));
                it.putExtra("sq_id", sqId);
                it.putExtra("act", in.getIntExtra("act", 0));
                it.putExtra("btnsz", in.getIntExtra("btnsz", 0));
                it.putExtra("btnid", in.getIntExtra("btnid", 0));
                startActivity(it);
            }
        } catch (Throwable e) {
            LogUtil.e("openLandingPage", e);
        }
    }

    /**
     * Pauses only a video that has started and not completed; otherwise paused stays false.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null && started && !completed) {
            playerView.pause();
            paused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            playerView.resume();
        }
    }

    /**
     * Unregistering is wrapped so that a failure there does not stop the cleanup below.
     */
    @Override
    protected void onDestroy() {
        try {
            if (closeReceiver != null) {
                unregisterReceiver(closeReceiver);
            }
        } catch (Throwable e) {
        }
        // Video mode reports the seconds played when there are any, then the close list, then
        // stops the player; the listener's close call comes last.
        if (playerView != null) {
            // vi gets the seconds played, as Jmvd reports it when its player is released.
            if (position > 0) {
                track(getIntent().getStringArrayListExtra("vi"), 526, position);
            }
            track(getIntent().getStringArrayListExtra("lpgclose"), 528, -1);
            playerView.stopAd();
            if (videoAdListener != null) {
                videoAdListener.onVideoAdClose();
            }
        } else if (wrapper != null) {
            // Views are removed before stopContent, as the wrapper expects, and the reference is
            // cleared.
            root.removeAllViews();
            wrapper.stopContent();
            wrapper = null;
        }
        super.onDestroy();
    }
}
