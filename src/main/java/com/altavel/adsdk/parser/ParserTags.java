/*
 * Holds the JSON key strings the parsers look up, grouped roughly by where they appear: the top
 * level, the ad object, its ctrl, adext and videoext children, and the vt object inside videoext.
 * Only the string value matters for matching, so changing a value breaks lookups while renaming a
 * constant does not. The grouping does not always follow the parsing path: ruleurl, denypkg and
 * havepkg sit among adext keys but are read from ctrl.
 */
package com.altavel.adsdk.parser;

public class ParserTags {
    // object tags
    public final static String res = "res";
    public final static String msg = "msg";
    public final static String gotomi = "gotomi";

    // adtags
    public final static String ad = "ad";
    public final static String adt = "adt";
    public final static String img = "img";
    public final static String title = "title";
    public final static String txt = "txt";
    /**
     * click and imp are read as string arrays directly under the ad object.
     */
    public final static String click = "click";
    public final static String imp = "imp";
    public final static String act = "act";
    public final static String lpg = "lpg";
    public final static String adw = "adw";
    public final static String adh = "adh";
    public final static String logo = "logo";
    public final static String html = "html";
    public final static String icon = "icon";
    public final static String dplink = "dplink";

    // adext
    public final static String adext = "adext";
    public final static String denypkg = "denypkg";
    public final static String havepkg = "havepkg";

    public final static String ruleurl = "ruleurl";

    public final static String st = "st";
    public final static String pkg = "pkg";
    public final static String downsucc = "downsucc";
    public final static String installsucc = "installsucc";
    public final static String kt = "kt";
    public final static String appactive = "appactive";

    public final static String sin = "sin";
    public final static String md5 = "md5";
    public final static String rpt = "rpt";
    public final static String cname = "cname";
    public final static String iaction = "iaction";
    public final static String appname = "appname";
    public final static String appicon = "appicon";

    // videoext
    public final static String videoext = "videoext";

    public final static String vurl = "vurl";
    public final static String lurl = "lurl";
    public final static String lpic = "lpic";
    /**
     * Its value is an object whose keys are integer strings, each mapped to a string array;
     * AdParser turns those keys into Integer map keys.
     */
    public final static String pt = "pt";
    /**
     * The key text must match the JSON exactly, so this spelling stays as is.
     */
    public final static String duation = "duation";
    public final static String keep = "keep";
    public final static String vhtml = "vhtml";
    public final static String lpgclick = "lpgclick";
    public final static String lpgclose = "lpgclose";

    // videoext_vt
    public final static String vs = "vs";
    public final static String vc = "vc";
    public final static String vi = "vi";
    /**
     * Names both the vt object inside videoext and an array inside that object; AdParser fills fvt
     * from the inner one.
     */
    public final static String vt = "vt";

    public final static String istouch = "istouch";
    public final static String hidelogo = "hidelogo";

    public final static String adlogo = "adlogo";

    public final static String SQId = "sq_id";
    /**
     * This and several later keys are not final, so any code can reassign them at runtime and
     * change what the parsers look up.
     */
    public static String clktype = "clktype";
    /**
     * Despite its name, GdtParser uses it as the key of the nested object holding dstlink and
     * clickid.
     */
    public static String clktype_data = "data";
    public static String dstlink = "dstlink";

    public static String clickid = "clickid";

    public static String words = "words";

    public static String ad_deeplink = "ad_deeplink";

    public static String ismute="ismute";
    public static String issuona="issuona";

    public static final String ctrl = "ctrl";

    // ctlr tags
    public static final String isbtn = "isbtn";
    public static final String btnid = "btnid";
    public static final String logoid = "logoid";
    public static final String btnsz = "btnsz";
    public static final String dtimes = "dtimes";
    public static final String isdown = "isdown";
    public static final String waitsec = "waitsec";
    public static final String hidedtip = "hidedtip";
    public static final String noxy = "noxy";
    public static final String isfxy = "isfxy";
    public static final String autoscreen = "autoscreen";
    public static final String starnum = "starnum";
    public static final String stardes = "stardes";
    public static final String isbox = "isbox";
    public static final String vcclick = "vcclick";
    public static final String delaytc = "delaytc";


    /**
     * Unlike the other ctrl keys, its value goes into a static field of Constants.
     */
    public static final String video_interstitia_full = "video_interstitia_full";

    public static final String openmdid = "openmdid";
    /**
     * Read as a long with fallback 20.
     */
    public static final String maxdelaytime = "maxdelaytime";
    public static final String stretch = "stretch";
    public final static String issdcard = "issdcard";
    public final static String noadnum = "noadnum";
    public final static String noadwait = "noadwait";

    public static final String vmd5 = "vmd5";
    public static final String uniplayappid = "uniplayappid";
    
    

    /**
     * Read as a long with fallback 3600.
     */
    public static String vdeltm = "vdeltm";

    public static String img2 = "img2";
    public static String img3 = "img3";

    /**
     * A value of 1 turns LogUtil debug output on for the whole process.
     */
    public static String islog = "islog";
    
    public static String flnum = "flnum";
    
    public static String ad_type = "adtype";
    
    public static String ishn = "ishn";
    
    public static String isblur = "isblur";
    
    public static String isdrop = "isdrop";
    
    public static String adentity = "adentity";
    
    /**
     * AdParser stores the inverse: 0 makes isaotuplay true.
     */
    public static String noplay = "noplay"; //是否允许启动自动播放
    
    /**
     * Also inverted: 0 makes isjump true.
     */
    public static String isv2lpg= "isv2lpg";//是否允许上落页
    
    public static String fsv= "fsv";
}
