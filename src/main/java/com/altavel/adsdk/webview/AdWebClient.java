/*
 * Reacts to page loads and link clicks in an ad WebView. A finished load is passed to the
 * callback, at most once when the view is a WZAdWebView. A click is taken over and opened as a
 * deep link, an APK download, a landing page, a phone or SMS link, or another link sent to the
 * system. For clktype 1, the ad's lpg is first sent to a network task. Its reply, through onResult
 * or onError, then runs the same openMethod using the clickView and clickAd saved at click time.
 * Touch coordinates are copied into fields so that both paths fill the same click macros.
 */
package com.altavel.adsdk.webview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbetor.listener.OnSendReportListener;
import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.AdActivity;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.entity.GdtEntity;
import com.altavel.adsdk.gdService;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.parser.GdtParser;
import com.altavel.adsdk.parser.ParserTags;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.utils.Utils;

/**
 * 广告网页的WebViewClient: reports the load of each ad once, and opens a click in the ad page
 * the way the ad says (deep link, APK download or landing page), reporting the click.
 */
public class AdWebClient extends WebViewClient implements TaskEntity.OnResultListener {

    /**
     * May be null; each use checks it first.
     */
    public WZAdWebViewCallback callback;
    private Context context;
    /**
     * Used only when the clicked view is not a WZAdWebView or carries no ad of its own.
     */
    private AdEntity adEntity;
    // 广点通点击等待中的页面和广告
    private WebView clickView;
    /**
     * Written just before the task with id 263 is queued, and read when its reply arrives; a
     * second clktype 1 click before then replaces both values.
     */
    private AdEntity clickAd;
    // 点击坐标
    private float dx, dy, ux, uy;

    public AdWebClient(Context context) {
        this.context = context;
    }

    public void setAdEntity(AdEntity adEntity) {
        this.adEntity = adEntity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // 每个广告只回调一次
        if (view instanceof WZAdWebView && !((WZAdWebView) view).markLoadFinished()) {
            // A WZAdWebView whose markLoadFinished returns false gets no callback; any other
            // WebView reaches the callback on every finished load.
            return;
        }
        if (callback != null) {
            callback.onWebViewLoadFinish(view);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.d(url);
        AdEntity ad = adEntity;
        if (view instanceof WZAdWebView) {
            WZAdWebView adWebView = (WZAdWebView) view;
            if (adWebView.getAd() != null) {
                ad = adWebView.getAd();
            }
            // These are copied into fields here so that openMethod, which may run later from
            // onResult, sees the coordinates of this click.
            dx = adWebView.getDownX();
            dy = adWebView.getDownY();
            ux = adWebView.getUpX();
            uy = adWebView.getUpY();
        }
        // Without an ad, the WebView's default handling decides whether the url is loaded.
        if (ad == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        if (TextUtils.isEmpty(ad.lpg)) {
            // This writes into the shared AdEntity, so after the first click an empty lpg holds
            // that clicked url for later clicks too.
            ad.lpg = url;
        }
        if (ad.clktype == 1) {
            // 广点通: 先取真实下载地址和clickid
            clickView = view;
            clickAd = ad;
            // The task goes to the head of the queue with id 263; onResult and onError only act on
            // that id, and then finish the click through openMethod.
            HttpUtil.AddTaskToQueueHead(Utils.replaceXY(ad.lpg, dx, dy, ux, uy, getClass().getName()), 263, new GdtParser(), this);
        } else {
            openMethod(view, ad);
        }
        // Returning true stops the WebView from loading the url itself whenever an ad is present.
        return true;
    }

    private void openMethod(WebView view, final AdEntity ad) {
        boolean isDownload = false;
        try {
            // break openAd leaves only the opening steps; the click report, onAdClick and the
            // callback below still run.
            openAd:
            {
                // The result is stored back into ad.lpg, so the coordinate macros are filled by
                // the first click only.
                ad.lpg = Utils.replaceXY(ad.lpg, dx, dy, ux, uy, getClass().getName());
                if (!TextUtils.isEmpty(ad.dplink)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.dplink));
                    // If no activity takes the deep link, the code falls through and opens lpg
                    // instead.
                    if (Utils.deviceCanHandleIntent(context, intent)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(intent);
                        // 上报深度链接打开，发送成功的去掉
                        new ReportRule.Builder()
                                .clickXY(dx, dy, ux, uy)
                                .setIsfxy(ad.isfxy)
                                .arrayList(ad.kt)
                                .sendTypeId(523)
                                .setRequestListener(new OnSendReportListener() {
                                    @Override
                                    public void onSuccess(String url) {
                                        // Each track that was sent is removed from ad.kt, so a
                                        // later deep-link open resends only the ones that failed.
                                        ad.kt.remove(url);
                                    }
                                })
                                .build()
                                .sendReportTrack();
                        break openAd;
                    }
                }
                Uri uri = Uri.parse(ad.lpg);
                // A null scheme becomes "" and so takes the last branch.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                if (scheme.equals("http") || scheme.equals("https")) {
                    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
                    /*插入下载记录*/
                    long sqId = -1;
                    try {
                        // A record is stored for every http or https click, download or not; sqId
                        // stays -1 when the insert throws, and that value is passed on as it is.
                        sqId = Utils.insertDownloadRecord(context, ad);
                    } catch (Throwable e) {
                        LogUtil.e(e.toString());
                    }
                    if (path.endsWith(".apk") || path.contains(".apk") || Utils.isAPK(ad.lpg) || ad.act == 2) {
                        isDownload = true;
                        // fall back to gdService when the download service cannot be started
                        if (startDownload(DownloadService.class, sqId, ad.dtimes) == null) {
                            startDownload(gdService.class, sqId, ad.dtimes);
                        }
                        Utils.showToast(context, "正在下载中...请稍候!");
                    } else {
                        /* 打开落地页 */
                        Intent intent = new Intent(context, AdActivity.class);
                        // Optional extras (dplink, kt, ad_type) are added only when they are
                        // non-empty.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("url", ad.lpg);
                        intent.putExtra("st", ad.st);
                        intent.putExtra("dtimes", ad.dtimes);
                        if (!TextUtils.isEmpty(ad.dplink)) {
                            intent.putExtra("dplink", ad.dplink);
                        }
                        if (ad.kt.size() > 0) {
                            intent.putStringArrayListExtra("kt", ad.kt);
                        }
                        intent.putExtra("sq_id", sqId);
                        intent.putExtra("act", ad.act);
                        intent.putExtra("btnsz", ad.btnsz);
                        intent.putExtra("btnid", ad.btnid);
                        if (!TextUtils.isEmpty(ad.ad_type)) {
                            intent.putExtra(ParserTags.ad_type, ad.ad_type);
                        }
                        context.startActivity(intent);
                    }
                } else if (scheme.equals("tel") || scheme.equals("sms")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // This covers any scheme other than http, https, tel and sms, such as app deep
                    // links.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (!Utils.deviceCanHandleIntent(context, intent)) {
                        // No app handles the deep link; fall back to the URL it carries
                        intent.setData(Uri.parse(Utils.getUrlFromDepLink(ad.lpg)));
                    }
                    // If the fallback url is still not handled, nothing is started, but the click
                    // is still reported below.
                    if (Utils.deviceCanHandleIntent(context, intent)) {
                        context.startActivity(intent);
                    }
                }
            }

            //上报点击.clk
            new ReportRule.Builder()
                    .arrayList(ad.click)
                    .setIsfxy(ad.isfxy)
                    .sendTypeId(524)
                    .clickXY(dx, dy, ux, uy)
                    .build()
                    .sendReportTrack();
        } catch (Throwable e) {
            // Any failure while opening or reporting is only logged, so onAdClick and the callback
            // still run.
            LogUtil.e(e.toString());
        }

        if (view instanceof WZAdWebView) {
            ((WZAdWebView) view).onAdClick();
        }
        if (callback != null) {
            // isDownload is true only when the APK branch ran.
            callback.onWebViewClick(view, isDownload);
        }
    }

    /**
     * Returns what startService returns: null when the service cannot be found, which makes the
     * caller try the other service with the same extras.
     */
    private ComponentName startDownload(Class<?> service, long id, int dtimes) {
        Intent intent = new Intent(context.getApplicationContext(), service);
        intent.putExtra("action", "b");
        intent.putExtra("id", id);
        intent.putExtra("dtimes", dtimes);
        intent.putExtra("isdown", true);
        return context.getApplicationContext().startService(intent);
    }

    @Override
    public void onResult(Object result) {
        TaskEntity task = (TaskEntity) result;
        // Track lists get the clickid only when ret is "0" and a clickid is present; otherwise the
        // ad opens with the lpg it had at click time.
        if (263 == task.taskId && clickAd != null) {
            GdtEntity gdtEntity = (GdtEntity) task.outObject;
            if (!TextUtils.isEmpty(gdtEntity.getRet()) && gdtEntity.getRet().equals("0")
                    && !TextUtils.isEmpty(gdtEntity.getClickid())) {
                clickAd.click = Utils.replaceClickId(clickAd.click, gdtEntity.getClickid());
                clickAd.downsucc = Utils.replaceClickId(clickAd.downsucc, gdtEntity.getClickid());
                clickAd.installsucc = Utils.replaceClickId(clickAd.installsucc, gdtEntity.getClickid());
                clickAd.appactive = Utils.replaceClickId(clickAd.appactive, gdtEntity.getClickid());
                // getDstlink picks its link according to the ad's noxy value; if it returns
                // nothing, lpg is left unchanged.
                if (!TextUtils.isEmpty(gdtEntity.getDstlink(clickAd.noxy))) {
                    clickAd.lpg = gdtEntity.getDstlink(clickAd.noxy).replaceAll("__CLICK_ID__", gdtEntity.getClickid());
                }
            }
            openMethod(clickView, clickAd);
        }
    }

    @Override
    public void onError(Object result) {
        TaskEntity task = (TaskEntity) result;
        // A failed request still opens the ad with the lpg it had at click time, so the click is
        // not dropped.
        if (263 == task.taskId && clickAd != null) {
            openMethod(clickView, clickAd);
        }
    }
}
