package com.teltetec.babaoti.util;

import android.util.Base64;

import com.squareup.okhttp.HttpUrl;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs private download URLs, valid for one hour:
 * url?e=DEADLINE&token=ACCESS_KEY:SIGN, where DEADLINE is in Unix seconds and SIGN is the URL-safe
 * Base64 (with padding) of HMAC-SHA1(secret key, encodedPath + "?" + encodedQuery) of the URL
 * before "&token=" is added, i.e. the request target the server receives, up to "&token=".
 */
public class KeyGen {
    private static final long EXPIRES = 3600;
    private final String accessKey;
    private final String secretKey;

    private KeyGen(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public static KeyGen create(String accessKey, String secretKey) {
        return new KeyGen(accessKey, secretKey);
    }

    /**
     * A relative file path is first made absolute with UrlUtils.checkUrl. Returns "" for text that
     * is no URL.
     */
    public String privateDownloadUrl(String baseUrl) {
        String url = UrlUtils.checkUrl(baseUrl);
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) return "";
        long deadline = System.currentTimeMillis() / 1000 + EXPIRES;
        parsed = parsed.newBuilder().addQueryParameter("e", String.valueOf(deadline)).build();
        String target = parsed.encodedPath() + "?" + parsed.encodedQuery();
        return parsed.toString() + "&token=" + accessKey + ":" + sign(target);
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
