/*
 * A request runs on the pool thread. The whole response is read as UTF-8 and parsed there into
 * entity.outObject, and deliver then posts the outcome to the main looper, so listeners never run
 * on the worker. The same TaskEntity is written here and read afterwards by the callback.
 */
package com.altavel.adsdk.net;

import android.os.Handler;
import android.os.Looper;

import com.calbetor.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs one TaskEntity on a pool thread: sends it (GET or POST), parses the body with its
 * ParseInfo and hands the entity to onResult, or to onError with errorMsg set, on the main thread.
 */
public class TaskRunnable implements Runnable {

	private final TaskEntity entity;

	public TaskRunnable(TaskEntity entity) {
		this.entity = entity;
	}

	@Override
	public void run() {
		InputStream is = null;
		try {
			// Any httpMethod other than HttpUtil.GET is sent as POST with postParams.
			if (entity.httpMethod == HttpUtil.GET) {
				is = HttpUtil.getInstance().doGet(entity.baseUrl);
			} else {
				is = HttpUtil.getInstance().doPost(entity.baseUrl, entity.postParams);
			}
			if (is == null) {
				deliver(false, "network error");
				return;
			}
			String body = read(is);
			LogUtil.d("task " + entity.taskId + " response:" + body);
			// A parser exception falls into the catch and reaches onError with the exception text
			// as its message.
			entity.outObject = entity.parseInfo.parseInBackground(body);
			deliver(true, null);
		} catch (Throwable e) {
			LogUtil.e(e.toString());
			deliver(false, e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void deliver(final boolean ok, String message) {
		if (!ok) {
			// Set before posting, so onError can already read it.
			entity.errorMsg = new ErrorMsg(message);
		}
		final TaskEntity.OnResultListener callBack = entity.resultCallBack;
		// With no callback the outcome is dropped, though errorMsg is still set on the entity.
		if (callBack == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					if (ok) {
						callBack.onResult(entity);
					} else {
						callBack.onError(entity);
					}
				} catch (Throwable e) {
					// Exceptions from the listener are logged so they do not propagate on the main
					// thread.
					LogUtil.e("task " + entity.taskId + " callback err.", e);
				}
			}
		});
	}

	private static String read(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}
}
