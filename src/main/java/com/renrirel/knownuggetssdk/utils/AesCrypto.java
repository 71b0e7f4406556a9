/*
 * Encrypts and decrypts strings by first trying StringCipher and, only when that returns null or
 * empty, falling back to AES-CBC with a key derived by PBKDF2 from prefKey and a random salt. The
 * fallback output is three Base64 fields joined by "]" (salt, IV, ciphertext), and decrypt expects
 * exactly that shape. The salt travels inside the output, so decrypt can rebuild the same key.
 * Cipher failures in the fallback give an empty string rather than an exception.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCrypto {

    /**
     * Passphrase for every fallback key derivation; changing it makes earlier fallback output
     * undecryptable.
     */
    private static String prefKey = "kn_pref_key";
    /**
     * One shared generator supplies both salts and IVs.
     */
    private static final SecureRandom random = new SecureRandom();

    public static String encrypt(Context context, String input){

        //Try newer method first.
        String encrypted = StringCipher.encrypt(context, input);

        //If it returned nothing, fall back to the older password-based method.
        if(encrypted == null || encrypted.isEmpty()){
            // A fresh 32-byte salt per call gives each message its own key, so encrypting the same
            // input twice yields different output.
            byte[] salt = generateSalt();
            SecretKey key = deriveKey(prefKey, salt);
            try {
                Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The IV is one AES block (16 bytes), random for each message.
                byte[] iv = randomBytes(pbeCipher.getBlockSize());
                pbeCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                byte[] cipherText = pbeCipher.doFinal(input.getBytes("UTF-8"));

                // Base64 never uses "]", so the separator cannot appear inside a field and split
                // recovers the three parts exactly.
                return salt != null ? String.format("%s%s%s%s%s", encodeBase64(salt), "]", encodeBase64(iv), "]", encodeBase64(cipherText))
                        : String.format("%s%s%s", encodeBase64(iv), "]", encodeBase64(cipherText));

            } catch(Exception e) {
                // Encrypting even empty input produces non-empty output, so an empty result here
                // means the fallback failed.
                return "";
            }
        }else{
            return encrypted;
        }

    }

    public static String decrypt(Context context, String input) {

        //Try newer method first.
        String decrypted = StringCipher.decrypt(context, input);

        // The fallback runs only when StringCipher produced nothing.
        if(decrypted == null || decrypted.isEmpty()){

            //If it returned nothing, fall back to the older password-based method.
            String[] data = input.split("]");

            // For example, "a]b" splits into 2 parts and returns empty; split also drops trailing
            // empties, so "a]b]" fails the same way.
            if (data.length != 3)
                return "";

            // Decoding runs before the try, so malformed Base64 throws IllegalArgumentException to
            // the caller instead of returning empty.
            byte[] saltBytes = decodeBase64(data[0]);
            byte[] ivBytes = decodeBase64(data[1]);
            byte[] cipherTextBytes = decodeBase64(data[2]);
            SecretKey key = deriveKey(prefKey, saltBytes);

            try {
                Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                pbeCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
                // A wrong key or altered data usually fails the padding check, and the catch turns
                // that into an empty result.
                byte[] decryptedTextBytes = pbeCipher.doFinal(cipherTextBytes);

                return new String(decryptedTextBytes, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }else{
            return decrypted;
        }
    }

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    private static SecretKey deriveKey(String pass, byte[] salt) {
        try {
            // 1000 PBKDF2 iterations produce 256 bits, which becomes an AES-256 key.
            PBEKeySpec keyspec = new PBEKeySpec(pass.toCharArray(), salt, 1000, 256);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return new SecretKeySpec(secretKeyFactory.generateSecret(keyspec).getEncoded(), "AES");

        } catch (Exception e) {
            // Wraps checked errors as unchecked; both callers invoke this outside their try
            // blocks, so a failure reaches their caller.
            throw new RuntimeException(e);

        }
    }

    private static byte[] generateSalt() {
        // 256 / 8 = 32 bytes of salt.
        byte[] b = new byte[256 / 8];
        random.nextBytes(b);
        return b;
    }

    private static byte[] randomBytes(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
