/*
 * Requests native feed ads from the ad server, keeps each accepted ad in a list whose positions
 * callers use later, and turns the host app's display and click calls into impression reports,
 * deep-link, download or landing-page launches, and click reports. The caller runs init first so
 * the context, cleaned appid and preferences helper exist, then loadAdNativeData, which queues an
 * HTTP task whose outcome returns through onResult or onError. The static ad field holds the ad
 * last received or clicked. A click with clktype 1 first queues a MSG_REQUES_LPG task, and its
 * response, success or error, ends in openMethod. Per-appid failure count and time in preferences
 * are reset on a successful ad and incremented on each failure.
 */
package com.altavel.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.calbetor.listener.OnSendReportListener;
import com.altavel.adsdk.basic.RuleManage;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.entity.GdtEntity;
import com.altavel.adsdk.info.AppInfo;
import com.altavel.adsdk.info.DeviceInfo;
import com.altavel.adsdk.info.GeoInfo;
import com.altavel.adsdk.info.NativeAdInfo;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.net.AltavelAdAPI;
import com.altavel.adsdk.parser.AdParser;
import com.altavel.adsdk.parser.GdtParser;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.NetworkUtil;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class is the interface for developers to load advertisements
 * including native
 */
public class AdNative implements TaskEntity.OnResultListener {

    /**
     * Starts at Size_NA so the first init picks a fixed interstitial size; a later init keeps
     * whatever size is already set.
     */
    private int adSize = AdSize.Size_NA;
    static final int Default_State = 0;
    static final int Request_State = 1;
    /**
     * Holds -1 before any request and Request_State while an ad request is in flight, so repeated
     * load calls return without queuing another; onResult and onError for the ad task put it back
     * to Default_State.
     */
    int adNativeState = -1;
    private Context context;
    private String altavelAppid;
    private AdNativeListener adNativeListener;

    private int image_height = 0;
    private int image_width = 0;

    private static volatile AdNative instance;

    /**
     * Static and shared: onResult sets it to each accepted ad and the click methods set it to the
     * selected ad, so an LPG response opens whatever ad this field holds when that response
     * arrives.
     */
    private static AdEntity ad;

    /**
     * Every accepted ad is appended here, and its index becomes the NativeAdInfo index that
     * callers pass back as the position to onDisplay and setOnClickListener.
     */
    private ArrayList<AdEntity> adEntityList = new ArrayList<AdEntity>();
    private PreferencesHelper ph;
    /**
     * The four touch coordinates keep these fixed negative values until setOnClickListener with
     * coordinates stores real ones; they are substituted into landing URLs by replaceXY and sent
     * with click reports.
     */
    private float up_y = -999.40f;
    private float up_x = -999.15f;
    private float down_y = -999.56f;
    private float down_x = -999.74f;
    /**
     * Database id of the download record inserted on a click; the LPG result rewrites that
     * record's tracking URLs and the landing page receives it as sq_id.
     */
    private long sqId = -1;

    /**
     * Lazily creates the one shared instance; init must run on it before any load or click call,
     * since those use the stored context and appid.
     */
    public static synchronized AdNative getInstance() {
        if (instance == null) {
            synchronized (VideoAd.class) {
                if (instance == null) {
                    instance = new AdNative();
                }
            }
        }
        return instance;
    }


    /**
     * Without a network connection this reports failure and returns early, so ph stays null and
     * every later preferences update guarded by ph != null is skipped.
     */
    public void init(Context context, String appid) {
        this.context = context;
        altavelAppid = appid;
        if (adSize == AdSize.Size_NA) {
            this.adSize = AdSize.getFixInterstitial();
        }
        if (!NetworkUtil.getInstance(context).isConnected()) {
            if (adNativeListener != null) {
                adNativeListener.onAdFailed("Network Error");
            }
            return;
        }
        // The stored appid loses its spaces and is lowercased, so " My App" becomes "myapp" for
        // requests and preference keys, while AdManager below is still given the raw appid.
        altavelAppid = appid.replace(" ", "").toLowerCase();
        Utils.DeleteDownLoadContentFileByTimeInterval(context);
        // The native timestamp is written only when none is stored yet (0), so repeated init calls
        // keep the first value; each successful ad refreshes it in onResult.
        if (PreferencesHelper.getInstance(context).getNativeTime() == 0) {
            PreferencesHelper.getInstance(context).saveNativeTime();
        }
        AdManager.getInstance().initAdManager(context, appid);
        ph = PreferencesHelper.getInstance(context);
    }

    public void setAdNativeListener(AdNativeListener adNativeListener) {
        this.adNativeListener = adNativeListener;
    }


    /**
     * Initialization method is used to load advertising and platform appid
     *
     * @param context
     * @param appid
     * @param adNativeListener
     */
    public void init(Context context, String appid, AdNativeListener adNativeListener) {
        // Follows the same steps as init(Context, String), but the listener is stored first so
        // that a missing network connection can be reported to it.
        this.context = context;
        altavelAppid = appid;
        this.adNativeListener = adNativeListener;
        if (adSize == AdSize.Size_NA) {
            this.adSize = AdSize.getFixInterstitial();
        }
        if (!NetworkUtil.getInstance(context).isConnected()) {
            if (adNativeListener != null) {
                adNativeListener.onAdFailed("Network Error");
            }
            return;
        }
        altavelAppid = appid.replace(" ", "").toLowerCase();
        Utils.DeleteDownLoadContentFileByTimeInterval(context);
        if (PreferencesHelper.getInstance(context).getNativeTime() == 0) {
            PreferencesHelper.getInstance(context).saveNativeTime();
        }
        AdManager.getInstance().initAdManager(context, appid);
        ph = PreferencesHelper.getInstance(context);
    }


    /**
     * Whether at least 30 seconds lie between the two times
     *
     * @param parseTime
     * @param curTime
     * @return
     */
    private boolean isRequest(long parseTime, long curTime) {
        // Integer division truncates the elapsed milliseconds to whole seconds, so a gap of 29999
        // ms gives 29 and false, while 30000 ms gives 30 and true.
        if (((curTime - parseTime) / 1000) >= 30) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method set the size of the image should be
     *
     * @param image_width  image width
     * @param image_height image height
     */
    public void setLoadImageSize(int image_width, int image_height) {
        // These values are sent as adw and adh; a 0 in either is replaced by 300 when an ad is
        // loaded.
        this.image_width = image_width;
        this.image_height = image_height;
    }

    /**
     * This method is used to request advertisements
     *
     * @param adNativeListener load advertising success or failure, return the result listening for
     */
    public void loadAdNativeData(AdNativeListener adNativeListener) {
        // The listener is replaced even when a request is already in flight, so that pending
        // result is delivered to this newest listener.
        this.adNativeListener = adNativeListener;
        if (adNativeState == Request_State) {
            return;
        }
        try {
            // When RuleManage refuses a feed request for this appid, the state is left unchanged
            // and the listener gets the limit error; this overload sends the error's message, the
            // no-argument overload its code.
            if (!RuleManage.getInstance().isSend(context, AdType.AD_TYPE_FEED,altavelAppid)) {
                if (adNativeListener != null) {
                    adNativeListener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getMessage());
                }
                return;
            }

            // The state is set before the body is built, so each failure below must restore
            // Default_State, which the device check and the catch block do.
            adNativeState = Request_State;
            JSONObject parm = new JSONObject();
            parm.put("appid", altavelAppid);
            parm.put("slotid", AdType.AD_TYPE_FEED);
            parm.put("vsdk", Constants.V_SDK);
            parm.put("adt", 1);
            // A zero size is replaced by 300 and written back into the field, so later loads keep
            // 300x300 until setLoadImageSize is called.
            if (image_width == 0) {
                image_width = 300;
            }
            if (image_height == 0) {
                image_height = 300;
            }
            parm.put("adw", image_width);
            parm.put("adh", image_height);
            // Orientation is sent as dso: 1 for landscape, 2 for portrait or any other value.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                parm.put("dso", 1);
            } else {
                parm.put("dso", 2);
            }

            DeviceInfo.initDeviceInfo(context);
            // A null device object after initDeviceInfo ends the load with PARAMETER_ERR_LIMIT's
            // code and frees the state for another attempt.
            if (DeviceInfo.device == null) {
                if (adNativeListener != null) {
                    adNativeListener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
                }
                adNativeState = Default_State;
                return;
            }
            parm.put("device", DeviceInfo.device);
            parm.put("app", AppInfo.app);
            parm.put("geo", GeoInfo.loc);
            // The task goes to the head of the HTTP queue; AdParser turns the response into an
            // AdEntity that onResult receives under taskId MSG_REQUES_AD.
            HttpUtil.AddTaskToQueueHead(AltavelAdAPI.getInstance().getXUrl(), parm.toString(), Constants.MSG_REQUES_AD, new AdParser(), this);
        } catch (Exception e) {
            // Any exception while building the body, such as a JSONException, is reported as
            // PARAMETER_ERR_LIMIT and releases the request state.
            if (adNativeListener != null) {
                adNativeListener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            e.printStackTrace();
            adNativeState = Default_State;
        }
    }

    /**
     * This method is used to request advertisements
     */
    public void loadAdNativeData() {
        // Runs the same checks as the listener overload but uses the listener stored earlier, and
        // HttpUtil.createPostParams builds the body from the appid, the feed slot, adt 1 and the
        // image size.
        if (adNativeState == Request_State) {
            return;
        }
        try {
            if (!RuleManage.getInstance().isSend(context, AdType.AD_TYPE_FEED,altavelAppid)) {
                if (adNativeListener != null) {
                    adNativeListener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                }
                return;
            }

            adNativeState = Request_State;
            if (image_width == 0) {
                image_width = 300;
            }
            if (image_height == 0) {
                image_height = 300;
            }
            DeviceInfo.initDeviceInfo(context);
            if (DeviceInfo.device == null) {
                if (adNativeListener != null) {
                    adNativeListener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
                }
                adNativeState = Default_State;
                return;
            }
            String param =HttpUtil.createPostParams(context, altavelAppid, AdType.AD_TYPE_FEED, 1, image_width, image_height);
            HttpUtil.AddTaskToQueueHead(AltavelAdAPI.getInstance().getXUrl(),param, Constants.MSG_REQUES_AD, new AdParser(), this);
        } catch (Exception e) {
            if (adNativeListener != null) {
                adNativeListener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            adNativeState = Default_State;
        }
    }


    /**
     * Handles both task kinds this class queues: MSG_REQUES_AD carries an AdEntity from AdParser,
     * and MSG_REQUES_LPG carries a GdtEntity from GdtParser after a clktype 1 click.
     */
    @Override
    public void onResult(final Object object) {
        TaskEntity task = (TaskEntity) object;
        if (Constants.MSG_REQUES_AD == task.taskId) {
            final AdEntity adEntity = (AdEntity) (task.outObject);
            if (adEntity.res == 0) {//返回成功
                // An ad the server returned with res 0 is used only if the package rules in the
                // response (denypkg, havepkg, ruleurl) pass; a rejected ad counts as a failure.
                if (RuleManage.getInstance().isValid(context, adEntity.denypkg, adEntity.havepkg, adEntity.ruleurl)) {
                    ad = adEntity;

                    NativeAdInfo adInfo = new NativeAdInfo(ad.img, ad.title, ad.adlogo, ad.txt);
                    adInfo.setIcon(ad.icon);
                    adInfo.setLpg(ad.lpg);
                    adInfo.setAct(ad.act);
                    if (!Utils.stringIsEmpty(ad.img2)) {
                        adInfo.setImage_url2(ad.img2);
                    }
                    if (!Utils.stringIsEmpty(ad.img3)) {
                        adInfo.setImage_url3(ad.img3);
                    }

                    // The index is the list size before the add, so the first ad gets 0 and the
                    // second 1, matching the list positions that onDisplay and the click methods
                    // read.
                    adInfo.setIndex(adEntityList.size());
                    adEntityList.add(ad);

                    if (adNativeListener != null) {
                        adNativeListener.onAdRecieved(adEntity.msg, adInfo);//回调方法
                    }
                    adNativeState = Default_State;
                    PreferencesHelper.getInstance(context).saveNativeTime();
                    // On success the appid's failure count drops to 0 and its time is cleared, and
                    // the response's noadnum and noadwait limits, openmdid and sdcard flag (any
                    // non-zero issdcard means true) are saved.
                    if (ph != null) {
                        ph.saveNcont(altavelAppid, 0);
                        ph.saveNtime(altavelAppid, "");
                        ph.savaNoadnum(AdType.AD_TYPE_FEED, adEntity.noadnum);
                        ph.savaNoadwait(AdType.AD_TYPE_FEED, adEntity.noadwait);

                        ph.saveOPENMDID(adEntity.openmdid);
                        ph.saveSDCARD(adEntity.issdcard != 0);
                    }

                } else {//不符合规则
                    if (adNativeListener != null) {
                        adNativeListener.onAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode());
                    }
                    adNativeState = Default_State;

                    if (ph != null) {
                        // The failure count rises by one, so 2 becomes 3, and the time is set to
                        // now; these are the same two values a successful ad resets.
                        ph.saveNcont(altavelAppid, ph.getNcont(altavelAppid) + 1);
                        ph.saveNtime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                        ph.saveOPENMDID(adEntity.openmdid);
                        ph.saveSDCARD(adEntity.issdcard != 0);
                    }
                }
            } else {//返回码不为零
                if (adNativeListener != null) {
                    // A non-empty server message is passed on as is; otherwise the listener gets
                    // FOUND_AD_ERR's code.
                    if (null != adEntity.msg && !adEntity.msg.isEmpty()) {
                        adNativeListener.onAdFailed(adEntity.msg);
                    } else {
                        adNativeListener.onAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
                    }
                }
                adNativeState = Default_State;
                // The preference writes are wrapped so an error there cannot escape after the
                // listener has already been told about the failure.
                try {
                    if (ph != null) {
                        ph.saveNcont(altavelAppid, ph.getNcont(altavelAppid) + 1);
                        ph.saveNtime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                        ph.savaNoadnum(AdType.AD_TYPE_FEED, adEntity.noadnum);
                        ph.savaNoadwait(AdType.AD_TYPE_FEED, adEntity.noadwait);
                    }
                } catch (Throwable e) {
                }

            }
        }
        if (Constants.MSG_REQUES_LPG == task.taskId) {
            GdtEntity gdtEntity = (GdtEntity) (task.outObject);
            // Only a ret of "0" with a non-empty clickid changes the ad: the click id goes into
            // ad.click and into the three tracking URLs of the record stored under sqId, and a
            // non-empty dstlink chosen by ad.noxy replaces lpg with its own placeholder filled.
            if (!TextUtils.isEmpty(gdtEntity.getRet()) && gdtEntity.getRet().equals("0")) {
                if (!TextUtils.isEmpty(gdtEntity.getClickid())) {

                    ad.click = Utils.replaceClickId(ad.click, gdtEntity.getClickid());


                    Record record = DatabaseUtils.getRecordById(context, sqId);
                    String c_installsucc = record.getInstallsucc();
                    c_installsucc = c_installsucc.replaceAll("__CLICK_ID__", gdtEntity.getClickid());
                    record.setInstallsucc(c_installsucc);
                    String c_appactive = record.getAppactive();
                    c_appactive = c_appactive.replaceAll("__CLICK_ID__", gdtEntity.getClickid());
                    record.setAppactive(c_appactive);
                    String c_downsucc = record.getDownsucc();
                    c_downsucc = c_downsucc.replaceAll("__CLICK_ID__", gdtEntity.getClickid());
                    record.setDownsucc(c_downsucc);
                    DatabaseUtils.updateRecord(context, record, sqId);
                    if (!TextUtils.isEmpty(gdtEntity.getDstlink(ad.noxy))) {
                        ad.lpg = gdtEntity.getDstlink(ad.noxy);
                        if ( ad.lpg.contains("__CLICK_ID__")) {
                            ad.lpg = ad.lpg.replaceAll("__CLICK_ID__", gdtEntity.getClickid());
                        }
                    }

                }
            }

            // Runs whatever the LPG response held, so a response without ret "0" or without a
            // clickid still opens the ad with its original lpg.
            openMethod(ad);
        }

    }

    /**
     * A failed ad request counts as a failure in preferences and passes the task's error message
     * on, defaulting to "no ad data"; a failed LPG request still opens the current ad.
     */
    @Override
    public void onError(final Object object) {
        try {
            TaskEntity task = (TaskEntity) object;
            if (Constants.MSG_REQUES_AD == task.taskId) {
                if (ph != null) {
                    ph.saveNcont(altavelAppid, ph.getNcont(altavelAppid) + 1);
                    ph.saveNtime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                }
                if (adNativeListener != null) {
                    if (TextUtils.isEmpty(task.errorMsg.errorMessage)) {
                        task.errorMsg.errorMessage = "no ad data";
                    }
                    adNativeListener.onAdFailed(task.errorMsg.errorMessage);
                }
                adNativeState = Default_State;
            }
            if (Constants.MSG_REQUES_LPG == task.taskId) {
                openMethod(ad);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * This method is displayed to reported success
     *
     * @param position from 0......length
     */
    public void onDisplay(int position) {
        // Reports the impression URLs of the ad at this list position with type 523; an
        // out-of-range position throws inside the try, so it is only printed and nothing is sent.
        try {
            AdEntity adEntity = adEntityList.get(position);

            if (adEntity != null) {
                ArrayList<String> urls = adEntity.imp;
                new ReportRule.Builder()
                        .arrayList(urls)
                        .setIsfxy(adEntity.isfxy)
                        .sendTypeId(523)
                        .build()
                        .sendReportTrack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A position outside the list keeps the current static ad. With clktype 1 a download record is
     * inserted and the lpg, with coordinates substituted, is queued as MSG_REQUES_LPG so onResult
     * opens the ad later; any other clktype opens it at once.
     */
    @Deprecated
    public void setOnClickListener(int position) {
        if (adEntityList.size() > position)
            ad = adEntityList.get(position);

        if (ad.clktype == 1) {
            try {
                sqId = Utils.insertDownloadRecord(context, ad);
            } catch (Throwable e) {
            }
            HttpUtil.AddTaskToQueueHead(Utils.replaceXY(ad.lpg, down_x, down_y, up_x, up_y, getClass().getName()),
                    Constants.MSG_REQUES_LPG, new GdtParser(), this);
        } else {
            openMethod(ad);
        }
    }

    /**
     * The view is not used; the steps are the same as setOnClickListener(int).
     */
    @Deprecated
    public void setOnClickListener(View view, int position) {
        if (adEntityList.size() > position)
            ad = adEntityList.get(position);
        if (ad.clktype == 1) {
            try {
                sqId = Utils.insertDownloadRecord(context, ad);
            } catch (Throwable e) {
            }
            HttpUtil.AddTaskToQueueHead(Utils.replaceXY(ad.lpg, down_x, down_y, up_x, up_y, getClass().getName()),
                    Constants.MSG_REQUES_LPG, new GdtParser(), this);
        } else {
            openMethod(ad);
        }
    }

    public void setCLoseBtnBig() {
        // Writes 38 into the static Constants.CLOSE_BUTTON, so the change belongs to the process
        // rather than to this instance.
        Constants.CLOSE_BUTTON = 38;
    }

    /**
     * The coordinates are stored first so the LPG request, openMethod and the click report all use
     * them, and ad.lpg is rewritten in place before either branch runs.
     */
    public void setOnClickListener(int position, float down_x, float down_y, float up_x, float up_y) {
        this.down_x = down_x;
        this.down_y = down_y;
        this.up_x = up_x;
        this.up_y = up_y;
        if (adEntityList.size() > position)
            ad = adEntityList.get(position);

        ad.lpg = Utils.replaceXY(ad.lpg, down_x, down_y, up_x, up_y, getClass().getName());
        if (ad.clktype == 1) {
            try {
                sqId = Utils.insertDownloadRecord(context, ad);
            } catch (Throwable e) {
            }
            HttpUtil.AddTaskToQueueHead(ad.lpg, Constants.MSG_REQUES_LPG, new GdtParser(), this);
        } else {
            openMethod(ad);
        }
    }

    /**
     * Indexes start again at 0 for the next accepted ad, while the static ad keeps its last value.
     */
    public void clear() {
        if (adEntityList != null) {
            adEntityList.clear();
        }
    }


    /***********************************************************************/
    private void openMethod(AdEntity ad) {
        // Tries three launches in order: a deep link that some app can handle, the download
        // service for APK landing URLs, and otherwise AdActivity. The labeled block lets the
        // deep-link branch skip the other two with break openAd, and every branch, including a
        // missing lpg on a non-null ad, then reaches the click report below.
        try {
            openAd:
            {
                if (ad == null || TextUtils.isEmpty(ad.lpg)) {
                    if (adNativeListener != null) {
                        adNativeListener.onAdFailed("\u6682\u65e0\u843d\u5730\u9875\u6570\u636e.");
                    }
                } else {
                    // The stored touch coordinates are substituted into lpg and saved back on the
                    // ad before any launch uses it.
                    String url = Utils.replaceXY(ad.lpg, down_x, down_y, up_x, up_y, getClass().getName());
                    ad.lpg = url;
                    // A deep link is followed only if deviceCanHandleIntent finds a handler for
                    // it; otherwise the APK or landing-page branch runs.
                    if (!TextUtils.isEmpty(ad.dplink)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.dplink));
                        if (Utils.deviceCanHandleIntent(context, intent)) {
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            context.startActivity(intent);
                            // report the deep link tracking urls, dropping each one once sent
                            new ReportRule.Builder()
                                    .clickXY(down_x, down_y, up_x, up_y)
                                    .setIsfxy(ad.isfxy)
                                    .arrayList(ad.kt)
                                    .sendTypeId(523)
                                    .setRequestListener(new OnSendReportListener() {
                                        @Override
                                        public void onSuccess(String url) {
                                            // Each URL the report confirms is removed from ad.kt,
                                            // so kt keeps only the URLs that were not sent.
                                            ad.kt.remove(url);
                                        }
                                    })
                                    .build()
                                    .sendReportTrack();
                            break openAd;
                        }
                    }
                    // A landing URL counts as a download when it ends with "apk", contains ".apk",
                    // or Utils.isAPK accepts it.
                    if (ad.lpg.endsWith("apk") || ad.lpg.contains(".apk") || Utils.isAPK(ad.lpg)) {
                        /*插入下载记录*/
                        try {
                            // A new download record is inserted and its id, the start action and
                            // dtimes go to the service that performs the download.
                            long id = Utils.insertDownloadRecord(context, ad);
                            Intent inten = new Intent(context.getApplicationContext(), DownloadService.class);
                            inten.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                            inten.putExtra("id", id);
                            inten.putExtra("dtimes", ad.dtimes);
                            // fall back to gdService when the download service cannot be started
                            if (context.getApplicationContext().startService(inten) == null) {
                                Intent inte = new Intent(context.getApplicationContext(), gdService.class);
                                inte.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                                inte.putExtra("id", id);
                                inte.putExtra("dtimes", ad.dtimes);
                                context.getApplicationContext().startService(inte);
                            }
                        } catch (Throwable e) {
                        }
                        // The toast is shown even when inserting the record or starting a service
                        // threw inside the try.
                        Utils.showToast(context, "\u6b63\u5728\u4e0b\u8f7d\u4e2d...\u8bf7\u7a0d\u5019!");
                    } else {
                        /* 打开微页面 */
                        Intent intent = new Intent(context, AdActivity.class);
                        // Android requires FLAG_ACTIVITY_NEW_TASK here because the activity is
                        // started from the application context rather than from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("url", ad.lpg);
                        intent.putExtra("st", ad.st);
                        intent.putExtra("dtimes", ad.dtimes);
                        if (!TextUtils.isEmpty(ad.dplink)) {
                            intent.putExtra("dplink", ad.dplink);
                        }
                        // kt is passed only when it still holds URLs.
                        if (ad.kt.size() > 0) {
                            intent.putExtra("kt", ad.kt);
                        }
                        try {
                            // Each page open inserts its own download record and passes its id as
                            // sq_id; if the insert throws, the previous sqId is sent instead.
                            sqId = Utils.insertDownloadRecord(context, ad);
                        } catch (Throwable e) {
                        }
                        intent.putExtra("sq_id", sqId);
                        context.getApplicationContext().startActivity(intent);
                    }
                }
            }

            //上报点击.clk
            new ReportRule.Builder()
                    .arrayList(ad.click)
                    .setIsfxy(ad.isfxy)
                    .sendTypeId(524)
                    .clickXY(down_x, down_y, up_x, up_y)
                    .setIsfxy(ad.isfxy)
                    .build()
                    .sendReportTrack();
        } catch (Throwable e) {
        }

    }

    @Deprecated
    public void onDisplay() {
        // Reports the impression URLs of the static ad with type 523, without the isfxy flag that
        // onDisplay(int) sends.
        if (ad != null){
            ArrayList<String> urls = ad.imp;
            if (null != urls) {
                try {
                    new ReportRule.Builder()
                            .arrayList(urls)
                            .sendTypeId(523)
                            .build()
                            .sendReportTrack();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The activity is not used. Unlike the other click methods, this one inserts the download
     * record before checking clktype, and any clktype other than 1 opens the raw lpg through
     * openMethod(String) without substituting coordinates.
     */
    @Deprecated
    public void setOnClickListener(Activity activity) {
        try {
            sqId = Utils.insertDownloadRecord(context, ad);
        } catch (Throwable e) {
        }
        if (ad.clktype == 1) {
            HttpUtil.AddTaskToQueueHead(Utils.replaceXY(ad.lpg, down_x, down_y, up_x, up_y, getClass().getName()),
                    Constants.MSG_REQUES_LPG, new GdtParser(), this);
        } else {
            openMethod(ad.lpg);
        }
    }

    /**
     * Unlike openMethod(AdEntity), this skips the deep-link launch and opens the given uri in
     * AdActivity rather than ad.lpg; the APK check still reads ad.lpg, which must ends with ".apk"
     * here.
     */
    private void openMethod(String uri) {
        try {
            if (ad != null && !TextUtils.isEmpty(ad.lpg)) {
                if (ad.lpg.endsWith(".apk") || ad.lpg.contains(".apk") || Utils.isAPK(ad.lpg)) {
                    /*插入下载记录*/
                    try {
                        long id = Utils.insertDownloadRecord(context, ad);
                        Intent inten = new Intent(context.getApplicationContext(), DownloadService.class);
                        inten.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                        inten.putExtra("id", id);
                        inten.putExtra("dtimes", ad.dtimes);
                        // fall back to gdService when the download service cannot be started
                        if (context.getApplicationContext().startService(inten) == null) {
                            Intent inte = new Intent(context.getApplicationContext(), gdService.class);
                            inte.putExtra("action", DownloadService.ACTION_DOWNLOAD_START);
                            inte.putExtra("id", id);
                            inte.putExtra("dtimes", ad.dtimes);
                            context.getApplicationContext().startService(inte);
                        }
                    } catch (Throwable e) {
                    }
                    Utils.showToast(context, "\u6b63\u5728\u4e0b\u8f7d\u4e2d...\u8bf7\u7a0d\u5019!");
                } else {
                    /* 打开微页面 */
                    Intent intent = new Intent(context, AdActivity.class);
                    intent.putExtra("url", uri);
                    intent.putExtra("dtimes", ad.dtimes);
                    if (!TextUtils.isEmpty(ad.dplink)) {
                        intent.putExtra("dplink", ad.dplink);
                    }
                    intent.putExtra("sq_id", sqId);
                    // No FLAG_ACTIVITY_NEW_TASK is set, which Android accepts only when the stored
                    // context is an Activity.
                    context.startActivity(intent);
                }
                //上报点击.clk
                new ReportRule.Builder()
                        .arrayList(ad.click)
                        .sendTypeId(524)
                        .clickXY(down_x, down_y, up_x, up_y)
                        .setIsfxy(ad.isfxy)
                        .build()
                        .sendReportTrack();
            } else {
                // Without a static ad or an lpg, the listener gets "no lpg data" and no click
                // report is sent.
                if (adNativeListener != null) {
                    adNativeListener.onAdFailed("no lpg data");
                }
            }
        } catch (Throwable e) {
        }

    }


}
