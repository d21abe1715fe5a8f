/*
 * Computes the MD5 digest of a string and renders it as lowercase hex, two characters per byte;
 * ErrorLogger derives its report key from the result.
 */
package com.zaldezo.apps;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Helper {
    public String md5Hex(String text) {
        String result = "";
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            // Bytes come from the platform default charset, and "" is returned if MD5 is
            // unavailable.
            digest.update(text.getBytes(), 0, text.getBytes().length);
            result = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(stringBuffer, bytes[i]);
        }
        return stringBuffer.toString();
    }

    private void appendHexByte(StringBuffer stringBuffer, byte value) {
        String str = "0123456789abcdef";
        // value >> 4 sign-extends negative bytes, and the 0xF mask keeps only the high nibble;
        // byte -1 therefore gives 15 twice and prints "ff".
        stringBuffer.append(str.charAt(0xF & value >> 4)).append(str.charAt(value & 0xF));
    }
}
