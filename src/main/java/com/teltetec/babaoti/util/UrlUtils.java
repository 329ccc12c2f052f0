package com.teltetec.babaoti.util;

import java.util.regex.Pattern;

/**
 * Turns what the server sends for a file (an absolute URL, or a file path relative to the server
 * such as "upload/a.jpg" or "/upload/a.jpg": no spaces, at least one "/", ending in an extension)
 * into a URL to load. Any other text, e.g. a sentence to be shared, gives "".
 */
public class UrlUtils {
    private static final Pattern PATH = Pattern.compile("^/?([^\\s/]+/)+[^\\s/]+\\.[A-Za-z0-9]{1,5}$");

    public static String checkUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (PATH.matcher(url).matches()) {
            return APIUtils.BASE_URL + (url.startsWith("/") ? url.substring(1) : url);
        }
        return "";
    }
}
