package com.umeng.socialize.utils;

/** Plain stand-in for the umeng share SDK's log helper, written for this project (not served): Android's log. */
public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
