package com.altavel.adsdk.entity;

import java.io.Serializable;

/**
 * A text w shown at second s of the video, in colour c.
 */
public class WordsEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int s;
    private String w;
    private String c;

    public WordsEntity(int s, String w, String c) {
        this.s = s;
        this.w = w;
        this.c = c;
    }
}
