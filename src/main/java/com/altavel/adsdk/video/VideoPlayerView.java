/*
 * Stacks a full-size TrackingVideoView, a top-left countdown label and a centered loading label,
 * and registers itself as one of the inner view's listeners so playback events update those
 * labels. The Player methods delegate to the inner view. pause() and resume() also save the
 * position and seek back to it before restarting. The mute calls enable volume control on the
 * inner view before applying a level.
 */
package com.altavel.adsdk.video;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoPlayerView extends FrameLayout implements Player, VideoPlayerListener {

	private TrackingVideoView videoView = null;// 视频视图
	private TextView countdownTextView = null;// 左上角倒计时的TextView
	private TextView loadingTextView = null;
	/**
	 * The position saved by pause(). The value -1 means no position is saved.
	 */
	private int currentTime = -1;
	/**
	 * Only the (Context, int) constructor sets this, before setup() runs, so the inner view
	 * receives it; the attribute constructors leave it 0.
	 */
	private int stretch = 0;
	 

	public VideoPlayerView(Context ctx) {
		super(ctx);
		setup();
	}

	public VideoPlayerView(Context ctx, int stretch) {
		super(ctx);
		this.stretch = stretch;
		setup();
	}

	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setup();
	}

	private void setup() {
		
		currentTime=-1;
		// Passing this as the Player makes every listener callback identify this wrapper rather
		// than the inner view.
		videoView = new TrackingVideoView(getContext(),stretch, this);
		videoView.addCallback(this);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER);
		addView(videoView, flp);

		countdownTextView = new TextView(getContext());
		GradientDrawable countdownBackground = new GradientDrawable();
		countdownBackground.setColor(0x33000000);
		countdownBackground.setShape(GradientDrawable.RECTANGLE);
		countdownBackground.setCornerRadius(8);
		countdownTextView.setBackground(countdownBackground);
		countdownTextView.setTextSize(14);

		FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);

		countdownTextView.setTextColor(0xffffffff);
		countdownTextView.setTag("countdowntextview");
		addView(countdownTextView, flp2);

		loadingTextView = new TextView(getContext());
		FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		loadingTextView.setText("加载中... 请稍候!");
		loadingTextView.setTextColor(0xffffffff);
		loadingTextView.setTextSize(14);
		addView(loadingTextView, flp3);

	}

	public void setMute() {
		// Must come first, since the inner view ignores volume writes until this flag is set.
		videoView.setOpenAudioManager();
		videoView.setMute();
	}

	public void setSysMute() {
		videoView.setOpenAudioManager();
		videoView.setSysMute();
	}

	@Override
	public void addCallback(VideoPlayerListener callback) {
		videoView.addCallback(callback);
	}

	@Override
	public void playAd(String url) {
		// Any string starting with http, including https, goes through setVideoURI; everything
		// else is treated as a file path.
		if (url.startsWith("http")) {
			Uri uri = Uri.parse(url);
			videoView.setVideoURI(uri);
		} else {
			videoView.setVideoPath(url);
		}
		videoView.requestFocus();
		// start() on a STOPPED inner view also spawns its progress thread.
		videoView.start();
	}

	@Override
	public void removeCallback(VideoPlayerListener callback) {
		videoView.removeCallback(callback);
	}

	@Override
	public void stopAd() {
		videoView.stopPlayback();
	}

	@Override
	public void onVideoClick(Player player) {

	}

	@Override
	public void onVideoComplete(Player player) {
		// Shows zero at completion regardless of the last progress value.
		countdownTextView.setText("   0s   ");
	}

	@Override
	public void onVideoError(Player player) {
		loadingTextView.setVisibility(View.VISIBLE);
		loadingTextView.setText("加载失败...");
	}

	@Override
	public void onVideoPause(Player player) {
	}

	@Override
	public void onVideoPlay(Player player) {
		loadingTextView.setVisibility(View.GONE);
	}

	@Override
	public void onVideoProgress(Player player, int position, int duration) {
		// Remaining time is duration minus position in the units the progress thread reports, e.g.
		// 30 and 12 display "   18s   ".
		int remainTime = duration - position;
		countdownTextView.setText("   " + remainTime + "s   ");
	}

	@Override
	public void onVideoResume(Player player) {

	}

	@Override
	public void onVideoVolumeChanged(Player player, int volume) {

	}

	public void setOnTouchListener(View.OnTouchListener listener) {
		videoView.setOnTouchListener(listener);
	}

	public void start() {
		// Skips the call while already playing, so a repeated start does not re-enter the inner
		// view's state switch.
		if (!videoView.isPlaying()) {
			videoView.start();
		}
	}

	public void pause() {
		// Read before pausing because the inner pause() also stops playback.
		currentTime = videoView.getCurrentPosition();
		videoView.pause();
	}

	public void resume() {
		// -1 means nothing is saved; the position is consumed once, so a second resume does not
		// seek again.
		if (currentTime != -1) {
			videoView.seekTo(currentTime);
			currentTime = -1;
		}
		videoView.resume();
		videoView.start();
	}

	@Override
	public VideoView getVideoView() {
		return videoView;
	}


}
