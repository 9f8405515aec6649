/*
 * Sends the SDK's HTTP requests in two layers. The static AddTaskToQueue methods wrap a URL,
 * optional body, task id, parser and listener in a TaskEntity and pass it as a TaskRunnable to
 * TaskThreadPool.executeUrgent. The instance methods doGet and doPost open an HttpURLConnection
 * with fixed timeouts and SDK headers, and they return the response stream only on HTTP 200.
 * createPostParams builds the JSON body from the slot arguments plus device, app and geo info, and
 * getTaskId hands out sequential ids shared by all callers.
 */
package com.altavel.adsdk.net;

import android.content.Context;
import android.content.res.Configuration;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.Constants;
import com.altavel.adsdk.info.AppInfo;
import com.altavel.adsdk.info.DeviceInfo;
import com.altavel.adsdk.info.GeoInfo;
import com.altavel.adsdk.parser.ParseInfo;
import com.altavel.adsdk.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * @ClassName: HttpUtil
 * @Description: http get post 请求
 */
public class HttpUtil {
	private static final String ALTAVEL_VERSION = "U-Version";
	private static final String ALTAVEL_PKG = "U-Pkg";

	private HttpUtil() {
	}

	/**
	 * Counter behind getTaskId; it is read and advanced only under that method's class lock.
	 */
	private static int sTaskId;
	/**
	 * 设置连接超时：15秒钟
	 */
	private static final int CONNECT_TIME_OUT_MILLISECOND = 15 * 1000;
	/**
	 * 设置渎取超时：20秒钟
	 */
	private static final int READ_TIME_OUT_MILLISECOND = 20 * 1000;

	private static HttpUtil instance = null;

	public static HttpUtil getInstance() {
		if (null == instance) {
			instance = new HttpUtil();
		}
		return instance;
	}

	public static synchronized int getTaskId() {
		// When the counter reaches MAX_VALUE it resets before returning, so ids run from 0 to
		// MAX_VALUE-1 and then restart at 0 without going negative. For example, at MAX_VALUE the
		// call returns 0 and the next returns 1.
		if (sTaskId == Integer.MAX_VALUE) {
			sTaskId = 0;
		}
		return sTaskId++;
	}

	public static String createPostParams(Context context, String appId, String sId, int adt, int adw, int adh) {
		// Stays "" if anything throws, because it is assigned only after every put has succeeded.
		String postParams = "";
		try {
			JSONObject postJo = new JSONObject();
			postJo.put("appid", appId);
			postJo.put("slotid", sId);
			postJo.put("vsdk", Constants.V_SDK);
			postJo.put("adt", adt);
			postJo.put("adw", adw);
			postJo.put("adh", adh);

			// dso is 1 only for landscape; portrait and any other orientation value give 2.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 横屏
				postJo.put("dso", 1);
			} else {
				// 竖屏
				postJo.put("dso", 2);
			}

			// initDeviceInfo runs before DeviceInfo.device is added, so the body carries the
			// freshly gathered device map.
			DeviceInfo.initDeviceInfo(context);
			postJo.put("device", DeviceInfo.device);
			postJo.put("app", AppInfo.app);
			postJo.put("geo", GeoInfo.loc);

			postParams = postJo.toString();
		} catch (Exception e) {
			LogUtil.e(e.toString());
		}
		return postParams;
	}

	/**
	 * Overloads choose the method by argument list: four arguments queue a GET, five a POST
	 * without app id, and six a POST with u_appid.
	 */
	public static void AddTaskToQueueHead(String baseUrl, int taskId, ParseInfo parseInfo,
			TaskEntity.OnResultListener resultCallBack) {
		AddTaskToQueueHeadGet(baseUrl, taskId, parseInfo, resultCallBack);
	}

	public static void AddTaskToQueueHead(String baseUrl, String postParams, int taskId, ParseInfo parseInfo,
			TaskEntity.OnResultListener resultCallBack) {
		AddTaskToQueueHeadPost(baseUrl, null, postParams, taskId, parseInfo, resultCallBack);
	}

	public static void AddTaskToQueueHead(String baseUrl, String u_appid, String postParams, int taskId,
			ParseInfo parseInfo, TaskEntity.OnResultListener resultCallBack) {
		AddTaskToQueueHeadPost(baseUrl, u_appid, postParams, taskId, parseInfo, resultCallBack);
	}

	public static void AddTaskToQueueHeadGet(String baseUrl, int taskId, ParseInfo parseInfo,
			TaskEntity.OnResultListener resultCallBack) {
		AddTaskToQueue(baseUrl, null, taskId, parseInfo, resultCallBack, GET);
	}

	/**
	 * GET builder: postParams is null here and u_appid keeps its default. It differs from the POST
	 * builder below only by parameter count.
	 */
	private static void AddTaskToQueue(String baseUrl, String postParams, int taskId, ParseInfo parseInfo,
			TaskEntity.OnResultListener resultCallBack, int httpMethod) {
		TaskEntity entity = new TaskEntity();
		entity.baseUrl = baseUrl;
		entity.taskId = taskId;
		entity.postParams = postParams;
		entity.httpMethod = httpMethod;
		entity.parseInfo = parseInfo;
		entity.resultCallBack = resultCallBack;
		entity.entityObject = null;
		TaskRunnable task = new TaskRunnable(entity);
		TaskThreadPool.getInstance().executeUrgent(task);
	}

	static final int GET = 0;
	static final int POST = 1;

	/**
	 * get方式请求服务器url
	 * 
	 * @param urlString
	 *            访问url地址
	 * @return response
	 * 
	 */
	public InputStream doGet(String urlString) {
		try {
			// Decoding is used only for the log line. A decode failure is logged and the request
			// still goes out with the original string.
			String getDecodeUrl = URLDecoder.decode(urlString, "utf-8");
			LogUtil.d(getDecodeUrl);
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e.toString());
		}

		InputStream inputStream = null;
		try {
			// Only curly braces are percent-encoded in the URL actually opened; the rest is used
			// as given.
			URL url = new URL(encodedCurlyBraces(urlString));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setReadTimeout(READ_TIME_OUT_MILLISECOND);
			connection.setConnectTimeout(CONNECT_TIME_OUT_MILLISECOND);

			connection.setRequestMethod("GET");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			connection.setRequestProperty("user-agent", DeviceInfo.USER_AGENT);
			// 版本号
			connection.setRequestProperty(ALTAVEL_VERSION, Constants.VERSION);
			connection.setRequestProperty(ALTAVEL_PKG, AppInfo.packageName);

			connection.setRequestProperty("New-Http", "YES");

			connection.setDoInput(true);
			connection.setUseCaches(false);

			connection.connect();

			// A non-200 status disconnects and returns null, and any exception, including a 15 s
			// connect or 20 s read timeout, also returns null. Callers must treat null as failure
			// and close the stream they get on success.
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
			} else {
				connection.disconnect();
			}

		} catch (Exception e) {
			LogUtil.e(e.toString());
		}
		return inputStream;

	}

	public static void AddTaskToQueueHeadPost(String baseUrl, String u_appid, String postParams, int taskId,
			ParseInfo parseInfo, TaskEntity.OnResultListener resultCallBack) {
		AddTaskToQueue(baseUrl, u_appid, postParams, taskId, parseInfo, resultCallBack, POST);
	}

	// POST add
	private static void AddTaskToQueue(String baseUrl, String u_appid, String postParams, int taskId,
			ParseInfo parseInfo, TaskEntity.OnResultListener resultCallBack, int httpMethod) {
		TaskEntity entity = new TaskEntity();
		entity.baseUrl = baseUrl;
		entity.taskId = taskId;
		entity.postParams = postParams;
		entity.httpMethod = httpMethod;
		entity.parseInfo = parseInfo;
		entity.resultCallBack = resultCallBack;
		entity.entityObject = null;
		entity.u_appid = u_appid;
		TaskRunnable task = new TaskRunnable(entity);
		TaskThreadPool.getInstance().executeUrgent(task);
	}

	/**
	 * post方式请求服务器url
	 * 
	 * @param postParams
	 *            POST参数
	 * @return response
	 * 
	 */
	public InputStream doPost(String urlString, String postParams) {

		// Logs the full URL and body before sending, so request data appears in the debug log.
		LogUtil.d(urlString + "--params--" + postParams);

		InputStream is = null;
		try {
			URL url = new URL(urlString);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setReadTimeout(READ_TIME_OUT_MILLISECOND);
			connection.setConnectTimeout(CONNECT_TIME_OUT_MILLISECOND);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			connection.setRequestProperty("user-agent", DeviceInfo.USER_AGENT);
			// 版本号
			connection.setRequestProperty(ALTAVEL_VERSION, Constants.VERSION);
			connection.setRequestProperty(ALTAVEL_PKG, AppInfo.packageName);
			connection.setRequestProperty("New-Http", "YES");

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.connect();

			// The body is written after connect, and getResponseCode then finishes the request and
			// reads the status. A null postParams throws inside the try, so the method returns
			// null.
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(postParams.getBytes("UTF-8"));

			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
			} else {
				connection.disconnect();
			}

		} catch (Exception e) {
			LogUtil.e(e.toString());
		}
		return is;
	}

	/**
	 * Example: "a{b}" becomes "a%7Bb%7D". The replacements contain no braces, so the order of the
	 * two passes does not change the result.
	 */
	private String encodedCurlyBraces(String url) {
		String encodedStr = url;
		encodedStr = replaceSpecialStr("}", "%7D", encodedStr);
		encodedStr = replaceSpecialStr("{", "%7B", encodedStr);
		return encodedStr;
	}

	private String replaceSpecialStr(String specialStr, String newChar, String src) {
		try {
			if (Utils.stringIsEmpty(specialStr) || Utils.stringIsEmpty(newChar) || Utils.stringIsEmpty(src)) {
				return src;
			}
			if (src.contains(specialStr)) {
				// specialStr is wrapped in a character class, so each of its characters is matched
				// on its own; with the one-character inputs used here, "[}]" replaces every "}".
				// Null or empty inputs return src unchanged.
				Pattern p = Pattern.compile("[" + specialStr + "]");
				Matcher m = p.matcher(src);
				src = m.replaceAll(newChar);
			}
		} catch (Throwable e) {
			LogUtil.e(e.toString());
		}
		return src;

	}

}
