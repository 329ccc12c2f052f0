package com.umeng.comm.core.utils;

import android.content.Context;

/** Plain stand-in for the umeng community SDK's helpers, written for this project (not served): nobody is logged in. */
public class CommonUtils {
    public static boolean isLogin(Context context) {
        return false;
    }
}
