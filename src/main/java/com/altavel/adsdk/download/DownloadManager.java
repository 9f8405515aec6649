/*
 * Runs file downloads on a fixed pool of daemon threads fed by a priority queue. add() checks the
 * url, records a Task in mTasks under its lock and hands the Task to the executor. Each Task makes
 * up to retryTime + 1 attempts, streams the body into its own temp file, renames that file into
 * place and posts events through a main-looper Handler. mTasks holds the queued and running work:
 * it blocks duplicate urls, and together with each Task's cancelled flag it lets cancelAll()
 * silence tasks whether they are waiting or mid-transfer.
 */
package com.altavel.adsdk.download;

import android.content.Context;
import android.os.Handler;

import com.calbetor.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches DownloadRequests over HTTP on a pool of threads, HIGH priority first. Callbacks come on
 * the main thread with the id add() returned; an exception thrown by a callback is logged and dropped.
 */
public class DownloadManager {

    private final Handler mHandler;
    private final ThreadPoolExecutor mExecutor;
    /**
     * Ids start at 1, so every accepted request gets a positive id and -1 is left free to mean
     * rejected.
     */
    private final AtomicInteger mIds = new AtomicInteger(1);
    /**
     * Creation counter that compareTo uses to keep tasks of equal priority first-in, first-out.
     */
    private final AtomicInteger mOrder = new AtomicInteger();
    private final Map<Integer, Task> mTasks = new HashMap<Integer, Task>();

    private DownloadManager(Context context, int threadPoolSize) {
        mHandler = new Handler(context.getMainLooper());
        // This uses execute() and not submit(): the priority queue sorts the raw Runnables by
        // compareTo, and Task is Comparable while a FutureTask wrapper is not. Core and max sizes
        // are equal and the queue is unbounded, so the pool stays at threadPoolSize threads.
        mExecutor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "adsdk-download");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Queues the request and returns its id, or -1 when the url is not http(s) or the same url is
     * already queued or running.
     */
    public int add(DownloadRequest request) {
        if (request == null || request.url == null
                || !(request.url.startsWith("http://") || request.url.startsWith("https://"))) {
            return -1;
        }
        // The duplicate check and the insert share one lock, so two adds of the same url cannot
        // both pass.
        synchronized (mTasks) {
            for (Task t : mTasks.values()) {
                if (t.request.url.equals(request.url)) {
                    return -1;
                }
            }
            Task task = new Task(mIds.getAndIncrement(), request);
            mTasks.put(task.id, task);
            mExecutor.execute(task);
            return task.id;
        }
    }

    /**
     * Stops every queued and running download; none of them calls back afterwards.
     */
    public void cancelAll() {
        synchronized (mTasks) {
            // A running task sees the flag at its next loop check and returns without calling
            // back, because finish() then reports false.
            for (Task t : mTasks.values()) {
                t.cancelled = true;
            }
            mTasks.clear();
        }
        // Drops tasks that never started, so they never reach run(). Tasks already running stop on
        // the flag after their current read.
        mExecutor.getQueue().clear();
    }

    private class Task implements Runnable, Comparable<Task> {
        final int id;
        final int order = mOrder.getAndIncrement();
        final DownloadRequest request;
        volatile boolean cancelled;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public int compareTo(Task other) {
            // Ordinals rise LOW 0, NORMAL 1, HIGH 2, and the queue takes the smallest value first.
            // For this HIGH against other LOW the result is 0 - 2 = -2, so HIGH runs first. Equal
            // priorities fall back to creation order.
            int byPriority = other.request.priority.ordinal() - request.priority.ordinal();
            return byPriority != 0 ? byPriority : order - other.order;
        }

        @Override
        public void run() {
            int statusCode = -1;
            String errMsg = "";
            // retryTime counts extra attempts: a retryTime of 2 allows attempts 0, 1 and 2. A task
            // cancelled before it starts skips the loop, and because finish() then fails it
            // reports nothing.
            for (int attempt = 0; !cancelled && attempt <= request.retryTime; attempt++) {
                if (attempt > 0) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onRetry(id);
                        }
                    });
                    try {
                        Thread.sleep(request.retryInterval);
                    } catch (InterruptedException e) {
                        // An interrupted wait ends retrying and falls through to the failure
                        // callback, carrying the previous attempt's error.
                        break;
                    }
                }
                HttpURLConnection conn = null;
                File tmp = null;
                try {
                    conn = (HttpURLConnection) new URL(request.url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    statusCode = conn.getResponseCode();
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        errMsg = "HTTP " + statusCode + " " + conn.getResponseMessage();
                        continue;
                    }
                    // This is -1 when the server gives no length. In that case progress is never
                    // posted and the completeness check is skipped.
                    final long total = conn.getContentLengthLong();
                    // onStart is posted on every attempt that reaches a 200 reply, so a retried
                    // download can announce its start more than once.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onStart(id, total);
                        }
                    });
                    File dir = new File(request.dir);
                    dir.mkdirs();
                    File file = new File(dir, fileName(request.url));
                    // The temp name carries the task id, so different urls that end in the same
                    // file name write to separate temp files until the rename.
                    tmp = new File(dir, file.getName() + "." + id + ".tmp");
                    long done = 0;
                    long last = System.currentTimeMillis();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        while (!cancelled && (n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            // last starts when reading starts, so with the default 1000 ms the
                            // first progress arrives after about a second, then at most once per
                            // interval. complete copies done because done keeps changing.
                            if (total > 0 && now - last >= request.progressInterval) {
                                last = now;
                                final long complete = done;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        request.callback.onProgress(id, complete, total);
                                    }
                                });
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // When cancelled mid-transfer, the partial file is removed and nothing is
                    // posted, since cancelAll has already dropped the task.
                    if (cancelled) {
                        tmp.delete();
                        return;
                    }
                    // A short body with a known length counts as a failed attempt: 500 of 1000
                    // bytes throws here, and the catch below moves on to the next try.
                    if (total > 0 && done != total) {
                        throw new IOException("incomplete " + done + "/" + total);
                    }
                    // Removes any earlier copy so the new file replaces it. A failed rename
                    // becomes an IOException and leads to another attempt.
                    file.delete();
                    if (!tmp.renameTo(file)) {
                        throw new IOException("cannot write " + file.getPath());
                    }
                    final String path = file.getAbsolutePath();
                    if (finish()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.callback.onSuccess(id, path);
                            }
                        });
                    }
                    return;
                } catch (Exception e) {
                    statusCode = -1;
                    errMsg = e.toString();
                    LogUtil.e("download " + request.url + " " + errMsg);
                    if (tmp != null) {
                        tmp.delete();
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // Reached when the attempts run out, the wait is interrupted or the task is cancelled
            // between attempts. finish() keeps the cancelled case silent.
            if (finish()) {
                final int code = statusCode;
                final String msg = errMsg;
                post(new Runnable() {
                    @Override
                    public void run() {
                        request.callback.onFailure(id, code, msg);
                    }
                });
            }
        }

        // Drops the task from the running set before its last callback, so the callback may add
        // the same url again. False when it was cancelled.
        private boolean finish() {
            synchronized (mTasks) {
                if (cancelled) {
                    return false;
                }
                mTasks.remove(id);
                return true;
            }
        }

        private void post(final Runnable r) {
            if (request.callback == null) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An exception from a listener stops here instead of propagating out of the
                    // main-thread Handler.
                    try {
                        r.run();
                    } catch (Throwable e) {
                        LogUtil.e("download callback " + e);
                    }
                }
            });
        }
    }

    // The last path segment of the url, or a name made from the url when it has none.
    private static String fileName(String url) throws IOException {
        String path = new URL(url).getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : Integer.toHexString(url.hashCode()) + ".apk";
    }

    public static class Builder {
        private Context context;
        private int threadPoolSize = 3;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            // A size of zero or less becomes one thread. context must be set before build, because
            // the constructor asks it for the main looper.
            return new DownloadManager(context, threadPoolSize > 0 ? threadPoolSize : 1);
        }
    }
}
