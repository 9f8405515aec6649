/*
 * Wraps the platform video view so that playback transitions are reported to a list of
 * VideoPlayerListener callbacks, each told which Player owns the view. A three-value state decides
 * on start() whether to spawn a VideoProgressThread or report a resume. The view installs itself
 * as the MediaPlayer completion and error listener, so completion, error and explicit stop all
 * pass through onStop, which quits and joins that thread. Music stream volume is captured at
 * construction and written back only after setOpenAudioManager has been called.
 */
package com.altavel.adsdk.video;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.calbetor.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TrackingVideoView extends VideoView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private enum PlaybackState {
		STOPPED, PAUSED, PLAYING,
	}

	/**
	 * Passed by reference to each VideoProgressThread; adds and removes lock on the list itself.
	 */
	private List<VideoPlayerListener> callbacks = new ArrayList<>(1);

	private VideoProgressThread progressThread;
	/**
	 * Music stream volume read once in init; written back on pause, stop and completion.
	 */
	private int sysAudio = 0;
	private AudioManager audioManager;

	/**
	 * Volume reapplied by resume(): 0 after setMute, the captured system volume after setSysMute.
	 */
	private int defAudio = 0;

	/**
	 * Gate for setAudio: until setOpenAudioManager is called, no volume change reaches the
	 * AudioManager.
	 */
	private boolean openAudioManager = false;

	private Player mPlayer;

	public void setSysMute() {
		defAudio = sysAudio;
		setAudio(sysAudio);
	}

	/**
	 * A value of 1 makes onMeasure fill the whole measure spec; any other value keeps VideoView's
	 * own sizing.
	 */
	private int stretch = 0;
	

	public void setOpenAudioManager() {
		openAudioManager = true;
	}

	private TrackingVideoView.PlaybackState state = TrackingVideoView.PlaybackState.STOPPED;

	public TrackingVideoView(Context con) {
		super(con);
		init(null);
	}

	public TrackingVideoView(Context context, Player player) {
		super(context);
		init(player);
	}

	public TrackingVideoView(Context context, int stretch, Player player) {
		super(context);
		this.stretch = stretch;
		init(player);
	}

	private void init(Player player) {
		// Uses the super setter because this class's setOnCompletionListener override throws.
		super.setOnCompletionListener(this);
		super.setOnErrorListener(this);
		this.mPlayer = player;
		audioManager = (AudioManager) getContext().getSystemService(
				Context.AUDIO_SERVICE);
		sysAudio = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		defAudio = sysAudio;
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				for (VideoPlayerListener callback : callbacks) {
					callback.onVideoPlay(mPlayer);
				}
				// Listeners already got onVideoPlay at prepare time; this listener clears the
				// background once the first frame renders, and any failure installing it is
				// swallowed.
				try {
					mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer mp, int what,
								int extra) {
							if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
								setBackgroundColor(Color.TRANSPARENT);
								return true;
							}
							return false;
						}
					});
				} catch (Throwable e) {
				}
			}
		});
	}

	private void setAudio(int audio) {
		if (openAudioManager) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audio,
					AudioManager.FLAG_PLAY_SOUND);
		}
	}

	public void setMute() {
		defAudio = 0;
		setAudio(defAudio);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(stretch==1){
			// getDefaultSize returns the spec size for AT_MOST and EXACTLY, so the video is
			// stretched to the parent's box regardless of its aspect ratio.
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(),widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(),heightMeasureSpec));
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void start() {
		super.start();
		// The old state picks the side effect: from STOPPED a fresh progress thread starts, from
		// PAUSED listeners get onVideoResume, and starting while PLAYING only calls super.start().
		PlaybackState oldState = state;
		state = PlaybackState.PLAYING;
		switch (oldState) {
		case STOPPED:
			progressThread = new VideoProgressThread(mPlayer, callbacks);
			progressThread.start();
			break;
		case PAUSED:
			for (VideoPlayerListener callback : callbacks) {
				callback.onVideoResume(mPlayer);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void pause() {
		super.pause();
		state = PlaybackState.PAUSED;
		setAudio(sysAudio);
		for (VideoPlayerListener callback : callbacks) {
			callback.onVideoPause(mPlayer);
		}
		// Ends in stopPlayback, so the state is STOPPED afterwards and the progress thread is
		// joined; a later start() takes the STOPPED branch and creates a new thread.
		stopPlayback();
	}

	public void resume() {
		super.resume();
		setAudio(defAudio);
		for (VideoPlayerListener callback : callbacks) {
			callback.onVideoResume(mPlayer);
		}
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		onStop(null);
	}

	private void onStop(MediaPlayer mp) {
		// Volume is written back even when already stopped; the early return only skips thread
		// teardown, so repeated stops do nothing more.
		setAudio(sysAudio);
		if (state == PlaybackState.STOPPED)
			return;
		state = PlaybackState.STOPPED;
		if (progressThread != null) {
			progressThread.quit();
			try {
				// Blocks the caller until the progress thread exits; an interrupt while waiting
				// surfaces as an unchecked RuntimeException.
				progressThread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			progressThread = null;
		}
	}

	public void onCompletion(MediaPlayer mp) {
		onStop(mp);
		setAudio(sysAudio);
		for (VideoPlayerListener callback : callbacks) {
			callback.onVideoComplete(mPlayer);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtil.e("what:" + what + "--extra:" + extra);
		for (VideoPlayerListener callback : callbacks) {
			callback.onVideoError(mPlayer);
		}
		onStop(mp);
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion; listeners get onVideoError but not onVideoComplete.
		return true;
	}

	public void addCallback(VideoPlayerListener callback) {
		// Duplicates are detected by equals() and skipped; this check runs outside the lock.
		if (callbacks.contains(callback))
			return;
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(VideoPlayerListener callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		// Blocked so this view stays the only completion listener; callers observe completion
		// through addCallback.
		throw new UnsupportedOperationException();
	}

}
