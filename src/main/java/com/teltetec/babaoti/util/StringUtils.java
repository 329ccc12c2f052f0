/*
 * Null-tolerant string checks: empty test, null-to-empty, and a mobile-number format check.
 */
package com.teltetec.babaoti.util;

import java.util.regex.Pattern;

/**
 * Small string checks.
 */
public class StringUtils {
    /** Mainland mobile number: 11 digits starting with 1 and 3-9, e.g. 13800138000. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A null string becomes "" and any other string comes back unchanged.
     */
    public static String getNoNullString(String str) {
        return str == null ? "" : str;
    }

    /**
     * A null phone number gives false instead of an exception from the matcher.
     */
    public static boolean checkPhoneNum(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
