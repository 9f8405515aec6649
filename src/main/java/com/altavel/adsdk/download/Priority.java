package com.altavel.adsdk.download;

/**
 * Order in which queued downloads are taken; HIGH first.
 */
public enum Priority {
    LOW, NORMAL, HIGH
}
