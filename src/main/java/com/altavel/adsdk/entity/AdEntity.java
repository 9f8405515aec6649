package com.altavel.adsdk.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One ad as AdParser reads it from the server response. Fields whose key is guarded by has() in
 * AdParser start at the value the parser uses as its default, so an absent key keeps that value.
 */
public class AdEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    // 0 means an ad was returned, so anything unparsed must not read as success.
    public int res = -1;
    public String msg = "";
    public int gotomi;

    // ad
    public int adt;
    public String img = "";
    public String img2 = "";
    public String img3 = "";
    public String title = "";
    public String txt = "";
    public ArrayList<String> click = new ArrayList<String>();
    public ArrayList<String> imp = new ArrayList<String>();
    public String adlogo = "";
    public int act;
    public String lpg = "";
    public int clktype;
    public int adw;
    public int adh;
    public String logo = "";
    public String html = "";
    public String icon = "";
    public String dplink = "";

    // ctrl
    public int isbtn;
    public int btnid;
    public int logoid;
    public int btnsz;
    public int dtimes;
    public int waitsec;
    public int hidedtip;
    public String denypkg = "";
    public String havepkg = "";
    public int noxy;
    public int isfxy = 0;
    public int starnum = 5;
    public String stardes = "";
    public int isbox = 1;
    public int vcclick = 3;
    public int delaytc = 0;
    public int openmdid = 1;
    public long maxdelaytime = 20;
    public int stretch = 1;
    public int issdcard = 0;
    public int autoscreen = 0;
    public int noadnum = 5;
    public int noadwait = 1;
    public int ismute;
    public int issuona;
    public long vdeltm = 3600;
    public ArrayList<String> ruleurl = new ArrayList<String>();
    public int flnum = 0;
    public boolean ishn;
    public boolean isblur;
    public boolean isdrop;
    public boolean isaotuplay;
    public boolean isjump;

    // adext
    public int st;
    public String pkg = "";
    public ArrayList<String> downsucc = new ArrayList<String>();
    public ArrayList<String> installsucc = new ArrayList<String>();
    public ArrayList<String> kt = new ArrayList<String>();
    public ArrayList<String> appactive = new ArrayList<String>();
    public int sin;
    public String md5 = "";
    public int rpt;
    public ArrayList<String> cname = new ArrayList<String>();
    public String iaction = "";
    public String appname = "";
    public String appicon = "";

    // videoext
    public String vurl = "";
    public String vmd5 = "";
    public int duation;
    public int keep;
    public String lurl = "";
    public String lpic = "";
    public HashMap<Integer, ArrayList<String>> pt = new HashMap<Integer, ArrayList<String>>();
    public String vhtml = "";
    public int hidelogo;
    public int istouch;
    public ArrayList<String> vs = new ArrayList<String>();
    public ArrayList<String> vc = new ArrayList<String>();
    public ArrayList<String> vi = new ArrayList<String>();
    public ArrayList<String> fvt = new ArrayList<String>();
    public ArrayList<String> lpgclick = new ArrayList<String>();
    public ArrayList<String> lpgclose = new ArrayList<String>();
    public ArrayList<WordsEntity> words = new ArrayList<WordsEntity>();

    // set by the ad classes, not parsed
    public String ad_type = "";
    public boolean isplaygame = false;

    /**
     * A shallow copy: lists and the map are shared with this entity.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // never: this class is Cloneable
            return null;
        }
    }
}
