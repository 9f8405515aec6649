package com.altavel.adsdk.report;

import com.altavel.adsdk.net.ErrorCode;

/**
 * The outcome of RuleManage.Checking: adopt when the ad may be shown, intercept with the reason
 * when not.
 */
public interface RuleCheckCallBack {

    void adopt();

    void intercept(ErrorCode errorCode);
}
