// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, not served
// here): the entry point, handing HTTP to OkHttp. Only the members the app calls.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public final class AndroidNetworking {

    private static OkHttpClient client;

    private AndroidNetworking() {
    }

    /** Makes every later request go through client (its cache, timeouts and so on). */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        synchronized (AndroidNetworking.class) {
            client = okHttpClient;
        }
    }

    /** The client set by initialize, or a plain one when initialize was not called. */
    public static OkHttpClient getClient() {
        synchronized (AndroidNetworking.class) {
            if (client == null) {
                client = new OkHttpClient();
            }
            return client;
        }
    }

    /** A request that downloads url into the file fileName under dirPath. */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
