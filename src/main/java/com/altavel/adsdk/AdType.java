/*
 * String slot names for each ad type; AdNative sends AD_TYPE_FEED as its request slot id and as
 * its preference key.
 */
package com.altavel.adsdk;

public class AdType {
	public static final String AD_TYPE_SPLASH = "splash";
	public static final String AD_TYPE_BANNER = "banner";
	public static final String AD_TYPE_INTERST = "interst";
	public static final String AD_TYPE_VIDEO = "video";
	public static final String AD_TYPE_CVIDEO = "cvideo";
	public static final String AD_TYPE_FVIDEO = "fvideo";
	public static final String AD_TYPE_FEED = "feed";

}
