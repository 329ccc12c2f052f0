package com.teltetec.babaoti.util;

/**
 * Server address. Every call is a form POST to BASE_URL; files are served under it too.
 * The address is a setting: the system property "babaoti.base_url", by default the local server.
 */
public class APIUtils {

    public static final String BASE_URL = withSlash(System.getProperty("babaoti.base_url", "http://127.0.0.1:8080/"));

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
