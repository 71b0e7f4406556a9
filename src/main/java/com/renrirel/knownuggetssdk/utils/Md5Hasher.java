/*
 * Hashes a string with MD5 and returns the 16-byte digest as Base64 without line breaks, which is
 * 24 characters with padding.
 */
package com.renrirel.knownuggetssdk.utils;

import android.util.Base64;

import java.security.MessageDigest;

public abstract class Md5Hasher {
    public static String md5Base64(String key) {
        String md5String = key;
        LogHelper.log("md5String", "before key: " + md5String);
        // On any failure, a null key included, the exception is printed and the input comes back
        // unchanged; getBytes uses the platform's default charset.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md5String.getBytes();
            md.update(md5Bytes);
            byte[] digest = md.digest();

            md5String = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogHelper.log("md5String", "after key: " + md5String);
        return md5String;
    }
}
