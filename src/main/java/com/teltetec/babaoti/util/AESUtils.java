package com.teltetec.babaoti.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps downloaded documents encrypted on the device: AES/CBC/PKCS5Padding with the app's own
 * key and IV (the halves of SHA-256 of a fixed seed). DownloadDocTask encrypts while it
 * downloads, DecryptFileTask decrypts into the cache before opening.
 */
public class AESUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String SEED = "local-document-store";

    /** mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. */
    public static Cipher getCipher(int mode) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        return cipher;
    }

    /** Decrypts the file at src into dest (overwritten). */
    public static void decryptFile(String src, String dest) throws Exception {
        InputStream in = new CipherInputStream(new FileInputStream(src), getCipher(Cipher.DECRYPT_MODE));
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
