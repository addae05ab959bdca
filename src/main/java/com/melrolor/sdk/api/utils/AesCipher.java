/*
 * Encrypts and decrypts stored strings with AES/CBC/PKCS5Padding and returns Base64 text without
 * line breaks. The 16-byte key is the MD5 of the given key string and the 16-byte IV is the MD5 of
 * packageName, so packageName must hold the same value at encryption and decryption. Both methods
 * return null on any exception.
 */
package com.melrolor.sdk.api.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地存储值的 AES 加解密：密钥取 key 的 MD5，向量取包名的 MD5。
 */
public class AesCipher {
    /**
     * Static and set from outside this class; it is read on every cipher call.
     */
    public static String packageName;

    public static String encrypt(String key, String value) {
        try {
            // A null value ends in the catch block and returns null.
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 解不开的值返回 null */
    public static String decrypt(String key, String value) {
        try {
            // Failures such as a different key, a different packageName or bad Base64 input are
            // caught and turn into null.
            byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // MD5 gives exactly 16 bytes, which fits both an AES-128 key and the 16-byte CBC block
        // size needed for the IV.
        byte[] keyBytes = md5.digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = md5.digest(String.valueOf(packageName).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
