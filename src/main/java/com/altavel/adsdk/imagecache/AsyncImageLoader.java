/*
 * Fetches images on TaskThreadPool, decodes them and keeps them in an LruCache sized in kilobytes.
 * When enabled, it also writes the raw bytes to cachedDir under the MD5 of the url. Lookups check
 * memory first, then that file, and copy a decoded file back into memory. The singleton's settings
 * are read when preLoadNextImage is called, so later changes apply only to later loads.
 */
package com.altavel.adsdk.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskThreadPool;
import com.altavel.adsdk.utils.MD5Util;
import com.altavel.adsdk.utils.Utils;
import com.calbetor.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Loads images (ad icons) in the background into a memory cache and, when setCache2File is on,
 * into the cached directory as a file named by the MD5 of the url. getBitmapFromMemory never
 * touches the network, so it is safe on the UI thread.
 */
public class AsyncImageLoader {

    private final LruCache<String, Bitmap> memoryCache;
    private boolean cache2File;
    private String cachedDir;

    private AsyncImageLoader() {
        // The budget is one eighth of the heap in KB, matching sizeOf's KB units: a 256 MB heap
        // gives 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * The holder class is initialised on the first getInstance call, which the JVM runs only once,
     * even across threads.
     */
    private static class SingletonHolder {
        private static AsyncImageLoader instance = new AsyncImageLoader();
    }

    public static AsyncImageLoader getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Until setCachedDir is called, files go to the app's cache directory.
     */
    public AsyncImageLoader init(Context context) {
        // Only fills an empty dir, so a directory set earlier through setCachedDir is kept.
        if (cachedDir == null) {
            cachedDir = context.getCacheDir().getPath() + File.separator;
        }
        return this;
    }

    public AsyncImageLoader setCache2File(boolean cache2File) {
        this.cache2File = cache2File;
        return this;
    }

    public AsyncImageLoader setCachedDir(String cachedDir) {
        this.cachedDir = cachedDir;
        return this;
    }

    /**
     * Fetches the image in the background unless it is already cached. Empty urls are ignored.
     */
    public void preLoadNextImage(final String url) {
        // This check may decode the cached file on the calling thread, and a hit skips the fetch.
        if (Utils.stringIsEmpty(url) || getBitmapFromMemory(url) != null) {
            return;
        }
        // The settings are copied now, so setter calls made before the task runs do not change
        // this load.
        final boolean toFile = cache2File;
        final String dir = cachedDir;
        TaskThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = HttpUtil.getInstance().doGet(url);
                    if (is == null) {
                        return;
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    // The whole body is buffered so the same encoded bytes can be both decoded and
                    // written to the file unchanged.
                    byte[] data = out.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Data that cannot be decoded is neither cached nor written.
                    if (bitmap == null) {
                        return;
                    }
                    memoryCache.put(url, bitmap);
                    if (toFile && !Utils.stringIsEmpty(dir)) {
                        // Uses the same name as the lookup in getBitmapFromMemory, so later reads
                        // find the file.
                        File file = new File(dir, MD5Util.getMD5(url));
                        file.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(data);
                        } finally {
                            fos.close();
                        }
                    }
                } catch (Throwable e) {
                    LogUtil.e(e.toString());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * The cached image, from memory or else from the cached file; null when neither has it.
     */
    public Bitmap getBitmapFromMemory(String url) {
        if (Utils.stringIsEmpty(url)) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(url);
        // The file is read whenever cachedDir is set, even if cache2File is off.
        if (bitmap == null && !Utils.stringIsEmpty(cachedDir)) {
            File file = new File(cachedDir, MD5Util.getMD5(url));
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    // Putting the decoded file into memory keeps the next call off the disk.
                    memoryCache.put(url, bitmap);
                }
            }
        }
        return bitmap;
    }
}
