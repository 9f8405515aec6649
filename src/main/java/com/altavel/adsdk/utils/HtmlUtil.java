package com.altavel.adsdk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites an ad's html template before it is loaded. The template's script reads the variables
 * closeTime (close-button countdown, seconds) and isbtn (which buttons call clickRange), and the ad
 * logo is the image with id "adlogo". A variable the template declares gets the new value; one it
 * lacks is declared in a script at the start of the head (or body).
 */
public class HtmlUtil {

    /**
     * A negative closeTime (the default -1) leaves the html unchanged.
     */
    public static String changeCloseTime(int closeTime, String html) {
        if (closeTime < 0 || Utils.stringIsEmpty(html)) {
            return html;
        }
        return setJsVar(html, "closeTime", String.valueOf(closeTime));
    }

    /**
     * Puts the app's logo url in place of the ad logo image; a null or empty adLogo leaves the html
     * unchanged.
     */
    public static String changeAdLogo(String adLogo, String html) {
        if (Utils.stringIsEmpty(adLogo) || Utils.stringIsEmpty(html)) {
            return html;
        }
        String src = adLogo.replace("\"", "&quot;");
        Matcher img = Pattern.compile("<img[^>]*\\bid\\s*=\\s*[\"']adlogo[\"'][^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (img.find()) {
            String tag = img.group();
            Matcher attr = Pattern.compile("\\bsrc\\s*=\\s*(\"[^\"]*\"|'[^']*')", Pattern.CASE_INSENSITIVE).matcher(tag);
            String newTag = attr.find()
                    ? tag.substring(0, attr.start()) + "src=\"" + src + "\"" + tag.substring(attr.end())
                    : tag.replaceFirst("(?i)<img", Matcher.quoteReplacement("<img src=\"" + src + "\""));
            return html.substring(0, img.start()) + newTag + html.substring(img.end());
        }
        String logo = "<img id=\"adlogo\" src=\"" + src + "\" style=\"position:fixed;left:0;bottom:0;height:16px\"/>";
        int end = html.toLowerCase().lastIndexOf("</body>");
        if (end >= 0) {
            return html.substring(0, end) + logo + html.substring(end);
        }
        return html + logo;
    }

    /**
     * Sets isbtn in the video landing page, so the page's clickRange(isbtn) calls match the ad.
     */
    public static String changeBtn(String vhtml, int isbtn) {
        if (Utils.stringIsEmpty(vhtml)) {
            return vhtml;
        }
        return setJsVar(vhtml, "isbtn", String.valueOf(isbtn));
    }

    private static String setJsVar(String html, String name, String value) {
        Matcher m = Pattern.compile("(\\bvar\\s+" + name + "\\s*=\\s*)[^;,\\r\\n]*").matcher(html);
        if (m.find()) {
            return m.replaceAll("$1" + value);
        }
        String script = "<script>var " + name + "=" + value + ";</script>";
        Matcher tag = Pattern.compile("<(head|body)\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (tag.find()) {
            return html.substring(0, tag.end()) + script + html.substring(tag.end());
        }
        return script + html;
    }
}
