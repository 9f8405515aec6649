package com.calbetor.listener;

/**
 * Told of each tracking url that was reported, as it appears in the list (without a trailing "@@").
 */
public interface OnSendReportListener {

    void onSuccess(String url);
}
