package com.altavel.adsdk.net;

/**
 * Why a task failed; TaskRunnable fills it before onError.
 */
public class ErrorMsg {

	public String errorMessage;

	public ErrorMsg(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
