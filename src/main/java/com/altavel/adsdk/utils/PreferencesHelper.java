/*
 * Keeps SDK state in one private preferences file through a lazily created singleton that holds
 * the application context. Fixed keys hold device and app identifiers and timestamps. Per-id
 * methods build their key by appending a suffix constant to the caller's string, so each id, file
 * name, app id or hash gets its own entries. getInstance must have been called with a non-null
 * context before any instance method, because the shared context field is set only by the
 * constructor. saveIMEI and saveVurlMd5 keep collections as delimiter-joined strings and rewrite
 * the whole string on each save.
 */
package com.altavel.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide wrapper over the private "Altavel" preferences file. Every write uses commit(),
 * which writes to disk on the calling thread before returning.
 */
public class PreferencesHelper {

    /**
     * Name of the single preferences file that every method opens.
     */
    private static final String NAME = "Altavel";
    /**
     * Created by the first getInstance call that passes a non-null context, and never replaced
     * after that.
     */
    private static PreferencesHelper instance;
    /**
     * Static and set only by the constructor, so instance methods depend on getInstance having
     * succeeded at least once.
     */
    private static Context context;
    /**
     * Public keys: DID is always stored in the normalised form produced by saveDid, and IM holds
     * the "_"-joined list written by saveIMEI.
     */
    public static final String DID = "altavel_did";
    public static final String IM = "im";
    public static final String LGD = "lgd";
    public static final String LTD = "ltd";
    public static final String APPID = "appid";

    private static final String OPENMDID = "OPENMDID";
    private static final String OAID = "OAID";
    private static final String VAID = "VAID";
    private static final String AAID = "AAID";
    private static final String SDCARD = "SDCARD";


    public static final String DEL_DIR_TIME = "DEL_DIR_TIME"; //删除过期文件夹时间
    public static final String NATIVE_TIME = "NATIVE_TIME"; //请求原生广告时间
    /**
     * The TIME and CONT constants are suffixes, not full keys. For id "slot7" the STIME entry is
     * stored under "slot7STIME". TIME entries are strings and CONT entries are ints.
     */
    public static final String STIME = "STIME";
    public static final String BTIME = "BTIME";
    public static final String ITIME = "ITIME";
    public static final String VTIME = "VTIME";
    public static final String CTIME = "CTIME";
    public static final String NTIME = "NTIME";
    private static final String SCONT = "SCONT";
    private static final String BCONT = "BCONT";
    private static final String ICONT = "ICONT";
    private static final String VCONT = "VCONT";
    private static final String CCONT = "CCONT";
    private static final String NCONT = "NCONT";

    /**
     * Per-id suffixes whose values are floored when saved: NOADNUM at 5 and NOADWAIT at 1.
     */
    private static final String NOADNUM = "NOADNUM";
    private static final String NOADWAIT = "NOADWAIT";
    /**
     * VURL_MD5 is one comma-joined list of hashes. PLAYVURL_TIME is a suffix appended to each
     * individual hash.
     */
    public static final String VURL_MD5 = "VURL_MD5";
    public static final String PLAYVURL_TIME = "PLAYVURL_TIME";

    /**
     * Per-file and per-app-id suffixes, used like the static ones even though they are instance
     * fields.
     */
    private String INSTALL_SUCC = "INSTALL_SUCC";
    private String APPACTIVE = "APPACTIVE";


    /**
     * Removes every key in the file, including stored identifiers, per-id counters and both joined
     * lists.
     */
    public void clear() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    public String getAppid() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Returns "" when no app id has been saved.
        return preferences.getString(APPID, "");
    }

    public void saveAppid(String appid) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(APPID, appid);
        editor.commit();

    }


    public int getOpenmdid() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Returns 1 when nothing has been saved.
        return preferences.getInt(OPENMDID, 1);
    }

    public void saveOPENMDID(int openmdid) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(OPENMDID, openmdid);
        editor.commit();

    }

    /**
     * The OAID, VAID and AAID getters return "" when unset.
     */
    public String getOAID() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getString(OAID, "");
    }

    public void saveOAID(String oaid) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(OAID, oaid);
        editor.commit();

    }

    public String getVAID() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getString(VAID, "");
    }

    public void saveVAID(String vaid) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VAID, vaid);
        editor.commit();

    }

    public String getAAID() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getString(AAID, "");
    }

    public void saveAAID(String aaid) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AAID, aaid);
        editor.commit();

    }

    public boolean isSDCARD() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Returns false until saveSDCARD stores a value.
        return preferences.getBoolean(SDCARD, false);
    }

    public void saveSDCARD(boolean sdcard) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SDCARD, sdcard);
        editor.commit();

    }

    /**
     * Keeps the application context instead of the argument, so an Activity passed in is not
     * retained for the life of the process.
     */
    private PreferencesHelper(Context context) {
        PreferencesHelper.context = context.getApplicationContext();
    }

    /**
     * The first call with a non-null context creates the instance, and later calls ignore their
     * argument. A first call with null returns null and initialises nothing, so chaining a method
     * on the result throws NullPointerException. The method is synchronized, so concurrent first
     * calls create only one instance.
     */
    public static synchronized PreferencesHelper getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new PreferencesHelper(context);
            }
        }
        return instance;
    }

    public String getLgd() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getString(LGD, "");
    }

    public void saveLgd(String lgd) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LGD, lgd);
        editor.commit();

    }

    public String getLtd() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getString(LTD, "");
    }

    public void saveLtd(String ltd) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LTD, ltd);
        editor.commit();

    }

    /**
     * Applies the same normalisation as saveDid (hyphens removed, trimmed, cut to 32 characters),
     * so any stored form is returned that way. Returns null when no value is stored.
     */
    public String getDid() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String defaultDid = preferences.getString(DID, null);
        if (defaultDid != null) {
            defaultDid = defaultDid.replace("-", "").trim();
        }
        if (defaultDid != null && defaultDid.length() > 32) {
            defaultDid = defaultDid.substring(0, 32);
        }
        return defaultDid;
    }

    /**
     * Example: "ab-cd " becomes "abcd", and a 36-character UUID with four hyphens becomes its 32
     * hex digits. Trimming follows hyphen removal. A null did is written as null, which removes
     * the key, so getDid then returns null.
     */
    public void saveDid(String did) {
        if (did != null) {
            did = did.replace("-", "").trim();
        }
        if (did != null && did.length() > 32) {
            did = did.substring(0, 32);
        }
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DID, did);
        editor.commit();

    }

    /**
     * Merges imeiStr with the previously stored value into a deduplicated set and stores the
     * result joined with "_". Both strings are split on "_", and tokens failing isIMEI are
     * dropped, including ones stored earlier. A null imeiStr throws NullPointerException at
     * toUpperCase.
     */
    public ArrayList<String> saveIMEI(String imeiStr) {
        // Upper-casing the new input means hex values that differ only in letter case merge into
        // one entry, because stored entries were upper-cased the same way when saved.
        imeiStr = imeiStr.toUpperCase();
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        Set<String> im = new HashSet<String>();
        String imeis = preferences.getString(IM, "");
        StringTokenizer fieldTokens = new StringTokenizer(imeis, "_");
        // add old key_values
        while (fieldTokens.hasMoreTokens()) {
            String token = fieldTokens.nextToken();
            if (isIMEI(token)) {
                im.add(token);
            }
        }

        // Example: stored "123456789012345_" plus input "abcdef1234567" gives the set
        // {"123456789012345", "ABCDEF1234567"}.
        StringTokenizer fieldTokensNew = new StringTokenizer(imeiStr, "_");
        // add new key_values
        while (fieldTokensNew.hasMoreTokens()) {
            String token = fieldTokensNew.nextToken();
            if (isIMEI(token)) {
                im.add(token);
            }
        }

        ArrayList<String> imeiList = new ArrayList<String>();
        imeiStr = "";
        // HashSet order is unspecified, so the stored order and the returned list order may differ
        // between calls. Every entry gets a trailing "_", as in "A_B_". StringTokenizer skips the
        // empty piece after the last "_" when the string is read back.
        for (String imei : im) {
            imeiList.add(imei);
            imeiStr = imeiStr + imei + "_";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(IM, imeiStr);
        editor.commit();

        // Returns all valid values now stored, old and new together.
        return imeiList;
    }

    /**
     * Accepts 13 to 18 hex characters. A 12-character string passes the length check but cannot
     * match the {13,18} pattern. Any string containing nine identical digits in a row is rejected,
     * such as "123000000000456". Repeated letters are not checked.
     */
    public static boolean isIMEI(String imeii) {
        Pattern pat = Pattern.compile("^[0-9A-Fa-f]{13,18}+$");
        if ((imeii == null) || (imeii.length() < 12) || (imeii.length() > 18)) {
            return false;
        }
        Matcher mat = pat.matcher(imeii);
        if (!mat.matches() || imeii.contains("000000000") || imeii.contains("111111111")
                || imeii.contains("222222222") || imeii.contains("333333333") || imeii.contains("444444444")
                || imeii.contains("555555555") || imeii.contains("666666666") || imeii.contains("777777777")
                || imeii.contains("888888888") || imeii.contains("999999999")) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when saveDelDirTime has never run, which reads as the epoch.
     */
    public long getDelDirTime() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getLong(DEL_DIR_TIME, 0);
    }

    /**
     * Stores the current wall-clock time in milliseconds, not a value from the caller.
     */
    public void saveDelDirTime() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(DEL_DIR_TIME, System.currentTimeMillis());
        editor.commit();
    }


    public void saveNativeTime() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(NATIVE_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns 0 when no native request time has been saved.
     */
    public long getNativeTime() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getLong(NATIVE_TIME, 0);
    }


    /**
     * The time is stored as a caller-formatted string under id + STIME. Returns "" when unset.
     */
    public String getStime(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String stime = preferences.getString(id + STIME, "");
        return stime;
    }

    public void saveStime(String id, String stime) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id + STIME, stime);
        editor.commit();
    }

    /**
     * Returns 0 when no count has been saved for this id.
     */
    public int getScont(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int scont = preferences.getInt(id + SCONT, 0);
        return scont;
    }

    public void saveScont(String id, int scont) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id + SCONT, scont);
        editor.commit();
    }


    /**
     * Same pattern as getStime, with its own suffix, so banner-style entries for an id never
     * collide with the STIME entry.
     */
    public String getBtime(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String btime = preferences.getString(id + BTIME, "");
        return btime;
    }

    public void saveBtime(String id, String btime) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id + BTIME, btime);
        editor.commit();
    }

    public int getBcont(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int bcont = preferences.getInt(id + BCONT, 0);
        return bcont;
    }

    public void saveBcont(String id, int bcont) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id + BCONT, bcont);
        editor.commit();
    }


    /**
     * Returns "" when unset, like the other per-id time getters.
     */
    public String getItime(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String itime = preferences.getString(id + ITIME, "");
        return itime;
    }

    public void saveItime(String id, String itime) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id + ITIME, itime);
        editor.commit();
    }

    public int getIcont(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int icont = preferences.getInt(id + ICONT, 0);
        return icont;
    }

    public void saveIcont(String id, int icont) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id + ICONT, icont);
        editor.commit();
    }


    public String getVtime(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String vtime = preferences.getString(id + VTIME, "");
        return vtime;
    }

    public void saveVtime(String id, String vtime) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id + VTIME, vtime);
        editor.commit();
    }


    /**
     * CTIME string for this id. Returns "" when nothing has been saved.
     */
    public String getCtime(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String ctime = preferences.getString(id + CTIME, "");
        return ctime;
    }

    public void saveCtime(String id, String ctime) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id + CTIME, ctime);
        editor.commit();
    }


    public int getVcont(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int vcont = preferences.getInt(id + VCONT, 0);
        return vcont;
    }

    public void saveVcont(String id, int vcont) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id + VCONT, vcont);
        editor.commit();
    }

    public int getCcont(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int ccont = preferences.getInt(id + CCONT, 0);
        return ccont;
    }

    public void saveCcont(String id, int ccont) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id + CCONT, ccont);
        editor.commit();
    }


    /**
     * NTIME string for this id. Returns "" when nothing has been saved.
     */
    public String getNtime(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String ntime = preferences.getString(id + NTIME, "");
        return ntime;
    }

    public void saveNtime(String id, String ntime) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id + NTIME, ntime);
        editor.commit();
    }


    /**
     * Returns 0 when nothing has been saved under id + NCONT.
     */
    public int getNcont(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int ncont = preferences.getInt(id + NCONT, 0);
        return ncont;
    }

    public void saveNcont(String id, int ncont) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id + NCONT, ncont);
        editor.commit();
    }


    /**
     * Values below 5 are raised to 5 before storing, so 2 is stored as 5 and 8 as 8. With the
     * default of 5 in getNoadnum, reads never return less than 5 while all writes go through this
     * method.
     */
    public void savaNoadnum(String id, int noadnum) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int adnm = noadnum;
        if (adnm < 5) {
            adnm = 5;
        }
        editor.putInt(id + NOADNUM, adnm);
        editor.commit();
    }

    /**
     * Values below 1, including 0 and negatives, are stored as 1. This matches the default of 1 in
     * getNoadwait.
     */
    public void savaNoadwait(String id, int noadwait) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int adwt = noadwait;
        if (adwt < 1) {
            adwt = 1;
        }
        editor.putInt(id + NOADWAIT, adwt);
        editor.commit();
    }

    public int getNoadnum(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getInt(id + NOADNUM, 5);
    }

    public int getNoadwait(String id) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return preferences.getInt(id + NOADWAIT, 1);
    }


    /**
     * Rebuilds the list by keeping every old entry except ones equal to vurlmd5 or reported empty
     * by Utils.stringIsEmpty, then appends vurlmd5 last. Each hash appears once, with the latest
     * save at the end. Example: "a,b,c" plus "b" stores "a,c,b". Nothing is dropped, so the list
     * grows by one per distinct hash.
     */
    public void saveVurlMd5(String vurlmd5) {
        String[] vurlMd5Array = getVurlMd5Array();
        StringBuilder sb = new StringBuilder();

        if (null != vurlMd5Array) {
            for (int i = 0; i < vurlMd5Array.length; i++) {
                if (!vurlMd5Array[i].equals(vurlmd5) && !Utils.stringIsEmpty(vurlMd5Array[i])) {
                    sb.append(vurlMd5Array[i]).append(",");
                }
            }
        }
        sb.append(vurlmd5);
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VURL_MD5, sb.toString());
        editor.commit();
    }

    /**
     * Returns null when nothing is stored. Otherwise splits on ",", and String.split drops
     * trailing empty strings.
     */
    public String[] getVurlMd5Array() {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String info = preferences.getString(VURL_MD5, "");
        try {
            if (Utils.stringIsEmpty(info)) {
                return null;
            } else {
                String[] array = info.split(",");
                return array;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Keyed per hash, so hash "h1" is stored under "h1PLAYVURL_TIME".
     */
    public void savaPlayVurlTime(String md5, long time) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(md5 + PLAYVURL_TIME, time);
        editor.commit();
    }


    /**
     * Returns 0 when no play time has been saved for this hash.
     */
    public long getPlayVurlTime(String md5) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        long time = preferences.getLong(md5 + PLAYVURL_TIME, 0);
        return time;
    }

    /**
     * Stored under the file string followed by INSTALL_SUCC. getInstallsucc returns "" when unset.
     */
    public void savaInstallsucc(String file, String succ){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(file+INSTALL_SUCC, succ);
        editor.commit();
    }
    public String getInstallsucc(String file){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String succ = preferences.getString(file+INSTALL_SUCC, "");
        return succ;

    }

    /**
     * Stored under the app id followed by APPACTIVE. getAppactive returns "" when unset.
     */
    public void savaAppactive(String appid, String active){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(appid+APPACTIVE, active);
        editor.commit();
    }
    public String getAppactive(String appid){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String active = preferences.getString(appid+APPACTIVE, "");
        return active;

    }



}
