/*
 * Holds one download's settings, which are filled only through Builder and read directly by
 * DownloadManager through package-private fields.
 */
package com.altavel.adsdk.download;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * One file to fetch. The file goes to the directory DEFAULT_DIR names when the request is built.
 */
public class DownloadRequest {

    /* 默认下载目录，以分隔符结尾 */
    public static String DEFAULT_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "Altavel" + "/Download/";

    /**
     * The url is not checked here; DownloadManager.add returns -1 for a null url or one that is
     * not http(s).
     */
    String url;
    String dir;
    DownloadCallback callback;
    int retryTime;
    long retryInterval;
    long progressInterval;
    Priority priority;

    private DownloadRequest() {
    }

    public static class Builder {
        private String url;
        private DownloadCallback callback;
        /**
         * Zero means a single attempt with no retries.
         */
        private int retryTime = 0;
        private long retryInterval = 0;
        /**
         * Milliseconds between progress callbacks; the first one comes one interval after the
         * transfer starts.
         */
        private long progressInterval = 1000;
        private Priority priority = Priority.NORMAL;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            // Stored in milliseconds: retryInterval(2, TimeUnit.SECONDS) keeps 2000.
            this.retryInterval = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressInterval = unit.toMillis(interval);
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadRequest build() {
            DownloadRequest request = new DownloadRequest();
            request.url = url;
            request.dir = DEFAULT_DIR;
            // A null callback is allowed; the download then runs without any events.
            request.callback = callback;
            request.retryTime = retryTime;
            request.retryInterval = retryInterval;
            request.progressInterval = progressInterval;
            // A null priority falls back to NORMAL, so DownloadManager's compareTo never meets
            // null.
            request.priority = priority == null ? Priority.NORMAL : priority;
            return request;
        }
    }
}
