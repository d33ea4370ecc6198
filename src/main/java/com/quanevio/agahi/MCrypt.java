package com.quanevio.agahi;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the app's fixed 16-byte key and IV; encrypt gives lower-case hex.
 */
public class MCrypt {
    private static final String iv = "fedcba9876543210";
    private static final String SecretKey = "0123456789abcdef";

    private IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
    private SecretKeySpec keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : encrypted) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
