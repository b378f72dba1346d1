// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, not served
// here): a download request run through OkHttp on a background pool (highest priority first),
// writing the body to a file and reporting progress and the result on the main thread. Only the
// members the app calls. (Obfuscated forms in the app: m2.b_2 = ANRequest,
// m2.b_2.b_3(url, dir, name) = DownloadBuilder, its fields c = setTag, a = setPriority,
// d = the headers (addHeaders), i = CacheControl no-store (doNotCacheResponse),
// b_2(builder) = build(), field s = setDownloadProgressListener, f(l) = startDownload(l),
// a(true) = cancel(true), e() = getUrl(); m2.e_2 = Priority; o2.b_2 / o2.c_2 =
// DownloadListener / DownloadProgressListener.)
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "ANRequest");
                thread.setDaemon(true);
                return thread;
            });

    static {
        POOL.allowCoreThreadTimeOut(true);
    }

    /** Progress is posted at most this often (the last value always is). */
    private static final long PROGRESS_INTERVAL_NANOS = 100_000_000L;

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Priority priority;
    private final Object tag;
    private final Map<String, List<String>> headers;
    private final CacheControl cacheControl;

    private DownloadProgressListener progressListener;
    private DownloadListener downloadListener;
    private Call call;
    private boolean cancelled;

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        priority = builder.priority;
        tag = builder.tag;
        headers = builder.headers;
        cacheControl = builder.cacheControl;
    }

    public String getUrl() {
        return url;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    /** Starts the download; listener hears its end unless the request is cancelled first. */
    public void startDownload(DownloadListener listener) {
        synchronized (this) {
            downloadListener = listener;
        }
        POOL.execute(new Job(this, priority, SEQUENCE.getAndIncrement()));
    }

    /**
     * Stops the request: a waiting one never starts, a running one is aborted and its partial
     * file removed. No listener is told anything afterwards. (forceCancel: also when the request
     * is about to finish; here a cancel always stops everything still to come.)
     */
    public void cancel(boolean forceCancel) {
        Call running;
        synchronized (this) {
            cancelled = true;
            running = call;
        }
        if (running != null) {
            running.cancel();
        }
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    private void run() {
        File file = new File(dirPath, fileName);
        try {
            download(file);
        } catch (IOException | RuntimeException e) {
            file.delete();
            MAIN.post(() -> {
                DownloadListener listener = listenerIfActive();
                if (listener != null) {
                    listener.onError(new ANError(e));
                }
            });
        }
    }

    private void download(File file) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (tag != null) {
            request.tag(tag);
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                request.addHeader(header.getKey(), value);
            }
        }
        if (cacheControl != null) {
            request.cacheControl(cacheControl);
        }
        Call newCall = AndroidNetworking.getClient().newCall(request.build());
        synchronized (this) {
            if (cancelled) {
                return;
            }
            call = newCall;
        }
        try (Response response = newCall.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + url);
            }
            ResponseBody body = response.body();
            long total = body != null ? body.contentLength() : -1;
            File dir = new File(dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Could not create " + dir);
            }
            long done = 0;
            long lastPost = System.nanoTime() - PROGRESS_INTERVAL_NANOS;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.nanoTime();
                    if (now - lastPost >= PROGRESS_INTERVAL_NANOS) {
                        lastPost = now;
                        postProgress(done, total);
                    }
                }
            }
            postProgress(done, total);
            MAIN.post(() -> {
                DownloadListener listener = listenerIfActive();
                if (listener != null) {
                    listener.onDownloadComplete();
                }
            });
        }
    }

    private synchronized DownloadListener listenerIfActive() {
        return cancelled ? null : downloadListener;
    }

    private void postProgress(long done, long total) {
        MAIN.post(() -> {
            DownloadProgressListener listener = progressListener;
            if (listener != null && !isCancelled()) {
                listener.onProgress(done, total);
            }
        });
    }

    /** A queued request: higher priority first, then first come first served. */
    private static final class Job implements Runnable, Comparable<Job> {
        final ANRequest request;
        final Priority priority;
        final long sequence;

        Job(ANRequest request, Priority priority, long sequence) {
            this.request = request;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            if (!request.isCancelled()) {
                request.run();
            }
        }

        @Override
        public int compareTo(Job other) {
            int byPriority = other.priority.compareTo(priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Priority priority = Priority.MEDIUM;
        private Object tag;
        private final Map<String, List<String>> headers = new LinkedHashMap<>();
        private CacheControl cacheControl;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        /** Adds a header value; a value already there for key is not added twice. */
        public DownloadBuilder addHeaders(String key, String value) {
            List<String> values = headers.get(key);
            if (values == null) {
                values = new ArrayList<>();
                headers.put(key, values);
            }
            if (!values.contains(value)) {
                values.add(value);
            }
            return this;
        }

        /** Neither the request nor its response go into the HTTP cache. */
        public DownloadBuilder doNotCacheResponse() {
            cacheControl = new CacheControl.Builder().noStore().build();
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
