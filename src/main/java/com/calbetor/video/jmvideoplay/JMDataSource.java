/*
 * Holds a title and an insertion-ordered map of play urls, with currentUrlIndex picking one by
 * position.
 */
package com.calbetor.video.jmvideoplay;

import java.util.LinkedHashMap;

/**
 * 播放地址
 */
public class JMDataSource {
    public static final String URL_KEY_DEFAULT = "URL_KEY_DEFAULT";
    public int currentUrlIndex;
    public LinkedHashMap<String, String> urlsMap = new LinkedHashMap<>();
    public String title = "";

    public JMDataSource(String url, String title) {
        urlsMap.put(URL_KEY_DEFAULT, url);
        this.title = title;
        currentUrlIndex = 0;
    }

    public String getCurrentUrl() {
        // Walks the values in insertion order; an index that is negative or past the last url
        // gives null.
        int i = 0;
        for (String url : urlsMap.values()) {
            if (i++ == currentUrlIndex) {
                return url;
            }
        }
        return null;
    }

    public boolean containsTheUrl(Object url) {
        return url != null && urlsMap.containsValue(url);
    }
}
