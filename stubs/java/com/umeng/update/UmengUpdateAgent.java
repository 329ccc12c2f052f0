package com.umeng.update;

import android.content.Context;

/**
 * Plain stand-in for the umeng update SDK, written for this project (not served); does nothing (the app's own
 * version check at login stays in force).
 */
public class UmengUpdateAgent {
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
    }
}
