package com.calbetor.activity;

import android.app.Activity;

/**
 * 视频页面基类
 */
public abstract class BaseActivity extends Activity {

    /**
     * 关闭页面，子类做清理后结束
     */
    public abstract void finishActivity();
}
