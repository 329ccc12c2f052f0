package com.teltetec.babaoti.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrapper over android.util.Log with a default tag; json() pretty prints a JSON reply.
 */
public class ALog {
    private static final String TAG = "ALog";
    private static boolean enabled = true;

    public static void init() {
        enabled = true;
    }

    public static void d(Object msg) {
        d(TAG, msg);
    }

    public static void d(String tag, Object msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void i(Object msg) {
        i(TAG, msg);
    }

    public static void i(String tag, Object msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void e(Object msg) {
        e(TAG, msg);
    }

    public static void e(String tag, Object msg) {
        if (enabled) Log.e(tag, String.valueOf(msg));
    }

    public static void json(String json) {
        json(TAG, json);
    }

    /**
     * Objects and arrays are indented by 4; anything else is logged as it came.
     */
    public static void json(String tag, String json) {
        if (!enabled) return;
        String text = String.valueOf(json).trim();
        try {
            if (text.startsWith("{")) {
                text = new JSONObject(text).toString(4);
            } else if (text.startsWith("[")) {
                text = new JSONArray(text).toString(4);
            }
        } catch (JSONException e) {
            // not JSON: log the raw text
        }
        Log.d(tag, text);
    }
}
