package com.teltetec.babaoti.util;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

/**
 * One shared OkHttpClient for the app, with a 10 MB HTTP cache in the app cache directory
 * (callers that must not be served from it ask for noCache).
 */
public class OKHttpUtil {
    private static OkHttpClient client;

    public static synchronized void init(Context context) {
        if (client != null) return;
        client = new OkHttpClient();
        client.setCache(new Cache(new File(context.getApplicationContext().getCacheDir(), "okhttp"), 10 * 1024 * 1024));
    }

    public static OkHttpClient getOkHttpClient(Context context) {
        if (client == null) init(context);
        return client;
    }
}
