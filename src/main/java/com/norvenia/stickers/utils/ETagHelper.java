/*
 * Computes an MD5 digest of a file's contents and renders it as lowercase hexadecimal. One
 * MessageDigest is created at class load and shared by every call. md5File locks it while
 * resetting, reading the file in 4096-byte chunks and finishing the digest, then converts the
 * bytes with toHex outside the lock.
 */
package com.norvenia.stickers.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ETagHelper {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    public static final MessageDigest md5Digest;

    static {
        MessageDigest temp = null;
        try {
            temp = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            // NOP
        }
        md5Digest = temp;
    }

    public static String toHex(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder(32);

        for (byte b : bytes) {
            // Each byte becomes two characters, high nibble first; the 0xf mask drops sign
            // extension, so byte 0xA3 (-93) gives "a3".
            sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }

        return sb.toString();
    }

    public static String md5File(File file) {
        String result = null;
        InputStream fis = null;
        try {
            byte[] md5Bytes;
            // The lock stops concurrent calls from interleaving their updates on the shared
            // digest, and reset clears any state left from an earlier call.
            synchronized (md5Digest) {
                md5Digest.reset();
                fis = new FileInputStream(file);
                byte[] array = new byte[4096];
                int len;
                while ((len = fis.read(array)) != -1) {
                    md5Digest.update(array, 0, len);
                }
                md5Bytes = md5Digest.digest();
            }
            final String etag = toHex(md5Bytes);
            result = etag;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable ignore) {
            }
        }
        // Null when opening, reading or hashing fails; the stack trace is printed instead.
        return result;
    }
}
