/*
 * Downloads into a ".tmp" sibling while hashing the bytes, checks the MD5, then renames over the
 * target. The final name therefore only appears for a complete, checked file. An existing file is
 * reused without any network call when it is non-empty and either no hash is given or its hash
 * matches.
 */
package com.altavel.adsdk.utils;

import android.content.Context;

import com.altavel.adsdk.DownloadService;
import com.calbetor.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Caches an ad's video file. Blocking: callers run it on a worker thread.
 */
public class DownLoadUtil {

    /**
     * Stores url at DownloadService.DL_PATH + fileName (the path is read at call time). A file
     * already there is kept when md5 is empty or matches it. The content is checked against md5
     * (case-insensitive) when md5 is not empty. Returns false, leaving no partial file, on failure.
     */
    public static boolean downloadAd(Context context, String fileName, String md5, String url) {
        // fileName is appended with no separator, so DL_PATH must end with one, e.g. a directory
        // ending in "/" plus "a.mp4".
        String dir = DownloadService.DL_PATH;
        File file = new File(dir + fileName);
        // A zero-length file counts as absent. fileMD5 returns "" when the file cannot be read,
        // which never equals a non-empty md5, so the file is downloaded again.
        if (file.exists() && file.length() > 0
                && (Utils.stringIsEmpty(md5) || md5.equalsIgnoreCase(fileMD5(file)))) {
            return true;
        }
        File tmp = new File(dir + fileName + ".tmp");
        HttpURLConnection conn = null;
        try {
            // The mkdirs result is not checked; a directory that is still missing shows up as an
            // exception from FileOutputStream, which ends in the catch.
            new File(dir).mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.e("video download failed: " + conn.getResponseCode());
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    // Hashing while writing avoids reading the file a second time.
                    digest.update(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!Utils.stringIsEmpty(md5) && !md5.equalsIgnoreCase(MD5Util.toHex(digest.digest()))) {
                LogUtil.e("video md5 mismatch: " + url);
                tmp.delete();
                return false;
            }
            // The old file is removed first because File.renameTo does not replace an existing
            // target on every platform.
            file.delete();
            // After a failed rename the old file is already gone, so false here leaves neither
            // file.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(e.toString());
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String fileMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            return MD5Util.toHex(digest.digest());
        } catch (Exception e) {
            // "" never matches a non-empty expected hash, so an unreadable cached file is treated
            // as stale.
            return "";
        }
    }
}
