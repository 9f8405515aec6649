/*
 * Shows an ad landing page in a full-screen web view, or, when started with an "action" extra,
 * only reports a track list, starts a download service and closes. On the page path, onCreate
 * reads intent extras into fields and builds a frame that holds the web view and a close control.
 * It then schedules a delayed message on mHandler that sets isInit_OK, and dims the system UI.
 * LPGClient decides for each URL whether to launch the deep link, start a download, open the
 * dialer, SMS or another app, or keep loading in the web view. onDownloadStart sends web-view
 * downloads through the same service start. onDestroy tears down the web view, the pending message
 * and any dialog.
 */
package com.altavel.adsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.calbetor.listener.OnSendReportListener;
import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.parser.ParserTags;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.PicUtils;
import com.altavel.adsdk.utils.Utils;
import com.altavel.adsdk.webview.WZAdWebView;

import java.util.ArrayList;

public class AdActivity extends Activity implements DownloadListener {
    /**
     * Static, so it is shared by every instance of this activity. It is cleared on the page path
     * of onCreate and set when message 0 runs or when a URL starts a download. It gates the back
     * key in onKeyDown.
     */
    private static volatile boolean isInit_OK = false;
    private WZAdWebView adWebView;
    ImageButton closeButton;
    private FrameLayout pageLayout;
    private FrameLayout contentView;
    /**
     * URLs reported with type 523 when the deep link is launched; each entry is removed when its
     * report succeeds, because onSuccess removes the result string from this list.
     */
    private ArrayList<String> kt = new ArrayList<String>();
    /**
     * Filled from the "track" extra and reported once, after the first layout pass.
     */
    private ArrayList<String> clickTrack = new ArrayList<String>();
    private String ad_dplink;//优先dp
    /**
     * Stays -1 when the "sq_id" extra is absent; passed to the download service as the record id
     * and used to store the download URL.
     */
    private long sq_id = -1;
    private String lpg;
    private Activity context;
    private Dialog mAlertDialog;
    /**
     * Read from the "btnid" extra and used to pick an asset image for the close control.
     */
    private int closeStyle;
    private int btnsz;
    private int dtimes;//下载次数
    /**
     * When act is 2, every http or https navigation is treated as a download, whatever its path.
     */
    private int act;

    @TargetApi(16)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress feature has to be requested before any content is set; failures here are
        // ignored so the page can still open.
        try {
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
        } catch (Throwable e) {
        }

        super.onCreate(savedInstanceState);
        context = this;
        try {

            // Read before the branch because both the download-only path and the page path forward
            // it to the service.
            if (getIntent().hasExtra("dtimes")) {
                dtimes = getIntent().getIntExtra("dtimes", 0);
            }
            // Download-only launch: no page is built, and the activity finishes right after
            // handing the id to a service.
            if (getIntent().hasExtra("action")) {
                try {

                    ArrayList<String> list = getIntent().getStringArrayListExtra("track");
                    new ReportRule.Builder().setIsfxy(0).arrayList(list).sendTypeId(533).build().sendReportTrack();
                    Intent i = new Intent(context.getApplication(), DownloadService.class);
                    i.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                    i.putExtra("id", getIntent().getLongExtra("id", 0));
                    i.putExtra("dtimes", dtimes);
                    // startService returns null when no matching service component exists; the
                    // same extras are then sent to gdService instead.
                    if (context.getApplication().startService(i) == null) {
                        Intent i2 = new Intent(context.getApplicationContext(), gdService.class);
                        i2.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                        i2.putExtra("id", getIntent().getLongExtra("id", 0));
                        i2.putExtra("dtimes", dtimes);
                        context.getApplicationContext().startService(i2);
                    }

                } catch (Throwable e) {
                    LogUtil.e(e.toString());

                }
                // The toast and finish run even if starting the service threw, because the inner
                // catch only logs.
                Utils.showToast(context, Constants.MSG_DOWNLOADING);
                if (!isFinishing()) {
                    finish();
                }
                return;
            }
            // Reset so the back key stays blocked until this instance's delayed message has run.
            isInit_OK = false;

            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
            setProgressBarIndeterminateVisibility(true);
            setProgressBarVisibility(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            lpg = getIntent().getStringExtra("url");
            // Delay in seconds before message 0 is handled. For example, st = 3 gives 3 * 1000L =
            // 3000 ms; a missing extra gives 0 and the message is queued at once.
            int st = getIntent().getIntExtra("st", 0);
            if (getIntent().hasExtra("track")) {
                clickTrack.addAll(getIntent().getStringArrayListExtra("track"));
                // Sent once the page is laid out, so the web view and its location exist.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        new ReportRule.Builder().setIsfxy(0).arrayList(clickTrack).sendTypeId(524).change_WH(
                                Utils.getRigthWH(context),
                                Utils.getErroWH(context),
                                Utils.getViewLocation(adWebView)
                        ).build().sendReportTrack();
                    }
                });
            }

            // The optional extras below keep their defaults (null, 0 or -1) when absent.
            if (getIntent().hasExtra("kt")) {
                kt.addAll(getIntent().getStringArrayListExtra("kt"));
            }
            if (getIntent().hasExtra("dplink")) {
                ad_dplink = getIntent().getStringExtra("dplink");
            }

            if (getIntent().hasExtra("btnsz")) {
                btnsz = getIntent().getIntExtra("btnsz", 0);
            }
            if (getIntent().hasExtra("btnid")) {
                closeStyle = getIntent().getIntExtra("btnid", 0);
            }
            if (getIntent().hasExtra("act")) {
                act = getIntent().getIntExtra("act", 0);
            }
            if (getIntent().hasExtra("sq_id")) {
                sq_id = getIntent().getLongExtra("sq_id", -1);
            }
            // View tree: contentView holds pageLayout, and pageLayout holds the web view under the
            // close control.
            contentView = new FrameLayout(this);
            pageLayout = new FrameLayout(this);
            pageLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            adWebView = new WZAdWebView(this);
            adWebView.getSettings().setBuiltInZoomControls(false);
            // Clients and the download listener are attached before loadUrl so that navigation and
            // downloads from the first page go through them.
            adWebView.setWebViewClient(new LPGClient());
            adWebView.setWebChromeClient(new LPGWebChromeClient());
            adWebView.setDownloadListener(this);
            adWebView.loadUrl(lpg);
            FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pageLayout.addView(adWebView, webViewParams);
            try {

                FrameLayout.LayoutParams layoutParams;
                View closeView = new ImageButton(this);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // If an asset drawable exists for closeStyle, it becomes the background of a plain
                // ImageButton; otherwise a drawn close view sized from btnsz replaces it.
                if (null != PicUtils.loadImageFromAsserts(this, closeStyle)) {
                    closeView.setBackground(PicUtils.loadImageFromAsserts(this, closeStyle));
                } else {
                    closeView = Utils.getDrawCloseView(this, btnsz);
                }

                // Multiplying by 0 makes margin 0 on every density. The top and end margins of 12
                // are raw pixels and are not scaled.
                int margin = (int) (0 * dm.density);
                // maxWH is the constant converted to pixels (for example 30 at density 2.0 gives
                // 60). Utils.getBtnsz combines it with btnsz and density to produce the square
                // side.
                int maxWH = (int) (Constants.AD_ACTIVITY_CLOSE_BUTTON * dm.density);
                int sz = Utils.getBtnsz(maxWH, btnsz, dm.density);
                layoutParams = new FrameLayout.LayoutParams(sz, sz,
                        Gravity.TOP | Gravity.END);
                layoutParams.setMargins(margin, 12, 12, margin);

                pageLayout.addView(closeView, layoutParams);

                // On click, if a close listener is registered and ad_type is "interst", the
                // listener is notified once and the static field is cleared so it cannot fire
                // again. The activity then finishes either way.
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (null != InterstitialAd.interstitialAdCloseListener) {

                                if (getIntent().hasExtra(ParserTags.ad_type) && getIntent().getStringExtra(ParserTags.ad_type).equals("interst")) {

                                    InterstitialAd.interstitialAdCloseListener.onInterstitialAdClose();
                                    InterstitialAd.interstitialAdCloseListener = null;
                                }

                            }
                        } catch (Throwable e) {
                            LogUtil.e(e.toString());
                        }
                        LogUtil.d("---isFinishing:"+isFinishing());
                        if (!isFinishing()) {
                            LogUtil.d("---finish:");
                            finish();
                        }
                    }
                });

            } catch (Exception e1) {
                // finish only schedules the close, so the lines after this block still run and set
                // the content view.
                finish();
            }

            contentView.addView(pageLayout);
            setContentView(contentView);
            // Message 0 later adds the second control and enables the back key; onDestroy removes
            // it if the activity ends first.
            mHandler.sendEmptyMessageDelayed(0, st * 1000L);
            enableSystemUIAutoDimming();
        } catch (Throwable e) {
            finish();
        }

    }


    /**
     * Created when the activity object is constructed, so it is bound to the looper of that
     * thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Any exception while adding the view is swallowed, and the finally block
                    // still sets isInit_OK, so the back key becomes active after st seconds in
                    // every case.
                    try {
                        FrameLayout.LayoutParams layoutParams;
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        int margin = (int) (0 * dm.density);
                        int mp = (int) (50 * dm.density);
                        layoutParams = new FrameLayout.LayoutParams(mp, mp,
                                Gravity.TOP | Gravity.START);
                        // Start and top margins are raw pixels (15 and 25), while the size mp is
                        // 50 dp converted by density.
                        layoutParams.setMargins(15, 25, margin, margin);
                        pageLayout.addView(closeButton, layoutParams);
                        pageLayout.requestLayout();
                    } catch (Exception e) {
                    } finally {
                        isInit_OK = true;
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well after this callback.
            return false;
        }
    });


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Before isInit_OK is set, back is swallowed: super is not called, so the default back
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isInit_OK) {
                // Web history is walked back first; the activity can only be left by back once
                // there is nothing to go back to.
                if (adWebView.canGoBack()) {
                    adWebView.goBack();
                    return false;
                } else {
                    try {
                        if (null != InterstitialAd.interstitialAdCloseListener) {

                            // For an interstitial with a registered close listener, back is
                            // ignored so that only the close control ends it and the listener gets
                            // notified.
                            if (getIntent().hasExtra(ParserTags.ad_type) && getIntent().getStringExtra(ParserTags.ad_type).equals("interst")) {
                                return false;
                            }

                        }
                    } catch (Throwable e) {
                    }
                    return super.onKeyDown(keyCode, event);
                }
            }

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }


    private class LPGClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d(url);
            try {
                // A deep link that the device can resolve takes priority over whatever URL is
                // being loaded. It is launched, kt is reported, and the page closes without
                // loading the URL.
                if (!TextUtils.isEmpty(ad_dplink)) {
                    Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad_dplink));
                    if (Utils.deviceCanHandleIntent(context, aIntent)) {
                        aIntent.setAction("android.intent.action.VIEW");
                        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(aIntent);
                        new ReportRule.Builder().arrayList(kt).sendTypeId(523).setRequestListener(new OnSendReportListener() {
                            @Override
                            public void onSuccess(String result) {
                                kt.remove(result);
                            }
                        }).build().sendReportTrack();
                        if (!isFinishing()) {
                            AdActivity.this.finish();
                        }
                        return true;
                    }
                }

                // getScheme returns null for a URL without a scheme; the resulting exception
                // reaches the outer catch, which falls back to the default handling.
                Uri aUri = Uri.parse(url);
                String tScheme = aUri.getScheme().toLowerCase();
                if (tScheme.equals("http") || tScheme.equals("https")) {
                    String tPath = aUri.getPath().toLowerCase();
                    if (tPath.endsWith(".apk") || tPath.contains(".apk") || Utils.isAPK(url) || act == 2) {
                        try {
                            // The URL is stored against sq_id, and the service only receives that
                            // id, so this update has to happen before the service starts.
                            DatabaseUtils.updateRecordUrl(context, url, sq_id);
                            Utils.showToast(context, Constants.MSG_DOWNLOADING);
                            Intent i = new Intent(context.getApplication(), DownloadService.class);
                            i.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                            i.putExtra("id", sq_id);
                            i.putExtra("dtimes", dtimes);
                            i.putExtra("isdown", true);
                            try {
                                if (context.getApplication().startService(i) == null) {
                                    Intent i2 = new Intent(context.getApplicationContext(), gdService.class);
                                    i2.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                                    i2.putExtra("id", sq_id);
                                    i2.putExtra("dtimes", dtimes);
                                    i2.putExtra("isdown", true);
                                    context.getApplicationContext().startService(i2);
                                }
                            } catch (Throwable e) {
                                LogUtil.e("start download err.", e);
                            }

                            // Set so that a back press during the short time before finish
                            // completes is not swallowed.
                            isInit_OK = true;
                            if (!isFinishing()) {
                                finish();
                            }
                            return true;
                        } catch (Throwable e) {
                            return false;
                        }
                    } else {
                        // A script is run on the current page before url is loaded; returning
                        // false also lets the web view carry on with its own load of url.
                        view.loadUrl("javascript:var imgs = document.getElementsByTagName(‘img’);for(var i = 0; i<imgs.length; i++){imgs[i].style.width = ‘100%';imgs[i].style.height = ‘auto';}");
                        view.loadUrl(url);
                        return false;
                    }
                } else if (tScheme.equals("tel")) {
                    Intent callIntent = new Intent();
                    callIntent.setAction("android.intent.action.VIEW");
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setData(Uri.parse(url));
                    context.startActivity(callIntent);
                    return true;

                } else if (tScheme.equals("sms")) {
                    Intent smsIntent = new Intent();
                    smsIntent.setAction("android.intent.action.VIEW");
                    smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    smsIntent.setData(Uri.parse(url));
                    context.startActivity(smsIntent);
                    return true;
                } else {
                    // Any other scheme is treated as a deep link. Component and selector are
                    // cleared so the intent resolves only through its data and the BROWSABLE
                    // category.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);

                    if (Utils.deviceCanHandleIntent(context, intent)) {
                        context.startActivity(intent);
                        if (!isFinishing()) {
                            finish();
                        }
                        return true;
                    } else {
                        // No app handles the deep link; fall back to the URL it carries
                        url = Utils.getUrlFromDepLink(url);
                        Intent dplk = new Intent();
                        dplk.setAction("android.intent.action.VIEW");
                        dplk.addCategory(Intent.CATEGORY_BROWSABLE);
                        dplk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dplk.setData(Uri.parse(url));

                        // If the fallback URL cannot be resolved either, the navigation is still
                        // consumed by returning true, so the page stays where it was.
                        if (Utils.deviceCanHandleIntent(context, dplk)) {
                            context.startActivity(dplk);
                        }

                        return true;
                    }

                }
            } catch (Exception e) {
                LogUtil.e(e.toString());
                // Any exception hands the decision back to the default WebViewClient behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }


    }

    private class LPGWebChromeClient extends WebChromeClient {

        /**
         * The alert is confirmed as soon as the dialog is shown, so the page script continues
         * without waiting for the button. While the activity is finishing, it returns true without
         * confirming or showing anything.
         */
        @TargetApi(17)
        @Override
        public boolean onJsAlert(WebView view, final String url, String message, final JsResult result) {

            if (!isDestroyed() && !isFinishing()) {
                mAlertDialog = new AlertDialog.Builder(AdActivity.this)
                        .setMessage(
                                message)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                    }
                                }).create();
                mAlertDialog.show();
                result.confirm();

                return true;
            } else {
                return true;
            }

        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final android.webkit.JsResult result) {

            // Every confirm is answered as accepted, without showing anything to the user.
            result.confirm();
            return true;

        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, final android.webkit.JsPromptResult result) {
            // Every prompt is answered with its default value, without showing anything.
            result.confirm(defaultValue);
            return true;

        }


        @Override
        public void onReceivedTitle(WebView view, String title) {
            AdActivity.this.setTitle(title);
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The web view's progress is passed straight on to the window progress bar requested
            // in onCreate.
            AdActivity.this.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            mAlertDialog = new AlertDialog.Builder(AdActivity.this)
                    .setMessage(origin + " 请求获取您的位置信息")
                    .setPositiveButton("允许",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, true, false);
                                }
                            })
                    .setNegativeButton("拒绝",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            }).create();
            mAlertDialog.show();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (null != adWebView) {
                adWebView.destroy();
                LogUtil.d("--webView destroy");
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }

    }

    @TargetApi(11)
    public void enableSystemUIAutoDimming() {
        try {
            // The runnable is posted once at start. The listener posts it again 2000 ms after the
            // system bars become fully visible (visibility 0), so they return to low-profile mode.
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable dimmingRunnable = new Runnable() {
                @Override
                @TargetApi(11)
                public void run() {
                    try {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    } catch (Throwable e) {
                    }
                }
            };
            handler.post(dimmingRunnable);
            getWindow()
                    .getDecorView()
                    .setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    if (visibility == 0) {
                                        handler.postDelayed(dimmingRunnable, 2000);
                                    }
                                }
                            });
        } catch (Throwable e) {
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {


        try {

            DatabaseUtils.updateRecordUrl(context, url, sq_id);
            Intent i = new Intent(context.getApplication(), DownloadService.class);
            i.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
            i.putExtra("id", sq_id);
            i.putExtra("dtimes", dtimes);
            i.putExtra("isdown", true);
            if (context.getApplication().startService(i) == null) {
                Intent i2 = new Intent(context.getApplicationContext(), gdService.class);
                i2.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                i2.putExtra("id", sq_id);
                i2.putExtra("dtimes", dtimes);
                i2.putExtra("isdown", true);
                context.getApplicationContext().startService(i2);
            }
        } catch (Throwable e) {
            LogUtil.e("start download err.", e);
        }

        // The toast and finish happen even when starting the service failed, because the catch
        // above only logs.
        Utils.showToast(context, Constants.MSG_DOWNLOADING);
        if (!isFinishing()) {
            finish();
        }


    }

    @Override
    protected void onDestroy() {
        try {
            LogUtil.d("--");
            try {

                // Child views are removed from the decor view before the web view is torn down.
                ViewGroup view = (ViewGroup) getWindow().getDecorView();
                LogUtil.d("---view remove");
                view.removeAllViews();
            } catch (Exception e) {
                LogUtil.e(e.toString());

            }

            if (null != adWebView) {
                LogUtil.d("-- has web view");
                adWebView.removeAllViews();
                adWebView.clearHistory();
                adWebView.clearCache(true);
                // about:blank is loaded before destroy so that the page stops running before the
                // view is released.
                adWebView.loadUrl(Constants.URL_ABOUT_BLANK);
                adWebView.destroy();
                adWebView = null;
            }
            LogUtil.d("-- remove webview");
            // Removes a pending message 0 so that it cannot add a view to a layout that is being
            // torn down.
            mHandler.removeMessages(0);
            // Covers dialogs from both onJsAlert and the geolocation prompt; only the most recent
            // one is held in mAlertDialog.
            if (null != mAlertDialog) {
                LogUtil.d("---dismiss dialog");
                mAlertDialog.dismiss();
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        super.onDestroy();

    }
}
