// Stand-in for Fast Android Networking (not served here): told on the main thread how far a
// download has come. totalBytes is -1 when the server gave no length.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
