package com.altavel.adsdk.download;

/**
 * Events of one download. id is the value DownloadManager.add returned. Called on the main thread.
 */
public interface DownloadCallback {

    void onStart(int id, long totalBytes);

    void onRetry(int id);

    void onProgress(int id, long completeBytes, long totalBytes);

    void onSuccess(int id, String filePath);

    void onFailure(int id, int statusCode, String errMsg);
}
