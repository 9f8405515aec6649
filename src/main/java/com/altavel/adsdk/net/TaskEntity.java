/*
 * Carries one queued request from HttpUtil.AddTaskToQueue to TaskRunnable: URL, method, body,
 * parser and listener go in, and results come back, such as the HQEntity that HQ reads from
 * outObject.
 */
package com.altavel.adsdk.net;

import com.altavel.adsdk.parser.ParseInfo;

public class TaskEntity {

	public String baseUrl;

	public Object entityObject = null;

	public Object outObject;

	public ParseInfo parseInfo = null;

	public OnResultListener resultCallBack;

	public interface OnResultListener {

		public void onResult(Object entityObject);

		public void onError(Object entityObject);
	}

	public int taskId;

	/**
	 * Holds HttpUtil.GET (0) or POST (1).
	 */
	public int httpMethod;

	public String postParams;

	public ErrorMsg errorMsg;

	public String u_appid;
}
