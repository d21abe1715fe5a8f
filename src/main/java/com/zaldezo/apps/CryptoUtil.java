package com.zaldezo.apps;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the error reports sent by ErrorLogger.
 */
public class CryptoUtil {

    /**
     * AES (ECB, PKCS5 padding) of the UTF-8 text with the 16-character key; null on failure.
     */
    public static byte[] encrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must be 16, 24 or 32 long. Any other length makes init throw,
            // and the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return cipher.doFinal(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * URL-safe Base64 without padding or line breaks, so it can follow "data=" in a form body
     * as it is.
     */
    public static String encode(byte[] data) {
        // Uses '-' and '_' in place of '+' and '/'. 16 bytes become 22 characters instead of 24
        // with "==".
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
