/*
 * Decides whether an ad may be shown or sent, and checks that the host app declares what the SDK
 * needs. Checking runs isDrop first and then isValid on the entity's package rules. It reports
 * through a RuleCheckCallBack either intercept with an error code or adopt. isSend applies a
 * per-ad-type limit kept in PreferencesHelper: once a counter for an id reaches the configured
 * maximum, a wait window starts and sending stays blocked until it expires. configRight returns
 * the code of the first missing manifest entry, or an empty string.
 */
package com.altavel.adsdk.basic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.dService;
import com.altavel.adsdk.download.DownloadRequest;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.info.AppInfo;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.report.RuleCheckCallBack;
import com.altavel.adsdk.utils.AppUtils;
import com.altavel.adsdk.utils.PermissionUtil;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Description：规则管理
 */
public class RuleManage {
    /**
     * These names appear in configRight's error text as the provider and service names expected in
     * the manifest.
     */
    public static String FP_UN="altavel.fileprovider";
    public static String FP_JN="calbetor.fileprovider";
    public static String S_DN="com.altavel.adsdk.DownloadService";
    public static String S_GN="com.altavel.adsdk.gdService";

    private static String A_AA="com.altavel.adsdk.AdActivity";
    private static String A_NA="com.altavel.adsdk.NetworkChangeActivity";
    private static String A_IA="com.altavel.adsdk.InterstitialAdActivity";
    private static String A_VA="com.calbetor.activity.AdVideoActivity";
    private static String A_LA="com.calbetor.activity.AdLandScapeVideoActivity";

    /**
     * Activity name groups suited to configRight's requiredActivities; a non-empty result from
     * AppUtils.getActivities is reported as MANIFESTS_A_ERR.
     */
    public static String[] O_ARR={A_AA,A_NA};
    public static String[] A_ARR={A_AA,A_NA,A_IA};
    public static String[] B_ARR={A_AA,A_NA,A_VA,A_LA};

    //单例
    private static RuleManage instance = new RuleManage();

    /**
     * Returns the single eagerly created instance; the class has no instance fields, so all
     * callers share the same stateless object.
     */
    public static RuleManage getInstance() {
        return instance;
    }

    /**
     * 判断规则【是否载入】
     * @param context  应用
     * @param denyPkgName  终止包名
     * @param havePkgName  载入包名
     * @param ruleurl_list 规则url列表（未使用）
     * @return 是否载入
     */
    public boolean isValid(Context context,String denyPkgName,String havePkgName,ArrayList<String> ruleurl_list){
        boolean isLoad=true;
        //优先级 denyPkgName > havePkgName
        if (Utils.stringIsEmpty(denyPkgName)&&Utils.stringIsEmpty(havePkgName)){
            return isLoad;
        }

        // A deny package makes the have package irrelevant: with deny "a" and have "b", the result
        // is true only if "a" is not installed, whatever "b" is.
        if(!Utils.stringIsEmpty(denyPkgName)){
            return !AppUtils.hasPkg(context,denyPkgName);
        }else if (!Utils.stringIsEmpty(havePkgName)) {
            return AppUtils.hasPkg(context,havePkgName);
        }

        return isLoad;
    }

    /**
     *  按广告类型的次数与等待时间判断是否发送
     * @param context
     * @param tag     广告类型标签
     * @param rid     计数对应的id
     */
    public boolean isSend(Context context,String tag,String rid) {
            // Any throwable is swallowed, and the method then returns true, including a
            // NullPointerException from a null tag.
            try {
                PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(context);

                // The limit and wait are read per tag, while counters and start times are keyed by
                // rid, so each ad type and id pair has its own window.
                int max = preferencesHelper.getNoadnum(tag);
                int waitHours = preferencesHelper.getNoadwait(tag);
                if (tag.equals("splash")) {
                    int failCount = preferencesHelper.getScont(rid);
                    String startTime = preferencesHelper.getStime(rid);
                    // With max 3, a count of 2 allows sending and a count of 3 enters the wait
                    // logic; this method only reads and resets the counter, never increments it.
                    if (failCount < max) {
                        return true;
                    }
                    // The first call at or over the limit starts the wait window. Saves and
                    // compares must use the same date pattern or isWithinHours cannot compare them.
                    if (startTime.isEmpty()) {
                        preferencesHelper.saveStime(rid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }
                    // While the stored start time is within waitHours of now, sending stays blocked;
                    // once it has passed, the counter and start time are cleared and one send is
                    // allowed.
                    if (Utils.isWithinHours(preferencesHelper.getStime(rid), Utils.getDate("yyyy-M-d HH:mm:ss"), waitHours)) {
                        return false;
                    } else {
                        // After the reset, calls return true again until the counter climbs back
                        // to max.
                        preferencesHelper.saveScont(rid, 0);
                        preferencesHelper.saveStime(rid, "");
                        return true;
                    }
                } else if (tag.equals("banner")) {

                    // Same window logic as the splash branch, using the banner count and time
                    // keys.
                    int failCount = preferencesHelper.getBcont(rid);
                    String startTime = preferencesHelper.getBtime(rid);
                    if (failCount < max) {
                        return true;
                    }
                    if (startTime.isEmpty()) {
                        preferencesHelper.saveBtime(rid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }
                    if (Utils.isWithinHours(preferencesHelper.getBtime(rid), Utils.getDate("yyyy-M-d HH:mm:ss"), waitHours)) {
                        return false;
                    } else {
                        preferencesHelper.saveBcont(rid, 0);
                        preferencesHelper.saveBtime(rid, "");
                        return true;
                    }

                } else if (tag.equals("interst")) {

                    // Same window logic, using the interstitial count and time keys.
                    int failCount = preferencesHelper.getIcont(rid);
                    String startTime = preferencesHelper.getItime(rid);
                    if (failCount < max) {
                        return true;
                    }
                    if (startTime.isEmpty()) {
                        preferencesHelper.saveItime(rid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }
                    if (Utils.isWithinHours(preferencesHelper.getItime(rid), Utils.getDate("yyyy-M-d HH:mm:ss"), waitHours)) {
                        return false;
                    } else {
                        preferencesHelper.saveIcont(rid, 0);
                        preferencesHelper.saveItime(rid, "");
                        return true;
                    }
                } else if (tag.equals("video")) {

                    // Same window logic, using the video count and time keys.
                    int failCount = preferencesHelper.getVcont(rid);
                    String startTime = preferencesHelper.getVtime(rid);
                    if (failCount < max) {
                        return true;
                    }
                    if (startTime.isEmpty()) {
                        preferencesHelper.saveVtime(rid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }
                    if (Utils.isWithinHours(preferencesHelper.getVtime(rid), Utils.getDate("yyyy-M-d HH:mm:ss"), waitHours)) {
                        return false;
                    } else {
                        preferencesHelper.saveVcont(rid, 0);
                        preferencesHelper.saveVtime(rid, "");
                        return true;
                    }
                } else if (tag.equals("cvideo")) {

                    // Same window logic, using the cvideo count and time keys.
                    int failCount = preferencesHelper.getCcont(rid);
                    String startTime = preferencesHelper.getCtime(rid);
                    if (failCount < max) {
                        return true;
                    }
                    if (startTime.isEmpty()) {
                        preferencesHelper.saveCtime(rid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }
                    if (Utils.isWithinHours(preferencesHelper.getCtime(rid), Utils.getDate("yyyy-M-d HH:mm:ss"), waitHours)) {
                        return false;
                    } else {
                        preferencesHelper.saveCcont(rid, 0);
                        preferencesHelper.saveCtime(rid, "");
                        return true;
                    }
                } else if (tag.equals("feed")) {

                    // Same window logic, using the feed count and time keys.
                    int failCount = preferencesHelper.getNcont(rid);
                    String startTime = preferencesHelper.getNtime(rid);
                    if (failCount < max) {
                        return true;
                    }
                    if (startTime.isEmpty()) {
                        preferencesHelper.saveNtime(rid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }
                    if (Utils.isWithinHours(preferencesHelper.getNtime(rid), Utils.getDate("yyyy-M-d HH:mm:ss"), waitHours)) {
                        return false;
                    } else {
                        preferencesHelper.saveNcont(rid, 0);
                        preferencesHelper.saveNtime(rid, "");
                        return true;
                    }

                }
            }catch (Throwable throwable){
            }



        // Reached for any tag other than the six handled above, and after a caught throwable, so
        // both cases allow sending.
        return true;
    }



    /**
     * Returns true only when the entity is flagged isdrop and lacks both an http(s) landing page
     * and a deep link the device can handle.
     */
    private boolean isDrop(Context context,AdEntity adEntity){
        if (!adEntity.isdrop) return false;
        boolean islping=false,isdplink=false;
        try {
            if (!Utils.stringIsEmpty(adEntity.lpg)){
                // A schemeless URL gives a null scheme, so toLowerCase throws; the catch leaves
                // islping false. Lowercasing lets "HTTPS" match as well.
                String scheme_link= Uri.parse(adEntity.lpg).getScheme().toLowerCase();
                if (scheme_link.equals("http") || scheme_link.equals("https")) {
                    islping=true;
                }
            }
        }catch (Throwable throwable){
        }

        try {
            if (!Utils.stringIsEmpty(adEntity.dplink)){
                // isdplink comes from Utils.deviceCanHandleIntent for a VIEW intent on the deep
                // link; any exception leaves it false.
                Intent schemeIntent = new Intent("android.intent.action.VIEW", Uri.parse(adEntity.dplink));
                isdplink= Utils.deviceCanHandleIntent(context, schemeIntent);
            }
        }catch (Throwable throwable){
        }

        if (isdplink&&islping){
            return false;
        }else {
            // isdrop is already known to be true here, because of the early return above, so this
            // branch always drops.
            return adEntity.isdrop;
        }

    }

    /**
     * Without a callback the method does nothing at all. Otherwise exactly one of intercept or
     * adopt is called, and a material error takes precedence over package rules.
     */
    public void Checking(Context context, AdEntity adEntity, RuleCheckCallBack ruleCheckCallBack){
        if (null==ruleCheckCallBack) return;
        if (isDrop(context,adEntity)) {
            //物料错误
            ruleCheckCallBack.intercept(ErrorCode.MATERIAL_ERR);
            return;
        }

        // ruleurl is passed along, but isValid never reads it.
        if (!isValid(context,adEntity.denypkg,adEntity.havepkg,adEntity.ruleurl)) {
            //规则过滤
            ruleCheckCallBack.intercept(ErrorCode.PKG_RULE_LIMIT);
            return;
        }
        ruleCheckCallBack.adopt();

    }

    /**
     * Checks run in a fixed order and the first failure is returned. For example, a missing
     * provider yields the MANIFESTS_FP_ERR code followed by ":calbetor.fileprovider or
     * altavel.fileprovider".
     */
    public String configRight(Context context,String uniad_id,String requiredActivities[]){

        if (Utils.stringIsEmpty(uniad_id)) {
           return ErrorCode.MANIFESTS_ID_ERR.getCode();
        }
        if (Utils.stringIsEmpty(AppUtils.getProviderAuthority(context, AppInfo.packageName))) {
            return ErrorCode.MANIFESTS_FP_ERR.getCode()+":"+FP_JN+" or "+FP_UN;
        }
        if (Utils.stringIsEmpty(AppUtils.getServices(context, AppInfo.packageName))) {
            return ErrorCode.MANIFESTS_DS_ERR.getCode()+":"+S_DN+" or "+S_GN;
        }

        String activity = AppUtils.getActivities(context, AppInfo.packageName, requiredActivities);
        if (!Utils.stringIsEmpty(activity)) {
            return ErrorCode.MANIFESTS_A_ERR.getCode()+":"+ activity;
        }

        // The permission checks below only log or redirect paths; they never change the return
        // value, and they run only when isSDCARD is true.
        try {
            if (PreferencesHelper.getInstance(context).isSDCARD()){
                if (!PermissionUtil.checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    LogUtil.e(ErrorCode.PERMISSION_PHONE_STATE.getCode()+":"+ErrorCode.PERMISSION_PHONE_STATE.getMessage());
                }
                if (!PermissionUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try {
                        // Without write permission, downloads go to the app-specific external
                        // files dir; getExternalFilesDir can return null, and the resulting
                        // exception is caught and logged.
                        DownloadRequest.DEFAULT_DIR = context.getExternalFilesDir(null).getPath() + File.separator;
                        dService.DL_PATH = context.getExternalFilesDir(null).getPath() + File.separator;
                    } catch (Exception e) {
                        LogUtil.e(e.toString());
                    }
                    LogUtil.e(ErrorCode.PERMISSION_WRITE_STORAGE.getCode()+":"+ErrorCode.PERMISSION_WRITE_STORAGE.getMessage());

                }
                if (!PermissionUtil.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    LogUtil.e(ErrorCode.PERMISSION_READ_STORAGE.getCode()+":"+ErrorCode.PERMISSION_READ_STORAGE.getMessage());
                }
            }
        }catch (Exception e){

        }

        // An empty string means every manifest check passed.
        return "";
    }

}
