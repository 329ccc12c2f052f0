/*
 * Hashes data with MD5 and writes the 16-byte result as 32 lower-case hex digits. encodeMD5 hashes
 * a string's UTF-8 bytes in one step, and getMD5 streams a file through the digest. Both get a
 * fresh digest from digest() and pass the result to toHex.
 */
package com.teltetec.babaoti.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex digits: of a string's UTF-8 bytes (passwords, signatures) or of a file.
 */
public class MD5Helper {

    public static String encodeMD5(String text) {
        try {
            // getBytes("UTF-8") declares UnsupportedEncodingException, which is an IOException; it
            // is rethrown unchecked so callers need no try block.
            return toHex(digest().digest(text.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the file in 8 KB chunks, so a large file never has to fit in memory; a read error
     * reaches the caller after the stream is closed.
     */
    public static String getMD5(File file) throws IOException {
        MessageDigest md = digest();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(md.digest());
    }

    /**
     * Returns a new instance on each call, because one MessageDigest keeps state between update
     * calls.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xff gives the byte's unsigned value, e.g. byte -1 becomes 255 and prints
            // "ff", and byte 10 prints "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
