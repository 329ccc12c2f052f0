package com.teltetec.babaoti.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Assorted helpers: dates, ids, click debouncing, version info and the upgrade-check setting.
 */
public class Utility {
    private static final String SETTINGS = "settings";
    private static final long FAST_CLICK_MS = 500;
    private static long lastClickTime = -FAST_CLICK_MS;

    /** Which set of tabs a SlidingFragmentAdapter shows. */
    public enum TAB_TYPE {
        DOCUMENT, ATTENTION, QA, QB, CENTER
    }

    public static String dataToString(long time, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
    }

    /** Milliseconds of the time text in format; 0 when it does not parse. */
    public static long stringToData(String time, String format) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static int dp2px(Context context, float dp) {
        return DensityUtils.dp2px(context, dp);
    }

    /** A random name for a new file: the current time and a random number. */
    public static String getRandom() {
        return System.currentTimeMillis() + "" + new Random().nextInt(10000);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * True when called again within 500 ms of the last call that was let through (a clock that
     * went back counts as a new click).
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        long gap = now - lastClickTime;
        if (gap >= 0 && gap < FAST_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The setting "check for upgrades" (key "check_upgrade"), on by default. */
    public static boolean isVersionUpgradeChecked(Context context) {
        return prefs(context).getBoolean("check_upgrade", true);
    }

    /** Records that the upgrade check ran: when, and for which installed version. */
    public static void saveVersionInfo(Context context) {
        prefs(context).edit().putLong("upgrade_check_time", System.currentTimeMillis())
                .putInt("upgrade_check_version", getVersionCode(context)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }
}
