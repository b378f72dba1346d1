package com.androidnetworking.internal

import okhttp3.OkHttpClient

// TEMPORARY stand-in until the stubs branch's Fast Android Networking replacement lands: the
// set-up calls App makes. Delete this file then.
object InternalNetworking {
    var okHttpClient: OkHttpClient? = null
        private set
    @JvmStatic fun setClient(client: OkHttpClient) { okHttpClient = client }
}

object ANRequestQueue {
    @JvmStatic fun initialize() {}
}

object ANImageLoader {
    @JvmStatic fun initialize() {}
}
