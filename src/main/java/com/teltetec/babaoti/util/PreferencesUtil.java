package com.teltetec.babaoti.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences; init once from the Application.
 */
public class PreferencesUtil {
    private static PreferencesUtil instance;
    private final SharedPreferences prefs;

    private PreferencesUtil(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PreferencesUtil(context.getApplicationContext());
    }

    public static PreferencesUtil getInstance() {
        return instance;
    }

    /** Time of the last login; "" forgets it. */
    public void setLoginTime(String time) {
        prefs.edit().putString("login_time", time).apply();
    }
}
