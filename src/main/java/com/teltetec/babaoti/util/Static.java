package com.teltetec.babaoti.util;

/**
 * Fixed values shared with the server: the key pair that signs private download URLs (see KeyGen).
 */
public class Static {
    public static final String DOWN_ACCESS_KEY = "doc-access";
    public static final String DOWN_SECRET_KEY = "doc-secret-7f3a";
}
