package com.altavel.adsdk.video;

import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs while a video plays and, every half second, has the main thread read the position and tell
 * the callbacks, in whole seconds, whenever the second changes.
 */
public class VideoProgressThread extends Thread {

	private final Player player;
	private final List<VideoPlayerListener> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean running = true;
	private int lastPosition = -1; // only touched on the main thread

	public VideoProgressThread(Player player, List<VideoPlayerListener> callbacks) {
		this.player = player;
		this.callbacks = callbacks;
	}

	/**
	 * Makes run() return at once; ticks already posted check the flag and do nothing.
	 */
	public void quit() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			handler.post(tick);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running || player == null) {
				return;
			}
			VideoView videoView = player.getVideoView();
			int duration = videoView.getDuration() / 1000;
			int position = videoView.getCurrentPosition() / 1000;
			if (duration <= 0 || position == lastPosition) {
				return;
			}
			lastPosition = position;
			List<VideoPlayerListener> list;
			synchronized (callbacks) {
				list = new ArrayList<>(callbacks);
			}
			for (VideoPlayerListener callback : list) {
				callback.onVideoProgress(player, position, duration);
			}
		}
	};
}
